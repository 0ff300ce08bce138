/*
 * Stand-in for the tun device (with ShadowTunFd): a Robolectric shadow of VpnService.Builder,
 * registered for every run and test in src/test/resources/robolectric.properties. The string forms
 * of addAddress/addRoute/addDnsServer parse the numeric address and call the real InetAddress
 * forms; establish() opens a temporary file as the device.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject private VpnService.Builder self;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return self.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return self.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return self.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File dev = File.createTempFile("tun", ".dev");
        try {
            return ParcelFileDescriptor.open(dev, ParcelFileDescriptor.MODE_READ_WRITE);
        } finally {
            dev.delete();
        }
    }
}
