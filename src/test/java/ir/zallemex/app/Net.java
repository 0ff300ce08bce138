package ir.zallemex.app;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The stand-ins of the internet for the VPN tests: probe endpoints and the remote server. */
final class Net {
    private Net() {}

    /** Share links of the remote server: vmess, vless+tls, vless, trojan+tls, trojan, ss. */
    static List<String> up() throws Exception {
        stubs.ProbeEndpoints.install();
        return stubs.RemoteServer.start();
    }

    /** A page's direct config: a SOCKS inbound without auth on port, sniffing QUIC too, one outbound. */
    static String direct(int port, JSONObject outbound) throws Exception {
        JSONObject in = new JSONObject().put("listen", "127.0.0.1").put("port", port).put("protocol", "socks")
                .put("settings", new JSONObject().put("udp", true))
                .put("sniffing", new JSONObject().put("enabled", true).put("destOverride", new JSONArray("[\"http\",\"tls\",\"quic\"]")));
        return new JSONObject().put("inbounds", new JSONArray().put(in)).put("outbounds", new JSONArray().put(outbound)).toString(2);
    }

    static void down() {
        Blu3Xray.stop();
        if (Blu3Tun.available()) Blu3Tun.TProxyStopService();
    }
}
