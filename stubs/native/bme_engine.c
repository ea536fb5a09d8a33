/*
 * Stand-in for the media engine's native library (libbme_engine.so). The engine is not part of
 * this project; this library gives BMEVideoCapturer its native setTextureHelper, keeps the helper
 * it is handed, and lets the engine example read it back.
 */
#include <jni.h>

static jobject texture_helper;

/* BMEVideoCapturer.setTextureHelper(Object): keeps the helper, or forgets it on null. */
JNIEXPORT void JNICALL
Java_com_belrito_bmeintegration_capturer_BMEVideoCapturer_setTextureHelper(JNIEnv *env, jclass cls, jobject helper)
{
    if (texture_helper != NULL) {
        (*env)->DeleteGlobalRef(env, texture_helper);
        texture_helper = NULL;
    }
    if (helper != NULL) {
        texture_helper = (*env)->NewGlobalRef(env, helper);
    }
}

/* BmeEngine.textureHelper(): the helper kept last, or null. */
JNIEXPORT jobject JNICALL
Java_com_belrito_bmeintegration_engine_BmeEngine_textureHelper(JNIEnv *env, jclass cls)
{
    return texture_helper == NULL ? NULL : (*env)->NewLocalRef(env, texture_helper);
}
