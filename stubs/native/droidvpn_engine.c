/*
 * Plain stand-in for the VPN engine executable libdroidvpn.so (the real engine is a whole program
 * and is not rebuilt here). Started by DroidVPNService as
 *   libdroidvpn.so -p <port> [-d <level>] -a <sdk> -f <files dir> -c <droidvpn.conf>
 * it binds "#DroidVPNEngineSocket", goes to the background and speaks the service's signals with
 * "#DroidVPNGUISocket": "#NET:..." is noted; "#CONNECT:<protocol><ip>" is answered "#OK", then an
 * "Error: ..." line and "#EXIT" when the config has no usable username, else "Info:" lines and
 * "#TUNFD:gw:addr:dns:mtu" with a socket to protect, whose "#TUNFD" reply carries the tunnel's
 * descriptor, then "#VPNCONNECTED"; "#STAT" is answered "#STAT:<down>:<up>" with the bytes really
 * written to / read from the tunnel; "#RECONNECT:..." reconnects; "#DISCONNECT" is answered
 * "#DISCONNECT" then "#EXIT". It sends nothing to any server address. It exits on its own after
 * IDLE_SECONDS without a message from the service.
 */
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/time.h>
#include <unistd.h>

#include "local_socket.h"

#define IDLE_SECONDS 60

static int sock = -1;
static int tun_fd = -1;
static unsigned long long bytes_down = 0, bytes_up = 0;

/* Sends one signal to the service, with a descriptor when fd >= 0. */
static void signal_gui(const char *text, int fd) {
    struct sockaddr_un addr;
    struct iovec iov = {(void *) text, strlen(text)};
    char control[CMSG_SPACE(sizeof(int))];
    struct msghdr msg;
    memset(&msg, 0, sizeof(msg));
    msg.msg_name = &addr;
    msg.msg_namelen = local_address("#DroidVPNGUISocket", &addr);
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    if (fd >= 0) attach_descriptor(&msg, control, fd);
    sendmsg(sock, &msg, 0);
}

/* The value of "username = ..." in the config, or "" when there is none. */
static void read_username(const char *conf, char *out, size_t size) {
    char line[1024];
    out[0] = 0;
    FILE *f = fopen(conf, "r");
    if (f == NULL) return;
    while (fgets(line, sizeof(line), f) != NULL) {
        char *eq = strchr(line, '=');
        if (line[0] == '#' || eq == NULL) continue;
        char *key_end = eq;
        while (key_end > line && key_end[-1] == ' ') key_end--;
        if ((size_t) (key_end - line) != strlen("username") || strncmp(line, "username", 8) != 0) continue;
        char *value = eq + 1;
        while (*value == ' ') value++;
        value[strcspn(value, "\r\n")] = 0;
        snprintf(out, size, "%s", value);
    }
    fclose(f);
}

static const char *protocol_name(char p) {
    switch (p) {
        case '1': return "UDP";
        case '2': return "TCP";
        case '3': return "ICMP";
        case '4': return "HTTP";
        default: return "?";
    }
}

/* Moves what the device wrote into the tunnel; the count is the "up" traffic. */
static void pump_tunnel(void) {
    char packet[4096];
    ssize_t n;
    if (tun_fd < 0) return;
    while ((n = read(tun_fd, packet, sizeof(packet))) > 0) bytes_up += (unsigned long long) n;
}

int main(int argc, char **argv) {
    const char *conf = "droidvpn.conf";
    for (int i = 1; i + 1 < argc; i++) {
        if (strcmp(argv[i], "-c") == 0) conf = argv[i + 1];
    }
    struct sockaddr_un addr;
    sock = socket(AF_UNIX, SOCK_DGRAM, 0);
    if (sock < 0 || bind(sock, (struct sockaddr *) &addr, local_address("#DroidVPNEngineSocket", &addr)) < 0) {
        printf("Error: cannot open the engine socket: %s\n", strerror(errno));
        return 1;
    }
    /* The service waits for this command to end: the engine goes on in the background. */
    pid_t pid = fork();
    if (pid < 0) return 1;
    if (pid > 0) return 0;
    setsid();
    int devnull = open("/dev/null", O_RDWR);
    dup2(devnull, 0);
    dup2(devnull, 1);
    dup2(devnull, 2);

    struct timeval tv = {1, 0};
    setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    int idle = 0;
    char username[256];
    char text[512];

    while (idle < IDLE_SECONDS) {
        char buf[1024];
        int passed_fd;
        pump_tunnel();
        ssize_t n = receive_with_descriptor(sock, buf, sizeof(buf) - 1, &passed_fd);
        if (n < 0) {
            idle++;
            continue;
        }
        idle = 0;
        buf[n] = 0;

        if (strncmp(buf, "#CONNECT:", 9) == 0 || strncmp(buf, "#RECONNECT:", 11) == 0) {
            const char *target = strchr(buf, ':') + 1;
            if (buf[1] == 'C') signal_gui("#OK", -1);
            else signal_gui("#RECONNECT", -1);
            read_username(conf, username, sizeof(username));
            if (username[0] == 0 || strcasecmp(username, "Username") == 0) {
                signal_gui("Error: Incorrect Username or password, please check your account", -1);
                signal_gui("#EXIT", -1);
                break;
            }
            snprintf(text, sizeof(text), "Info: Connecting to %s over %s...", target + 1, protocol_name(target[0]));
            signal_gui(text, -1);
            if (tun_fd < 0) {
                /* the engine's own socket, for the service to protect; no traffic is sent on it */
                int own = socket(AF_INET, SOCK_DGRAM, 0);
                signal_gui("#TUNFD:10.8.0.1:10.8.0.2:10.8.0.1:1400", own);
                close(own);
            } else {
                signal_gui("#VPNCONNECTED", -1);
            }
        } else if (strncmp(buf, "#TUNFD", 6) == 0) {
            if (passed_fd < 0) {
                signal_gui("Error: No tunnel descriptor received", -1);
                signal_gui("#EXIT", -1);
                break;
            }
            tun_fd = passed_fd;
            fcntl(tun_fd, F_SETFL, fcntl(tun_fd, F_GETFL) | O_NONBLOCK);
            passed_fd = -1;
            signal_gui("Info: Tunnel ready", -1);
            signal_gui("#VPNCONNECTED", -1);
        } else if (strncmp(buf, "#STAT", 5) == 0) {
            snprintf(text, sizeof(text), "#STAT:%llu:%llu", bytes_down, bytes_up);
            signal_gui(text, -1);
        } else if (strncmp(buf, "#DISCONNECT", 11) == 0) {
            signal_gui("#DISCONNECT", -1);
            signal_gui("#EXIT", -1);
            break;
        }
        if (passed_fd >= 0) close(passed_fd);
    }
    if (tun_fd >= 0) close(tun_fd);
    close(sock);
    return 0;
}
