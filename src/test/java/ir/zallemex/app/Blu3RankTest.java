/*
 * Unit tests for Blu3Rank's static rules: pass checks, ping ordering, finalists, scoring, standby
 * and fallback choice, recheck lists, policy reading, switch and rebuild gates, and the Limiter
 * and Watch helpers. Candidates are built by c with only the fields these rules read. failedAt is
 * set against a fixed now, so failure marks can be aged step by step.
 */
package ir.zallemex.app;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The selection, switching and watch rules the engine rests on. */
public class Blu3RankTest {
    /**
     * The second constructor argument is "k"+idx, which is the string lastGood is given below.
     */
    private static Blu3Rank.Cand c(int idx, String core, int ping, double kbps, boolean passed) {
        Blu3Rank.Cand c = new Blu3Rank.Cand(idx, "k" + idx, "L" + idx, "vmess");
        c.core = core;
        c.ping = ping;
        c.kbps = kbps;
        c.passed = passed;
        return c;
    }

    @Test
    public void selectionByPingFinalistsAndScore() {
        // 971 of 1001 passes and 970 does not, so the cut lies between those two ratios. A zero
        // second argument never passes.
        assertTrue(Blu3Rank.passed(971, 1001));
        assertFalse(Blu3Rank.passed(970, 1001));
        assertFalse(Blu3Rank.passed(5, 0));
        Blu3Rank.Cand a = c(0, "xray", 300, 1000, true), b = c(1, "xray", 100, 1000, true),
                d = c(2, "xray", -1, -1, false), e = c(3, "xray", 100, 500, true);
        List<Blu3Rank.Cand> all = Arrays.asList(a, b, d, e);
        assertEquals(Arrays.asList(b, e, a), Blu3Rank.byPing(all));       // unpinged dropped, tie by idx
        List<Blu3Rank.Cand> order = Arrays.asList(c(0, "xray", 1, 0, false), c(1, "xray", 2, 0, false),
                c(2, "xray", 3, 0, false), c(3, "xray", 4, 0, false));
        // With four candidates, finalists(order, 0) yields three of them, 1 yields only the
        // fourth, and 3 yields none.
        assertEquals(3, Blu3Rank.finalists(order, 0).size());
        assertEquals(Arrays.asList(order.get(3)), Blu3Rank.finalists(order, 1));
        assertTrue(Blu3Rank.finalists(order, 3).isEmpty());
        assertSame(b, Blu3Rank.best(all));                                 // equal kbps: lower ping scores higher
        assertNull(Blu3Rank.best(Arrays.asList(d)));
        // A ping of -1 still scores, though lower than a measured ping of 200 at the same kbps,
        // while a kbps of -1 scores 0.
        assertEquals(833.3, Blu3Rank.score(1000, 200), 0.1);
        assertEquals(166.7, Blu3Rank.score(1000, -1), 0.1);
        assertEquals(0.0, Blu3Rank.score(-1, 100), 0.0);
    }

    @Test
    public void failedLinksGoLastAndExpire() {
        long now = 10_000_000L;
        Blu3Rank.Cand act = c(0, "xray", 50, 900, true), fast = c(1, "xray", 20, 0, false),
                good = c(2, "xray", 90, 800, true), failed = c(3, "xray", 10, 2000, true),
                other = c(4, "singbox", 5, 0, false), none = c(5, "xray", -1, 0, false);
        failed.failedAt = now - 1000;
        List<Blu3Rank.Cand> all = Arrays.asList(act, fast, good, failed, other, none);
        // The active link, the link on another core and the unpinged link are all left out. good,
        // which passed, leads, and failed goes last despite its 2000 kbps.
        assertEquals(Arrays.asList(good, fast, failed), Blu3Rank.standbys(act, all, now));
        // quickest does not filter by core, so other wins with its ping of 5.
        assertSame(other, Blu3Rank.quickest(all, now));
        assertSame(fast, Blu3Rank.quickest(Arrays.asList(fast, failed), now));
        assertSame(failed, Blu3Rank.quickest(Arrays.asList(failed), now));  // every pinged link failed
        // Once failedAt is PENDING_SWITCH_MS old the mark no longer counts, so failed, with ping
        // 10, beats fast, with ping 20.
        failed.failedAt = now - Blu3Rank.PENDING_SWITCH_MS;
        assertSame(failed, Blu3Rank.quickest(Arrays.asList(fast, failed), now));
        assertSame(good, Blu3Rank.lastGood("k2", all, now));
        // A candidate on the legacy core is not returned, and below, one that failed 5 ms ago is
        // not returned either.
        assertNull(Blu3Rank.lastGood("k3", Arrays.asList(c(3, "legacy", 1, 0, false)), now));
        failed.failedAt = now - 5;
        assertNull(Blu3Rank.lastGood("k3", all, now));
        // Recheck downloads: the active first, then up to two links worth a rebuild.
        Blu3Rank.Cand slow = c(0, "xray", 200, 0, false);
        Blu3Rank.Cand r1 = c(1, "xray", 119, 0, false), r2 = c(2, "xray", 120, 0, false);
        // With the active at ping 200, r1 at 119 qualifies and r2 at 120 does not. This is the
        // same cut worthRebuild shows for 250 against 149 and 150.
        assertEquals(Arrays.asList(slow, r1), Blu3Rank.recheckDownloads(slow, Arrays.asList(slow, r1, r2)));
        assertTrue(Blu3Rank.recheckDownloads(slow, Arrays.asList(slow, r2)).isEmpty());
        Blu3Rank.Cand dead = c(0, "xray", -1, 0, false);
        // With a dead active, any pinged link is worth a rebuild, and the first two in list order
        // are taken, so slow is cut by the limit of two.
        assertEquals(Arrays.asList(dead, r2, r1), Blu3Rank.recheckDownloads(dead, Arrays.asList(r2, r1, slow)));
        r1.tested = r2.tested = r1.endpointErr = r2.endpointErr = true;
        // endpointFailed needs every tested candidate to carry an endpoint error; untested ones
        // are ignored. A list with no tested candidate gives false.
        assertTrue(Blu3Rank.endpointFailed(Arrays.asList(r1, r2, slow)));
        r2.endpointErr = false;
        assertFalse(Blu3Rank.endpointFailed(Arrays.asList(r1, r2)));
        assertFalse(Blu3Rank.endpointFailed(Arrays.asList(slow)));
    }

    @Test
    public void policyLightAndSwitchGates() throws Exception {
        JSONObject top = new JSONObject("{\"policy\":{\"light\":false},\"live\":{\"policy\":{\"light\":true}}}");
        assertFalse(Blu3Rank.policy(top).getBoolean("light"));
        // A top-level policy that is not an object falls back to live.policy, and no policy
        // anywhere gives null.
        assertTrue(Blu3Rank.policy(new JSONObject("{\"policy\":1,\"live\":{\"policy\":{\"light\":true}}}")).getBoolean("light"));
        assertNull(Blu3Rank.policy(new JSONObject("{}")));
        // The string "false" is not read as a boolean false, so the default of true stands.
        assertTrue(Blu3Rank.light(new JSONObject("{\"light\":\"false\"}"), true));
        assertTrue(Blu3Rank.startLight(new JSONObject("{}"), true));
        // When links is absent, startLight returns the default. When links is present, it follows
        // the light flag, which counts as false when missing.
        assertFalse(Blu3Rank.startLight(new JSONObject("{\"links\":[]}"), true));
        assertTrue(Blu3Rank.startLight(new JSONObject("{\"links\":[],\"light\":true}"), false));
        Blu3Rank.Cand ch = c(0, "xray", 1, 0, false);
        List<Blu3Rank.Cand> list = Arrays.asList(ch);
        assertEquals(Blu3Rank.LIGHT_CHECK, Blu3Rank.lightRecheck(true, true, false, ch, list));
        assertEquals(Blu3Rank.LIGHT_KEEP, Blu3Rank.lightRecheck(true, true, true, ch, list));
        assertEquals(Blu3Rank.LIGHT_SEARCH, Blu3Rank.lightRecheck(false, true, false, ch, list));
        // A candidate with the same fields but not the same object as the one in the list counts
        // as absent, and leads to a search.
        assertEquals(Blu3Rank.LIGHT_SEARCH, Blu3Rank.lightRecheck(true, true, false, c(0, "xray", 1, 0, false), list));
        // backoffMs clamps its result: -2 gives the 15 s floor and 9 gives the 120 s cap.
        assertEquals(15_000, Blu3Rank.backoffMs(-2));
        assertEquals(120_000, Blu3Rank.backoffMs(9));
        assertTrue(Blu3Rank.shouldSwitch(100, true, 1, 0));
        assertFalse(Blu3Rank.shouldSwitch(100, true, 0, Long.MAX_VALUE));
        // With the second argument false, a switch needs MIN_SWITCH_GAP_MS since the last one and
        // a rise from 100 to at least 130; 129 is not enough.
        assertFalse(Blu3Rank.shouldSwitch(100, false, 500, Blu3Rank.MIN_SWITCH_GAP_MS - 1));
        assertTrue(Blu3Rank.shouldSwitch(100, false, 130, Blu3Rank.MIN_SWITCH_GAP_MS));
        assertFalse(Blu3Rank.shouldSwitch(100, false, 129, Blu3Rank.MIN_SWITCH_GAP_MS));
        assertFalse(Blu3Rank.worthRebuild(false, 250, 150));
        assertTrue(Blu3Rank.worthRebuild(false, 250, 149));
        // An unpinged active (-1) makes any measured candidate worth a rebuild, but with neither
        // pinged it is not. A true first argument decides on its own.
        assertTrue(Blu3Rank.worthRebuild(false, -1, 900));
        assertFalse(Blu3Rank.worthRebuild(false, -1, -1));
        assertTrue(Blu3Rank.worthRebuild(true, 10, -1));
        assertTrue(Blu3Rank.mayRebuildToMeasure(false, true));
        assertFalse(Blu3Rank.mayRebuildToMeasure(false, false));
    }

    @Test
    public void limiterAndEgressWatch() {
        Blu3Rank.Limiter l = new Blu3Rank.Limiter();
        for (long t : new long[]{0, 100_000, 200_000}) {
            assertTrue(l.allow(t));
            l.record(t);
        }
        // Three records fill the limiter. At 500 000 the first record is still inside the window,
        // and at 600 000 it has aged out.
        assertFalse(l.allow(500_000));
        assertTrue(l.allow(600_000));
        l.record(600_000);                      // overwrites the oldest slot
        // After the overwrite the slots hold 100 000, 200 000 and 600 000, so 650 000 is refused
        // until reset clears every slot.
        assertFalse(l.allow(650_000));
        l.reset();
        assertTrue(l.allow(650_000));

        Blu3Rank.Watch w = new Blu3Rank.Watch();
        // Eight samples over 7 s, with the second value flat at 0 while the third keeps growing.
        for (int s = 0; s <= 7; s++) w.sample(s * 1000L, 0, s * 6000L);    // upload, nothing back
        assertTrue(w.suspicious());
        w.reset();
        for (int s = 0; s <= 7; s++) w.sample(s * 1000L, s * 3000L, s * 6000L);
        assertFalse(w.suspicious());                                       // enough came back
        // The second value stays at 21 000 while the third keeps rising from 42 800, which flags
        // the window again.
        for (int s = 8; s <= 14; s++) w.sample(s * 1000L, 21_000L, s * 100L + 42_000L);
        assertTrue(w.suspicious());                                        // download stopped, upload goes on
        w.sample(15_000L, 0, 0);                                           // a core restart resets the window
        assertFalse(w.suspicious());
    }
}
