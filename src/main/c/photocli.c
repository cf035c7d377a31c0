/*
 * photocli: the phone's photo data link to the TV (JNI for com.evlerio.airkan.photosend.PhotoSender).
 *
 * thdstart(ip, port) connects by TCP to the TV's photo port; on failure it calls onError(-1) and
 * returns -1. Otherwise it starts a reader thread, which calls onSocketConnected() and then, for
 * each answer of the TV, sendOk(id, result). If the TV closes the link or answers something else,
 * the thread calls onError(-2) or onError(-3) and ends. thdstop() closes the link and joins the
 * thread. One link at a time (thdstart closes an old one first).
 *
 * Wire (all numbers big-endian):
 *   phone -> TV, one frame per image: "PHOT" | u16 image id | u8 format (0 from send_image_b) |
 *                                      u8 0 | u32 length | length bytes of the image
 *   TV -> phone, one answer per image: "PRES" | u16 image id | u16 result (1 = the TV has it)
 *
 * Returns: thdstart, thdstop, send_image, send_image_b 0 or -1; readytosend 1 when the link is up.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include "com_evlerio_airkan_photosend_PhotoSender.h"

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER; /* guards the fields below and writes */
static int g_fd = -1;
static volatile int g_up;       /* link connected and not stopping */
static volatile int g_stopping;
static int g_has_thread;
static pthread_t g_thread;
static jobject g_sender;        /* global ref to the PhotoSender */
static jmethodID g_onConnected, g_sendOk, g_onError;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static int read_full(int fd, unsigned char *buf, size_t n) {
    while (n > 0) {
        ssize_t r = recv(fd, buf, n, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        buf += r;
        n -= (size_t) r;
    }
    return 0;
}

static int write_full(int fd, const unsigned char *buf, size_t n) {
    while (n > 0) {
        ssize_t w = send(fd, buf, n, MSG_NOSIGNAL);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return -1;
        buf += w;
        n -= (size_t) w;
    }
    return 0;
}

/* reads the TV's answers; the only thread that calls back from outside Java */
static void *reader(void *arg) {
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "photocli-reader", NULL };
    unsigned char a[8];
    int fd = (int) (intptr_t) arg, error = 0;
    if ((*g_vm)->AttachCurrentThread(g_vm, (void **) &env, &args) != JNI_OK) return NULL;
    (*env)->CallVoidMethod(env, g_sender, g_onConnected);
    check(env);
    while (!error) {
        if (read_full(fd, a, sizeof a) < 0) error = -2;
        else if (memcmp(a, "PRES", 4) != 0) error = -3;
        else {
            (*env)->CallVoidMethod(env, g_sender, g_sendOk,
                                   (jshort) (a[4] << 8 | a[5]), (jshort) (a[6] << 8 | a[7]));
            check(env);
        }
    }
    g_up = 0;
    if (!g_stopping) {
        (*env)->CallVoidMethod(env, g_sender, g_onError, (jint) error);
        check(env);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void stop_link(JNIEnv *env) {
    pthread_mutex_lock(&g_lock);
    g_stopping = 1;
    g_up = 0;
    if (g_fd >= 0) shutdown(g_fd, SHUT_RDWR);
    pthread_mutex_unlock(&g_lock);
    if (g_has_thread) pthread_join(g_thread, NULL);
    g_has_thread = 0;
    pthread_mutex_lock(&g_lock);
    if (g_fd >= 0) close(g_fd);
    g_fd = -1;
    pthread_mutex_unlock(&g_lock);
    if (g_sender) (*env)->DeleteGlobalRef(env, g_sender);
    g_sender = NULL;
}

JNIEXPORT jint JNICALL Java_com_evlerio_airkan_photosend_PhotoSender_thdstart
        (JNIEnv *env, jobject thiz, jbyteArray ip, jint port) {
    char host[64] = {0};
    struct sockaddr_in addr;
    jsize n = (*env)->GetArrayLength(env, ip);
    jclass cls = (*env)->GetObjectClass(env, thiz); /* not FindClass, which may use another class loader */
    int fd;
    stop_link(env);
    g_onConnected = (*env)->GetMethodID(env, cls, "onSocketConnected", "()V");
    g_sendOk = (*env)->GetMethodID(env, cls, "sendOk", "(SS)V");
    g_onError = (*env)->GetMethodID(env, cls, "onError", "(I)V");
    if (!g_onConnected || !g_sendOk || !g_onError) return -1;
    if (n >= (jsize) sizeof host) n = sizeof host - 1;
    (*env)->GetByteArrayRegion(env, ip, 0, n, (jbyte *) host);
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((uint16_t) port);
    fd = socket(AF_INET, SOCK_STREAM, 0);
    if (inet_pton(AF_INET, host, &addr.sin_addr) != 1 || fd < 0
            || connect(fd, (struct sockaddr *) &addr, sizeof addr) < 0) {
        if (fd >= 0) close(fd);
        (*env)->CallVoidMethod(env, thiz, g_onError, (jint) -1);
        return -1;
    }
    pthread_mutex_lock(&g_lock);
    g_fd = fd;
    g_stopping = 0;
    g_up = 1;
    g_sender = (*env)->NewGlobalRef(env, thiz);
    g_has_thread = pthread_create(&g_thread, NULL, reader, (void *) (intptr_t) fd) == 0;
    pthread_mutex_unlock(&g_lock);
    if (!g_has_thread) {
        stop_link(env);
        return -1;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evlerio_airkan_photosend_PhotoSender_thdstop(JNIEnv *env, jobject thiz) {
    (void) thiz;
    stop_link(env);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evlerio_airkan_photosend_PhotoSender_readytosend(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    return g_up ? 1 : 0;
}

static jint send_frame(JNIEnv *env, jshort id, jbyteArray data, jbyte format) {
    unsigned char h[12] = { 'P', 'H', 'O', 'T' };
    jsize n;
    jbyte *bytes;
    int ret = -1;
    if (data == NULL) return -1;
    n = (*env)->GetArrayLength(env, data);
    h[4] = (unsigned char) ((uint16_t) id >> 8);
    h[5] = (unsigned char) id;
    h[6] = (unsigned char) format;
    h[8] = (unsigned char) ((uint32_t) n >> 24);
    h[9] = (unsigned char) ((uint32_t) n >> 16);
    h[10] = (unsigned char) ((uint32_t) n >> 8);
    h[11] = (unsigned char) n;
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) return -1;
    pthread_mutex_lock(&g_lock);
    if (g_up && write_full(g_fd, h, sizeof h) == 0 && write_full(g_fd, (unsigned char *) bytes, (size_t) n) == 0)
        ret = 0;
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_evlerio_airkan_photosend_PhotoSender_send_1image
        (JNIEnv *env, jobject thiz, jshort id, jbyteArray data, jbyte format) {
    (void) thiz;
    return send_frame(env, id, data, format);
}

JNIEXPORT jint JNICALL Java_com_evlerio_airkan_photosend_PhotoSender_send_1image_1b
        (JNIEnv *env, jobject thiz, jshort id, jbyteArray data) {
    (void) thiz;
    return send_frame(env, id, data, 0);
}
