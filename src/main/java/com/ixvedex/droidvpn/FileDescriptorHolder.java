/*
 * Wraps one descriptor number, starting at -1 or a given value; close passes a non-negative number
 * to SocketHandler.close and resets it to -1, so a second close does nothing.
 */
package com.ixvedex.droidvpn;

/**
 * Holds a descriptor received with a message (set by the native read) or to be sent with one.
 * -1 means none.
 */
public class FileDescriptorHolder {
    // Read and written by the native SocketHandler under this name.
    private int fd;

    public FileDescriptorHolder() {
        this(-1);
    }

    public FileDescriptorHolder(int fd) {
        this.fd = fd;
    }

    public int get() {
        return fd;
    }

    public void close() {
        if (fd >= 0) {
            SocketHandler.close(fd);
            fd = -1;
        }
    }
}
