/*
 * Stand-in for the native library dtvmanager_jni and the set-top box behind it (tuners, demux,
 * descrambler, smart card reader, decoders, PVR). A device is not rebuilt here: this plain
 * stand-in keeps the device's state in memory and computes its answers from what the Java
 * caller set or fed, so that the library's Java code runs. Written from the Java callers only.
 *
 * An int pointer is a handle into the table in frame.c, never a machine address. One mutex
 * guards all device state; a blocking wait releases it.
 */
#ifndef DTV_H
#define DTV_H

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stddef.h>

#define JF(ret, cls, name) JNIEXPORT ret JNICALL Java_com_ralrelix_dtv_##cls##_##name

enum { K_MGR = 1, K_TUNER, K_DEMUX, K_CARD, K_TSI, K_SIGNAL, K_BUF, K_CHAN, K_FILTER, K_DESC,
	K_PLAYER, K_REC, K_PVR };

/* The stand-in's capability */
#define NTUNER 2
#define NDEMUX 3
#define NCHAN 16	/* channels per demux; buffers and signals are pooled alike */
#define NFILTER 16
#define NDESC 4
#define NRAM 2
#define NREC 2
#define NCARD 1

#define TS 188
#define PID(p) ((((p)[1] & 0x1f) << 8) | (p)[2])
#define PUSI(p) ((p)[1] & 0x40)

/* Every pooled object starts with these two: used, and the id that nativeGetHandle names. */
typedef struct { int used, id; } obj_t;

typedef struct {
	int index, locked, tuned;
	int freq, symbolRate, qam, spectrum;
} tuner_t;

#define REPLY_SIZE 258	/* up to 256 data bytes and the two status bytes */

typedef struct {
	int index, active;
	int waiting;		/* reply bytes that read has not taken */
	uint8_t reply[REPLY_SIZE];
} card_t;

struct demux;

typedef struct tsi {
	int used, id;
	int size, len;		/* maxCount, and the bytes waiting */
	uint8_t *data;
} tsi_t;

typedef struct unit {
	struct unit *next;
	int len;
	uint8_t d[];
} unit_t;

typedef struct {
	int used, id;
	int raised, aborts;
} signal_t;

typedef struct {
	int used, id;
	int size, held;
	unit_t *head, *tail;
	signal_t *sig;
} buf_t;

enum { SECTION, PES, TSCHAN };

typedef struct chan {
	int used, id;
	struct demux *dmx;
	int type, crc, pid, started;
	buf_t *buf;
	int active, need;	/* a unit is being put together; PES: its whole length, -1 open-ended */
	int alen, acap;
	uint8_t *a;
} chan_t;

#define FILTER_SIZE 16

typedef struct {
	int used, id;
	chan_t *ch;
	int n;
	uint8_t mask[FILTER_SIZE], match[FILTER_SIZE], neg[FILTER_SIZE];
} filt_t;

#define NBIND 8
#define KEY_SIZE 32

/* A binding is to a channel (its PID on its demux) or to a PID on a demux. */
typedef struct {
	int used, id;
	struct { chan_t *ch; struct demux *dmx; int pid; } bind[NBIND];
	int even, odd;		/* the key lengths */
	uint8_t evenKey[KEY_SIZE], oddKey[KEY_SIZE];
} desc_t;

/* The decoder settings that a player keeps. */
typedef struct {
	int videoPid, videoType, audioPid, audioType, pcrPid, syncRef, syncAverage;
	int fullscreen, x, y, width, height, audioMode, audioWeight, zorder, aspect;
} av_t;

typedef struct demux {
	int index;
	tsi_t *tsi;		/* its one source: a TS injecter */
	tuner_t *tuner;		/* or a tuner, which delivers no packets in the stand-in */
	chan_t ch[NCHAN];
	filt_t f[NFILTER];
	buf_t b[NCHAN];
	signal_t s[NCHAN];
	desc_t ds[NDESC];
} demux_t;

extern pthread_mutex_t g_lock;
extern pthread_cond_t g_cond;
extern int g_ids;
extern tuner_t g_tuner[NTUNER];
extern demux_t g_demux[NDEMUX];
extern card_t g_card[NCARD];

#define LOCK() pthread_mutex_lock(&g_lock)
#define UNLOCK() pthread_mutex_unlock(&g_lock)

int h_new(int kind, void *obj);
void *h_get(int h, int kind);
void h_release(int h);
void h_destroy(JNIEnv *e, int h);
void h_listen(JNIEnv *e, jclass c, int h, jobject weak);
void post(JNIEnv *e, void *obj, int what, int arg1, int arg2);
int cond_wait_ms(struct timespec *deadline);
void deadline_ms(struct timespec *t, int ms);

void *pool_take(void *pool, int count, size_t size);
int pool_free(void *pool, int count, size_t size);
void rec_packet(JNIEnv *e, demux_t *d, const uint8_t *p);
void player_packet(JNIEnv *e, demux_t *d, const uint8_t *p);
int desc_opens(demux_t *d, int pid, int parity);
void dmx_packet(JNIEnv *e, demux_t *d, const uint8_t *p);
void tsi_drain(JNIEnv *e, tsi_t *t);
void unit_push(buf_t *b, const uint8_t *d, int n);
int get_bytes(JNIEnv *e, jbyteArray a, uint8_t *dst, int max);

/* Recordings: a file of packets, its frame index (".idx") and its user data (".usr"). */
#define FRAME_MS 40	/* the stand-in's clock: 25 frames a second */
int path_of(JNIEnv *e, jstring name, const char *suffix, char *path);
jbyteArray user_data(JNIEnv *e, jstring name, int length);
void remove_recording(JNIEnv *e, jstring name);

/* getUserData and removeFile of DvbRecord and PvrPlayer. */
#define RECORDING_FILES(cls, kind) \
JF(jbyteArray, cls, nativeGetUserData)(JNIEnv *e, jclass c, jint h, jstring name, jint length) { \
	LOCK(); int ok = h_get(h, kind) != NULL; UNLOCK(); \
	return ok ? user_data(e, name, length) : NULL; } \
JF(void, cls, nativeRemoveFile)(JNIEnv *e, jclass c, jint h, jstring name) { \
	LOCK(); if (h_get(h, kind)) remove_recording(e, name); UNLOCK(); }

jobject make(JNIEnv *e, const char *cls, const char *sig, ...);
int get_int(JNIEnv *e, jobject o, const char *field);
void set_int(JNIEnv *e, jobject o, const char *field, int v);

/* Runs stmt under the lock on the live object o of type T that handle h names. */
#define WITH(T, kind, h, stmt) do { \
	LOCK(); T *o = h_get(h, kind); \
	if (o) { stmt; } \
	UNLOCK(); } while (0)

/*
 * nativeRelease and nativeDestroy of one class: release frees what the object holds on the
 * device (fn, under the lock) and ends the handle; destroy frees the handle.
 */
#define RELEASE_DESTROY(cls, kind, fn) \
JF(void, cls, nativeRelease)(JNIEnv *e, jclass c, jint h) { \
	LOCK(); void *o = h_get(h, kind); \
	if (o) { fn(e, o); h_release(h); } \
	UNLOCK(); } \
JF(void, cls, nativeDestroy)(JNIEnv *e, jclass c, jint h) { LOCK(); h_destroy(e, h); UNLOCK(); }

/* nativeSetOnEventListener: keeps the wrapper's weak reference for post(). */
#define SET_LISTENER(cls) \
JF(void, cls, nativeSetOnEventListener)(JNIEnv *e, jclass c, jint h, jobject weak) { \
	LOCK(); h_listen(e, c, h, weak); UNLOCK(); }

/* nativeGetIndex of a device object: its index, -1 on a dead handle. */
#define GET_INDEX(cls, kind, type) \
JF(jint, cls, nativeGetIndex)(JNIEnv *e, jclass c, jint h) { \
	LOCK(); type *o = h_get(h, kind); int r = o ? o->index : -1; UNLOCK(); return r; }

/* nativeGetHandle of a pooled object: its id, -1 on a dead handle. */
#define GET_HANDLE(cls, kind) \
JF(jint, cls, nativeGetHandle)(JNIEnv *e, jclass c, jint h) { \
	LOCK(); obj_t *o = h_get(h, kind); int r = o ? o->id : -1; UNLOCK(); return r; }

/* The natives of the decoder settings that DvbPlayer and PvrPlayer share, kept in o->av. */
#define AV_SETTER(cls, kind, T, name, stmt, ...) \
JF(void, cls, name)(JNIEnv *e, jclass c, jint h, __VA_ARGS__) { WITH(T, kind, h, av_t *av = &o->av; stmt); }
#define AV_SETTERS(cls, kind, T) \
AV_SETTER(cls, kind, T, nativeSetVideoParameter, av->videoPid = pid; av->videoType = type, jint pid, jint type) \
AV_SETTER(cls, kind, T, nativeSetAudioParameter, av->audioPid = pid; av->audioType = type, jint pid, jint type) \
AV_SETTER(cls, kind, T, nativeSetVideoWindow, av->fullscreen = full; av->x = x; av->y = y; \
		av->width = w; av->height = ht, jboolean full, jint x, jint y, jint w, jint ht) \
AV_SETTER(cls, kind, T, nativeSetAudioMode, av->audioMode = v, jint v) \
AV_SETTER(cls, kind, T, nativeSetAudioWeight, av->audioWeight = v, jint v) \
AV_SETTER(cls, kind, T, nativeSetZorder, av->zorder = v, jint v) \
AV_SETTER(cls, kind, T, nativeSetVideoAspectRatio, av->aspect = v, jint v)

#endif
