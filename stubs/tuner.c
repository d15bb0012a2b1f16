/*
 * Stand-in for dtvmanager_jni (see dtv.h): DtvTuner's natives. The stand-in's cable carries
 * every frequency: accepted DVB-C parameters lock the tuner at once. Every live wrapper of a
 * tuner gets an event when its lock changes: what 1 on lock, 0 on loss of lock, arg1 the
 * frequency, arg2 the tuner's index.
 */
#include "dtv.h"

#define QAM4096 8
#define SPECTRUM_AUTO 2

GET_INDEX(DtvTuner, K_TUNER, tuner_t)

static void set_locked(JNIEnv *e, tuner_t *t, int locked)
{
	int was = t->locked;
	t->locked = locked;
	if (locked || was)
		post(e, t, locked, t->freq, t->index);
}

SET_LISTENER(DtvTuner)

JF(jboolean, DtvTuner, nativeSetParameter)(JNIEnv *e, jclass c, jint h, jobject p)
{
	if (!p)
		return JNI_FALSE;
	int f = get_int(e, p, "frequency"), sr = get_int(e, p, "symbolRate");
	int q = get_int(e, p, "qam"), sp = get_int(e, p, "spectrum");
	int ok = f > 0 && sr > 0 && q >= 0 && q <= QAM4096 && sp >= 0 && sp <= SPECTRUM_AUTO;
	LOCK();
	tuner_t *t = h_get(h, K_TUNER);
	if (t && ok) {
		*t = (tuner_t){ t->index, t->locked, 1, f, sr, q, sp };
		set_locked(e, t, 1);
	} else if (t) {
		set_locked(e, t, 0);
	}
	UNLOCK();
	return t && ok;
}

JF(jobject, DtvTuner, nativeGetDvbcParameter)(JNIEnv *e, jclass c, jint h)
{
	LOCK();
	tuner_t *t = h_get(h, K_TUNER);
	tuner_t v = t ? *t : (tuner_t){ 0 };
	UNLOCK();
	if (!v.tuned)
		return NULL;
	return make(e, "com/ralrelix/dtv/DtvTuner$DvbcPamameter", "(IIII)V",
			v.freq, v.symbolRate, v.qam, v.spectrum);
}

JF(jboolean, DtvTuner, nativeGetLocked)(JNIEnv *e, jclass c, jint h)
{
	LOCK();
	tuner_t *t = h_get(h, K_TUNER);
	int r = t && t->locked;
	UNLOCK();
	return r;
}

/* The stand-in's own signal figures: strength, quality, power, snr and ber when locked. */
JF(jobject, DtvTuner, nativeGetStatus)(JNIEnv *e, jclass c, jint h)
{
	LOCK();
	tuner_t *t = h_get(h, K_TUNER);
	int ok = t != NULL, on = t && t->locked;
	UNLOCK();
	if (!ok)
		return NULL;
	jint ber[3] = { on ? 2 : 0, 0, on ? 7 : 0 };	/* 2.0e-7 */
	jintArray a = (*e)->NewIntArray(e, 3);
	if (!a)
		return NULL;
	(*e)->SetIntArrayRegion(e, a, 0, 3, ber);
	return make(e, "com/ralrelix/dtv/DtvTuner$Status", "(ZIIII[I)V", (jboolean)on,
			on ? 80 : 0, on ? 90 : 0, on ? -30 : 0, on ? 36 : 0, a);
}

static void tuner_release(JNIEnv *e, void *o)
{
	set_locked(e, o, 0);
}

RELEASE_DESTROY(DtvTuner, K_TUNER, tuner_release)
