/*
 * Stand-in for the app's native library droidvpn_handler (libdroidvpn_handler.so): the JNI side of
 * com.ixvedex.droidvpn.SocketHandler, over real local datagram sockets. A name such as
 * "#DroidVPNGUISocket" is an address in Linux's abstract socket namespace, and a descriptor rides
 * along with a message (SCM_RIGHTS) through FileDescriptorHolder's "fd" field. Reads wait at most
 * READ_TIMEOUT_SECONDS and then throw java.net.SocketTimeoutException; a failed open or send
 * throws java.io.IOException with the system's message; a failed read returns -1.
 */
#include <jni.h>
#include <errno.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>

#include "local_socket.h"

#define READ_TIMEOUT_SECONDS 2

static socklen_t make_address(JNIEnv *env, jstring name, struct sockaddr_un *addr) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    socklen_t len = local_address(chars, addr);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return len;
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

static jfieldID holder_fd(JNIEnv *env, jobject holder) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, holder), "fd", "I");
}

JNIEXPORT jint JNICALL Java_com_ixvedex_droidvpn_SocketHandler_open(JNIEnv *env, jclass cls, jstring path) {
    struct sockaddr_un addr;
    socklen_t len = make_address(env, path, &addr);
    int sock = socket(AF_UNIX, SOCK_DGRAM, 0);
    if (sock < 0 || bind(sock, (struct sockaddr *) &addr, len) < 0) {
        int err = errno;
        if (sock >= 0) close(sock);
        throw_new(env, "java/io/IOException", strerror(err));
        return -1;
    }
    struct timeval tv = {READ_TIMEOUT_SECONDS, 0};
    setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    return sock;
}

static jint do_read(JNIEnv *env, jint sock, jobject buffer, jint position, jint limit, jobject holder) {
    char *base = (*env)->GetDirectBufferAddress(env, buffer);
    if (base == NULL || limit <= 0) return -1;
    int fd;
    ssize_t n = receive_with_descriptor(sock, base + position, (size_t) limit, &fd);
    if (n < 0) {
        if (errno == EAGAIN || errno == EWOULDBLOCK) {
            throw_new(env, "java/net/SocketTimeoutException", "read timed out");
        }
        return -1;
    }
    if (fd >= 0) {
        if (holder != NULL) {
            (*env)->SetIntField(env, holder, holder_fd(env, holder), fd);
        } else {
            close(fd);
        }
    }
    return (jint) n;
}

static jint do_write(JNIEnv *env, jint sock, jobject buffer, jint position, jint length, jobject holder, jstring to) {
    char *base = (*env)->GetDirectBufferAddress(env, buffer);
    if (base == NULL) return -1;
    struct sockaddr_un addr;
    socklen_t len = make_address(env, to, &addr);
    struct iovec iov = {base + position, (size_t) length};
    char control[CMSG_SPACE(sizeof(int))];
    struct msghdr msg;
    memset(&msg, 0, sizeof(msg));
    msg.msg_name = &addr;
    msg.msg_namelen = len;
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    int fd = holder != NULL ? (*env)->GetIntField(env, holder, holder_fd(env, holder)) : -1;
    if (fd >= 0) attach_descriptor(&msg, control, fd);
    ssize_t n = sendmsg(sock, &msg, 0);
    if (n < 0) {
        throw_new(env, "java/io/IOException", strerror(errno));
        return -1;
    }
    return (jint) n;
}

JNIEXPORT jint JNICALL Java_com_ixvedex_droidvpn_SocketHandler_read__ILjava_nio_ByteBuffer_2IILcom_ixvedex_droidvpn_FileDescriptorHolder_2(
        JNIEnv *env, jclass cls, jint sock, jobject buffer, jint position, jint limit, jobject holder) {
    return do_read(env, sock, buffer, position, limit, holder);
}

JNIEXPORT jint JNICALL Java_com_ixvedex_droidvpn_SocketHandler_read__ILjava_nio_ByteBuffer_2II(
        JNIEnv *env, jclass cls, jint sock, jobject buffer, jint position, jint limit) {
    return do_read(env, sock, buffer, position, limit, NULL);
}

JNIEXPORT jint JNICALL Java_com_ixvedex_droidvpn_SocketHandler_write__ILjava_nio_ByteBuffer_2IILcom_ixvedex_droidvpn_FileDescriptorHolder_2Ljava_lang_String_2(
        JNIEnv *env, jclass cls, jint sock, jobject buffer, jint position, jint length, jobject holder, jstring to) {
    return do_write(env, sock, buffer, position, length, holder, to);
}

JNIEXPORT jint JNICALL Java_com_ixvedex_droidvpn_SocketHandler_write__ILjava_nio_ByteBuffer_2IILjava_lang_String_2(
        JNIEnv *env, jclass cls, jint sock, jobject buffer, jint position, jint length, jstring to) {
    return do_write(env, sock, buffer, position, length, NULL, to);
}

JNIEXPORT jint JNICALL Java_com_ixvedex_droidvpn_SocketHandler_shutdown(JNIEnv *env, jclass cls, jint sock, jint how) {
    return shutdown(sock, how);
}

JNIEXPORT jint JNICALL Java_com_ixvedex_droidvpn_SocketHandler_close(JNIEnv *env, jclass cls, jint sock) {
    return close(sock);
}
