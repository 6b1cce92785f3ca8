/*
 * Stand-in for the tun-to-proxy packet forwarder of libvpnforwarder (the natives of
 * SdkVpnForwarder). It forwards nothing: a thread reads the tun descriptor and reports the bytes
 * received so far through onTrafficUpdate(rx, 0). States go to onConnectionStateChanged on the
 * calling thread of startTunnel (1 up, 3 failed) and stopTunnel (0 stopped).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

typedef struct Tunnel {
    jweak owner; /* the SdkVpnForwarder instance */
    jobject listener, protector;
    jmethodID on_state, on_traffic, on_log;
    pthread_t thread;
    int running, fd, mtu, wake[2];
    jlong rx;
    struct Tunnel *next;
} Tunnel;

static JavaVM *vm;
static Tunnel *tunnels;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The tunnel createTunnel made for this instance, unlinked from the list when remove is set. */
static Tunnel *find(JNIEnv *env, jobject thiz, int remove) {
    pthread_mutex_lock(&lock);
    Tunnel **t = &tunnels;
    while (*t && !(*env)->IsSameObject(env, (*t)->owner, thiz)) t = &(*t)->next;
    Tunnel *found = *t;
    if (found && remove) *t = found->next;
    pthread_mutex_unlock(&lock);
    return found;
}

static void log_line(JNIEnv *env, Tunnel *t, const char *message) {
    jstring tag = (*env)->NewStringUTF(env, "vpnforwarder");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallVoidMethod(env, t->listener, t->on_log, 4 /* Log.INFO */, tag, text);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
}

static void *reader(void *arg) {
    Tunnel *t = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    size_t size = t->mtu > 0 ? (size_t) t->mtu : 1500;
    char *buf = malloc(size);
    struct pollfd fds[2] = {{t->wake[0], POLLIN, 0}, {t->fd, POLLIN, 0}};
    /* At the end of the data (a closed pipe, or the file Robolectric's createPipe gives) only
     * the wake pipe is watched, and the tun is read again every 100 ms. */
    int at_end = 0;
    for (;;) {
        if (poll(fds, at_end ? 1 : 2, at_end ? 100 : -1) < 0) {
            if (errno == EINTR) continue;
            break;
        }
        if (fds[0].revents) break; /* stopTunnel */
        if (!at_end && !fds[1].revents) continue;
        ssize_t got = read(t->fd, buf, size);
        if (got > 0) {
            t->rx += got;
            (*env)->CallVoidMethod(env, t->listener, t->on_traffic, t->rx, (jlong) 0);
            (*env)->ExceptionClear(env);
        }
        at_end = got == 0 || (got < 0 && errno != EINTR && errno != EAGAIN);
    }
    free(buf);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Ends the reader thread, if any, and waits for it. */
static void halt(Tunnel *t) {
    if (!t->running) return;
    (void) !write(t->wake[1], "x", 1);
    pthread_join(t->thread, NULL);
    close(t->wake[0]);
    close(t->wake[1]);
    t->running = 0;
}

JNIEXPORT void JNICALL
Java_co_gallevex_adblock_sdk_forwarder_SdkVpnForwarder_createTunnel(JNIEnv *env, jobject thiz, jobject protector, jobject listener) {
    (*env)->GetJavaVM(env, &vm);
    Tunnel *t = calloc(1, sizeof(Tunnel));
    t->owner = (*env)->NewWeakGlobalRef(env, thiz);
    t->listener = (*env)->NewGlobalRef(env, listener);
    t->protector = (*env)->NewGlobalRef(env, protector);
    jclass c = (*env)->GetObjectClass(env, listener);
    t->on_state = (*env)->GetMethodID(env, c, "onConnectionStateChanged", "(I)V");
    t->on_traffic = (*env)->GetMethodID(env, c, "onTrafficUpdate", "(JJ)V");
    t->on_log = (*env)->GetMethodID(env, c, "onLog", "(ILjava/lang/String;Ljava/lang/String;)V");
    pthread_mutex_lock(&lock);
    t->next = tunnels;
    tunnels = t;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL
Java_co_gallevex_adblock_sdk_forwarder_SdkVpnForwarder_startTunnel(JNIEnv *env, jobject thiz, jint mtu, jint fd, jint proxyPort) {
    Tunnel *t = find(env, thiz, 0);
    if (!t) return 0;
    int up = !t->running && fcntl(fd, F_GETFD) >= 0 && pipe(t->wake) == 0;
    if (up) {
        t->fd = fd;
        t->mtu = mtu;
        t->rx = 0;
        up = pthread_create(&t->thread, NULL, reader, t) == 0;
        if (!up) {
            close(t->wake[0]);
            close(t->wake[1]);
        }
    }
    char message[96];
    snprintf(message, sizeof message, up ? "Tunnel up on fd %d, proxy port %d" : "Tunnel failed on fd %d, proxy port %d",
             fd, proxyPort);
    log_line(env, t, message);
    if (up) t->running = 1;
    (*env)->CallVoidMethod(env, t->listener, t->on_state, up ? 1 : 3);
    return up ? (jlong) (intptr_t) t : 0;
}

JNIEXPORT void JNICALL
Java_co_gallevex_adblock_sdk_forwarder_SdkVpnForwarder_stopTunnel(JNIEnv *env, jobject thiz) {
    Tunnel *t = find(env, thiz, 0);
    if (!t) return;
    halt(t);
    char message[64];
    snprintf(message, sizeof message, "Tunnel stopped after %lld bytes", (long long) t->rx);
    log_line(env, t, message);
    (*env)->CallVoidMethod(env, t->listener, t->on_state, 0);
}

JNIEXPORT void JNICALL
Java_co_gallevex_adblock_sdk_forwarder_SdkVpnForwarder_destroyTunnel(JNIEnv *env, jobject thiz) {
    Tunnel *t = find(env, thiz, 1);
    if (!t) return;
    halt(t);
    (*env)->DeleteGlobalRef(env, t->listener);
    (*env)->DeleteGlobalRef(env, t->protector);
    (*env)->DeleteWeakGlobalRef(env, t->owner);
    free(t);
}
