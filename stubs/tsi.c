/*
 * Stand-in for dtvmanager_jni (see dtv.h): the TS injecters (RAM ports). The bytes a caller puts
 * wait in the port until a demux is linked to it; then every linked demux takes each whole
 * packet at once, bytes before a sync byte skipped and a partial packet left for its rest.
 */
#include <stdlib.h>
#include <string.h>
#include "dtv.h"

static tsi_t g_tsi[NRAM];

JF(jint, DtvManager, nativeCreateTsInjecter)(JNIEnv *e, jclass c, jint h, jint maxCount)
{
	LOCK();
	tsi_t *t = h_get(h, K_MGR) && maxCount > 0 ? pool_take(g_tsi, NRAM, sizeof(tsi_t)) : NULL;
	if (t && !(t->data = malloc(maxCount))) {
		t->used = 0;
		t = NULL;
	}
	if (t)
		t->size = maxCount;
	int r = t ? h_new(K_TSI, t) : 0;
	UNLOCK();
	return r;
}

void tsi_drain(JNIEnv *e, tsi_t *t)
{
	int linked = 0, i = 0;
	for (int k = 0; k < NDEMUX; k++)
		linked |= g_demux[k].tsi == t;
	if (!linked)
		return;
	for (;;) {
		while (i < t->len && t->data[i] != 0x47)
			i++;
		if (t->len - i < TS)
			break;
		for (int k = 0; k < NDEMUX; k++)
			if (g_demux[k].tsi == t)
				dmx_packet(e, &g_demux[k], t->data + i);
		i += TS;
	}
	memmove(t->data, t->data + i, t->len - i);
	t->len -= i;
	pthread_cond_broadcast(&g_cond);
}

JF(jint, DtvTsInjecter, nativeGetBuffer)(JNIEnv *e, jclass c, jint h, jint reqLen, jint timeoutMs)
{
	struct timespec deadline;
	deadline_ms(&deadline, timeoutMs);
	LOCK();
	tsi_t *t;
	while ((t = h_get(h, K_TSI)) && t->size - t->len < reqLen && cond_wait_ms(&deadline))
		;
	int r = t && t->size - t->len >= reqLen ? reqLen : -1;
	UNLOCK();
	return r;
}

JF(void, DtvTsInjecter, nativePutBuffer)(JNIEnv *e, jclass c, jint h, jbyteArray buff, jint offset, jint len)
{
	LOCK();
	tsi_t *t = h_get(h, K_TSI);
	int n = t && len < t->size - t->len ? len : t ? t->size - t->len : 0;
	if (n > 0 && buff) {
		(*e)->GetByteArrayRegion(e, buff, offset, n, (jbyte *)t->data + t->len);
		if (!(*e)->ExceptionCheck(e)) {
			t->len += n;
			tsi_drain(e, t);
		}
	}
	UNLOCK();
}

JF(void, DtvTsInjecter, nativeReset)(JNIEnv *e, jclass c, jint h)
{
	WITH(tsi_t, K_TSI, h, o->len = 0; pthread_cond_broadcast(&g_cond));
}

JF(jobject, DtvTsInjecter, nativeGetStatus)(JNIEnv *e, jclass c, jint h)
{
	LOCK();
	tsi_t *t = h_get(h, K_TSI);
	tsi_t v = t ? *t : (tsi_t){ 0 };
	UNLOCK();
	return t ? make(e, "com/ralrelix/dtv/DtvTsInjecter$Status", "(II)V", v.size, v.len) : NULL;
}

GET_HANDLE(DtvTsInjecter, K_TSI)

static void tsi_release(JNIEnv *e, void *o)
{
	tsi_t *t = o;
	for (int k = 0; k < NDEMUX; k++)
		if (g_demux[k].tsi == t)
			g_demux[k].tsi = NULL;
	free(t->data);
	t->used = 0;
	pthread_cond_broadcast(&g_cond);
}

RELEASE_DESTROY(DtvTsInjecter, K_TSI, tsi_release)
