package com.ixvedex.droidvpn.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Stand-in for the tun device, for the runs and tests only (registered in robolectric.properties):
 * the host gives VpnService.Builder no tunnel, so establish() here hands back a real descriptor,
 * a named pipe in the app's cache folder (lastTunnel), whose packets a test may write. The
 * builder's settings are accepted as they are.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** The pipe behind the last tunnel that establish() gave. */
    public static File lastTunnel;
    private static int count;

    @RealObject
    private VpnService.Builder builder;

    /**
     * Arguments are ignored here, whereas Android's Builder rejects a bad address or prefix length
     * with IllegalArgumentException.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
        File pipe = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun" + (++count));
        pipe.delete();
        if (new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor() != 0) {
            return null;
        }
        lastTunnel = pipe;
        return new Tunnel(ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.MODE_READ_WRITE));
    }

    /**
     * A descriptor whose detachFd() really hands over the raw descriptor, as on a device.
     */
    static class Tunnel extends ParcelFileDescriptor {
        private final ParcelFileDescriptor opened;

        Tunnel(ParcelFileDescriptor opened) {
            super(opened);
            this.opened = opened;
        }

        @Override
        public int detachFd() {
            try {
                FileDescriptor descriptor = opened.getFileDescriptor();
                Field field = FileDescriptor.class.getDeclaredField("fd");
                field.setAccessible(true);
                int fd = field.getInt(descriptor);
                field.setInt(descriptor, -1);  // the caller owns it now
                return fd;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void close() throws IOException {
            opened.close();
        }
    }
}
