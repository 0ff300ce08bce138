package ir.zallemex.app;

/**
 * JNI bridge into libhev-socks5-tunnel.so (the tun2socks engine).
 *
 * Loads the native library and declares its four exported functions, nothing else.
 * A load failure is not fatal: available() then reports false.
 */
final class Blu3Tun {
    private Blu3Tun() {
    }

    private static final boolean LOADED;

    static {
        // Any Throwable, including UnsatisfiedLinkError, leaves LOADED false. The native methods
        // below then throw UnsatisfiedLinkError, so check available() first.
        boolean ok = false;
        try {
            System.loadLibrary("hev-socks5-tunnel");
            ok = true;
        } catch (Throwable ignored) {
            // tun mode reports unavailable
        }
        LOADED = ok;
    }

    /** Whether libhev-socks5-tunnel.so loaded into this process. Safe to call everywhere. */
    static boolean available() {
        return LOADED;
    }

    /** Start tun2socks with the given config and tun fd; returns whether it started. */
    static native boolean TProxyStartService(String configPath, int fd);

    /** Stop tun2socks. */
    static native boolean TProxyStopService();

    /** Cumulative tunnel traffic counters. */
    static native long[] TProxyGetStats();

    /** Is the engine currently running? */
    static native boolean TProxyIsRunning();
}
