/*
 * Stand-in for the headset runtime library Pvr_UnitySDK (a device and renderer that is not
 * rebuilt here). It binds the natives that com.brilerel.vrlib.QuasavexSDK declares: it keeps
 * what the set calls pass and answers the config queries from a small table. Built by Maven
 * into target/native; never commit the built library.
 */
#include <jni.h>
#include <stdio.h>

/* What the set calls passed; the config keys 0 to 3 read them back. */
static int headwear;
static int autoPupillaryPoint;
static int cpuLevel;
static int singleBuffer;

/* Fixed answers of the stand-in device: key, value. */
static const struct { int key; int value; } intTable[] = {
    {4, 1920},   /* eye buffer width */
    {5, 1080},   /* eye buffer height */
    {6, 60},     /* refresh rate */
};
static const struct { int key; float value; } floatTable[] = {
    {0, 90.0f},    /* field of view, degrees */
    {1, 0.064f},   /* interpupillary distance, metres */
    {2, 0.0f},     /* neck model offset */
};

#define COUNT(a) ((int) (sizeof(a) / sizeof((a)[0])))

JNIEXPORT void JNICALL Java_com_brilerel_vrlib_QuasavexSDK_changeHeadwear(JNIEnv *env, jclass cls, jint hw) {
    headwear = hw;
    printf("Pvr_UnitySDK stand-in: changeHeadwear %d\n", hw);
}

JNIEXPORT void JNICALL Java_com_brilerel_vrlib_QuasavexSDK_setPupillaryPoint(JNIEnv *env, jclass cls, jboolean autoPp) {
    autoPupillaryPoint = autoPp ? 1 : 0;
    printf("Pvr_UnitySDK stand-in: setPupillaryPoint %d\n", autoPupillaryPoint);
}

JNIEXPORT void JNICALL Java_com_brilerel_vrlib_QuasavexSDK_setCpuLevel(JNIEnv *env, jclass cls, jint level) {
    cpuLevel = level;
    printf("Pvr_UnitySDK stand-in: setCpuLevel %d\n", level);
}

JNIEXPORT void JNICALL Java_com_brilerel_vrlib_QuasavexSDK_setSingleBuffer(JNIEnv *env, jclass cls, jint single) {
    singleBuffer = single;
    printf("Pvr_UnitySDK stand-in: setSingleBuffer %d\n", single);
}

JNIEXPORT jint JNICALL Java_com_brilerel_vrlib_QuasavexSDK_getIntConfig(JNIEnv *env, jclass cls, jint key) {
    switch (key) {
    case 0: return headwear;
    case 1: return autoPupillaryPoint;
    case 2: return cpuLevel;
    case 3: return singleBuffer;
    }
    for (int i = 0; i < COUNT(intTable); i++)
        if (intTable[i].key == key)
            return intTable[i].value;
    return 0;
}

JNIEXPORT jfloat JNICALL Java_com_brilerel_vrlib_QuasavexSDK_getFloatConfig(JNIEnv *env, jclass cls, jint key) {
    for (int i = 0; i < COUNT(floatTable); i++)
        if (floatTable[i].key == key)
            return floatTable[i].value;
    return 0.0f;
}

JNIEXPORT jobjectArray JNICALL Java_com_brilerel_vrlib_QuasavexSDK_gethmdVersioninfo(JNIEnv *env, jclass cls) {
    const char *info[] = {"Pvr_UnitySDK stand-in", "1.0"};
    jobjectArray result = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < 2; i++)
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, info[i]));
    return result;
}
