/* Stand-in for the game's native library libmain.so (outside code; the engine is not rebuilt).
 * SDL_main and nativeOlcek report what they are given, nativeArkaPlandaSur answers the game's
 * keep-running-in-background setting from the system property m2.arkaplandasur, and
 * nativeDuzenle keeps the game's own copy of the raw chat text: it applies each edit, sends the
 * line on Enter (ozel) and reports its copy back through M2Klavye.oyunDurumu. It writes through
 * android.util.Log, never to stdout. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static JavaVM *sVm;
static jchar *sMetin;
static jsize sBoy, sYer;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *ayrilmis)
{
    sVm = vm;
    return JNI_VERSION_1_6;
}

static void gunluk(JNIEnv *env, jstring metin)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "M2OYUN"), metin);
}

JNIEXPORT int SDL_main(int argc, char *argv[])
{
    JNIEnv *env;
    char s[4096];
    int n = snprintf(s, sizeof s, "SDL_main: %d arguman", argc - 1);
    for (int k = 1; k < argc && n < (int) sizeof s; k++)
        n += snprintf(s + n, sizeof s - n, " [%s]", argv[k]);
    if ((*sVm)->GetEnv(sVm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return 1;
    gunluk(env, (*env)->NewStringUTF(env, s));
    return 0;
}

JNIEXPORT void JNICALL Java_com_talnedor_metin2_Metin2Activity_nativeOlcek(JNIEnv *env, jclass cls,
        jint gorunumEn, jint gorunumBoy, jint mantiksalEn, jint mantiksalBoy, jfloat olcek, jfloat yogunluk)
{
    char s[160];
    snprintf(s, sizeof s, "olcek: gorunum %dx%d mantiksal %dx%d olcek %.3f yogunluk %.2f",
             gorunumEn, gorunumBoy, mantiksalEn, mantiksalBoy, olcek, yogunluk);
    gunluk(env, (*env)->NewStringUTF(env, s));
}

JNIEXPORT jboolean JNICALL Java_com_talnedor_metin2_Metin2Activity_nativeArkaPlandaSur(JNIEnv *env, jclass cls)
{
    jclass sistem = (*env)->FindClass(env, "java/lang/System");
    jmethodID al = (*env)->GetStaticMethodID(env, sistem, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring deger = (jstring) (*env)->CallStaticObjectMethod(env, sistem, al,
            (*env)->NewStringUTF(env, "m2.arkaplandasur"));
    if (deger == NULL) return JNI_FALSE;
    const char *d = (*env)->GetStringUTFChars(env, deger, NULL);
    jboolean evet = strcmp(d, "true") == 0;
    (*env)->ReleaseStringUTFChars(env, deger, d);
    return evet;
}

/* Oyunun ham metin kopyasina bir duzenleme uygular: [baslangic, baslangic+uzunluk) -> metin. */
JNIEXPORT void JNICALL Java_org_libsdl_app_M2Klavye_nativeDuzenle(JNIEnv *env, jclass cls,
        jint baslangic, jint uzunluk, jstring metin, jint imlec, jint sira, jboolean ozel)
{
    jsize ek = (*env)->GetStringLength(env, metin);
    if (baslangic < 0) baslangic = 0;
    if (baslangic > sBoy) baslangic = sBoy;
    if (uzunluk < 0 || baslangic + uzunluk > sBoy) uzunluk = sBoy - baslangic;
    jsize yeniBoy = sBoy - uzunluk + ek;
    jchar *yeni = malloc((yeniBoy + 1) * sizeof(jchar));
    memcpy(yeni, sMetin, baslangic * sizeof(jchar));
    (*env)->GetStringRegion(env, metin, 0, ek, yeni + baslangic);
    memcpy(yeni + baslangic + ek, sMetin + baslangic + uzunluk, (sBoy - baslangic - uzunluk) * sizeof(jchar));
    free(sMetin);
    sMetin = yeni;
    sBoy = yeniBoy;
    sYer = imlec < 0 ? 0 : (imlec > sBoy ? sBoy : imlec);
    if (ozel) {
        jclass dizgi = (*env)->FindClass(env, "java/lang/String");
        jmethodID birlestir = (*env)->GetMethodID(env, dizgi, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
        gunluk(env, (jstring) (*env)->CallObjectMethod(env, (*env)->NewStringUTF(env, "satir gonderildi: "),
                birlestir, (*env)->NewString(env, sMetin, sBoy)));
        sBoy = sYer = 0;
    }
    jmethodID durum = (*env)->GetStaticMethodID(env, cls, "oyunDurumu", "(Ljava/lang/String;II)V");
    (*env)->CallStaticVoidMethod(env, cls, durum, (*env)->NewString(env, sMetin, sBoy), sYer, sira);
}
