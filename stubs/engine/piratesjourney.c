/*
 * Stand-in for the game engine, libpiratesjourney (the native renderer and game logic, which is
 * not part of this repository). It exports every native method that the Java layer declares and
 * does no rendering: each call is printed through Java's System.out as "[engine] name(args)", so
 * the calls show in a run's output and tests can read them. Answers: callLuaOnBackPressed 0 (the
 * back key is not handled, the Java side shows its exit dialog), jniChangeCharacter true unless
 * the system property piratesjourney.engine.acceptText is "false", getNumExtraContext the last
 * count set, GetRoleName the empty string.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static int numExtraContext = 0;

static void say(JNIEnv *env, const char *fmt, ...) {
    char buf[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outId = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outId);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring line = (*env)->NewStringUTF(env, buf);
    (*env)->CallVoidMethod(env, out, println, line);
    (*env)->DeleteLocalRef(env, line);
}

/* Copies a Java string into buf as modified UTF-8; null becomes "null". */
static const char *text(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "\"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

static int propertyIsFalse(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key);
    int result = 0;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        result = strcmp(chars, "false") == 0;
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    return result;
}

#define GL(name) Java_com_brivitor_piratesjourney_utils_gl_GL2JNILib_##name
#define COMMON(name) Java_com_brivitor_piratesjourney_utils_common_CommonUtils_##name
#define TEXT(name) Java_com_brivitor_piratesjourney_utils_keyboard_TextObject_##name
#define NOTIFY(name) Java_com_brivitor_piratesjourney_utils_notification_NotificationUtils_##name
#define PLATFORM(name) Java_com_dravalix_PlatformInterface_##name

/* GL2JNILib */
JNIEXPORT void JNICALL GL(init)(JNIEnv *env, jclass c) { say(env, "[engine] init()"); }
JNIEXPORT void JNICALL GL(initGL)(JNIEnv *env, jclass c) { say(env, "[engine] initGL()"); }
JNIEXPORT void JNICALL GL(setPaths)(JNIEnv *env, jclass c, jstring app, jstring doc) {
    char a[2048], d[2048];
    say(env, "[engine] setPaths(%s, %s)", text(env, app, a, sizeof a), text(env, doc, d, sizeof d));
}
JNIEXPORT void JNICALL GL(resize)(JNIEnv *env, jclass c, jint w, jint h) { say(env, "[engine] resize(%d, %d)", w, h); }
JNIEXPORT void JNICALL GL(step)(JNIEnv *env, jclass c) { say(env, "[engine] step()"); }
JNIEXPORT void JNICALL GL(accelerometerEvent)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) {
    say(env, "[engine] accelerometerEvent(%.3f, %.3f, %.3f)", x, y, z);
}
JNIEXPORT void JNICALL GL(touchEvent)(JNIEnv *env, jclass c, jint action, jint x, jint y, jint pid) {
    say(env, "[engine] touchEvent(%d, %d, %d, %d)", action, x, y, pid);
}
JNIEXPORT void JNICALL GL(destroy)(JNIEnv *env, jclass c) { say(env, "[engine] destroy()"); }
JNIEXPORT void JNICALL GL(setNumExtraContext)(JNIEnv *env, jclass c, jint n) {
    numExtraContext = n;
    say(env, "[engine] setNumExtraContext(%d)", n);
}
JNIEXPORT jint JNICALL GL(getNumExtraContext)(JNIEnv *env, jclass c) {
    say(env, "[engine] getNumExtraContext() -> %d", numExtraContext);
    return numExtraContext;
}
JNIEXPORT void JNICALL GL(stateChanged)(JNIEnv *env, jclass c, jboolean active) {
    say(env, "[engine] stateChanged(%s)", active ? "true" : "false");
}
JNIEXPORT void JNICALL GL(orientationChanged)(JNIEnv *env, jclass c, jint o) { say(env, "[engine] orientationChanged(%d)", o); }
JNIEXPORT void JNICALL GL(getViewSettings)(JNIEnv *env, jclass c) { say(env, "[engine] getViewSettings()"); }

/* CommonUtils */
JNIEXPORT void JNICALL COMMON(restartGame)(JNIEnv *env, jclass c) { say(env, "[engine] restartGame()"); }
JNIEXPORT void JNICALL COMMON(NotifySNS)(JNIEnv *env, jclass c, jstring msg) {
    char m[2048];
    say(env, "[engine] NotifySNS(%s)", text(env, msg, m, sizeof m));
}
JNIEXPORT void JNICALL COMMON(initJNI)(JNIEnv *env, jclass c) { say(env, "[engine] CommonUtils.initJNI()"); }
JNIEXPORT void JNICALL COMMON(callLuaHandleWebViewURL)(JNIEnv *env, jclass c, jstring url) {
    char u[2048];
    say(env, "[engine] callLuaHandleWebViewURL(%s)", text(env, url, u, sizeof u));
}
JNIEXPORT void JNICALL COMMON(callLuaOnResume)(JNIEnv *env, jclass c) { say(env, "[engine] onLuaResume()"); }
JNIEXPORT void JNICALL COMMON(callLuaOnPause)(JNIEnv *env, jclass c) { say(env, "[engine] onLuaPause()"); }
JNIEXPORT void JNICALL COMMON(callLuaOnAlertViewCanceled)(JNIEnv *env, jclass c, jint tag) {
    say(env, "[engine] callLuaOnAlertViewCanceled(%d)", tag);
}
JNIEXPORT void JNICALL COMMON(releaseJNI)(JNIEnv *env, jclass c) { say(env, "[engine] CommonUtils.releaseJNI()"); }
JNIEXPORT jint JNICALL COMMON(callLuaOnBackPressed)(JNIEnv *env, jclass c) {
    say(env, "[engine] callLuaOnBackPressed() -> 0");
    return 0;
}

/* TextObject */
JNIEXPORT void JNICALL TEXT(jniNotifyKeyboardShown)(JNIEnv *env, jobject o, jint duration, jint height) {
    say(env, "[engine] jniNotifyKeyboardShown(%d, %d)", duration, height);
}
JNIEXPORT void JNICALL TEXT(jniNotifyKeyboardHidden)(JNIEnv *env, jobject o) { say(env, "[engine] jniNotifyKeyboardHidden()"); }
JNIEXPORT void JNICALL TEXT(jniBeginEditing)(JNIEnv *env, jobject o) { say(env, "[engine] jniBeginEditing()"); }
JNIEXPORT void JNICALL TEXT(jniEndEditing)(JNIEnv *env, jobject o) { say(env, "[engine] jniEndEditing()"); }
JNIEXPORT jboolean JNICALL TEXT(jniChangeCharacter)(JNIEnv *env, jobject o, jstring str, jint position, jint range) {
    char s[2048];
    jboolean accept = propertyIsFalse(env, "piratesjourney.engine.acceptText") ? JNI_FALSE : JNI_TRUE;
    say(env, "[engine] jniChangeCharacter(%s, %d, %d) -> %s", text(env, str, s, sizeof s), position, range,
        accept ? "true" : "false");
    return accept;
}
JNIEXPORT void JNICALL TEXT(jniDidChange)(JNIEnv *env, jobject o) { say(env, "[engine] jniDidChange()"); }
JNIEXPORT void JNICALL TEXT(initJNI)(JNIEnv *env, jclass c) { say(env, "[engine] TextObject.initJNI()"); }
JNIEXPORT void JNICALL TEXT(releaseJNI)(JNIEnv *env, jclass c) { say(env, "[engine] TextObject.releaseJNI()"); }

/* NotificationUtils */
JNIEXPORT void JNICALL NOTIFY(initJNI)(JNIEnv *env, jclass c) { say(env, "[engine] NotificationUtils.initJNI()"); }
JNIEXPORT void JNICALL NOTIFY(releaseJNI)(JNIEnv *env, jclass c) { say(env, "[engine] NotificationUtils.releaseJNI()"); }

/* PlatformInterface: the channel SDK's reports */
JNIEXPORT void JNICALL PLATFORM(nativeLoginSuccess)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d,
        jstring e, jstring f) {
    char s1[512], s2[512], s3[512], s4[512], s5[512];
    say(env, "[engine] LoginSuccess(%s, %s, %s, %s, %s)", text(env, a, s1, sizeof s1), text(env, b, s2, sizeof s2),
        text(env, d, s3, sizeof s3), text(env, e, s4, sizeof s4), text(env, f, s5, sizeof s5));
}
JNIEXPORT void JNICALL PLATFORM(nativeLoginCancel)(JNIEnv *env, jclass c, jint code) { say(env, "[engine] LoginCancel(%d)", code); }
JNIEXPORT void JNICALL PLATFORM(nativeDoPayCallback)(JNIEnv *env, jclass c, jstring result) {
    char r[2048];
    say(env, "[engine] doPayCallback(%s)", text(env, result, r, sizeof r));
}
JNIEXPORT void JNICALL PLATFORM(nativeGetOrderListFromSDK)(JNIEnv *env, jclass c, jstring order) {
    char o[2048];
    say(env, "[engine] getOrderListFromSDK(%s)", text(env, order, o, sizeof o));
}
JNIEXPORT jstring JNICALL PLATFORM(nativeGetRoleName)(JNIEnv *env, jclass c) {
    say(env, "[engine] GetRoleName() -> \"\"");
    return (*env)->NewStringUTF(env, "");
}
