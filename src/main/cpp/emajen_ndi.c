/* emajen_ndi: the native side of NDIModule. It announces the phone as an NDI source through the NDI SDK. */
#include <jni.h>

#include <Processing.NDI.Lib.h>

static NDIlib_send_instance_t sender;

static void throwNdiError(JNIEnv *env, const char *message) {
    jclass exception = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (exception != NULL) (*env)->ThrowNew(env, exception, message);
}

JNIEXPORT void JNICALL Java_com_pelrolio_NDIModule_startStreamNative(JNIEnv *env, jobject thiz, jstring streamName) {
    if (streamName == NULL) {
        throwNdiError(env, "NDI stream name is null");
        return;
    }
    if (!NDIlib_initialize()) {
        throwNdiError(env, "NDI could not be initialised");
        return;
    }
    if (sender != NULL) {
        NDIlib_send_destroy(sender);
        sender = NULL;
    }
    const char *name = (*env)->GetStringUTFChars(env, streamName, NULL);
    if (name == NULL) return; /* OutOfMemoryError is pending */
    NDIlib_send_create_t settings = { name, NULL, true, false };
    sender = NDIlib_send_create(&settings);
    (*env)->ReleaseStringUTFChars(env, streamName, name);
    if (sender == NULL) throwNdiError(env, "NDI sender could not be created");
}

JNIEXPORT void JNICALL Java_com_pelrolio_NDIModule_stopStreamNative(JNIEnv *env, jobject thiz) {
    if (sender != NULL) {
        NDIlib_send_destroy(sender);
        sender = NULL;
    }
}
