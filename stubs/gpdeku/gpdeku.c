/*
 * Stand-in for libgpdeku, the device's native screen-capture library, which can't be had here.
 * It implements the four natives that NativeBridge declares through the platform's own Java
 * classes: the view's window SurfaceControl is handed out as a copy that the caller owns, a mirror
 * is a new SurfaceControl named after its parent, and release releases. The leak-fix and
 * crash-fix flags need no behaviour here.
 */
#include <jni.h>
#include <stddef.h>

static jobject call_object(JNIEnv *env, jobject target, const char *name, const char *signature) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), name, signature);
    return method == NULL ? NULL : (*env)->CallObjectMethod(env, target, method);
}

JNIEXPORT void JNICALL
Java_com_google_android_play_deku_screencapture_NativeBridge_nativeInitialize(JNIEnv *env, jclass clazz) {
}

JNIEXPORT jobject JNICALL
Java_com_google_android_play_deku_screencapture_NativeBridge_nativeGetSurfaceControl(
        JNIEnv *env, jclass clazz, jobject view, jboolean jniLeakFixEnabled) {
    if (view == NULL) {
        return NULL;
    }
    jobject viewRoot = call_object(env, view, "getViewRootImpl", "()Landroid/view/ViewRootImpl;");
    if (viewRoot == NULL) {
        return NULL;
    }
    jobject windowControl = call_object(env, viewRoot, "getSurfaceControl", "()Landroid/view/SurfaceControl;");
    if (windowControl == NULL) {
        return NULL;
    }
    jclass controlClass = (*env)->GetObjectClass(env, windowControl);
    jmethodID copy = (*env)->GetMethodID(env, controlClass, "<init>",
            "(Landroid/view/SurfaceControl;Ljava/lang/String;)V");
    if (copy == NULL) {
        return NULL;
    }
    return (*env)->NewObject(env, controlClass, copy, windowControl, (*env)->NewStringUTF(env, "gpdeku"));
}

JNIEXPORT jobject JNICALL
Java_com_google_android_play_deku_screencapture_NativeBridge_nativeGetMirrorSurfaceControl(
        JNIEnv *env, jclass clazz, jobject parent, jboolean jniLeakFixEnabled, jboolean crashFixesEnabled) {
    if (parent == NULL) {
        return NULL;
    }
    jobject name = call_object(env, parent, "toString", "()Ljava/lang/String;");
    jclass builderClass = (*env)->FindClass(env, "android/view/SurfaceControl$Builder");
    if (name == NULL || builderClass == NULL) {
        return NULL;
    }
    jobject builder = (*env)->NewObject(env, builderClass, (*env)->GetMethodID(env, builderClass, "<init>", "()V"));
    jmethodID setName = (*env)->GetMethodID(env, builderClass, "setName",
            "(Ljava/lang/String;)Landroid/view/SurfaceControl$Builder;");
    (*env)->CallObjectMethod(env, builder, setName, name);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    return call_object(env, builder, "build", "()Landroid/view/SurfaceControl;");
}

JNIEXPORT void JNICALL
Java_com_google_android_play_deku_screencapture_NativeBridge_nativeReleaseSurfaceControl(
        JNIEnv *env, jclass clazz, jobject surfaceControl) {
    if (surfaceControl != NULL) {
        jmethodID release = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, surfaceControl), "release", "()V");
        (*env)->CallVoidMethod(env, surfaceControl, release);
    }
}
