/*
 * Stand-in for the Live2D native renderer liblive2d (the natives of
 * com.telvifen.sdk.JniBridgeJava). The renderer can't be had here: this library draws nothing.
 * It keeps what it is given, reads the model through JniBridgeJava.LoadFile(dir + name) when
 * nativeLoadModel runs, and, since a motion of a model that is never drawn ends at once, reports
 * each played motion back through FinishedMotionCallBack(group, index, priority).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_telvifen_sdk_JniBridgeJava_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int started, paused, surface_w, surface_h;
    long frames, model_bytes;
    float touch_x, touch_y, lip_sync_volume, scale_x, scale_y;
    char model[1024], background[1024], expression[256];
} state;

static void keep_string(JNIEnv *env, jstring value, char *into, size_t size) {
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    pthread_mutex_lock(&lock);
    into[0] = '\0';
    if (chars) strncat(into, chars, size - 1);
    pthread_mutex_unlock(&lock);
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void set_int(int *field, int value) {
    pthread_mutex_lock(&lock);
    *field = value;
    pthread_mutex_unlock(&lock);
}

static void set_touch(float x, float y) {
    pthread_mutex_lock(&lock);
    state.touch_x = x;
    state.touch_y = y;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativeOnStart)(JNIEnv *env, jclass cls) { set_int(&state.started, 1); }
JNIEXPORT void FN(nativeOnPause)(JNIEnv *env, jclass cls) { set_int(&state.paused, 1); }
JNIEXPORT void FN(nativeOnStop)(JNIEnv *env, jclass cls) { set_int(&state.started, 0); }
JNIEXPORT void FN(nativeOnSurfaceCreated)(JNIEnv *env, jclass cls) { set_int(&state.paused, 0); }

JNIEXPORT void FN(nativeOnDestroy)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    memset(&state, 0, sizeof state);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativeOnSurfaceChanged)(JNIEnv *env, jclass cls, jint w, jint h) {
    pthread_mutex_lock(&lock);
    state.surface_w = w;
    state.surface_h = h;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativeOnDrawFrame)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    state.frames++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativeOnTouchesBegan)(JNIEnv *env, jclass cls, jfloat x, jfloat y) { set_touch(x, y); }
JNIEXPORT void FN(nativeOnTouchesMoved)(JNIEnv *env, jclass cls, jfloat x, jfloat y) { set_touch(x, y); }
JNIEXPORT void FN(nativeOnTouchesEnded)(JNIEnv *env, jclass cls, jfloat x, jfloat y) { set_touch(x, y); }

JNIEXPORT void FN(nativeLoadModel)(JNIEnv *env, jclass cls, jstring dir, jstring name) {
    char path[1024];
    size_t len;
    keep_string(env, dir, path, sizeof path);
    len = strlen(path);
    keep_string(env, name, path + len, sizeof path - len);
    pthread_mutex_lock(&lock);
    strcpy(state.model, path);
    pthread_mutex_unlock(&lock);

    jmethodID load = (*env)->GetStaticMethodID(env, cls, "LoadFile", "(Ljava/lang/String;)[B");
    if (!load) return;
    jstring file = (*env)->NewStringUTF(env, path);
    jbyteArray bytes = (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, load, file);
    if ((*env)->ExceptionCheck(env)) return; /* left pending for the Java caller */
    pthread_mutex_lock(&lock);
    state.model_bytes = bytes ? (*env)->GetArrayLength(env, bytes) : -1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativePlayMotion)(JNIEnv *env, jclass cls, jstring group, jint index, jint priority) {
    jmethodID finished = (*env)->GetStaticMethodID(env, cls, "FinishedMotionCallBack", "(Ljava/lang/String;II)V");
    if (finished) (*env)->CallStaticVoidMethod(env, cls, finished, group, index, priority);
}

JNIEXPORT void FN(nativePlayExpression)(JNIEnv *env, jclass cls, jstring name) {
    keep_string(env, name, state.expression, sizeof state.expression);
}

JNIEXPORT void FN(nativeSetLipSyncVolume)(JNIEnv *env, jclass cls, jfloat volume) {
    pthread_mutex_lock(&lock);
    state.lip_sync_volume = volume;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativeSetModelScale)(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
    pthread_mutex_lock(&lock);
    state.scale_x = x;
    state.scale_y = y;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativeSwitchBackground)(JNIEnv *env, jclass cls, jstring path) {
    keep_string(env, path, state.background, sizeof state.background);
}

JNIEXPORT void FN(nativeStopAllMotions)(JNIEnv *env, jclass cls) {}
