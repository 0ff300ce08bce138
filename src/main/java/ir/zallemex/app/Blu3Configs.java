/*
 * Builds JSON configuration strings for two proxy cores: Xray-style configs (xrayPing, xrayRun)
 * and sing-box configs (sbProbe, sbRun). Each builder deep-copies the caller's outbound objects
 * and tags them by list position. It can also add one password-protected loopback SOCKS inbound
 * per proxy (the Socks mesh), routed straight to that proxy so each can be reached on its own
 * port. When a main port is given, the run builders add a main SOCKS inbound with DNS handling,
 * private-range blocking, optional direct routing for .ir names, IR_DOMAINS and geo CIDRs, and
 * blocking of UDP port 443. parseGeoIr turns raw text into the CIDR list the run builders accept.
 */
package ir.zallemex.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Blu3Configs {
    private Blu3Configs() {
    }

    /**
     * Index 0 gets the fixed tag "proxy", the same tag xrayPing uses; later indices become "s1",
     * "s2" and so on, so tags stay unique within one config.
     */
    static String xrayTag(int index) {
        return index == 0 ? "proxy" : "s" + index;
    }

    static String xrayPing(JSONObject proxy, int port, String user, String pass) throws Exception {
        JSONObject root = new JSONObject();
        root.put("log", new JSONObject().put("loglevel", "none"));
        JSONArray inbounds = new JSONArray();
        inbounds.put(xraySocksIn("in", port, user, pass, false));
        root.put("inbounds", inbounds);
        JSONArray outbounds = new JSONArray();
        // put returns the same JSONObject, so the tag lands on the copy while the caller's object
        // stays untouched.
        outbounds.put(copy(proxy).put("tag", "proxy"));
        root.put("outbounds", outbounds);
        return root.toString();
    }

    /**
     * Outbound i carries xrayTag(i). A mesh inbound "t"+i and its route rule exist only while i is
     * within mesh.ports, so a shorter port array leaves later proxies without their own inbound,
     * and a null mesh adds none. Example: two proxies and ports {a, b} give outbounds "proxy" and
     * "s1" plus rules t0→proxy and t1→s1. A mainPort of zero or less yields only these pairs with
     * logging off.
     */
    static String xrayRun(List<JSONObject> proxies, int mainPort, String mainUser, String mainPass,
                          final Socks mesh, boolean ir, List<String> geoIrCidrs) throws Exception {
        JSONObject root = new JSONObject();
        root.put("log", new JSONObject().put("loglevel", mainPort > 0 ? "warning" : "none"));
        JSONArray inbounds = new JSONArray();
        JSONArray outbounds = new JSONArray();
        JSONArray rules = new JSONArray();
        for (int i = 0; i < proxies.size(); i++) {
            outbounds.put(copy(proxies.get(i)).put("tag", xrayTag(i)));
            if (mesh != null && i < mesh.ports.length) {
                inbounds.put(xraySocksIn("t" + i, mesh.ports[i], mesh.user, mesh.pass, false));
                rules.put(new JSONObject().put("type", "field").put("inboundTag", arr("t" + i))
                        .put("outboundTag", xrayTag(i)));
            }
        }
        // The fixed direct, block and dns-out outbounds are appended after the proxies, so the
        // first outbound, which Xray uses when no rule matches, remains the index-0 proxy.
        if (mainPort > 0) {
            JSONObject in = xraySocksIn("socks-in", mainPort, mainUser, mainPass, true);
            // Sniffing recovers HTTP, TLS and QUIC host names, so the domain rules below can match
            // connections that arrive with only an IP address.
            in.put("sniffing", new JSONObject().put("enabled", true)
                    .put("destOverride", arr("http", "tls", "quic"))
                    .put("routeOnly", false));
            inbounds.put(in);
            outbounds.put(new JSONObject().put("tag", "direct").put("protocol", "freedom")
                    .put("settings", new JSONObject().put("domainStrategy", "UseIPv4")));
            outbounds.put(new JSONObject().put("tag", "block").put("protocol", "blackhole")
                    .put("settings", new JSONObject()));
            outbounds.put(new JSONObject().put("tag", "dns-out").put("protocol", "dns")
                    .put("settings", new JSONObject().put("nonIPQuery", "reject")));

            // Server order matters. When ir is set, the Iranian entry comes first and answers only
            // the listed domains; skipFallback keeps it from serving other names, which go to the
            // DoH URLs.
            JSONArray servers = new JSONArray();
            if (ir) {
                // دامنه‌های ایرانی با DNS ایران resolve شوند؛ بقیه با DoH ابری.
                JSONArray irDnsDomains = new JSONArray();
                irDnsDomains.put("regexp:.*\\.ir$");
                for (String suffix : IR_DOMAINS) irDnsDomains.put("domain:" + suffix);
                servers.put(new JSONObject()
                        .put("address", IR_DNS)
                        .put("domains", irDnsDomains)
                        .put("skipFallback", true));
            }
            for (String doh : REMOTE_DOH) servers.put(doh);
            // queryStrategy=UseIPv4: فقط رکورد A گرفته شود
            root.put("dns", new JSONObject().put("servers", servers).put("queryStrategy", "UseIPv4"));
            // Rules are checked in order, so port-53 traffic from the main inbound reaches the DNS
            // outbound before any IP or domain rule can claim it.
            rules.put(new JSONObject().put("type", "field").put("inboundTag", arr("socks-in"))
                    .put("port", "53").put("outboundTag", "dns-out"));
            // Traffic addressed to IR_DNS goes out directly and never through the proxy, ahead of
            // the private-range block that follows.
            if (ir) {
                rules.put(new JSONObject().put("type", "field").put("ip", arr(IR_DNS + "/32"))
                        .put("outboundTag", "direct"));
            }

            // بازه‌های خصوصی/لوکال block شوند.
            rules.put(new JSONObject().put("type", "field").put("ip", new JSONArray(PRIVATE))
                    .put("outboundTag", "block"));

            // حالت استاندارد: ترافیک ایرانی مستقیم، بقیه از پروکسی.
            if (ir) {
                // Each IR_DOMAINS entry uses the domain: form, which in Xray matches that domain
                // and all its subdomains; the regexp catches every name ending in .ir.
                JSONArray direct = new JSONArray();
                direct.put("regexp:.*\\.ir$");
                for (String suffix : IR_DOMAINS) direct.put("domain:" + suffix);
                rules.put(new JSONObject().put("type", "field").put("domain", direct)
                        .put("outboundTag", "direct"));
                // A null or empty CIDR list adds no IP rule, so only the domain rule sends Iranian
                // traffic direct.
                if (geoIrCidrs != null && !geoIrCidrs.isEmpty()) {
                    rules.put(new JSONObject().put("type", "field").put("ip", new JSONArray(geoIrCidrs))
                            .put("outboundTag", "direct"));
                }
            }
            // Added after the direct rules, so UDP 443 to destinations already matched as direct
            // is not blocked; everything else on UDP 443 from the main inbound is.
            rules.put(quicBlockXray());
        }
        root.put("inbounds", inbounds);
        root.put("outbounds", outbounds);
        // IPIfNonMatch makes Xray resolve a domain that matched no domain rule and re-check the IP
        // rules, so private and geo CIDR rules also apply to names.
        root.put("routing", new JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules));
        return root.toString();
    }

    /**
     * Limited to the socks-in inbound, so UDP from mesh inbounds is never blocked.
     */
    private static JSONObject quicBlockXray() throws Exception {
        return new JSONObject().put("type", "field").put("inboundTag", arr("socks-in"))
                .put("network", "udp").put("port", "443").put("outboundTag", "block");
    }

    /**
     * Every inbound listens only on loopback and requires the one given account; when udp is on,
     * "ip" is the local address Xray reports to clients for UDP relay.
     */
    private static JSONObject xraySocksIn(String tag, int port, String user, String pass, boolean udp)
            throws Exception {
        JSONObject settings = new JSONObject().put("auth", "password")
                .put("accounts", arr(new JSONObject().put("user", user).put("pass", pass)))
                .put("udp", udp);
        if (udp) settings.put("ip", "127.0.0.1");
        return new JSONObject().put("tag", tag).put("listen", "127.0.0.1").put("port", port)
                .put("protocol", "socks").put("settings", settings);
    }

    /**
     * Indexes mesh.ports[i] without a bounds check, so mesh must be non-null and hold at least
     * parsed.size() ports. Inbound "m"+i routes to the outbound tag of result i. The closing
     * reject rule refuses anything unmatched, and only the system DNS server is configured.
     */
    static String sbProbe(List<SingboxLinks.Result> parsed, Socks mesh, String sysDnsIp) throws Exception {
        JSONObject root = new JSONObject();
        root.put("log", new JSONObject().put("level", "error").put("timestamp", false));
        root.put("dns", new JSONObject().put("servers", arr(sysDnsServer(sysDnsIp))));
        JSONArray inbounds = new JSONArray();
        JSONArray outbounds = new JSONArray();
        JSONArray endpoints = new JSONArray();
        JSONArray rules = new JSONArray();
        for (int i = 0; i < parsed.size(); i++) {
            SingboxLinks.Result r = parsed.get(i);
            String tag = "m" + i;
            inbounds.put(sbSocksIn(tag, mesh.ports[i], mesh.user, mesh.pass));
            for (JSONObject ob : r.outbounds) outbounds.put(copy(ob));
            for (JSONObject ep : r.endpoints) endpoints.put(copy(ep));
            rules.put(new JSONObject().put("inbound", arr(tag)).put("action", "route")
                    .put("outbound", r.tag));
        }
        // Comes after every per-inbound route, so it only catches traffic none of them matched.
        rules.put(new JSONObject().put("action", "reject"));
        root.put("inbounds", inbounds);
        outbounds.put(new JSONObject().put("type", "direct").put("tag", "direct"));
        root.put("outbounds", outbounds);
        // The endpoints key is written only when some result produced endpoints.
        if (endpoints.length() > 0) root.put("endpoints", endpoints);
        // Points at the dns-sys server from sysDnsServer, so hostnames in outbounds are resolved
        // through system DNS, preferring IPv4.
        root.put("route", new JSONObject().put("rules", rules).put("default_domain_resolver", resolver()));
        return root.toString();
    }

    /**
     * parsed must be non-empty because parsed.get(0) supplies primaryTag. The mesh guard matches
     * xrayRun: ports beyond the array get no inbound. Mesh route rules are added before any
     * main-port rule, so mesh traffic is routed before sniffing, DNS hijack or rejection apply.
     */
    static String sbRun(List<SingboxLinks.Result> parsed, int mainPort, String mainUser, String mainPass,
                        final Socks mesh, boolean ir, List<String> geoIrCidrs, String sysDnsIp)
            throws Exception {
        JSONObject root = new JSONObject();
        root.put("log", new JSONObject().put("level", "error").put("timestamp", false));
        JSONArray inbounds = new JSONArray();
        JSONArray outbounds = new JSONArray();
        JSONArray endpoints = new JSONArray();
        JSONArray rules = new JSONArray();
        String primaryTag = parsed.get(0).tag;
        for (int i = 0; i < parsed.size(); i++) {
            SingboxLinks.Result r = parsed.get(i);
            for (JSONObject ob : r.outbounds) outbounds.put(copy(ob));
            for (JSONObject ep : r.endpoints) endpoints.put(copy(ep));
            if (mesh != null && i < mesh.ports.length) {
                String tag = "t" + i;
                inbounds.put(sbSocksIn(tag, mesh.ports[i], mesh.user, mesh.pass));
                rules.put(new JSONObject().put("inbound", arr(tag)).put("action", "route")
                        .put("outbound", r.tag));
            }
        }
        outbounds.put(new JSONObject().put("type", "direct").put("tag", "direct"));
        if (mainPort > 0) {
            inbounds.put(sbSocksIn("main", mainPort, mainUser, mainPass));

            // sniff باید قبل از hijack-dns باشد تا ترافیک DNS شناسایی شود.
            rules.put(new JSONObject().put("action", "sniff"));

            // درخواست‌های DNS توسط sing-box پاسخ داده شوند.
            rules.put(new JSONObject().put("protocol", "dns").put("action", "hijack-dns"));
            // مقصدهای خصوصی/لوکال رد شوند.
            rules.put(new JSONObject().put("ip_is_private", true).put("action", "reject"));

            // Placed before the UDP 443 reject, so Iranian QUIC still goes direct; the bare "ir"
            // suffix matches every .ir name.
            if (ir) {
                JSONArray direct = new JSONArray();
                direct.put("ir");
                for (String suffix : IR_DOMAINS) direct.put(suffix);
                rules.put(new JSONObject().put("domain_suffix", direct)
                        .put("action", "route").put("outbound", "direct"));
                if (geoIrCidrs != null && !geoIrCidrs.isEmpty()) {
                    rules.put(new JSONObject().put("ip_cidr", new JSONArray(geoIrCidrs))
                            .put("action", "route").put("outbound", "direct"));
                }
            }

            // No inbound filter is needed here, because mesh traffic has already matched its own
            // route rules earlier in the list.
            rules.put(new JSONObject().put("network", arr("udp"))
                    .put("port", arr(443)).put("action", "reject"));

            // DNS ابری از طریق پروکسی اصلی؛ DNS سیستم برای resolve آدرس سرورها.
            JSONArray dnsServers = new JSONArray();
            // DoH to a fixed IP needs no bootstrap lookup, and the detour sends these queries
            // through the primary proxy.
            dnsServers.put(new JSONObject()
                    .put("type", "https")
                    .put("tag", "dns-remote")
                    .put("server", "1.1.1.1")
                    .put("detour", primaryTag));
            // dns-sys must always exist, because resolver() refers to it by tag.
            dnsServers.put(sysDnsServer(sysDnsIp));
            JSONObject dns = new JSONObject()
                    .put("servers", dnsServers)
                    .put("final", "dns-remote")
                    .put("strategy", "ipv4_only");
            // With ir set, queries for .ir and IR_DOMAINS suffixes go to a plain UDP server at
            // IR_DNS; all other names fall to dns-remote through "final".
            if (ir) {
                dnsServers.put(new JSONObject().put("type", "udp").put("tag", "dns-ir").put("server", IR_DNS));
                JSONArray suffixes = new JSONArray();
                suffixes.put("ir");
                for (String suffix : IR_DOMAINS) suffixes.put(suffix);
                dns.put("rules", arr(new JSONObject().put("domain_suffix", suffixes)
                        .put("action", "route").put("server", "dns-ir")));
            }
            root.put("dns", dns);
        } else {
            // Without a main port, only dns-sys is defined, which still satisfies the
            // default_domain_resolver reference.
            root.put("dns", new JSONObject().put("servers", arr(sysDnsServer(sysDnsIp))));
        }
        root.put("inbounds", inbounds);
        root.put("outbounds", outbounds);
        if (endpoints.length() > 0) root.put("endpoints", endpoints);
        JSONObject route = new JSONObject().put("rules", rules).put("default_domain_resolver", resolver());
        // Main VPN: هر ترافیکی که rule خاصی ندارد از پروکسی اصلی برود، نه direct.
        if (mainPort > 0) route.put("final", primaryTag);
        root.put("route", route);
        return root.toString();
    }

    /**
     * A null or blank ip falls back to IR_DNS; otherwise it is trimmed, so " x " becomes "x". The
     * tag must stay "dns-sys" to match resolver().
     */
    private static JSONObject sysDnsServer(String ip) throws Exception {
        String server = ip != null && !ip.trim().isEmpty() ? ip.trim() : IR_DNS;
        return new JSONObject().put("type", "udp").put("tag", "dns-sys").put("server", server);
    }

    private static JSONObject resolver() throws Exception {
        return new JSONObject().put("server", "dns-sys").put("strategy", "prefer_ipv4");
    }

    /**
     * Loopback-only sing-box SOCKS inbound with a single user account.
     */
    private static JSONObject sbSocksIn(String tag, int port, String user, String pass) throws Exception {
        return new JSONObject().put("type", "socks").put("tag", tag).put("listen", "127.0.0.1")
                .put("listen_port", port)
                .put("users", arr(new JSONObject().put("username", user).put("password", pass)));
    }

    /**
     * A round trip through the JSON text yields a deep copy, so later put calls on the result,
     * including on nested objects, never change the caller's object.
     */
    static JSONObject copy(JSONObject o) throws Exception {
        return new JSONObject(o.toString());
    }

    /**
     * Values keep argument order, and arr() gives an empty array; a JSONObject argument stays a
     * nested object.
     */
    static JSONArray arr(Object... values) {
        JSONArray a = new JSONArray();
        for (Object v : values) a.put(v);
        return a;
    }

    /**
     * One username and password shared by every mesh inbound, with ports matched to proxies by
     * list index.
     */
    static final class Socks {
        final String user, pass;
        /**
         * Stored as the caller's array itself, so later changes to it show through here.
         */
        final int[] ports;

        Socks(String u, String p, int[] ps) {
            user = u;
            pass = p;
            ports = ps;
        }
    }

    static List<String> parseGeoIr(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        Matcher matcher = Pattern.compile("\"([0-9a-fA-F:.]+/[0-9]{1,3})\"")
                .matcher(text);
        while (matcher.find()) out.add(matcher.group(1));
        return out;
    }

    // بازه‌های خصوصی/لوکال که block می‌شوند.
    static final List<String> PRIVATE = Collections.unmodifiableList(Arrays.asList(
            "0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10",
            "127.0.0.0/8", "169.254.0.0/16", "172.16.0.0/12", "192.168.0.0/16",
            "224.0.0.0/4", "240.0.0.0/4",
            "::1/128", "fc00::/7", "fe80::/10"));

    // دامنه‌های ایرانی بدون پسوند .ir که در حالت استاندارد مستقیم می‌روند.
    static final List<String> IR_DOMAINS = Collections.unmodifiableList(Arrays.asList(
            "7sobh.com", "abanbroker.com", "abantether.com", "abrarnews.com", "abrha.net", "adivery.com",
            "afranet.com", "agri-bank.com", "agrieng.org", "ansarbank.com", "aparat.com", "aparatkids.com",
            "aparatsport.com", "arman-ati.com", "arvancloud.com", "arzex.io", "asanpardakht.com",
            "asanpardakht.net", "asriran.com", "bahmanbroker.com", "bale.ai", "behpardakht.com", "beytoote.com",
            "bimeh.com", "bimehasia.com", "bimeonline.com", "bit24.cash", "bitbarg.me", "bkisecurities.com",
            "blogfa.com", "blogsky.com", "blubank.com", "bmibourse.com", "bourseiness.com", "bt-broker.com",
            "cafebazaar.org", "cdnsnapptrip.com", "cinematicket.org", "dana-insurance.com", "danabroker.com",
            "datisnetwork.com", "dayins.com", "dekapost.com", "digi-kala.com", "digikala.com",
            "digikalabusiness.com", "digikalajet.com", "digistyle.com", "divar.cloud", "divarcdn.com",
            "donya-e-eqtesad.com", "ebtekarnews.com", "eghtesadnews.com", "eitaa.com", "emofid.com",
            "etminansahm.com", "ettelaat.com", "exir.io", "faradars.org", "fararu.com", "farhad-exchange.com",
            "farsroid.com", "filimo.com", "filimo.school", "financialtribune.com", "flightio.com", "gap.im",
            "gaplication.com", "hafezbourse.com", "hawzahnews.com", "hibank24.com", "igap.net", "ipnumberia.com",
            "iran-newspaper.com", "iraneconomist.com", "iranlms.org", "iranmobile.org", "iranserver.com",
            "irfarabi.com", "janebi.com", "jibitex.com", "jobinja.com", "jobinjacdn.com", "kaprila.com",
            "karnameh.com", "khabarvarzeshi.com", "khodro45.com", "khorasannews.com", "loxblog.com", "mahex.com",
            "maktabkhooneh.org", "maskanbourse.com", "mehrnews.com", "mellatbroker.com", "mellatinsurance.com",
            "melodify.app", "melodify.pw", "melotar.com", "mihanblog.com", "mihanwebhost.com", "mofidonline.com",
            "mrbilit.com", "mydigipay.com", "najva.com", "namasha.com", "neshan.org", "newdars.com", "niniban.com",
            "ninisite.com", "niniweblog.com", "novinbourse.com", "novininsurance.com", "oibroker.com", "ok-ex.io",
            "omidsahm.com", "ompfinex.com", "p30download.com", "parsian-bank.com", "parsine.com",
            "parsonline.com", "parspack.com", "pazhnetwork.com", "picofile.com", "pishgaman.net", "podro.com",
            "qodsna.com", "quera.org", "ramzinex.com", "resalat-news.com", "rozblog.com", "saat24.com",
            "sabavision.com", "saderatbourse.com", "sahandbroker.com", "saipacorp.com", "samanbourse.com",
            "sanjesh.org", "sarmayex.com", "sarzamindownload.com", "sb24.com", "sdbhouse.com", "sepahbourse.com",
            "setare.com", "sharif.edu", "sheypoor.com", "signalpardazgroup.com", "sinainsurance.com",
            "skyroom.online", "smshooshmand.com", "snapp-box.com", "snapp.cab", "snapp.doctor", "snapp.express",
            "snapp.ninja", "snapp.site", "snapp.supply", "snapp.taxi", "snapp.tech", "snappcloud.io",
            "snappfood.dev", "snapproom.com", "snapptrip.com", "sobhanehonline.com", "softgozar.com", "srttu.edu",
            "tabdeal.org", "tadbirgar.com", "talarebourse.com", "tap30.services", "tap33.me", "tapsi.cab",
            "tasnimnews.com", "tebyan.net", "tehrantimes.com", "tejaratnews.com", "telewebion.com",
            "tetherland.com", "tgju.org", "tipaxco.com", "toplearn.com", "torob.com", "vandar.app", "vandar.io",
            "varzesh3.com", "virasty.com", "webinarplus.online", "weswap.digital", "xn--mgba3a4f16a", "yasdl.com",
            "yektanet.com", "zarinpal.com", "zhaket.com"
    ));

    // DNS ایران.
    static final String IR_DNS = "178.22.122.100";

    // DoH ابری با IP ثابت.
    static final String[] REMOTE_DOH = new String[]{
            "https://1.1.1.1/dns-query",
            "https://8.8.8.8/dns-query"
    };
}
