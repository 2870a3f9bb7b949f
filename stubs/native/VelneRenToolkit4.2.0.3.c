/*
 * Stand-in for libVelneRenToolkit4.2.0.3.so, the app-integrity client's native library that
 * com.aldetor.velneren.android.client.NDK loads; its maker's code cannot be had. It keeps the integrity state in
 * memory: setClientRes records the app package path ("package:" taken off), initHash takes the SHA-256 of the file
 * it is given, genClientValue derives the client value (64 hex characters) by SHA-256 from that hash, the package
 * path, the server-verification mode and its five arguments; getError gives the last error as "CODE^detail";
 * isRP is 1 when an su binary is found where rooted Android devices carry one.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

/* SHA-256 (FIPS 180-4) */
typedef struct { uint32_t h[8]; uint8_t buf[64]; uint64_t len; } sha256_ctx;

static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_ctx *c, const uint8_t *p) {
    uint32_t w[64], s[8], t1, t2;
    int i;
    for (i = 0; i < 16; i++) w[i] = (uint32_t)p[4 * i] << 24 | p[4 * i + 1] << 16 | p[4 * i + 2] << 8 | p[4 * i + 3];
    for (; i < 64; i++)
        w[i] = w[i - 16] + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3)) + w[i - 7]
             + (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10));
    memcpy(s, c->h, sizeof s);
    for (i = 0; i < 64; i++) {
        t1 = s[7] + (ROR(s[4], 6) ^ ROR(s[4], 11) ^ ROR(s[4], 25)) + ((s[4] & s[5]) ^ (~s[4] & s[6])) + K[i] + w[i];
        t2 = (ROR(s[0], 2) ^ ROR(s[0], 13) ^ ROR(s[0], 22)) + ((s[0] & s[1]) ^ (s[0] & s[2]) ^ (s[1] & s[2]));
        memmove(s + 1, s, 7 * sizeof(uint32_t));
        s[4] += t1;
        s[0] = t1 + t2;
    }
    for (i = 0; i < 8; i++) c->h[i] += s[i];
}

static void sha256_init(sha256_ctx *c) {
    static const uint32_t h0[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a,
                                   0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    memcpy(c->h, h0, sizeof h0);
    c->len = 0;
}

static void sha256_update(sha256_ctx *c, const void *data, size_t n) {
    const uint8_t *p = data;
    while (n--) {
        c->buf[c->len++ % 64] = *p++;
        if (c->len % 64 == 0) sha256_block(c, c->buf);
    }
}

static void sha256_final(sha256_ctx *c, uint8_t out[32]) {
    uint64_t bits = c->len * 8;
    uint8_t pad = 0x80, len[8];
    int i;
    sha256_update(c, &pad, 1);
    pad = 0;
    while (c->len % 64 != 56) sha256_update(c, &pad, 1);
    for (i = 0; i < 8; i++) len[i] = (uint8_t)(bits >> (56 - 8 * i));
    sha256_update(c, len, 8);
    for (i = 0; i < 32; i++) out[i] = (uint8_t)(c->h[i / 4] >> (24 - 8 * (i % 4)));
}

/* integrity state */
static char client_res[1024];
static uint8_t app_digest[32];
static int hashed = 0;
static int verify_server = 0;
static char error_text[1200];

JNIEXPORT jint JNICALL Java_com_aldetor_velneren_android_client_NDK_initHash(JNIEnv *env, jobject self, jstring resPath) {
    uint8_t buf[4096];
    size_t n;
    sha256_ctx c;
    FILE *f;
    const char *path;
    hashed = 0;
    if (resPath == NULL) {
        snprintf(error_text, sizeof error_text, "VR101^no file to hash");
        return -1;
    }
    path = (*env)->GetStringUTFChars(env, resPath, NULL);
    f = fopen(path, "rb");
    if (f == NULL) {
        snprintf(error_text, sizeof error_text, "VR101^cannot read %s", path);
        (*env)->ReleaseStringUTFChars(env, resPath, path);
        return -1;
    }
    (*env)->ReleaseStringUTFChars(env, resPath, path);
    sha256_init(&c);
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) sha256_update(&c, buf, n);
    fclose(f);
    sha256_final(&c, app_digest);
    hashed = 1;
    error_text[0] = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_aldetor_velneren_android_client_NDK_setClientRes(JNIEnv *env, jobject self, jstring appPath) {
    const char *p;
    if (appPath == NULL) return -1;
    p = (*env)->GetStringUTFChars(env, appPath, NULL);
    snprintf(client_res, sizeof client_res, "%s", strncmp(p, "package:", 8) == 0 ? p + 8 : p);
    (*env)->ReleaseStringUTFChars(env, appPath, p);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_aldetor_velneren_android_client_NDK_setVerifyServer(JNIEnv *env, jobject self) {
    verify_server = 1;
    return 0;
}

static jbyteArray bytes(JNIEnv *env, const char *s) {
    jsize n = (jsize)strlen(s);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
    return a;
}

JNIEXPORT jbyteArray JNICALL Java_com_aldetor_velneren_android_client_NDK_getError(JNIEnv *env, jobject self) {
    return bytes(env, error_text);
}

JNIEXPORT jbyteArray JNICALL Java_com_aldetor_velneren_android_client_NDK_genClientValue(JNIEnv *env, jobject self,
        jstring serviceDomainUrl, jstring serviceId, jstring publicKeys, jstring userAgent, jstring deviceId) {
    jstring args[5] = {serviceDomainUrl, serviceId, publicKeys, userAgent, deviceId};
    uint8_t d[32], zero = 0, mode = (uint8_t)verify_server;
    char hex[65];
    sha256_ctx c;
    int i;
    if (!hashed) {
        snprintf(error_text, sizeof error_text, "VR102^integrity hash not initialised");
        return bytes(env, "VR102");
    }
    sha256_init(&c);
    sha256_update(&c, app_digest, sizeof app_digest);
    sha256_update(&c, &mode, 1);
    sha256_update(&c, client_res, strlen(client_res) + 1);
    for (i = 0; i < 5; i++) {
        if (args[i] != NULL) {
            const char *s = (*env)->GetStringUTFChars(env, args[i], NULL);
            sha256_update(&c, s, strlen(s));
            (*env)->ReleaseStringUTFChars(env, args[i], s);
        }
        sha256_update(&c, &zero, 1);
    }
    sha256_final(&c, d);
    for (i = 0; i < 32; i++) snprintf(hex + 2 * i, 3, "%02x", d[i]);
    return bytes(env, hex);
}

JNIEXPORT jint JNICALL Java_com_aldetor_velneren_android_client_NDK_isRP(JNIEnv *env, jobject self) {
    static const char *su[] = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};
    unsigned i;
    for (i = 0; i < sizeof su / sizeof su[0]; i++)
        if (access(su[i], F_OK) == 0) return 1;
    return 0;
}
