/*
 * Stand-in for dtvmanager_jni (see dtv.h): DvbPlayer, a decoder pair reading its demux's
 * source. It renders nothing: while it runs, each packet with payload_unit_start_indicator on
 * its video or audio PID is a new frame, counted, its PES header's PTS kept.
 */
#include <string.h>
#include "dtv.h"

#define NPLAYER 2
#define VIDEO_DECODER_TYPE_BUTT 38
#define AUDIO_DECODER_TYPE_CUSTOM_1 0x16
#define STATUS_STOP 0
#define STATUS_PLAY 1
#define EVENT_STOP 1
#define EVENT_NEW_VID_FRAME 5
#define EVENT_NEW_AUD_FRAME 6
#define EVENT_VID_UNSUPPORT 14
#define EVENT_AUD_UNSUPPORT 17
#define DECODER_BUFFER (2 * 1024 * 1024)	/* the stand-in's own decoder buffer */

typedef struct {
	int used, id;
	demux_t *dmx;
	av_t av;
	int stopMode, run;
	struct { int frames, ptsSeen, firstPts, lastPts; } es[2];	/* [0] video, [1] audio */
} player_t;

static player_t g_player[NPLAYER];

JF(jint, DtvManager, nativeCreateDvbPlayer)(JNIEnv *e, jclass c, jint h, jint demux)
{
	LOCK();
	demux_t *d = h_get(h, K_MGR) ? h_get(demux, K_DEMUX) : NULL;
	player_t *pl = d ? pool_take(g_player, NPLAYER, sizeof(player_t)) : NULL;
	if (pl) {
		pl->dmx = d;
		pl->av.videoPid = pl->av.audioPid = -1;
	}
	int r = pl ? h_new(K_PLAYER, pl) : 0;
	UNLOCK();
	return r;
}

void player_packet(JNIEnv *e, demux_t *d, const uint8_t *p)
{
	int pid = PID(p), afc = (p[3] >> 4) & 3, off = afc == 1 ? 4 : 5 + p[4];
	for (player_t *pl = g_player; pl < g_player + NPLAYER; pl++) {
		if (!pl->used || !pl->run || pl->dmx != d || !PUSI(p) || (afc & 1) == 0)
			continue;
		int k = pid == pl->av.videoPid ? 0 : pid == pl->av.audioPid ? 1 : -1;
		if (k < 0)
			continue;
		pl->es[k].frames++;
		const uint8_t *h = p + off;
		if (off + 14 <= TS && !h[0] && !h[1] && h[2] == 1 && (h[7] & 0x80)) {
			uint32_t pts = (uint32_t)(h[9] & 0x0e) << 29 | h[10] << 22 | (h[11] >> 1) << 15
				| h[12] << 7 | h[13] >> 1;
			if (!pl->es[k].ptsSeen++)
				pl->es[k].firstPts = pts;
			pl->es[k].lastPts = pts;
		}
		post(e, pl, k ? EVENT_NEW_AUD_FRAME : EVENT_NEW_VID_FRAME, pl->es[k].frames, 0);
	}
}

SET_LISTENER(DvbPlayer)

AV_SETTERS(DvbPlayer, K_PLAYER, player_t)
AV_SETTER(DvbPlayer, K_PLAYER, player_t, nativeSetPcrPid, av->pcrPid = pid, jint pid)
AV_SETTER(DvbPlayer, K_PLAYER, player_t, nativeSetSyncMode, av->syncRef = ref; av->syncAverage = avg, jint ref, jboolean avg)

JF(void, DvbPlayer, nativeStart)(JNIEnv *e, jclass c, jint h)
{
	LOCK();
	player_t *pl = h_get(h, K_PLAYER);
	int refused = pl && pl->av.videoPid < 0 && pl->av.audioPid < 0;
	if (pl && !refused) {
		memset(pl->es, 0, sizeof(pl->es));
		pl->run = 1;
		if (pl->av.videoPid >= 0 && (pl->av.videoType < 0 || pl->av.videoType >= VIDEO_DECODER_TYPE_BUTT))
			post(e, pl, EVENT_VID_UNSUPPORT, pl->av.videoType, 0);
		if (pl->av.audioPid >= 0 && (pl->av.audioType < 0 || pl->av.audioType > AUDIO_DECODER_TYPE_CUSTOM_1))
			post(e, pl, EVENT_AUD_UNSUPPORT, pl->av.audioType, 0);
	}
	UNLOCK();
	if (refused)
		(*e)->ThrowNew(e, (*e)->FindClass(e, "com/ralrelix/dtv/PlayerException"),
				"neither a video nor an audio PID is set");
}

JF(void, DvbPlayer, nativeStop)(JNIEnv *e, jclass c, jint h, jint stopMode)
{
	WITH(player_t, K_PLAYER, h, o->run = 0; o->stopMode = stopMode; post(e, o, EVENT_STOP, 0, 0));
}

static void set_object(JNIEnv *e, jobject o, const char *field, const char *sig, jobject v)
{
	jclass c = (*e)->GetObjectClass(e, o);
	(*e)->SetObjectField(e, o, (*e)->GetFieldID(e, c, field, sig), v);
}

JF(jobject, DvbPlayer, nativeGetStatus)(JNIEnv *e, jclass c, jint h)
{
	LOCK();
	player_t *pl = h_get(h, K_PLAYER);
	player_t v = pl ? *pl : (player_t){ 0 };
	UNLOCK();
	jobject s = pl ? make(e, "com/ralrelix/dtv/DvbPlayer$Status", "()V") : NULL;
	jobject buf = s ? make(e, "com/ralrelix/dtv/DvbPlayer$BufferStatus", "()V") : NULL;
	jobject sync = buf ? make(e, "com/ralrelix/dtv/DvbPlayer$SyncStatus", "()V") : NULL;
	if (!sync)
		return NULL;
	set_int(e, s, "runStatus", v.run ? STATUS_PLAY : STATUS_STOP);
	set_int(e, s, "vidFrameCount", v.es[0].frames);
	set_int(e, s, "auddFrameCount", v.es[1].frames);
	set_int(e, s, "vidErrorFrameCount", 0);
	set_int(e, buf, "bufSize", DECODER_BUFFER);
	set_int(e, sync, "firstVidPts", v.es[0].firstPts);
	set_int(e, sync, "firstAudPts", v.es[1].firstPts);
	set_int(e, sync, "lastVidPts", v.es[0].lastPts);
	set_int(e, sync, "lastAudPts", v.es[1].lastPts);
	set_object(e, s, "bufferStatus", "Lcom/ralrelix/dtv/DvbPlayer$BufferStatus;", buf);
	set_object(e, s, "syncStatus", "Lcom/ralrelix/dtv/DvbPlayer$SyncStatus;", sync);
	return s;
}

static void player_release(JNIEnv *e, void *o)
{
	((player_t *)o)->run = 0;
	((player_t *)o)->used = 0;
}

RELEASE_DESTROY(DvbPlayer, K_PLAYER, player_release)
