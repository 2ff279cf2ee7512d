/* Stand-in for the video library (libVidyoClientApp): a plain device that joins every call at once. A call holds the
 * member and the provider; a guest's login (the member service names it "vg-...") also sees the guest, so each console
 * sees everyone it waits for. The ones beyond the local and the main video sit in the dock.
 * For tests, two system properties stand for the network: videoclient.fail names a step that fails ("login": sign-in is
 * refused; "leave": leaving never ends the call), and videoclient.participants changes the count in a call. */
#include <string.h>
#include "com_taldavo_android_member_application_MyApplication.h"

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_taldavo_android_member_application_MyApplication_##name

static jboolean inCall, guest, micMuted, speakerMuted, cameraMuted;

static void callback(JNIEnv *env, jobject app, const char *name)
{
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, app), name, "()V");
    (*env)->CallVoidMethod(env, app, method);
}

static int failing(JNIEnv *env, const char *step)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jstring value = (*env)->CallStaticObjectMethod(env, system,
            (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
            (*env)->NewStringUTF(env, "videoclient.fail"));
    if (value == NULL) {
        return 0;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    int fails = strcmp(chars, step) == 0;
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return fails;
}

static jint participants(JNIEnv *env)
{
    if (!inCall) {
        return 0;
    }
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jobject count = (*env)->CallStaticObjectMethod(env, integer,
            (*env)->GetStaticMethodID(env, integer, "getInteger", "(Ljava/lang/String;I)Ljava/lang/Integer;"),
            (*env)->NewStringUTF(env, "videoclient.participants"), guest ? 3 : 2);
    return (*env)->CallIntMethod(env, count, (*env)->GetMethodID(env, integer, "intValue", "()I"));
}

JNI(jboolean, Construct)(JNIEnv *env, jobject app, jstring caFile, jstring logDir, jstring resourceDir, jobject activity)
{
    return JNI_TRUE;
}

/* The callers hand the login's user name second. */
JNI(void, Login)(JNIEnv *env, jobject app, jstring token, jstring displayName, jstring resourceId)
{
    const char *user = (*env)->GetStringUTFChars(env, displayName, NULL);
    guest = strncmp(user, "vg-", 3) == 0;
    (*env)->ReleaseStringUTFChars(env, displayName, user);
    callback(env, app, failing(env, "login") ? "loginFailedCallback" : "loginSuccessfulCallback");
}

JNI(void, PortalServiceJoinConference)(JNIEnv *env, jobject app, jstring conferenceId, jboolean camera, jboolean mic, jboolean speaker)
{
    callback(env, app, "joinedConferenceCallback");
    callback(env, app, "callStartedCallback");
    inCall = JNI_TRUE;
    callback(env, app, "participantsChangedCallback");
}

JNI(void, LeaveConference)(JNIEnv *env, jobject app)
{
    if (failing(env, "leave")) {
        return;
    }
    inCall = JNI_FALSE;
    callback(env, app, "callEndedCallback");
}

JNI(jint, GetParticipantCount)(JNIEnv *env, jobject app)
{
    return participants(env);
}

/* The entity ids are not known here: empty ids tell the consoles to count the participants instead. */
JNI(jobjectArray, GetParticipantEntityIds)(JNIEnv *env, jobject app)
{
    return (*env)->NewObjectArray(env, participants(env), (*env)->FindClass(env, "java/lang/String"), (*env)->NewStringUTF(env, ""));
}

JNI(jintArray, GetAlarms)(JNIEnv *env, jobject app)
{
    return (*env)->NewIntArray(env, 0);
}

JNI(void, ToggleMicrophone)(JNIEnv *env, jobject app)
{
    micMuted = !micMuted;
    callback(env, app, "micUpdatedCallback");
}

JNI(void, ToggleSpeaker)(JNIEnv *env, jobject app)
{
    speakerMuted = !speakerMuted;
    callback(env, app, "speakerUpdatedCallback");
}

JNI(void, ToggleCamera)(JNIEnv *env, jobject app)
{
    cameraMuted = !cameraMuted;
    callback(env, app, "videoUpdatedCallback");
}

JNI(void, MuteMicrophone)(JNIEnv *env, jobject app, jboolean mute)
{
    micMuted = mute;
}

JNI(jboolean, MuteSpeaker)(JNIEnv *env, jobject app, jboolean mute)
{
    speakerMuted = mute;
    return JNI_TRUE;
}

JNI(void, MuteCamera)(JNIEnv *env, jobject app, jboolean mute)
{
    cameraMuted = mute;
}

JNI(jboolean, IsMicrophoneMuted)(JNIEnv *env, jobject app)
{
    return micMuted;
}

JNI(jboolean, IsSpeakerMuted)(JNIEnv *env, jobject app)
{
    return speakerMuted;
}

JNI(jboolean, IsCameraMuted)(JNIEnv *env, jobject app)
{
    return cameraMuted;
}

JNI(jint, GetDockCount)(JNIEnv *env, jobject app)
{
    return participants(env) > 2 ? participants(env) - 2 : 0;
}

JNI(void, ToggleParticipantDock)(JNIEnv *env, jobject app)
{
    callback(env, app, "updateButtonBarCallback");
}

JNI(void, StartConferenceMedia)(JNIEnv *env, jobject app) {}
JNI(void, Render)(JNIEnv *env, jobject app) {}
JNI(void, RenderRelease)(JNIEnv *env, jobject app) {}
JNI(void, Dispose)(JNIEnv *env, jobject app) {}
JNI(void, Resize)(JNIEnv *env, jobject app, jint width, jint height) {}
JNI(void, Logout)(JNIEnv *env, jobject app) {}
JNI(void, EnableAllVideoStreams)(JNIEnv *env, jobject app) {}
JNI(void, DisableAllVideoStreams)(JNIEnv *env, jobject app) {}
JNI(void, SetCameraDevice)(JNIEnv *env, jobject app, jint camera) {}
JNI(void, SetAllowLetterBoxVideoScaling)(JNIEnv *env, jobject app, jboolean allowed) {}
JNI(void, TouchEvent)(JNIEnv *env, jobject app, jint x, jint y, jint action, jint pointer) {}
JNI(void, SetLimitedBandwidth)(JNIEnv *env, jobject app, jboolean isLimited) {}
JNI(void, SetParticipantLimits)(JNIEnv *env, jobject app, jint numParticipants) {}
JNI(void, HideToolBar)(JNIEnv *env, jobject app, jboolean hide) {}
JNI(void, SetOrientation)(JNIEnv *env, jobject app, jint value) {}
JNI(void, SetSelfViewLoopbackPolicy)(JNIEnv *env, jobject app, jint policy) {}
JNI(void, SetPreviewModeON)(JNIEnv *env, jobject app, jboolean mode) {}
