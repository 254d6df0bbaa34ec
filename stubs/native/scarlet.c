/*
 * Stand-in for the game's native library "scarlet": it implements ScarletNativeActivity's native
 * methods and writes each call, with its arguments, to the Android log under the tag "scarlet",
 * so that a run or a test can read what the game received.
 */
#include <jni.h>
#include <stdio.h>

static void log_call(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "scarlet");
    jstring msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
}

static void log_int(JNIEnv *env, const char *name, jint value)
{
    char text[128];
    snprintf(text, sizeof text, "%s(%d)", name, (int) value);
    log_call(env, text);
}

JNIEXPORT void JNICALL
Java_com_zalsaria_global_orbitsaga_ScarletNativeActivity_nativeHostRequest(JNIEnv *env, jobject self, jstring host)
{
    const char *chars = host ? (*env)->GetStringUTFChars(env, host, NULL) : NULL;
    char text[2048];
    snprintf(text, sizeof text, "nativeHostRequest(%s)", chars ? chars : "null");
    if (chars)
        (*env)->ReleaseStringUTFChars(env, host, chars);
    log_call(env, text);
}

JNIEXPORT void JNICALL
Java_com_zalsaria_global_orbitsaga_ScarletNativeActivity_nativeNotify(JNIEnv *env, jclass cls)
{
    log_call(env, "nativeNotify()");
}

JNIEXPORT void JNICALL
Java_com_zalsaria_global_orbitsaga_ScarletNativeActivity_nativeNotifyVideoPlayerReturn(JNIEnv *env, jclass cls)
{
    log_call(env, "nativeNotifyVideoPlayerReturn()");
}

JNIEXPORT void JNICALL
Java_com_zalsaria_global_orbitsaga_ScarletNativeActivity_nativeNotifyPurchaseStatus(JNIEnv *env, jclass cls, jint status)
{
    log_int(env, "nativeNotifyPurchaseStatus", status);
}

JNIEXPORT void JNICALL
Java_com_zalsaria_global_orbitsaga_ScarletNativeActivity_nativeNotifyAdsRewardOffer(JNIEnv *env, jclass cls, jint amount)
{
    log_int(env, "nativeNotifyAdsRewardOffer", amount);
}

JNIEXPORT void JNICALL
Java_com_zalsaria_global_orbitsaga_ScarletNativeActivity_nativeNotifyGooglePlaySign(JNIEnv *env, jclass cls, jint result)
{
    log_int(env, "nativeNotifyGooglePlaySign", result);
}
