/*
 * Stand-in for the tun device (with ShadowVpnBuilder): Robolectric's ParcelFileDescriptor shadow
 * plus detachFd (the descriptor object is kept open and its fd returned) and adoptFd (hands a
 * detached descriptor back), which Robolectric lacks. Registered in robolectric.properties.
 */
package stubs;

import android.os.ParcelFileDescriptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunFd extends ShadowParcelFileDescriptor {
    private static final Map<Integer, ParcelFileDescriptor> DETACHED = new ConcurrentHashMap<>();
    @RealObject private ParcelFileDescriptor self;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        DETACHED.put(fd, self);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        ParcelFileDescriptor p = DETACHED.remove(fd);
        if (p == null) throw new IllegalArgumentException("fd " + fd + " was not detached here");
        return p;
    }
}
