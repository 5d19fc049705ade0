/*
 * Shared by the two stand-ins (droidvpn_handler.c, droidvpn_engine.c): local datagram sockets
 * named in Linux's abstract namespace, and descriptors passed along with a message.
 */
#include <stddef.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>

/* The address of a socket named "name" (such as "#DroidVPNGUISocket"), and its length. */
static socklen_t local_address(const char *name, struct sockaddr_un *addr) {
    size_t len = strlen(name);
    if (len > sizeof(addr->sun_path) - 1) len = sizeof(addr->sun_path) - 1;
    memset(addr, 0, sizeof(*addr));
    addr->sun_family = AF_UNIX;
    memcpy(addr->sun_path + 1, name, len);  /* sun_path[0] == 0: abstract namespace */
    return (socklen_t) (offsetof(struct sockaddr_un, sun_path) + 1 + len);
}

/* Adds fd to the message (SCM_RIGHTS); control must hold CMSG_SPACE(sizeof(int)) bytes. */
static void attach_descriptor(struct msghdr *msg, char *control, int fd) {
    memset(control, 0, CMSG_SPACE(sizeof(int)));
    msg->msg_control = control;
    msg->msg_controllen = CMSG_SPACE(sizeof(int));
    struct cmsghdr *cmsg = CMSG_FIRSTHDR(msg);
    cmsg->cmsg_level = SOL_SOCKET;
    cmsg->cmsg_type = SCM_RIGHTS;
    cmsg->cmsg_len = CMSG_LEN(sizeof(int));
    memcpy(CMSG_DATA(cmsg), &fd, sizeof(int));
}

/* The descriptor a received message carried, or -1. */
static int received_descriptor(struct msghdr *msg) {
    int fd = -1;
    struct cmsghdr *cmsg = CMSG_FIRSTHDR(msg);
    if (cmsg != NULL && cmsg->cmsg_level == SOL_SOCKET && cmsg->cmsg_type == SCM_RIGHTS) {
        memcpy(&fd, CMSG_DATA(cmsg), sizeof(int));
    }
    return fd;
}

/*
 * Receives one message of at most len bytes into buf, as recv() does; *fd gets the descriptor it
 * carried, or -1. On failure errno is left as recvmsg() set it.
 */
static ssize_t receive_with_descriptor(int sock, void *buf, size_t len, int *fd) {
    char control[CMSG_SPACE(sizeof(int))];
    struct iovec iov = {buf, len};
    struct msghdr msg;
    memset(&msg, 0, sizeof(msg));
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    msg.msg_control = control;
    msg.msg_controllen = sizeof(control);
    *fd = -1;
    ssize_t n = recvmsg(sock, &msg, 0);
    if (n >= 0) *fd = received_descriptor(&msg);
    return n;
}
