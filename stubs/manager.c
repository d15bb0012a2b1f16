/*
 * Stand-in for dtvmanager_jni (see dtv.h): DtvManager's natives, the device's capability and
 * its tuners, demuxes and smart card readers by index.
 */
#include "dtv.h"

static int g_manager;	/* the one device that every manager handle names */
tuner_t g_tuner[NTUNER] = { { .index = 0 }, { .index = 1 } };
demux_t g_demux[NDEMUX] = { { .index = 0 }, { .index = 1 }, { .index = 2 } };
card_t g_card[NCARD] = { { .index = 0 } };

JF(jint, DtvManager, nativeInit)(JNIEnv *e, jclass c)
{
	LOCK();
	int h = h_new(K_MGR, &g_manager);
	UNLOCK();
	return h;
}

static void manager_release(JNIEnv *e, void *o)
{
}

RELEASE_DESTROY(DtvManager, K_MGR, manager_release)

static int valid(int h)
{
	LOCK();
	int ok = h_get(h, K_MGR) != NULL;
	UNLOCK();
	return ok;
}

JF(jboolean, DtvManager, nativeEquals)(JNIEnv *e, jclass c, jint h, jint h2)
{
	return valid(h) && valid(h2);
}

JF(jintArray, DtvManager, nativeGetTunerCapability)(JNIEnv *e, jclass c, jint h)
{
	if (!valid(h))
		return NULL;
	jint caps[NTUNER];
	for (int i = 0; i < NTUNER; i++)
		caps[i] = 1;	/* DtvTuner.DVBC */
	jintArray a = (*e)->NewIntArray(e, NTUNER);
	if (a)
		(*e)->SetIntArrayRegion(e, a, 0, NTUNER, caps);
	return a;
}

JF(jobject, DtvManager, nativeGetDemuxCapability)(JNIEnv *e, jclass c, jint h)
{
	if (!valid(h))
		return NULL;
	return make(e, "com/ralrelix/dtv/DtvDemux$Capability", "(IIIIII)V",
			NDEMUX, NCHAN, NFILTER, NDESC, NRAM, NREC);
}

JF(jobject, DtvManager, nativeGetSmartCardCapability)(JNIEnv *e, jclass c, jint h)
{
	if (!valid(h))
		return NULL;
	return make(e, "com/ralrelix/dtv/DtvSmartCard$Capability", "(I)V", NCARD);
}

static jint get(jint h, int index, int count, int kind, void *objs, size_t size)
{
	LOCK();
	int r = h_get(h, K_MGR) && index >= 0 && index < count
		? h_new(kind, (char *)objs + index * size) : 0;
	UNLOCK();
	return r;
}

JF(jint, DtvManager, nativeGetTuner)(JNIEnv *e, jclass c, jint h, jint index)
{
	return get(h, index, NTUNER, K_TUNER, g_tuner, sizeof(tuner_t));
}

JF(jint, DtvManager, nativeGetDemux)(JNIEnv *e, jclass c, jint h, jint index)
{
	return get(h, index, NDEMUX, K_DEMUX, g_demux, sizeof(demux_t));
}

JF(jint, DtvManager, nativeGetSmartCard)(JNIEnv *e, jclass c, jint h, jint index)
{
	return get(h, index, NCARD, K_CARD, g_card, sizeof(card_t));
}
