/*
 * Stand-in for dtvmanager_jni (see dtv.h): PvrPlayer. It plays a recording made by record.c
 * into its demux as a TS injecter would, as fast as it can (it has no display clock): every
 * packet from its position to the end, then DTV_PVR_EVENT_PLAY_EOF.
 */
#include <fcntl.h>
#include <limits.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include "dtv.h"

#define NPVR 2
enum { SEEK_TYPE_SIZE, SEEK_TYPE_TIME, SEEK_TYPE_FRAME };
enum { SEEK_WHENCE_SET, SEEK_WHENCE_CUR, SEEK_WHENCE_END };
enum { STATE_INVALID, STATE_INIT, STATE_PLAY, STATE_PAUSE, STATE_FF, STATE_FB, STATE_SF, STATE_SB,
	STATE_STEPF, STATE_STEPB, STATE_STOP };
#define SPEED_NORMAL 1024
#define EVENT_PLAY_EOF 1
#define EVENT_PLAY_SOF 2
#define EVENT_PLAY_ERROR 3

typedef struct {
	int indexType, frames;
	jlong size, *offsets;	/* each frame's byte offset */
} recording_t;

typedef struct {
	int used, id;
	demux_t *dmx;
	av_t av;
	char file[PATH_MAX];	/* the kept parameter's fileName */
	int fd;			/* the open recording, or -1 */
	recording_t rec;
	jlong pos;
	int speed, state;
} pvr_t;

static pvr_t g_pvr[NPVR];

/* Opens a recording and reads its index (none: no frames); -1 where there is no such file. */
static int open_recording(const char *file, recording_t *r)
{
	char index[PATH_MAX + 4];
	struct stat st;
	int fd = open(file, O_RDONLY);
	if (fd < 0 || fstat(fd, &st)) {
		if (fd >= 0)
			close(fd);
		return -1;
	}
	*r = (recording_t){ 0, 0, st.st_size, NULL };
	snprintf(index, sizeof(index), "%s.idx", file);
	int idx = open(index, O_RDONLY);
	jlong type;
	if (idx >= 0 && !fstat(idx, &st) && read(idx, &type, sizeof(type)) == sizeof(type)) {
		r->indexType = type;
		r->offsets = malloc(st.st_size);
		int n = r->offsets ? read(idx, r->offsets, st.st_size - sizeof(type)) : 0;
		r->frames = n > 0 ? n / sizeof(jlong) : 0;
	}
	if (idx >= 0)
		close(idx);
	return fd;
}

static void close_recording(pvr_t *pv)
{
	if (pv->fd >= 0)
		close(pv->fd);
	free(pv->rec.offsets);
	pv->rec = (recording_t){ 0 };
	pv->fd = -1;
}

JF(jint, DtvManager, nativeCreatePvrPlayer)(JNIEnv *e, jclass c, jint h, jint demux)
{
	LOCK();
	demux_t *d = h_get(h, K_MGR) ? h_get(demux, K_DEMUX) : NULL;
	pvr_t *pv = d ? pool_take(g_pvr, NPVR, sizeof(pvr_t)) : NULL;
	if (pv) {
		pv->dmx = d;
		pv->fd = -1;
		pv->state = STATE_INIT;
		pv->speed = SPEED_NORMAL;
	}
	int r = pv ? h_new(K_PVR, pv) : 0;
	UNLOCK();
	return r;
}

SET_LISTENER(PvrPlayer)

AV_SETTERS(PvrPlayer, K_PVR, pvr_t)

static void keep_parameter(JNIEnv *e, pvr_t *pv, jobject p)
{
	jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, p), "fileName", "Ljava/lang/String;");
	if (!path_of(e, (*e)->GetObjectField(e, p, f), "", pv->file))
		pv->file[0] = 0;
}

JF(void, PvrPlayer, nativeSetParameter)(JNIEnv *e, jclass c, jint h, jobject param)
{
	if (param)
		WITH(pvr_t, K_PVR, h, keep_parameter(e, o, param));
}

static int frame_at(const recording_t *r, jlong pos)
{
	int f = 0;
	while (f < r->frames && r->offsets[f] < pos)
		f++;
	return f;
}

/* Forward: every packet from the position to the end goes into the demux. Backward: to the start. */
static void play_on(JNIEnv *e, pvr_t *pv)
{
	uint8_t p[TS];
	if (pv->fd < 0)
		return;
	if (pv->speed < 0) {
		pv->pos = 0;
		post(e, pv, EVENT_PLAY_SOF, 0, 0);
		return;
	}
	while (pread(pv->fd, p, TS, pv->pos) == TS) {
		pv->pos += TS;
		if (p[0] == 0x47)
			dmx_packet(e, pv->dmx, p);
	}
	pv->pos = pv->rec.size;
	post(e, pv, EVENT_PLAY_EOF, 0, 0);
}

JF(void, PvrPlayer, nativeStart)(JNIEnv *e, jclass c, jint h, jobject param)
{
	LOCK();
	pvr_t *pv = h_get(h, K_PVR);
	if (pv && param)
		keep_parameter(e, pv, param);
	if (pv) {
		close_recording(pv);
		pv->pos = 0;
		pv->fd = open_recording(pv->file, &pv->rec);
		pv->state = pv->fd < 0 ? STATE_INVALID : STATE_PLAY;
		pv->speed = SPEED_NORMAL;
		if (pv->fd < 0)
			post(e, pv, EVENT_PLAY_ERROR, 0, 0);
		play_on(e, pv);
	}
	UNLOCK();
}

JF(void, PvrPlayer, nativeSeek)(JNIEnv *e, jclass c, jint h, jint type, jint whence, jlong offset)
{
	LOCK();
	pvr_t *pv = h_get(h, K_PVR);
	if (pv && pv->fd >= 0) {
		recording_t *r = &pv->rec;
		if (type == SEEK_TYPE_SIZE) {
			jlong at = (whence == SEEK_WHENCE_CUR ? pv->pos : whence == SEEK_WHENCE_END ? r->size : 0) + offset;
			pv->pos = at < 0 ? 0 : at > r->size ? r->size : at / TS * TS;
		} else {
			jlong f = (whence == SEEK_WHENCE_CUR ? frame_at(r, pv->pos) : whence == SEEK_WHENCE_END ? r->frames : 0)
				+ (type == SEEK_TYPE_TIME ? offset / FRAME_MS : offset);
			f = f < 0 ? 0 : f > r->frames ? r->frames : f;
			pv->pos = f < r->frames ? r->offsets[f] : r->size;
		}
		if (pv->state == STATE_PLAY || pv->state == STATE_FF || pv->state == STATE_SF)
			play_on(e, pv);
	}
	UNLOCK();
}

/* The state follows the speed; forward it plays on, backward it goes back to the start. */
static void set_speed(JNIEnv *e, pvr_t *pv, int speed)
{
	pv->speed = speed;
	pv->state = speed == SPEED_NORMAL ? STATE_PLAY : speed > SPEED_NORMAL ? STATE_FF : speed >= 0 ? STATE_SF
		: speed <= -SPEED_NORMAL ? STATE_FB : STATE_SB;
	play_on(e, pv);
}

JF(void, PvrPlayer, nativeSetSpeed)(JNIEnv *e, jclass c, jint h, jint speed)
{
	WITH(pvr_t, K_PVR, h, set_speed(e, o, speed));
}

JF(void, PvrPlayer, nativePause)(JNIEnv *e, jclass c, jint h)
{
	WITH(pvr_t, K_PVR, h, o->state = STATE_PAUSE);
}

JF(void, PvrPlayer, nativeResume)(JNIEnv *e, jclass c, jint h)
{
	WITH(pvr_t, K_PVR, h, set_speed(e, o, o->speed));
}

static void pvr_stop(JNIEnv *e, void *o)
{
	close_recording(o);
	((pvr_t *)o)->state = STATE_STOP;
}

JF(void, PvrPlayer, nativeStop)(JNIEnv *e, jclass c, jint h, jint stopType)
{
	WITH(pvr_t, K_PVR, h, pvr_stop(e, o));
}

/* Plays the demux's live source, with no file. */
JF(void, PvrPlayer, nativeStartLive)(JNIEnv *e, jclass c, jint h)
{
	WITH(pvr_t, K_PVR, h, close_recording(o); o->pos = 0; o->speed = SPEED_NORMAL; o->state = STATE_PLAY);
}

JF(jobject, PvrPlayer, nativeGetStatus)(JNIEnv *e, jclass c, jint h)
{
	LOCK();
	pvr_t *pv = h_get(h, K_PVR);
	int frame = pv ? frame_at(&pv->rec, pv->pos) : 0;
	jobject s = pv ? make(e, "com/ralrelix/dtv/PvrPlayer$Status", "(IIIIJ)V", pv->speed, pv->state,
			frame, frame * FRAME_MS, pv->pos) : NULL;
	UNLOCK();
	return s;
}

static jobject attribute(JNIEnv *e, const recording_t *r)
{
	return make(e, "com/ralrelix/dtv/PvrPlayer$FileAttribute", "(IIIIJ)V", r->indexType, r->frames, 0,
			r->frames * FRAME_MS, r->size);
}

JF(jobject, PvrPlayer, nativeGetFileAttribute)(JNIEnv *e, jclass c, jint h)
{
	LOCK();
	pvr_t *pv = h_get(h, K_PVR);
	jobject a = pv && pv->fd >= 0 ? attribute(e, &pv->rec) : NULL;
	UNLOCK();
	return a;
}

JF(jobject, PvrPlayer, nativeGetFileAttributeByName)(JNIEnv *e, jclass c, jint h, jstring name)
{
	char path[PATH_MAX];
	recording_t r;
	LOCK();
	int fd = h_get(h, K_PVR) && path_of(e, name, "", path) ? open_recording(path, &r) : -1;
	UNLOCK();
	if (fd < 0)
		return NULL;
	close(fd);
	jobject a = attribute(e, &r);
	free(r.offsets);
	return a;
}

RECORDING_FILES(PvrPlayer, K_PVR)

static void pvr_release(JNIEnv *e, void *o)
{
	pvr_stop(e, o);
	((pvr_t *)o)->used = 0;
}

RELEASE_DESTROY(PvrPlayer, K_PVR, pvr_release)
