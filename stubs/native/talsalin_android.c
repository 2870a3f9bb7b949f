/*
 * Stand-in for libtalsalin_android.so, the UAF client SDK's native library (com.teltevio.talsalin.libstonepass_sdk.
 * NDKInterface). Each function computes its answer from its inputs: SSInit accepts a context with a non-empty app ID,
 * SSGetDUID hashes the package name and the device's ANDROID_ID, SSTrustFacetID reads the trusted facet list at the
 * app ID and looks the facet up in it (Utils.checkFacetId), TalsaLin runs the JSON command REGMOTP (stores the OTP
 * secret of a system id in the app's files), SSSaveUserInfo stores the data of a user and AAID there, and
 * SSGenerateAuthCodeData puts its three inputs into one JSON object.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_teltevio_talsalin_libstonepass_1sdk_NDKInterface_##name

static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, obj);
    return (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, c, name, sig));
}

/* The app's files folder, or NULL. */
static char *files_dir(JNIEnv *env, jobject ctx) {
    jobject dir = call(env, ctx, "getFilesDir", "()Ljava/io/File;");
    if ((*env)->ExceptionCheck(env) || dir == NULL) { (*env)->ExceptionClear(env); return NULL; }
    jstring path = call(env, dir, "getAbsolutePath", "()Ljava/lang/String;");
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char *r = strdup(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return r;
}

/* Value of "key" in a flat JSON object of strings, unescaped into out; 0 when absent. */
static int json_get(const char *json, const char *key, char *out, size_t n) {
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\"", key);
    const char *p = strstr(json, pat);
    if (!p) return 0;
    p += strlen(pat);
    while (*p == ' ' || *p == ':') p++;
    if (*p++ != '"') return 0;
    size_t i = 0;
    for (; *p && *p != '"' && i + 1 < n; p++) {
        if (*p == '\\' && p[1]) p++;
        out[i++] = *p;
    }
    out[i] = 0;
    return 1;
}

/* Writes text to <files>/<name>, name kept to letters, digits, '-', '_' and '.'; 0 on success. */
static int store(JNIEnv *env, jobject ctx, const char *name, const char *text) {
    char *dir = files_dir(env, ctx);
    if (!dir) return -1;
    char path[1024];
    int n = snprintf(path, sizeof path, "%s/", dir);
    free(dir);
    for (const char *s = name; *s && n + 1 < (int) sizeof path; s++)
        path[n++] = (strchr("-_.", *s) || (*s >= '0' && *s <= '9') || ((*s | 32) >= 'a' && (*s | 32) <= 'z')) ? *s : '_';
    path[n] = 0;
    FILE *f = fopen(path, "w");
    if (!f) return -1;
    int ok = fputs(text, f) >= 0;
    return (fclose(f) == 0 && ok) ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(SSInit)(JNIEnv *env, jobject self, jobject ctx, jstring appId) {
    return (ctx != NULL && appId != NULL && (*env)->GetStringLength(env, appId) > 0) ? 0 : -1;
}

JNIEXPORT jstring JNICALL FN(SSGetDUID)(JNIEnv *env, jobject self, jobject ctx) {
    jstring pkg = call(env, ctx, "getPackageName", "()Ljava/lang/String;");
    jobject resolver = call(env, ctx, "getContentResolver", "()Landroid/content/ContentResolver;");
    jclass secure = (*env)->FindClass(env, "android/provider/Settings$Secure");
    jstring id = (*env)->CallStaticObjectMethod(env, secure,
        (*env)->GetStaticMethodID(env, secure, "getString", "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;"),
        resolver, (*env)->NewStringUTF(env, "android_id"));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); id = NULL; }
    const char *p = (*env)->GetStringUTFChars(env, pkg, NULL);
    const char *a = id ? (*env)->GetStringUTFChars(env, id, NULL) : "";
    size_t len = strlen(p) + strlen(a) + 1;
    jbyteArray in = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, in, 0, (jsize) strlen(p), (const jbyte *) p);
    (*env)->SetByteArrayRegion(env, in, (jsize) strlen(p), 1, (const jbyte *) ":");
    (*env)->SetByteArrayRegion(env, in, (jsize) strlen(p) + 1, (jsize) strlen(a), (const jbyte *) a);
    (*env)->ReleaseStringUTFChars(env, pkg, p);
    if (id) (*env)->ReleaseStringUTFChars(env, id, a);

    jclass mdc = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject md = (*env)->CallStaticObjectMethod(env, mdc,
        (*env)->GetStaticMethodID(env, mdc, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
        (*env)->NewStringUTF(env, "SHA-256"));
    jbyteArray digest = (*env)->CallObjectMethod(env, md, (*env)->GetMethodID(env, mdc, "digest", "([B)[B"), in);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyte d[32];
    (*env)->GetByteArrayRegion(env, digest, 0, 32, d);
    char hex[65];
    for (int i = 0; i < 32; i++) sprintf(hex + 2 * i, "%02x", (unsigned char) d[i]);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jboolean JNICALL FN(SSTrustFacetID)(JNIEnv *env, jobject self, jobject ctx, jstring facetId, jstring appId) {
    jclass urlc = (*env)->FindClass(env, "java/net/URL");
    jobject url = (*env)->NewObject(env, urlc, (*env)->GetMethodID(env, urlc, "<init>", "(Ljava/lang/String;)V"), appId);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return JNI_FALSE; }
    jobject in = call(env, url, "openStream", "()Ljava/io/InputStream;");
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return JNI_FALSE; }
    jbyteArray bytes = call(env, in, "readAllBytes", "()[B");
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return JNI_FALSE; }
    jclass strc = (*env)->FindClass(env, "java/lang/String");
    jstring list = (*env)->NewObject(env, strc, (*env)->GetMethodID(env, strc, "<init>", "([B)V"), bytes);
    jclass utils = (*env)->FindClass(env, "com/teltevio/talsalin/libstonepass_sdk/utils/Utils");
    jboolean r = (*env)->CallStaticBooleanMethod(env, utils,
        (*env)->GetStaticMethodID(env, utils, "checkFacetId", "(Ljava/lang/String;Ljava/lang/String;)Z"), facetId, list);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return JNI_FALSE; }
    return r;
}

JNIEXPORT jstring JNICALL FN(TalsaLin)(JNIEnv *env, jobject self, jobject ctx, jstring info) {
    const char *json = (*env)->GetStringUTFChars(env, info, NULL);
    char cmd[32], secret[256], sid[128], name[160];
    const char *code = NULL;
    if (!json_get(json, "ACMD", cmd, sizeof cmd)) code = "3001";
    else if (strcmp(cmd, "REGMOTP") != 0) code = "3002";
    else if (!json_get(json, "SECRETKEY", secret, sizeof secret) || !*secret
             || !json_get(json, "SYSTEMID", sid, sizeof sid) || !*sid) code = "3003";
    else {
        snprintf(name, sizeof name, "motp_%s", sid);
        if (store(env, ctx, name, secret) != 0) code = "3004";
    }
    (*env)->ReleaseStringUTFChars(env, info, json);
    char out[160];
    if (code) snprintf(out, sizeof out, "{\"RESULT\":\"ERROR\",\"ERRORCODE\":\"%s\"}", code);
    else snprintf(out, sizeof out, "{\"RESULT\":\"SUCCESS\",\"ACMD\":\"%s\"}", cmd);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL FN(SSSaveUserInfo)(JNIEnv *env, jobject self, jobject ctx, jstring user, jstring aaid, jstring info) {
    const char *u = (*env)->GetStringUTFChars(env, user, NULL);
    const char *a = (*env)->GetStringUTFChars(env, aaid, NULL);
    const char *i = (*env)->GetStringUTFChars(env, info, NULL);
    char name[512];
    snprintf(name, sizeof name, "userinfo_%s_%s", u, a);
    int r = store(env, ctx, name, i);
    (*env)->ReleaseStringUTFChars(env, user, u);
    (*env)->ReleaseStringUTFChars(env, aaid, a);
    (*env)->ReleaseStringUTFChars(env, info, i);
    return (*env)->NewStringUTF(env, r == 0 ? "SUCCESS" : "ERROR");
}

/* Appends s to out as a JSON string. */
static void put_json(char *out, size_t n, const char *s) {
    size_t k = strlen(out);
    if (k + 1 < n) out[k++] = '"';
    for (; *s && k + 3 < n; s++) {
        if (*s == '"' || *s == '\\') out[k++] = '\\';
        out[k++] = *s;
    }
    out[k++] = '"';
    out[k] = 0;
}

JNIEXPORT jstring JNICALL FN(SSGenerateAuthCodeData)(JNIEnv *env, jobject self, jobject ctx, jstring transaction, jstring hash, jstring authCode) {
    jstring in[3] = {transaction, hash, authCode};
    const char *keys[3] = {"{\"TRANSACTION\":", ",\"HASH\":", ",\"AUTHCODE\":"};
    size_t n = 64;
    for (int k = 0; k < 3; k++) n += in[k] ? 2 * (size_t) (*env)->GetStringUTFLength(env, in[k]) + 2 : 4;
    char *out = calloc(n, 1);
    for (int k = 0; k < 3; k++) {
        strcat(out, keys[k]);
        if (!in[k]) { strcat(out, "null"); continue; }
        const char *s = (*env)->GetStringUTFChars(env, in[k], NULL);
        put_json(out, n, s);
        (*env)->ReleaseStringUTFChars(env, in[k], s);
    }
    strcat(out, "}");
    jstring r = (*env)->NewStringUTF(env, out);
    free(out);
    return r;
}
