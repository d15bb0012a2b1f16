/*
 * Stand-in for dtvmanager_jni (see dtv.h): DvbRecord, a recorder on its demux's source that
 * writes real files. Each recorded packet is appended as it came; a packet on indexPid with
 * payload_unit_start_indicator starts a frame, whose byte offset goes to the index file
 * (fileName + ".idx": the index type, then one offset a frame, each a native int64).
 */
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "dtv.h"

#define NPIDS 32
#define PVR_REC_INDEX_TYPE_NONE 0
#define PVR_STREAM_TYPE_ALL_TS 2
enum { STATE_INVALID, STATE_INIT, STATE_RUNNING, STATE_PAUSE, STATE_STOPPING, STATE_STOP };
#define EVENT_REC_OVER_FIX 18
#define WRITE_BUFFER (TS * 1024)	/* the stand-in writes through: its buffer never holds data */

typedef struct {
	int used, id;
	demux_t *dmx;
	char file[PATH_MAX];
	int usrDataInfoSize, rewind, streamType, indexType, indexPid;
	jlong maxTimeInMs, maxFileSize;
	int pids[NPIDS], npid;
	int state, fd, idx, frames;
	jlong wpos, size;	/* where the next packet goes, and the bytes in the file */
} rec_t;

static rec_t g_rec[NREC];

int path_of(JNIEnv *e, jstring name, const char *suffix, char *path)
{
	const char *s = name ? (*e)->GetStringUTFChars(e, name, NULL) : NULL;
	if (!s)
		return 0;
	int n = snprintf(path, PATH_MAX, "%s%s", s, suffix);
	(*e)->ReleaseStringUTFChars(e, name, s);
	return n < PATH_MAX;
}

jbyteArray user_data(JNIEnv *e, jstring name, int length)
{
	char path[PATH_MAX];
	int fd = path_of(e, name, ".usr", path) ? open(path, O_RDONLY) : -1;
	uint8_t *data = fd >= 0 && length >= 0 ? malloc(length + 1) : NULL;
	int n = data ? read(fd, data, length) : -1;
	jbyteArray a = n >= 0 ? (*e)->NewByteArray(e, n) : NULL;
	if (a)
		(*e)->SetByteArrayRegion(e, a, 0, n, (jbyte *)data);
	free(data);
	if (fd >= 0)
		close(fd);
	return a;
}

void remove_recording(JNIEnv *e, jstring name)
{
	char path[PATH_MAX];
	static const char *suffix[] = { "", ".idx", ".usr" };
	for (int i = 0; i < 3; i++)
		if (path_of(e, name, suffix[i], path))
			unlink(path);
}

JF(jint, DtvManager, nativeCreateDvbRecord)(JNIEnv *e, jclass c, jint h, jint demux)
{
	LOCK();
	demux_t *d = h_get(h, K_MGR) ? h_get(demux, K_DEMUX) : NULL;
	rec_t *r = d ? pool_take(g_rec, NREC, sizeof(rec_t)) : NULL;
	if (r) {
		r->dmx = d;
		r->state = STATE_INIT;
		r->fd = r->idx = -1;
	}
	int ret = r ? h_new(K_REC, r) : 0;
	UNLOCK();
	return ret;
}

static void add_pid(rec_t *r, int pid)
{
	for (int i = 0; i < r->npid; i++)
		if (r->pids[i] == pid)
			return;
	if (r->npid < NPIDS)
		r->pids[r->npid++] = pid;
}

static jfieldID field(JNIEnv *e, jobject o, const char *name, const char *sig)
{
	return (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), name, sig);
}

/* Keeps the parameters; their PIDs join those already added. */
static void keep_parameter(JNIEnv *e, rec_t *r, jobject p)
{
	if (!path_of(e, (*e)->GetObjectField(e, p, field(e, p, "fileName", "Ljava/lang/String;")), "", r->file))
		r->file[0] = 0;
	r->usrDataInfoSize = get_int(e, p, "usrDataInfoSize");
	r->maxTimeInMs = (*e)->GetLongField(e, p, field(e, p, "maxTimeInMs", "J"));
	r->maxFileSize = (*e)->GetLongField(e, p, field(e, p, "maxFileSize", "J"));
	r->rewind = (*e)->GetBooleanField(e, p, field(e, p, "rewind", "Z"));
	r->streamType = get_int(e, p, "streamType");
	r->indexType = get_int(e, p, "indexType");
	r->indexPid = get_int(e, p, "indexPid");
	jintArray pids = (*e)->GetObjectField(e, p, field(e, p, "pid", "[I"));
	int n = pids ? (*e)->GetArrayLength(e, pids) : 0;
	jint *v = n ? (*e)->GetIntArrayElements(e, pids, NULL) : NULL;
	for (int i = 0; v && i < n; i++)
		add_pid(r, v[i]);
	if (v)
		(*e)->ReleaseIntArrayElements(e, pids, v, JNI_ABORT);
}

static void close_files(rec_t *r)
{
	if (r->fd >= 0)
		close(r->fd);
	if (r->idx >= 0)
		close(r->idx);
	r->fd = r->idx = -1;
}

SET_LISTENER(DvbRecord)

JF(void, DvbRecord, nativeSetParameter)(JNIEnv *e, jclass c, jint h, jobject param)
{
	if (param)
		WITH(rec_t, K_REC, h, keep_parameter(e, o, param));
}

JF(void, DvbRecord, nativeAddPid)(JNIEnv *e, jclass c, jint h, jint pid)
{
	WITH(rec_t, K_REC, h, add_pid(o, pid));
}

JF(void, DvbRecord, nativeDeletePid)(JNIEnv *e, jclass c, jint h, jint pid)
{
	WITH(rec_t, K_REC, h,
		for (int i = 0; i < o->npid; i++)
			if (o->pids[i] == pid)
				o->pids[i--] = o->pids[--o->npid]);
}

JF(void, DvbRecord, nativeClearAllPid)(JNIEnv *e, jclass c, jint h)
{
	WITH(rec_t, K_REC, h, o->npid = 0);
}

/* Records to fileName, created anew, with param or, where it is null, the kept parameters. */
JF(void, DvbRecord, nativeStart)(JNIEnv *e, jclass c, jint h, jobject param)
{
	char index[PATH_MAX + 4];
	const char *error = NULL;
	LOCK();
	rec_t *r = h_get(h, K_REC);
	if (r && param)
		keep_parameter(e, r, param);
	if (r) {
		close_files(r);
		snprintf(index, sizeof(index), "%s.idx", r->file);
		if (!r->file[0])
			error = "no file name to record to";
		else if ((r->fd = open(r->file, O_WRONLY | O_CREAT | O_TRUNC, 0644)) < 0
				|| (r->idx = open(index, O_WRONLY | O_CREAT | O_TRUNC, 0644)) < 0)
			error = strerror(errno);
	}
	if (r && error) {
		close_files(r);
		r->state = STATE_INVALID;
	} else if (r) {
		jlong type = r->indexType;
		if (write(r->idx, &type, sizeof(type)) != sizeof(type))
			error = strerror(errno);
		r->state = STATE_RUNNING;
		r->wpos = r->size = r->frames = 0;
	}
	UNLOCK();
	if (error)
		(*e)->ThrowNew(e, (*e)->FindClass(e, "com/ralrelix/dtv/DvbRecordException"), error);
}

static int recorded(rec_t *r, int pid)
{
	for (int i = 0; i < r->npid; i++)
		if (r->pids[i] == pid)
			return 1;
	return r->streamType == PVR_STREAM_TYPE_ALL_TS;
}

void rec_packet(JNIEnv *e, demux_t *d, const uint8_t *p)
{
	for (rec_t *r = g_rec; r < g_rec + NREC; r++) {
		if (!r->used || r->dmx != d || r->state != STATE_RUNNING || !recorded(r, PID(p)))
			continue;
		if (pwrite(r->fd, p, TS, r->wpos) != TS) {
			r->state = STATE_STOP;
			close_files(r);
			continue;
		}
		jlong frame = r->wpos;
		r->wpos += TS;
		if (r->wpos > r->size)
			r->size = r->wpos;
		if (r->indexType != PVR_REC_INDEX_TYPE_NONE && PID(p) == r->indexPid && PUSI(p)
				&& write(r->idx, &frame, sizeof(frame)) == sizeof(frame))
			r->frames++;
		if ((r->maxFileSize > 0 && r->wpos + TS > r->maxFileSize)
				|| (r->maxTimeInMs > 0 && (jlong)r->frames * FRAME_MS >= r->maxTimeInMs)) {
			if (r->rewind) {
				/* writes on from the start of the file, its index begun anew */
				r->wpos = 0;
				r->frames = 0;
				if (ftruncate(r->idx, sizeof(jlong)) || lseek(r->idx, sizeof(jlong), SEEK_SET) < 0)
					r->indexType = PVR_REC_INDEX_TYPE_NONE;
			} else {
				r->state = STATE_STOP;
				close_files(r);
				post(e, r, EVENT_REC_OVER_FIX, 0, 0);
			}
		}
	}
}

#define STATE_CHANGE(name, from, to) \
JF(void, DvbRecord, name)(JNIEnv *e, jclass c, jint h) { \
	WITH(rec_t, K_REC, h, if (o->state == from) o->state = to); }

STATE_CHANGE(nativePause, STATE_RUNNING, STATE_PAUSE)
STATE_CHANGE(nativeResume, STATE_PAUSE, STATE_RUNNING)

static void rec_stop(JNIEnv *e, void *o)
{
	rec_t *r = o;
	close_files(r);
	if (r->state != STATE_INIT && r->state != STATE_INVALID)
		r->state = STATE_STOP;
}

JF(void, DvbRecord, nativeStop)(JNIEnv *e, jclass c, jint h)
{
	WITH(rec_t, K_REC, h, rec_stop(e, o));
}

JF(jobject, DvbRecord, nativeGetStatus)(JNIEnv *e, jclass c, jint h)
{
	LOCK();
	rec_t *r = h_get(h, K_REC);
	rec_t v = r ? *r : (rec_t){ 0 };
	UNLOCK();
	return r ? make(e, "com/ralrelix/dtv/DvbRecord$Status", "(IJIIIIII)V", v.state, v.size, v.frames,
			v.frames * FRAME_MS, v.frames * FRAME_MS, 0, WRITE_BUFFER, 0) : NULL;
}

/* Keeps data beside the recording, at most usrDataInfoSize bytes where that is set. */
JF(void, DvbRecord, nativeSetUserData)(JNIEnv *e, jclass c, jint h, jstring name, jbyteArray data)
{
	char path[PATH_MAX];
	LOCK();
	rec_t *r = h_get(h, K_REC);
	int n = r && data ? (*e)->GetArrayLength(e, data) : 0;
	if (r && r->usrDataInfoSize > 0 && n > r->usrDataInfoSize)
		n = r->usrDataInfoSize;
	int fd = r && path_of(e, name, ".usr", path) ? open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644) : -1;
	jbyte *bytes = fd >= 0 && n ? (*e)->GetByteArrayElements(e, data, NULL) : NULL;
	if (bytes) {
		if (write(fd, bytes, n) != n)
			unlink(path);
		(*e)->ReleaseByteArrayElements(e, data, bytes, JNI_ABORT);
	}
	if (fd >= 0)
		close(fd);
	UNLOCK();
}

RECORDING_FILES(DvbRecord, K_REC)

static void rec_release(JNIEnv *e, void *o)
{
	rec_stop(e, o);
	((rec_t *)o)->used = 0;
}

RELEASE_DESTROY(DvbRecord, K_REC, rec_release)
