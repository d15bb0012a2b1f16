/*
 * Stand-in for dtvmanager_jni (see dtv.h): DtvDescrambler. It models the descrambler as far as
 * the scrambling bits go and does no cipher: a packet opens when a descrambler bound to its PID
 * holds the key of its parity (demux.c clears the bits and passes the payload on as it is).
 */
#include <string.h>
#include "dtv.h"

int desc_opens(demux_t *d, int pid, int odd)
{
	for (int k = 0; k < NDEMUX; k++) {
		for (desc_t *ds = g_demux[k].ds; ds < g_demux[k].ds + NDESC; ds++) {
			for (int i = 0; ds->used && (odd ? ds->odd : ds->even) && i < NBIND; i++) {
				chan_t *ch = ds->bind[i].ch;
				if (ch ? ch->dmx == d && ch->pid == pid : ds->bind[i].dmx == d && ds->bind[i].pid == pid)
					return 1;
			}
		}
	}
	return 0;
}

/* Adds (on) or removes a binding to channel ch, or to pid on demux d where ch is NULL. */
static void bind(jint h, chan_t *ch, demux_t *d, int pid, int on)
{
	desc_t *ds = h_get(h, K_DESC);
	for (int i = 0; ds && i < NBIND; i++) {
		if (!on && ds->bind[i].ch == ch && ds->bind[i].dmx == d && (ch || ds->bind[i].pid == pid)) {
			ds->bind[i].ch = NULL;
			ds->bind[i].dmx = NULL;
		} else if (on && (ch || d) && !ds->bind[i].ch && !ds->bind[i].dmx) {
			ds->bind[i].ch = ch;
			ds->bind[i].dmx = d;
			ds->bind[i].pid = pid;
			return;
		}
	}
}

static void bind_channel(jint h, jint channel, int on)
{
	LOCK();
	chan_t *ch = h_get(channel, K_CHAN);
	if (ch)
		bind(h, ch, NULL, 0, on);
	UNLOCK();
}

JF(void, DtvDescrambler, nativeAssociateChannel)(JNIEnv *e, jclass c, jint h, jint channel)
{
	bind_channel(h, channel, 1);
}

JF(void, DtvDescrambler, nativeDisassociateChannel)(JNIEnv *e, jclass c, jint h, jint channel)
{
	bind_channel(h, channel, 0);
}

/* Binds to pid on the demux that the handle demux names or, where it is 0, on demux index. */
static void bind_pid(jint h, jint demux, int index, int pid, int on)
{
	LOCK();
	demux_t *d = demux ? h_get(demux, K_DEMUX) : index >= 0 && index < NDEMUX ? &g_demux[index] : NULL;
	if (d)
		bind(h, NULL, d, pid, on);
	UNLOCK();
}

JF(void, DtvDescrambler, nativeAssociatePid)(JNIEnv *e, jclass c, jint h, jint demux, jint pid)
{
	bind_pid(h, demux, -1, pid, 1);
}

JF(void, DtvDescrambler, nativeDisassociatePid)(JNIEnv *e, jclass c, jint h, jint demux, jint pid)
{
	bind_pid(h, demux, -1, pid, 0);
}

JF(void, DtvDescrambler, nativeAssociatePidIndex)(JNIEnv *e, jclass c, jint h, jint index, jint pid)
{
	bind_pid(h, 0, index, pid, 1);
}

JF(void, DtvDescrambler, nativeDisassociatePidIndex)(JNIEnv *e, jclass c, jint h, jint index, jint pid)
{
	bind_pid(h, 0, index, pid, 0);
}

JF(void, DtvDescrambler, nativeSetEvenKey)(JNIEnv *e, jclass c, jint h, jbyteArray key)
{
	WITH(desc_t, K_DESC, h, o->even = get_bytes(e, key, o->evenKey, KEY_SIZE));
}

JF(void, DtvDescrambler, nativeSetOddKey)(JNIEnv *e, jclass c, jint h, jbyteArray key)
{
	WITH(desc_t, K_DESC, h, o->odd = get_bytes(e, key, o->oddKey, KEY_SIZE));
}

GET_HANDLE(DtvDescrambler, K_DESC)

static void desc_release(JNIEnv *e, void *o)
{
	((desc_t *)o)->used = 0;
}

RELEASE_DESTROY(DtvDescrambler, K_DESC, desc_release)
