/*
 * Stand-in for the gomobile-built native library of the Tsbridge binding, built here as libtsbridge.so (go.Seq loads it), whose Go
 * Tailscale node is not available here. Each native method of com.brivelor.ts.tsbridge.Tsbridge
 * forwards to a static method of the Java stand-in node, stubs.tsnode.TsNode. Exceptions thrown
 * there stay pending and are thrown by the native method in Java.
 *
 * Built with: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *                 -o target/native/libtsbridge.so stubs/app/jni/tsbridge.c
 */
#include <jni.h>

#define NODE "stubs/tsnode/TsNode"

/* FindClass from a native method uses the class loader of the class that declared it, so each
 * Robolectric sandbox reaches its own TsNode. */
static jmethodID node_method(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, NODE);
    if (*cls == NULL) return NULL;
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

JNIEXPORT void JNICALL Java_com_brivelor_ts_tsbridge_Tsbridge__1init(JNIEnv *env, jclass clazz) {
    jclass cls;
    jmethodID m = node_method(env, &cls, "init", "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m);
}

JNIEXPORT void JNICALL Java_com_brivelor_ts_tsbridge_Tsbridge_setInterfaceProvider(
        JNIEnv *env, jclass clazz, jobject provider) {
    jclass cls;
    jmethodID m = node_method(env, &cls, "setInterfaceProvider",
                              "(Lcom/brivelor/ts/tsbridge/InterfaceProvider;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, provider);
}

JNIEXPORT jstring JNICALL Java_com_brivelor_ts_tsbridge_Tsbridge_start(
        JNIEnv *env, jclass clazz, jstring stateDir, jstring authKey, jstring hostname, jlong timeout) {
    jclass cls;
    jmethodID m = node_method(env, &cls, "start",
                              "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)Ljava/lang/String;");
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, stateDir, authKey, hostname, timeout);
}

JNIEXPORT void JNICALL Java_com_brivelor_ts_tsbridge_Tsbridge_stop(JNIEnv *env, jclass clazz) {
    jclass cls;
    jmethodID m = node_method(env, &cls, "stop", "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m);
}

JNIEXPORT jstring JNICALL Java_com_brivelor_ts_tsbridge_Tsbridge_logs(JNIEnv *env, jclass clazz) {
    jclass cls;
    jmethodID m = node_method(env, &cls, "logs", "()Ljava/lang/String;");
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, m);
}

JNIEXPORT jstring JNICALL Java_com_brivelor_ts_tsbridge_Tsbridge_ping(
        JNIEnv *env, jclass clazz, jstring target, jlong timeout) {
    jclass cls;
    jmethodID m = node_method(env, &cls, "ping", "(Ljava/lang/String;J)Ljava/lang/String;");
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, target, timeout);
}

JNIEXPORT jlong JNICALL Java_com_brivelor_ts_tsbridge_Tsbridge_forward(
        JNIEnv *env, jclass clazz, jstring address) {
    jclass cls;
    jmethodID m = node_method(env, &cls, "forward", "(Ljava/lang/String;)J");
    if (m == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, cls, m, address);
}

JNIEXPORT jstring JNICALL Java_com_brivelor_ts_tsbridge_Tsbridge_00024proxyInterfaceProvider_interfaces(
        JNIEnv *env, jobject self) {
    jclass cls;
    jmethodID m = node_method(env, &cls, "proxyInterfaces", "()Ljava/lang/String;");
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, m);
}
