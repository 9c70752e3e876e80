/*
 * STAND-IN for the IR device's JNI library: the natives of com.htc.htcircontrol.HtcIrInterface.
 * There is no IR hardware here, so the device is a loopback: what is sent is kept, and learning
 * gives it back. Built by the Maven build (gcc) for the tests and the example only.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define CIR_COMPLETION		0x00
#define CIR_TTY_SETUP_ERROR	0x10
#define FIRMWARE_VERSION	0x0100

static int enabled = 0;
static int has_signal = 0;	/* something was sent since the last reset */
static jint repeat_count = 0;
static jint frequency = 0;
static jint *frame = NULL;
static jsize frame_len = 0;

static void keep_frame(JNIEnv *env, jintArray data)
{
	jsize len = (*env)->GetArrayLength(env, data);
	jint *copy = malloc(len > 0 ? len * sizeof(jint) : 1);

	(*env)->GetIntArrayRegion(env, data, 0, len, copy);
	free(frame);
	frame = copy;
	frame_len = len;
	has_signal = 1;
}

static jintArray status_array(JNIEnv *env, jint status)
{
	jintArray ret = (*env)->NewIntArray(env, 1);

	(*env)->SetIntArrayRegion(env, ret, 0, 1, &status);
	return ret;
}

static jintArray frame_array(JNIEnv *env)
{
	jintArray ret = (*env)->NewIntArray(env, frame_len);

	(*env)->SetIntArrayRegion(env, ret, 0, frame_len, frame);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_htc_htcircontrol_HtcIrInterface_enableIR(JNIEnv *env, jclass cls, jint enable)
{
	enabled = enable != 0;
	return CIR_COMPLETION;
}

JNIEXPORT jint JNICALL Java_com_htc_htcircontrol_HtcIrInterface_transmitIR(JNIEnv *env, jclass cls, jobject param)
{
	jclass data_cls = (*env)->GetObjectClass(env, param);
	jintArray data;

	if (!enabled)
		return CIR_TTY_SETUP_ERROR;
	repeat_count = (*env)->CallIntMethod(env, param, (*env)->GetMethodID(env, data_cls, "getRepeatCount", "()I"));
	frequency = (*env)->CallIntMethod(env, param, (*env)->GetMethodID(env, data_cls, "getFrequency", "()I"));
	data = (*env)->CallObjectMethod(env, param, (*env)->GetMethodID(env, data_cls, "getFrame", "()[I"));
	keep_frame(env, data);
	return CIR_COMPLETION;
}

JNIEXPORT jobject JNICALL Java_com_htc_htcircontrol_HtcIrInterface_learnIR(JNIEnv *env, jclass cls, jint timeout)
{
	jclass data_cls;

	if (!has_signal)
		return NULL;
	data_cls = (*env)->FindClass(env, "com/htc/htcircontrol/HtcIrData");
	return (*env)->NewObject(env, data_cls, (*env)->GetMethodID(env, data_cls, "<init>", "(II[I)V"),
			repeat_count, frequency, frame_array(env));
}

JNIEXPORT jintArray JNICALL Java_com_htc_htcircontrol_HtcIrInterface_loadAndSendIR(JNIEnv *env, jclass cls,
		jint rc, jint freq, jint px1000, jintArray data)
{
	if (!enabled)
		return status_array(env, CIR_TTY_SETUP_ERROR);
	repeat_count = rc;
	frequency = freq;
	keep_frame(env, data);
	return status_array(env, CIR_COMPLETION);
}

JNIEXPORT jintArray JNICALL Java_com_htc_htcircontrol_HtcIrInterface_sendIR(JNIEnv *env, jclass cls, jintArray data)
{
	if (!enabled)
		return status_array(env, CIR_TTY_SETUP_ERROR);
	keep_frame(env, data);
	return status_array(env, CIR_COMPLETION);
}

JNIEXPORT jint JNICALL Java_com_htc_htcircontrol_HtcIrInterface_cancelIR(JNIEnv *env, jclass cls)
{
	return CIR_COMPLETION;
}

JNIEXPORT jintArray JNICALL Java_com_htc_htcircontrol_HtcIrInterface_receiveIR(JNIEnv *env, jclass cls, jint timeout)
{
	return has_signal ? frame_array(env) : NULL;
}

JNIEXPORT jint JNICALL Java_com_htc_htcircontrol_HtcIrInterface_doReset(JNIEnv *env, jclass cls)
{
	has_signal = 0;
	return CIR_COMPLETION;
}

JNIEXPORT jint JNICALL Java_com_htc_htcircontrol_HtcIrInterface_getFirmwareVersion(JNIEnv *env, jclass cls)
{
	return FIRMWARE_VERSION;
}
