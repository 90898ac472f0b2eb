/*
 * Stand-in for the headset runtime library Pvr_UnitySDK (a device and renderer that is not
 * rebuilt here). It binds the natives that com.brilerel.vrlib.QuasavexSDK declares: it keeps
 * what the set calls pass and answers the config queries from a small table. Built by Maven
 * into target/native; never commit the built library. The controller service's natives follow.
 */
#include <jni.h>
#include <stdio.h>

#define SAY(...) do { printf("Pvr_UnitySDK stand-in: " __VA_ARGS__); fflush(stdout); } while (0)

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
    SAY("changeHeadwear %d\n", hw);
}

JNIEXPORT void JNICALL Java_com_brilerel_vrlib_QuasavexSDK_setPupillaryPoint(JNIEnv *env, jclass cls, jboolean autoPp) {
    autoPupillaryPoint = autoPp ? 1 : 0;
    SAY("setPupillaryPoint %d\n", autoPupillaryPoint);
}

JNIEXPORT void JNICALL Java_com_brilerel_vrlib_QuasavexSDK_setCpuLevel(JNIEnv *env, jclass cls, jint level) {
    cpuLevel = level;
    SAY("setCpuLevel %d\n", level);
}

JNIEXPORT void JNICALL Java_com_brilerel_vrlib_QuasavexSDK_setSingleBuffer(JNIEnv *env, jclass cls, jint single) {
    singleBuffer = single;
    SAY("setSingleBuffer %d\n", single);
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

/*
 * The controller service's natives (com.quasavex.picovrlib.hummingbird.HummingBirdControllerService):
 * the runtime's sensor fusion is not rebuilt; the stand-in prints what it is handed.
 */
#define SERVICE(name) Java_com_quasavex_picovrlib_hummingbird_HummingBirdControllerService_##name

static void sayBytes(JNIEnv *env, const char *what, jbyteArray data) {
    SAY("%s, %d bytes\n", what, data ? (int) (*env)->GetArrayLength(env, data) : 0);
}

static void sayFloats(JNIEnv *env, const char *what, jfloatArray values) {
    jsize n = values ? (*env)->GetArrayLength(env, values) : 0;
    jfloat first = 0;
    if (n > 0)
        (*env)->GetFloatArrayRegion(env, values, 0, 1, &first);
    SAY("%s, %d values, first %g\n", what, (int) n, first);
}

JNIEXPORT void JNICALL SERVICE(nativeBleData)(JNIEnv *env, jclass cls, jbyteArray data) {
    sayBytes(env, "nativeBleData", data);
}

JNIEXPORT void JNICALL SERVICE(nativeSensorEvent)(JNIEnv *env, jclass cls, jbyteArray data) {
    sayBytes(env, "nativeSensorEvent", data);
}

JNIEXPORT void JNICALL SERVICE(nativeLark2KeyEvent)(JNIEnv *env, jclass cls, jint k0, jint k1, jint k2, jint k3,
                                                    jint k4, jint k5, jint k6, jint k7) {
    SAY("nativeLark2KeyEvent %d %d %d %d %d %d %d %d\n", k0, k1, k2, k3, k4, k5, k6, k7);
}

JNIEXPORT void JNICALL SERVICE(DecodeMagCalibrationCoefficient)(JNIEnv *env, jclass cls, jbyteArray data, jint flag) {
    SAY("DecodeMagCalibrationCoefficient flag %d\n", flag);
    sayBytes(env, "  mag data", data);
}

JNIEXPORT void JNICALL SERVICE(DecodeMagCalibrationCoefficient2)(JNIEnv *env, jclass cls, jfloatArray values) {
    sayFloats(env, "DecodeMagCalibrationCoefficient2", values);
}

JNIEXPORT void JNICALL SERVICE(DecodeGyroCoefficient)(JNIEnv *env, jclass cls, jbyteArray data) {
    sayBytes(env, "DecodeGyroCoefficient", data);
}

JNIEXPORT void JNICALL SERVICE(DecodeGyroCoefficient2)(JNIEnv *env, jclass cls, jfloatArray values) {
    sayFloats(env, "DecodeGyroCoefficient2", values);
}

JNIEXPORT void JNICALL SERVICE(SetGyroYoffSet)(JNIEnv *env, jclass cls, jfloat t, jfloat x, jfloat y, jfloat z) {
    SAY("SetGyroYoffSet %g: %g %g %g\n", t, x, y, z);
}

JNIEXPORT void JNICALL SERVICE(FactoryCalibrationFlag)(JNIEnv *env, jclass cls, jboolean calibrated) {
    SAY("FactoryCalibrationFlag %d\n", calibrated ? 1 : 0);
}

JNIEXPORT void JNICALL SERVICE(setFinch2SN)(JNIEnv *env, jclass cls, jstring sn) {
    const char *text = sn ? (*env)->GetStringUTFChars(env, sn, NULL) : NULL;
    SAY("setFinch2SN %s\n", text ? text : "(null)");
    if (text)
        (*env)->ReleaseStringUTFChars(env, sn, text);
}

JNIEXPORT void JNICALL SERVICE(SetConnectState)(JNIEnv *env, jclass cls, jboolean connected) {
    SAY("SetConnectState %d\n", connected ? 1 : 0);
}
