/* SKELETON - replaced by the libXray stand-in */
package libXray;

public final class LibXray {
    private LibXray() {}
    public static String invoke(String envelope) { return "{\"success\":false,\"error\":\"todo\"}"; }
    public static void registerDialerController(DialerController c) {}
    public static void resetDNS() {}
}
