/*
 * Stand-in for liblinkv, the vendor's native media engine that LVJNIBridge loads.
 * Thin JNI side only: every native method of LVJNIBridge forwards to
 * the static method of the same name in linkv.LinkvEngine (stubs/java/linkv), passing the bridge
 * (or, for static methods, its class) first. The room logic lives there.
 */
#include <jni.h>

static jmethodID find(JNIEnv *env, jclass *c, const char *name, const char *sig) {
    *c = (*env)->FindClass(env, "linkv/LinkvEngine");
    return *c ? (*env)->GetStaticMethodID(env, *c, name, sig) : NULL;
}

#define O "Ljava/lang/Object;"
#define S "Ljava/lang/String;"
#define UNP(...) __VA_ARGS__
#define FN(name) JNICALL Java_com_lanvitor_rtc_internal_jnibridge_LVJNIBridge_##name
/* R: returns a value of JNI type t (Call kind), V: returns nothing */
#define R(...) R_(__VA_ARGS__)
#define V(...) V_(__VA_ARGS__)
#define R_(t, kind, name, sig, ret, params, args)                                           \
    JNIEXPORT t FN(name)(JNIEnv *env, jobject self UNP params) {                             \
        jclass c; jmethodID m = find(env, &c, #name, "(" O sig ")" ret);                     \
        return m ? (t)(*env)->CallStatic##kind##Method(env, c, m, self UNP args) : (t)0;     \
    }
#define V_(name, sig, params, args)                                                           \
    JNIEXPORT void FN(name)(JNIEnv *env, jobject self UNP params) {                          \
        jclass c; jmethodID m = find(env, &c, #name, "(" O sig ")V");                        \
        if (m) (*env)->CallStaticVoidMethod(env, c, m, self UNP args);                      \
    }
#define NONE (), ()
#define P1(t) (, t a), (, a)
#define P2(t, u) (, t a, u b), (, a, b)

V(NCMSetDebugServerIp, S, P1(jstring))
V(NCMRtcInit, "", NONE)
V(NCMRtcUseInternationalEnv, "Z", P1(jboolean))
V(NCMRtcUseTestEnv, "Z", P1(jboolean))
V(NCMRtcFinalize, "", NONE)
R(jint, Int, NCMRtcAuth, S S S, "I", (, jstring a, jstring b, jstring d), (, a, b, d))
R(jint, Int, NCMRtcEnterRoom, S "Z" S "ZIIII" O, "I",
  (, jstring a, jboolean b, jstring d, jboolean e, jint f, jint g, jint h, jint i, jobject j),
  (, a, b, d, e, f, g, h, i, j))
R(jint, Int, NCMRtcExitRoom, "", "I", NONE)
V(NCMRtcSetup, O O, P2(jobject, jobject))
V(NCMAuthCostMs, "I", P1(jint))
V(NCMRtcStartPublishing, "", NONE)
V(NCMRtcStopPublishing, "", NONE)
V(NCMRtcSetNetStateUpdate, "Z", P1(jboolean))
V(NCMNetTypeChanged, "", NONE)
R(jint, Int, NCMRtcGetSoundLevelByUserId, S, "I", P1(jstring))
V(NCMRtcSetAudioOutPutMute, "Z", P1(jboolean))
V(NCMRtcSetAudioVolumeCallback, "ZI", P2(jboolean, jint))
V(NCMRtcSetAudioRecordEnable, "I", P1(jint))
V(NCMRtcSetPublishQualityMonitorCycle, "I", P1(jint))
V(NCMRtcSetPlayQualityMonitorCycle, "I", P1(jint))
V(NCMRtcSetAVConfig, O, P1(jobject))
R(jint, Int, NCMRtcOnI420FrameCaptured, "IJIIII" O S, "I",
  (, jint a, jlong b, jint d, jint e, jint f, jint g, jobject h, jstring i), (, a, b, d, e, f, g, h, i))
R(jint, Int, NCMRtcOnTextureFrameCaptured, "IJ" O S, "I",
  (, jint a, jlong b, jobject d, jstring e), (, a, b, d, e))
V(NCMRtcLinkRoom, S S, P2(jstring, jstring))
R(jint, Int, NCMRtcGetSDKVersion, "", "I", NONE)
R(jobject, Object, NCMRtcGetVersionName, "", S, NONE)
R(jobject, Object, NCMRtcGetBuildVersion, "", S, NONE)
R(jobject, Object, NCMLogUploadUrl, "", S, NONE)
V(NCMRtcSetIpInfo, S, P1(jstring))
V(NCMRtcUnLinkRoom, S S, P2(jstring, jstring))
V(NCMRtcStartPlayingStream, S, P1(jstring))
V(NCMRtcStopPlayingStream, S, P1(jstring))
V(NCMSetPlayVolume, S "I", P2(jstring, jint))
R(jint, Int, NCMRtcPushExternalAudioBuffer, O, "I", P1(jobject))
R(jint, Int, NCMRtcInitAudioMixingCache, O "III", "I",
  (, jobject a, jint b, jint d, jint e), (, a, b, d, e))
V(NCMRtcCacheAudioMixingData, O "I", P2(jobject, jint))
V(NCMRtcStopAudioMixing, "", NONE)
V(NCMRtcSetAudioMixingMode, "I", P1(jint))
V(NCMRtcMixStream, O, P1(jobject))
V(NCMStopMixStream, "", NONE)
V(NCMRtcSetCMRtcLogLevel, "I" S, P2(jint, jstring))
V(NCMSetAecMode, "I", P1(jint))
V(NCMSetNsMode, "I", P1(jint))
V(NCMSetAudioModel, "I", P1(jint))
