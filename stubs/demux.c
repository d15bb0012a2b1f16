/*
 * Stand-in for dtvmanager_jni (see dtv.h): DtvDemux's natives.
 */
#include "dtv.h"

GET_INDEX(DtvDemux, K_DEMUX, demux_t)

static void demux_release(JNIEnv *e, void *o)
{
	demux_t *d = o;
	d->tsi = NULL;
	d->tuner = NULL;
}

RELEASE_DESTROY(DtvDemux, K_DEMUX, demux_release)
