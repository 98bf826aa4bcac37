// Native side of NoLatencyAudioTrack.retrieveFloatArray: copies the floats at the address of
// a pinned C# array (a GCHandle on the engine's side) into a new Java float array.
#include <stdint.h>
#include "com_norratec_nolatencyaudiotrack_NoLatencyAudioTrack.h"

JNIEXPORT jfloatArray JNICALL Java_com_norratec_nolatencyaudiotrack_NoLatencyAudioTrack_retrieveFloatArray
	(JNIEnv *env, jobject obj, jlong dataPtr, jint dataLength)
{
	// no data: throw, so that loadAudioData reports false instead of crashing
	if(dataPtr == 0 || dataLength < 0)
	{
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "no float data at the given address");
		return NULL;
	}

	jfloatArray res = (*env)->NewFloatArray(env, dataLength);

	if(res != NULL)
	{
		(*env)->SetFloatArrayRegion(env, res, 0, dataLength, (const jfloat *)(intptr_t)dataPtr);
	}

	return res;
}
