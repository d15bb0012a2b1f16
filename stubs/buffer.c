/*
 * Stand-in for dtvmanager_jni (see dtv.h): DtvBuffer and DtvSignal. A buffer keeps whole units
 * (sections, PES packets or TS packets) in arrival order up to its size in bytes and raises its
 * signal whenever one enters.
 */
#include <stdlib.h>
#include <string.h>
#include "dtv.h"

void unit_push(buf_t *b, const uint8_t *d, int n)
{
	if (!b || b->held + n > b->size)
		return;
	unit_t *u = malloc(sizeof(unit_t) + n);
	if (!u)
		return;
	u->next = NULL;
	u->len = n;
	memcpy(u->d, d, n);
	if (b->tail)
		b->tail->next = u;
	else
		b->head = u;
	b->tail = u;
	b->held += n;
	if (b->sig) {
		b->sig->raised = 1;
		pthread_cond_broadcast(&g_cond);
	}
}

static void unit_drop(buf_t *b)
{
	unit_t *u = b->head;
	b->head = u->next;
	if (!b->head)
		b->tail = NULL;
	b->held -= u->len;
	free(u);
}

JF(void, DtvBuffer, nativeAssociateSignal)(JNIEnv *e, jclass c, jint h, jint signal)
{
	LOCK();
	buf_t *b = h_get(h, K_BUF);
	signal_t *s = h_get(signal, K_SIGNAL);
	if (b && s)
		b->sig = s;
	UNLOCK();
}

JF(void, DtvBuffer, nativeDisassociateSignal)(JNIEnv *e, jclass c, jint h)
{
	WITH(buf_t, K_BUF, h, o->sig = NULL);
}

JF(jint, DtvBuffer, nativeGetDataSize)(JNIEnv *e, jclass c, jint h)
{
	LOCK();
	buf_t *b = h_get(h, K_BUF);
	int r = b ? b->held : 0;
	UNLOCK();
	return r;
}

/* The units from the front, as many as fit together in size bytes. */
JF(jobjectArray, DtvBuffer, nativeReadData__II)(JNIEnv *e, jclass c, jint h, jint size)
{
	jclass bytes = (*e)->FindClass(e, "[B");
	LOCK();
	buf_t *b = h_get(h, K_BUF);
	int n = 0, total = 0;
	for (unit_t *u = b ? b->head : NULL; u && total + u->len <= size; u = u->next) {
		n++;
		total += u->len;
	}
	jobjectArray r = b && bytes ? (*e)->NewObjectArray(e, n, bytes, NULL) : NULL;
	for (int i = 0; r && i < n; i++) {
		jbyteArray a = (*e)->NewByteArray(e, b->head->len);
		if (!a)
			break;
		(*e)->SetByteArrayRegion(e, a, 0, b->head->len, (jbyte *)b->head->d);
		(*e)->SetObjectArrayElement(e, r, i, a);
		(*e)->DeleteLocalRef(e, a);
		unit_drop(b);
	}
	UNLOCK();
	return r;
}

/* Up to data.length units into data[i] (a new array where it is null or short), lengths into length[i]. */
JF(jint, DtvBuffer, nativeReadData__I_3_3B_3I)(JNIEnv *e, jclass c, jint h, jobjectArray data, jintArray length)
{
	LOCK();
	buf_t *b = h_get(h, K_BUF);
	int n = b && data && length ? (*e)->GetArrayLength(e, data) : -1;
	if (n > 0 && n > (*e)->GetArrayLength(e, length))
		n = (*e)->GetArrayLength(e, length);
	int count = 0;
	for (; count < n && b->head; count++) {
		unit_t *u = b->head;
		jbyteArray a = (*e)->GetObjectArrayElement(e, data, count);
		if (!a || (*e)->GetArrayLength(e, a) < u->len) {
			if (!(a = (*e)->NewByteArray(e, u->len)))
				break;
			(*e)->SetObjectArrayElement(e, data, count, a);
		}
		(*e)->SetByteArrayRegion(e, a, 0, u->len, (jbyte *)u->d);
		(*e)->SetIntArrayRegion(e, length, count, 1, &u->len);
		(*e)->DeleteLocalRef(e, a);
		unit_drop(b);
	}
	UNLOCK();
	return n < 0 ? -1 : count;
}

static void buf_reset(buf_t *b)
{
	while (b->head)
		unit_drop(b);
}

JF(void, DtvBuffer, nativeReset)(JNIEnv *e, jclass c, jint h)
{
	WITH(buf_t, K_BUF, h, buf_reset(o));
}

GET_HANDLE(DtvBuffer, K_BUF)

static void buf_release(JNIEnv *e, void *o)
{
	buf_t *b = o;
	buf_reset(b);
	for (int k = 0; k < NDEMUX; k++)
		for (int i = 0; i < NCHAN; i++)
			if (g_demux[k].ch[i].buf == b)
				g_demux[k].ch[i].buf = NULL;
	b->used = 0;
}

RELEASE_DESTROY(DtvBuffer, K_BUF, buf_release)

/* True at once if raised since the last wait (clearing it); else waits, false on timeout or abort. */
JF(jboolean, DtvSignal, nativeWait)(JNIEnv *e, jclass c, jint h, jint timeout)
{
	struct timespec deadline;
	deadline_ms(&deadline, timeout);
	LOCK();
	signal_t *s = h_get(h, K_SIGNAL);
	int aborts = s ? s->aborts : 0;
	while ((s = h_get(h, K_SIGNAL)) && !s->raised && s->aborts == aborts && cond_wait_ms(&deadline))
		;
	int r = s && s->raised;
	if (r)
		s->raised = 0;
	UNLOCK();
	return r;
}

JF(void, DtvSignal, nativeAbort)(JNIEnv *e, jclass c, jint h)
{
	WITH(signal_t, K_SIGNAL, h, o->aborts++; pthread_cond_broadcast(&g_cond));
}

static void signal_release(JNIEnv *e, void *o)
{
	for (int k = 0; k < NDEMUX; k++)
		for (int i = 0; i < NCHAN; i++)
			if (g_demux[k].b[i].sig == o)
				g_demux[k].b[i].sig = NULL;
	((signal_t *)o)->used = 0;
	pthread_cond_broadcast(&g_cond);
}

RELEASE_DESTROY(DtvSignal, K_SIGNAL, signal_release)
