/*
 * Stand-in for dtvmanager_jni (see dtv.h): DtvTuner's natives. The stand-in's cable carries
 * every frequency.
 */
#include "dtv.h"

GET_INDEX(DtvTuner, K_TUNER, tuner_t)

static void tuner_release(JNIEnv *e, void *o)
{
}

RELEASE_DESTROY(DtvTuner, K_TUNER, tuner_release)
