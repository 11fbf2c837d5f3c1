/*
 * Stand-in for the native crypto library libPelsatoEncryption.so behind
 * com.pelsato.virditechblemanager.encryption.VirdiEncryption, which cannot be had here.
 * It implements only the natives the program calls:
 *   getSha1Key(nonce)        SHA-1 of SALT followed by the nonce (20 bytes)
 *   getECCSecretKey(pub,pri) X25519 (RFC 7748) of the private key and the terminal's public key
 *                            (32 bytes); a private key of all zeros, as the app passes, means the
 *                            library's own app key, whose public half the terminals know.
 * Built by the Maven build with gcc against the JDK's JNI headers; no other library.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

static const char SALT[] = "mobile-key-sha1";

static const uint8_t APP_PRIVATE_KEY[32] = {
    0x16, 0x65, 0xf4, 0x76, 0xa5, 0x34, 0xb6, 0x79, 0xb3, 0x65, 0x00, 0x57, 0x69, 0xb2, 0x07, 0xf8,
    0x71, 0xa1, 0xbc, 0x5b, 0xa8, 0x82, 0xf2, 0xc3, 0x21, 0x63, 0xf9, 0x6b, 0x7a, 0xed, 0x0a, 0x4b};

/* ---- SHA-1 (FIPS 180-4) ---- */

static uint32_t rol(uint32_t x, int n) { return (x << n) | (x >> (32 - n)); }

static void sha1_block(uint32_t h[5], const uint8_t *p) {
    uint32_t w[80];
    for (int i = 0; i < 16; i++)
        w[i] = (uint32_t)p[4 * i] << 24 | (uint32_t)p[4 * i + 1] << 16 | (uint32_t)p[4 * i + 2] << 8 | p[4 * i + 3];
    for (int i = 16; i < 80; i++) w[i] = rol(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
    uint32_t a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
    for (int i = 0; i < 80; i++) {
        uint32_t f, k;
        if (i < 20) { f = (b & c) | (~b & d); k = 0x5a827999; }
        else if (i < 40) { f = b ^ c ^ d; k = 0x6ed9eba1; }
        else if (i < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8f1bbcdc; }
        else { f = b ^ c ^ d; k = 0xca62c1d6; }
        uint32_t t = rol(a, 5) + f + e + k + w[i];
        e = d; d = c; c = rol(b, 30); b = a; a = t;
    }
    h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e;
}

static void sha1(const uint8_t *msg, size_t len, uint8_t out[20]) {
    uint32_t h[5] = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476, 0xc3d2e1f0};
    size_t done = 0;
    for (; len - done >= 64; done += 64) sha1_block(h, msg + done);
    uint8_t tail[128] = {0};
    size_t rest = len - done;
    memcpy(tail, msg + done, rest);
    tail[rest] = 0x80;
    size_t blocks = rest + 9 > 64 ? 2 : 1;
    uint64_t bits = (uint64_t)len * 8;
    for (int i = 0; i < 8; i++) tail[blocks * 64 - 1 - i] = (uint8_t)(bits >> (8 * i));
    for (size_t i = 0; i < blocks; i++) sha1_block(h, tail + 64 * i);
    for (int i = 0; i < 20; i++) out[i] = (uint8_t)(h[i / 4] >> (24 - 8 * (i % 4)));
}

/* ---- X25519 (RFC 7748): field elements mod 2^255-19 in 16 limbs of 16 bits ---- */

typedef int64_t fe[16];

static void carry(fe o) {
    for (int i = 0; i < 16; i++) {
        int64_t c = o[i] >> 16;          /* floor division by 2^16 */
        o[i] -= c * 65536;
        if (i < 15) o[i + 1] += c;
        else o[0] += 38 * c;             /* 2^256 = 38 (mod p) */
    }
}

static void swap(fe p, fe q, int64_t bit) {
    int64_t mask = -bit;
    for (int i = 0; i < 16; i++) {
        int64_t t = mask & (p[i] ^ q[i]);
        p[i] ^= t;
        q[i] ^= t;
    }
}

static void add(fe o, const fe a, const fe b) { for (int i = 0; i < 16; i++) o[i] = a[i] + b[i]; }

static void sub(fe o, const fe a, const fe b) { for (int i = 0; i < 16; i++) o[i] = a[i] - b[i]; }

static void mul(fe o, const fe a, const fe b) {
    int64_t t[31] = {0};
    for (int i = 0; i < 16; i++)
        for (int j = 0; j < 16; j++) t[i + j] += a[i] * b[j];
    for (int i = 0; i < 15; i++) t[i] += 38 * t[i + 16];
    for (int i = 0; i < 16; i++) o[i] = t[i];
    carry(o);
    carry(o);
}

static void invert(fe o, const fe x) {  /* x^(p-2) */
    fe c;
    memcpy(c, x, sizeof(fe));
    for (int bit = 253; bit >= 0; bit--) {
        mul(c, c, c);
        if (bit != 2 && bit != 4) mul(c, c, x);
    }
    memcpy(o, c, sizeof(fe));
}

static void unpack(fe o, const uint8_t in[32]) {
    for (int i = 0; i < 16; i++) o[i] = in[2 * i] + ((int64_t)in[2 * i + 1] << 8);
    o[15] &= 0x7fff;
}

static void pack(uint8_t out[32], const fe n) {
    fe t, m;
    memcpy(t, n, sizeof(fe));
    carry(t);
    carry(t);
    carry(t);
    for (int round = 0; round < 2; round++) {   /* subtract p where t >= p */
        m[0] = t[0] - 0xffed;
        for (int i = 1; i < 15; i++) {
            m[i] = t[i] - 0xffff - ((m[i - 1] >> 16) & 1);
            m[i - 1] &= 0xffff;
        }
        m[15] = t[15] - 0x7fff - ((m[14] >> 16) & 1);
        int64_t borrow = (m[15] >> 16) & 1;
        m[14] &= 0xffff;
        swap(t, m, 1 - borrow);
    }
    for (int i = 0; i < 16; i++) {
        out[2 * i] = (uint8_t)(t[i] & 0xff);
        out[2 * i + 1] = (uint8_t)(t[i] >> 8);
    }
}

static void x25519(uint8_t out[32], const uint8_t scalar[32], const uint8_t point[32]) {
    static const fe a24 = {0xdb41, 1};   /* 121665 */
    uint8_t k[32];
    fe x, a, b, c, d, e, f;
    memcpy(k, scalar, 32);
    k[0] &= 248;
    k[31] = (k[31] & 127) | 64;
    unpack(x, point);
    memset(a, 0, sizeof(fe)); memset(c, 0, sizeof(fe)); memset(d, 0, sizeof(fe));
    memcpy(b, x, sizeof(fe));
    a[0] = d[0] = 1;
    for (int i = 254; i >= 0; i--) {   /* Montgomery ladder */
        int64_t bit = (k[i >> 3] >> (i & 7)) & 1;
        swap(a, b, bit);
        swap(c, d, bit);
        add(e, a, c);
        sub(a, a, c);
        add(c, b, d);
        sub(b, b, d);
        mul(d, e, e);
        mul(f, a, a);
        mul(a, c, a);
        mul(c, b, e);
        add(e, a, c);
        sub(a, a, c);
        mul(b, a, a);
        sub(c, d, f);
        mul(a, c, a24);
        add(a, a, d);
        mul(c, c, a);
        mul(a, d, f);
        mul(d, b, x);
        mul(b, e, e);
        swap(a, b, bit);
        swap(c, d, bit);
    }
    invert(c, c);
    mul(a, a, c);
    pack(out, a);
}

/* ---- JNI ---- */

static jbyteArray bytes(JNIEnv *env, const uint8_t *data, int len) {
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *)data);
    return array;
}

JNIEXPORT jbyteArray JNICALL
Java_com_pelsato_virditechblemanager_encryption_VirdiEncryption_getSha1Key(JNIEnv *env, jobject self, jbyteArray nonce) {
    jsize len = (*env)->GetArrayLength(env, nonce);
    uint8_t msg[sizeof(SALT) - 1 + 64];
    if (len > 64) len = 64;
    memcpy(msg, SALT, sizeof(SALT) - 1);
    (*env)->GetByteArrayRegion(env, nonce, 0, len, (jbyte *)(msg + sizeof(SALT) - 1));
    uint8_t digest[20];
    sha1(msg, sizeof(SALT) - 1 + len, digest);
    return bytes(env, digest, 20);
}

JNIEXPORT jbyteArray JNICALL
Java_com_pelsato_virditechblemanager_encryption_VirdiEncryption_getECCSecretKey(JNIEnv *env, jobject self,
                                                                                 jbyteArray pub, jbyteArray pri) {
    if (pub == NULL || (*env)->GetArrayLength(env, pub) != 32) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "public key must be 32 bytes");
        return NULL;
    }
    uint8_t point[32], key[32], secret[32];
    (*env)->GetByteArrayRegion(env, pub, 0, 32, (jbyte *)point);
    memcpy(key, APP_PRIVATE_KEY, 32);
    if (pri != NULL && (*env)->GetArrayLength(env, pri) == 32) {
        uint8_t given[32], any = 0;
        (*env)->GetByteArrayRegion(env, pri, 0, 32, (jbyte *)given);
        for (int i = 0; i < 32; i++) any |= given[i];
        if (any) memcpy(key, given, 32);
    }
    x25519(secret, key, point);
    return bytes(env, secret, 32);
}
