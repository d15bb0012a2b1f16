/*
 * Stand-in for dtvmanager_jni (see dtv.h): DtvChannel and DtvFilter. A started channel receives
 * its PID's packets (demux.c); a channel with filters passes a section only if one matches.
 */
#include <stdlib.h>
#include <string.h>
#include "dtv.h"

#define CHANNEL(h) chan_t *ch = h_get(h, K_CHAN)

JF(void, DtvChannel, nativeLinkBuffer)(JNIEnv *e, jclass c, jint h, jint buffer)
{
	LOCK();
	CHANNEL(h);
	buf_t *b = h_get(buffer, K_BUF);
	if (ch && b)
		ch->buf = b;
	UNLOCK();
}

JF(void, DtvChannel, nativeUnlinkBuffer)(JNIEnv *e, jclass c, jint h)
{
	WITH(chan_t, K_CHAN, h, o->buf = NULL);
}

static void chan_stop(chan_t *ch)
{
	ch->started = 0;
	ch->active = 0;
	ch->alen = 0;
}

JF(void, DtvChannel, nativeSetPid)(JNIEnv *e, jclass c, jint h, jint pid)
{
	WITH(chan_t, K_CHAN, h, o->pid = pid; o->active = 0; o->alen = 0);
}

JF(jint, DtvChannel, nativeGetPid)(JNIEnv *e, jclass c, jint h)
{
	LOCK();
	CHANNEL(h);
	int r = ch ? ch->pid : -1;
	UNLOCK();
	return r;
}

JF(void, DtvChannel, nativeStart)(JNIEnv *e, jclass c, jint h)
{
	WITH(chan_t, K_CHAN, h, o->started = 1);
}

JF(void, DtvChannel, nativeStop)(JNIEnv *e, jclass c, jint h)
{
	WITH(chan_t, K_CHAN, h, chan_stop(o));
}

GET_HANDLE(DtvChannel, K_CHAN)

static void chan_release(JNIEnv *e, void *o)
{
	chan_t *ch = o;
	for (int i = 0; i < NFILTER; i++)
		if (ch->dmx->f[i].ch == ch)
			ch->dmx->f[i].ch = NULL;
	for (int k = 0; k < NDEMUX; k++)
		for (int i = 0; i < NDESC; i++)
			for (int j = 0; j < NBIND; j++)
				if (g_demux[k].ds[i].bind[j].ch == ch)
					g_demux[k].ds[i].bind[j].ch = NULL;
	free(ch->a);
	ch->used = 0;
}

RELEASE_DESTROY(DtvChannel, K_CHAN, chan_release)

/* Replaces the three arrays: as many bytes as mask has (16 at most); missing match or negate bytes are 0. */
void filt_set(JNIEnv *e, filt_t *f, jbyteArray mask, jbyteArray match, jbyteArray negate)
{
	memset(f->match, 0, FILTER_SIZE);
	memset(f->neg, 0, FILTER_SIZE);
	f->n = get_bytes(e, mask, f->mask, FILTER_SIZE);
	get_bytes(e, match, f->match, f->n);
	get_bytes(e, negate, f->neg, f->n);
}

JF(void, DtvFilter, nativeSetParameter)(JNIEnv *e, jclass c, jint h, jbyteArray mask, jbyteArray match, jbyteArray negate)
{
	WITH(filt_t, K_FILTER, h, filt_set(e, o, mask, match, negate));
}

JF(void, DtvFilter, nativeAssociateChannel)(JNIEnv *e, jclass c, jint h, jint channel)
{
	LOCK();
	filt_t *f = h_get(h, K_FILTER);
	CHANNEL(channel);
	if (f && ch)
		f->ch = ch;
	UNLOCK();
}

JF(void, DtvFilter, nativeDisassociateChannel)(JNIEnv *e, jclass c, jint h, jint channel)
{
	LOCK();
	filt_t *f = h_get(h, K_FILTER);
	CHANNEL(channel);
	if (f && ch && f->ch == ch)
		f->ch = NULL;
	UNLOCK();
}

GET_HANDLE(DtvFilter, K_FILTER)

static void filt_release(JNIEnv *e, void *o)
{
	((filt_t *)o)->used = 0;
	((filt_t *)o)->ch = NULL;
}

RELEASE_DESTROY(DtvFilter, K_FILTER, filt_release)
