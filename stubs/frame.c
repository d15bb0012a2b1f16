/*
 * Stand-in for dtvmanager_jni (see dtv.h): the handle table, the one lock and event posting.
 */
#include <stdarg.h>
#include <time.h>
#include <errno.h>
#include <string.h>
#include "dtv.h"

#define NHANDLE 65536

typedef struct {
	int kind, live;
	void *obj;
	jobject ref;		/* global ref to the wrapper's WeakReference */
	jclass cls;
	jmethodID post;
} handle_t;

pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
pthread_cond_t g_cond;
int g_ids;
static handle_t g_handles[NHANDLE];
static int g_top = 1;	/* one past the highest handle ever given */
static int g_next = 1;

__attribute__((constructor)) static void frame_init(void)
{
	pthread_condattr_t a;
	pthread_condattr_init(&a);
	pthread_condattr_setclock(&a, CLOCK_MONOTONIC);
	pthread_cond_init(&g_cond, &a);
}

int h_new(int kind, void *obj)
{
	for (int n = 1; n < NHANDLE; n++, g_next = g_next % (NHANDLE - 1) + 1) {
		handle_t *h = &g_handles[g_next];
		if (!h->kind) {
			*h = (handle_t){ kind, 1, obj, NULL, NULL, NULL };
			if (g_next >= g_top)
				g_top = g_next + 1;
			return g_next;
		}
	}
	return 0;
}

static handle_t *h_at(int h)
{
	return h > 0 && h < NHANDLE && g_handles[h].kind ? &g_handles[h] : NULL;
}

void *h_get(int h, int kind)
{
	handle_t *p = h_at(h);
	return p && p->live && p->kind == kind ? p->obj : NULL;
}

void h_release(int h)
{
	handle_t *p = h_at(h);
	if (p)
		p->live = 0;
}

void h_destroy(JNIEnv *e, int h)
{
	handle_t *p = h_at(h);
	if (!p)
		return;
	if (p->ref) {
		(*e)->DeleteGlobalRef(e, p->ref);
		(*e)->DeleteGlobalRef(e, p->cls);
	}
	*p = (handle_t){ 0 };
}

/* Keeps the weak reference that nativeSetOnEventListener receives; c is the wrapper's class. */
void h_listen(JNIEnv *e, jclass c, int h, jobject weak)
{
	handle_t *p = h_at(h);
	if (!p || !p->live || !weak || p->ref)
		return;
	p->post = (*e)->GetStaticMethodID(e, c, "postEventFromNative", "(Ljava/lang/Object;III)V");
	if (!p->post)
		return;
	p->ref = (*e)->NewGlobalRef(e, weak);
	p->cls = (*e)->NewGlobalRef(e, c);
}

/*
 * Hands an event to postEventFromNative of every live wrapper of obj, on the calling thread.
 * That method only queues a message on a looper, so it is called under the lock.
 */
void post(JNIEnv *e, void *obj, int what, int arg1, int arg2)
{
	for (int i = 1; i < g_top; i++) {
		handle_t *p = &g_handles[i];
		if (p->kind && p->live && p->obj == obj && p->ref) {
			(*e)->CallStaticVoidMethod(e, p->cls, p->post, p->ref, what, arg1, arg2);
			if ((*e)->ExceptionCheck(e))
				return;
		}
	}
}

void deadline_ms(struct timespec *t, int ms)
{
	clock_gettime(CLOCK_MONOTONIC, t);
	if (ms < 0)
		ms = 0;
	t->tv_sec += ms / 1000;
	t->tv_nsec += (long)(ms % 1000) * 1000000;
	if (t->tv_nsec >= 1000000000) {
		t->tv_sec++;
		t->tv_nsec -= 1000000000;
	}
}

/* Waits on g_cond, releasing the lock, until woken or the deadline; 0 on timeout. */
int cond_wait_ms(struct timespec *deadline)
{
	return pthread_cond_timedwait(&g_cond, &g_lock, deadline) != ETIMEDOUT;
}

/* Takes a free object from a pool (each starts with obj_t), cleared and with a new id. */
void *pool_take(void *pool, int count, size_t size)
{
	for (int i = 0; i < count; i++) {
		obj_t *o = (obj_t *)((char *)pool + i * size);
		if (!o->used) {
			memset(o, 0, size);
			o->used = 1;
			o->id = ++g_ids;
			return o;
		}
	}
	return NULL;
}

int pool_free(void *pool, int count, size_t size)
{
	int n = 0;
	for (int i = 0; i < count; i++)
		n += !((obj_t *)((char *)pool + i * size))->used;
	return n;
}

/* Copies up to max bytes of a (none when null) into dst; returns how many. */
int get_bytes(JNIEnv *e, jbyteArray a, uint8_t *dst, int max)
{
	int n = a ? (*e)->GetArrayLength(e, a) : 0;
	if (n > max)
		n = max;
	if (n)
		(*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *)dst);
	return n;
}

/* A new object of the project's class cls, built by its constructor of signature sig. */
jobject make(JNIEnv *e, const char *cls, const char *sig, ...)
{
	jclass c = (*e)->FindClass(e, cls);
	if (!c)
		return NULL;
	jmethodID m = (*e)->GetMethodID(e, c, "<init>", sig);
	if (!m)
		return NULL;
	va_list ap;
	va_start(ap, sig);
	jobject o = (*e)->NewObjectV(e, c, m, ap);
	va_end(ap);
	return o;
}

int get_int(JNIEnv *e, jobject o, const char *field)
{
	jclass c = (*e)->GetObjectClass(e, o);
	return (*e)->GetIntField(e, o, (*e)->GetFieldID(e, c, field, "I"));
}

void set_int(JNIEnv *e, jobject o, const char *field, int v)
{
	jclass c = (*e)->GetObjectClass(e, o);
	(*e)->SetIntField(e, o, (*e)->GetFieldID(e, c, field, "I"), v);
}
