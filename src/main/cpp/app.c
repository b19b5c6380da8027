/*
 * The native library app behind vpn.master.Native.App. Each method returns the Java system
 * property named after it (null when unset), so that a run points the app at its servers.
 */
#include <jni.h>

static jstring setting(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, name));
}

#define SETTING(method) \
    JNIEXPORT jstring JNICALL Java_vpn_master_Native_App_##method(JNIEnv *env, jclass cls) { \
        return setting(env, #method); \
    }

SETTING(getBannerUnit)
SETTING(getInterstitialUnit)
SETTING(getServerListBannerUnit)
SETTING(getSpeedtestInterstitialUnit)
SETTING(ServerLink)
SETTING(PrivacyPolicyLink)
