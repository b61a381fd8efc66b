/* Stand-in for SDL's native library libSDL2.so (outside code): only the calls that this app's
 * Java side makes. Key events are reported to the log, the soft return key is left to the Java
 * side (as SDL does with no return-key hint set), and nativeRunMain opens the game's library,
 * finds its main function and calls it with the arguments as argv. It writes through
 * android.util.Log, never to stdout. */
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>

static void gunluk(JNIEnv *env, const char *metin)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "SDL"), (*env)->NewStringUTF(env, metin));
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyDown(JNIEnv *env, jclass cls, jint tus)
{
    char s[64];
    snprintf(s, sizeof s, "tus basildi: %d", tus);
    gunluk(env, s);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyUp(JNIEnv *env, jclass cls, jint tus)
{
    char s[64];
    snprintf(s, sizeof s, "tus birakildi: %d", tus);
    gunluk(env, s);
}

JNIEXPORT jboolean JNICALL Java_org_libsdl_app_SDLActivity_onNativeSoftReturnKey(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass cls,
        jstring kitaplik, jstring islev, jobject argumanlar)
{
    char s[512];
    const char *kit = (*env)->GetStringUTFChars(env, kitaplik, NULL);
    const char *isl = (*env)->GetStringUTFChars(env, islev, NULL);
    void *tutamak = dlopen(kit, RTLD_LAZY);
    int (*ana)(int, char **) = tutamak ? (int (*)(int, char **)) dlsym(tutamak, isl) : NULL;
    int sonuc = -1;
    if (ana == NULL) {
        snprintf(s, sizeof s, "%s icinde %s bulunamadi: %s", kit, isl, dlerror());
        gunluk(env, s);
    } else {
        jsize adet = (*env)->GetArrayLength(env, (jobjectArray) argumanlar);
        char **argv = calloc(adet + 2, sizeof(char *));
        jstring *jler = calloc(adet + 1, sizeof(jstring));
        argv[0] = (char *) kit;
        for (jsize k = 0; k < adet; k++) {
            jler[k] = (jstring) (*env)->GetObjectArrayElement(env, (jobjectArray) argumanlar, k);
            argv[k + 1] = (char *) (*env)->GetStringUTFChars(env, jler[k], NULL);
        }
        sonuc = ana(adet + 1, argv);
        for (jsize k = 0; k < adet; k++) (*env)->ReleaseStringUTFChars(env, jler[k], argv[k + 1]);
        free(jler);
        free(argv);
    }
    (*env)->ReleaseStringUTFChars(env, islev, isl);
    (*env)->ReleaseStringUTFChars(env, kitaplik, kit);
    return sonuc;
}
