/*
 * Stand-in for libhev-socks5-tunnel.so, the tun2socks engine behind ir.zallemex.app.Blu3Tun (its
 * four JNI natives). Start checks the tun descriptor, reads the socks5 section of the YAML config
 * (address, port, username, password), proves the upstream answers a SOCKS5 handshake (with the
 * credentials when given) and then counts what it reads from the device until stopped. It relays
 * no packets: on this host the device is a file (the VpnService.Builder shadow in stubs/start).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t reader;
static volatile int running, stopping;
static int tun_fd = -1;
static volatile long long stats[4]; /* tx packets, tx bytes, rx packets, rx bytes */

/* A YAML scalar: trims blanks, unquotes '...' (with '' for ') and "...". */
static void scalar(const char *v, char *out, size_t cap) {
    size_t n = 0;
    while (*v == ' ') v++;
    if (*v == '\'' || *v == '"') {
        char q = *v++;
        for (; *v && n + 1 < cap; v++) {
            if (*v == q) { if (q == '\'' && v[1] == '\'') v++; else break; }
            out[n++] = *v;
        }
    } else {
        for (; *v && *v != '\n' && *v != '\r' && *v != '#' && n + 1 < cap; v++) out[n++] = *v;
        while (n > 0 && out[n - 1] == ' ') n--;
    }
    out[n] = 0;
}

struct upstream { char address[256], port[16], user[256], pass[256]; };

static int read_config(const char *path, struct upstream *u) {
    FILE *f = fopen(path, "r");
    char line[1024], key[64];
    int in_socks = 0;
    if (!f) return -1;
    memset(u, 0, sizeof *u);
    while (fgets(line, sizeof line, f)) {
        if (line[0] != ' ' && line[0] != '\n') { in_socks = strncmp(line, "socks5:", 7) == 0; continue; }
        char *colon = strchr(line, ':');
        if (!in_socks || !colon) continue;
        if (sscanf(line, " %63[^:]", key) != 1) continue;
        if (!strcmp(key, "address")) scalar(colon + 1, u->address, sizeof u->address);
        else if (!strcmp(key, "port")) scalar(colon + 1, u->port, sizeof u->port);
        else if (!strcmp(key, "username")) scalar(colon + 1, u->user, sizeof u->user);
        else if (!strcmp(key, "password")) scalar(colon + 1, u->pass, sizeof u->pass);
    }
    fclose(f);
    return u->address[0] && atoi(u->port) > 0 ? 0 : -1;
}

static int io(int s, unsigned char *b, int n, int out) {
    for (int d = 0; d < n;) {
        int r = out ? (int) write(s, b + d, n - d) : (int) read(s, b + d, n - d);
        if (r <= 0) return -1;
        d += r;
    }
    return 0;
}

/* Connects to the upstream and runs the SOCKS5 method negotiation (RFC 1928/1929). */
static int handshake(const struct upstream *u) {
    struct sockaddr_storage sa;
    socklen_t len;
    struct sockaddr_in *a4 = (struct sockaddr_in *) &sa;
    struct sockaddr_in6 *a6 = (struct sockaddr_in6 *) &sa;
    memset(&sa, 0, sizeof sa);
    if (inet_pton(AF_INET, u->address, &a4->sin_addr) == 1) {
        a4->sin_family = AF_INET; a4->sin_port = htons(atoi(u->port)); len = sizeof *a4;
    } else if (inet_pton(AF_INET6, u->address, &a6->sin6_addr) == 1) {
        a6->sin6_family = AF_INET6; a6->sin6_port = htons(atoi(u->port)); len = sizeof *a6;
    } else return -1;
    int s = socket(sa.ss_family, SOCK_STREAM, 0), ok = -1, auth = u->user[0] != 0;
    struct timeval tv = {4, 0};
    unsigned char b[520];
    if (s < 0) return -1;
    setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    b[0] = 5; b[1] = 1; b[2] = auth ? 2 : 0;
    if (connect(s, (struct sockaddr *) &sa, len) == 0 && io(s, b, 3, 1) == 0 && io(s, b, 2, 0) == 0
            && b[0] == 5 && b[1] == (auth ? 2 : 0)) {
        if (!auth) ok = 0;
        else {
            size_t ul = strlen(u->user), pl = strlen(u->pass);
            if (ul < 256 && pl < 256) {
                b[0] = 1; b[1] = (unsigned char) ul; memcpy(b + 2, u->user, ul);
                b[2 + ul] = (unsigned char) pl; memcpy(b + 3 + ul, u->pass, pl);
                if (io(s, b, (int) (3 + ul + pl), 1) == 0 && io(s, b, 2, 0) == 0 && b[1] == 0) ok = 0;
            }
        }
    }
    close(s);
    return ok;
}

static void *read_device(void *arg) {
    unsigned char buf[65536];
    (void) arg;
    while (!stopping) {
        ssize_t n = read(tun_fd, buf, sizeof buf);
        if (n > 0) { stats[0]++; stats[1] += n; }
        else usleep(100000);
    }
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_ir_zallemex_app_Blu3Tun_TProxyStartService(JNIEnv *env, jclass c, jstring path, jint fd) {
    struct upstream u;
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    int bad = !p || fd < 0 || fcntl(fd, F_GETFD) < 0 || read_config(p, &u) != 0;
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    if (bad || handshake(&u) != 0) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    int ok = !running;
    if (ok) {
        tun_fd = fd; stopping = 0;
        memset((void *) stats, 0, sizeof stats);
        ok = pthread_create(&reader, NULL, read_device, NULL) == 0;
        running = ok;
    }
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_ir_zallemex_app_Blu3Tun_TProxyStopService(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    int was = running;
    if (was) { stopping = 1; pthread_join(reader, NULL); running = 0; tun_fd = -1; }
    pthread_mutex_unlock(&lock);
    return was ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlongArray JNICALL Java_ir_zallemex_app_Blu3Tun_TProxyGetStats(JNIEnv *env, jclass c) {
    jlong v[4] = {stats[0], stats[1], stats[2], stats[3]};
    jlongArray a = (*env)->NewLongArray(env, 4);
    if (a) (*env)->SetLongArrayRegion(env, a, 0, 4, v);
    return a;
}

JNIEXPORT jboolean JNICALL Java_ir_zallemex_app_Blu3Tun_TProxyIsRunning(JNIEnv *env, jclass c) {
    return running ? JNI_TRUE : JNI_FALSE;
}
