package ir.zallemex.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Selection and switching helpers for endpoint ranking, plus the runtime limiter and the
 * egress watch. Free of Android dependencies.
 */
final class Blu3Rank {
    /** A working link should keep >= 97% of the best link's throughput. */
    static final double PASS_RATIO = 0.97;
    /**
     * 262144 bytes is 256 KiB; CHECK_BYTES below is 65536 bytes, or 64 KiB.
     */
    static final long DL_BYTES = 262144L;
    static final int DL_CAP_MS = 6 * 1000;
    static final long CHECK_BYTES = 65536L;
    static final int CHECK_CAP_MS = 6 * 1000;
    static final long IDLE_BPS = 3 * 1024L;
    static final int IDLE_SWITCH_S = 8;
    /** rebuild only when the new ping is < this fraction of the current ping (a 40% improvement). */
    static final double REBUILD_PING_RATIO = 0.60;
    /** score change to allow a switch (30%). */
    static final double SWITCH_FACTOR = 1.30;
    /** no unmeasured switch within this many ms of the last switch (anti-flap). */
    static final long MIN_SWITCH_GAP_MS = 120 * 1000;
    /**
     * finalists() reads groups of FINALISTS up to MAX_FINALISTS. Groups 0, 1 and 2 take positions
     * 0-2, 3-5 and 6-8. Group 3 and beyond are always empty.
     */
    static final int FINALISTS = 3;
    static final int MAX_FINALISTS = 9;
    static final int STANDBYS = 3;

    static final int PING_PARALLEL = 16;
    static final int PING_TIMEOUT_S = 5;

    /**
     * Shared by the Limiter (at most MAX_FAILOVERS per window) and by standbys(), which counts a
     * failure as recent inside the window. That window is 600000 ms.
     */
    static final long FAILOVER_WINDOW_MS = 10 * 60 * 1000;
    static final int MAX_FAILOVERS = 3;
    /** how long a failed link stays blacklisted. */
    static final long PENDING_SWITCH_MS = 10 * 60 * 1000;
    static final long RECHECK_DEFAULT_MS = 10 * 60 * 1000;
    static final long RECHECK_WEAK_MS = 60 * 1000;
    /** grace period after a network change before a rebuild. */
    static final long NET_CHANGE_DELAY_MS = 3000;
    /** delay before a network-triggered rebuild. */
    static final long NET_REBUILD_DELAY_MS = 1000;
    /** lightRecheck() results, and the light-check time budget. */
    static final int LIGHT_CHECK = 1;
    /**
     * LIGHT_KEEP, LIGHT_CHECK and LIGHT_SEARCH must stay distinct, because lightRecheck() returns
     * one of them.
     */
    static final int LIGHT_CHECK_MS = 10_000;
    static final int LIGHT_KEEP = 0;
    static final int LIGHT_SEARCH = 2;
    /**
     * Indexed by backoffMs(). Repeat 0 waits 15 s, and repeat 3 or more stays at 120 s.
     */
    private static final long[] BACKOFF_MS = {
            15_000, 30_000, 60_000, 120_000};

    private Blu3Rank() {
    }

    /** Did a measurement reach the pass threshold vs the best? ceil(best*0.97) is the bar. */
    static boolean passed(long speed, long best) {
        // A best of 0 or less never passes. For best 1001 the bar is ceil(970.97) = 971.
        return best > 0 && speed >= (long) Math.ceil(best * PASS_RATIO);
    }

    /** Candidates with a ping, fastest first (the stage-1 elimination order). */
    static List<Cand> byPing(List<Cand> cands) {
        // A ping of 0 or less (for example the unmeasured -1) drops the candidate from the ping
        // order entirely.
        List<Cand> out = new ArrayList<Cand>();
        for (Cand c : cands) if (c.ping > 0) out.add(c);
        Collections.sort(out, new Comparator<Cand>() {
            @Override
            public int compare(Cand a, Cand b) {
                // Equal pings fall back to idx, so the order does not depend on the input list
                // order.
                if (a.ping != b.ping) return Integer.compare(a.ping, b.ping);
                return Integer.compare(a.idx, b.idx);
            }
        });
        return out;
    }

    /** The sum stage takes fixed triples in ping order — it never samples. */
    static List<Cand> finalists(List<Cand> byPing, int g) {
        List<Cand> out = new ArrayList<Cand>();
        // g counts groups from 0. A start at or past MAX_FINALISTS returns an empty list, so
        // callers can loop on g until the list is empty.
        int start = g * FINALISTS;
        if (start >= MAX_FINALISTS) return out;
        for (int i = start; i < byPing.size() && i < start + FINALISTS && i < MAX_FINALISTS; i++) {
            out.add(byPing.get(i));
        }
        return out;
    }

    /** The winner: passed, highest score, tie → LOWER ping. */
    static Cand best(List<Cand> cands) {
        // Unpassed candidates are skipped, and the result is null when none passed. Equal score
        // and equal ping keep the earlier one in the list.
        Cand best = null;
        for (Cand c : cands) {
            if (!c.passed) continue;
            if (best == null
                    || c.score() > best.score()
                    || (c.score() == best.score() && c.ping < best.ping)) {
                best = c;
            }
        }
        return best;
    }

    /**
     * Up to three standbys of the active link's core that have a ping: links that failed within
     * the window go last, then passed links by score, then the rest by ping; no padding.
     */
    static List<Cand> standbys(final Cand active, List<Cand> cands, final long now) {
        List<Cand> out = new ArrayList<Cand>();
        for (Cand c : cands) {
            // The active link is matched by identity. Only links on the same core with a ping
            // qualify, and active must be non-null.
            if (c == active || !c.core.equals(active.core) || c.ping <= 0) continue;
            out.add(c);
        }
        // A link counts as recently failed when its failedAt is later than now minus the window. A
        // failedAt of 0 never counts for a current clock.
        final long fresh = now - FAILOVER_WINDOW_MS;
        Collections.sort(out, new Comparator<Cand>() {
            @Override
            public int compare(Cand a, Cand b) {
                boolean as = a.failedAt > fresh;
                boolean bs = b.failedAt > fresh;
                if (as != bs) return as ? 1 : -1;              // not-failed first
                if (a.passed != b.passed) return a.passed ? -1 : 1;
                // Passed links go by score, highest first. The others go by ping, lowest first.
                return a.passed ? Double.compare(b.score(), a.score())
                        : Integer.compare(a.ping, b.ping);
            }
        });
        // The result is a copy, so it is not a view that changes with out.
        return new ArrayList<Cand>(out.subList(0, Math.min(STANDBYS, out.size())));
    }

    /**
     * Up to two recheck links besides the active one. When the active has a ping, only links
     * worth a rebuild qualify; the active is always tested first.
     */
    static List<Cand> recheckDownloads(Cand active, List<Cand> cands) {
        List<Cand> out = new ArrayList<Cand>();
        // Without an active ping there is no baseline. The first two other links are then taken
        // whether or not they have a ping.
        boolean baselineFirst = active.ping <= 0;
        for (Cand c : cands) {
            if (c == active) continue;
            if (out.size() >= 2) continue;
            // Example: an active ping of 200 admits only links pinging under 120. An unpinged link
            // never qualifies here.
            if (!baselineFirst && !worthRebuild(false, active.ping, c.ping)) continue;
            out.add(c);
        }
        if (!baselineFirst && out.isEmpty()) return out;     // already the best: keep the active
        out.add(0, active);                                   // the active is the baseline, always first
        return out;
    }

    /** Is this a dead endpoint: every tested candidate failed with an endpoint error? */
    static boolean endpointFailed(List<Cand> cands) {
        int dead = 0;
        for (Cand c : cands) {
            // Untested candidates do not count. An empty or all-untested list gives false.
            if (!c.tested) continue;
            if (!c.endpointErr) return false;
            dead++;
        }
        return dead > 0;
    }

    /** policy.light: an explicit boolean wins, otherwise the given default. */
    static boolean light(JSONObject policy, boolean force) {
        Object v = policy == null ? null : policy.opt("light");
        // Only a JSON boolean counts; a string such as "true" falls back to the default.
        return v instanceof Boolean ? (Boolean) v : force;
    }

    /** light() for the start path: the default applies only when the config has no "links". */
    static boolean startLight(JSONObject cfg, boolean force) {
        // Once the config carries "links", the default becomes false. An explicit policy.light
        // still wins.
        return light(cfg, force && !(cfg != null && cfg.has("links")));
    }

    /** The selection policy: "policy" at the top level, else the one under "live". */
    static JSONObject policy(JSONObject fileOrPayload) {
        JSONObject live = fileOrPayload == null ? null : fileOrPayload.optJSONObject("policy");
        // A top-level object policy shadows live.policy completely. A non-object "policy" falls
        // through to "live".
        if (live != null) return live;
        JSONObject l = fileOrPayload == null ? null : fileOrPayload.optJSONObject("live");
        return l == null ? null : l.optJSONObject("policy");
    }

    /**
     * The last known good link, only for the xray and singbox cores and only while its failure
     * is not still blacklisted.
     */
    static Cand lastGood(String key, List<Cand> cands, long now) {
        if (key == null || key.isEmpty()) return null;
        for (Cand c : cands) {
            // Only the first entry with this key decides. If that entry is on another core or
            // still blacklisted, the result is null without looking further.
            if (!key.equals(c.key)) continue;
            if (!("xray".equals(c.core) || "singbox".equals(c.core))
                    || c.failedAt > now - PENDING_SWITCH_MS) return null;
            return c;
        }
        return null;
    }

    /**
     * Ping-only selection: the fastest pinged link without a recent failure; if every pinged link
     * failed recently, the fastest regardless.
     */
    static Cand quickest(List<Cand> cands, long now) {
        Cand fallback = null;
        for (Cand c : byPing(cands)) {
            // A failure exactly PENDING_SWITCH_MS old counts as expired. The result is null when
            // no link has a ping.
            if (c.failedAt <= now - PENDING_SWITCH_MS) return c;
            if (fallback == null) fallback = c;
        }
        return fallback;
    }

    /**
     * Light-check decision. Returns LIGHT_SEARCH unless light mode is on, the tunnel runs and the
     * chosen link is still a candidate; then LIGHT_KEEP when busy, else LIGHT_CHECK.
     */
    static int lightRecheck(boolean light, boolean running, boolean busy,
                            Cand chosen, List<Cand> candidates) {
        // contains() falls back to identity because Cand does not override equals, so the chosen
        // link must be the same object as a list entry.
        if (!light || !running || chosen == null || !candidates.contains(chosen)) {
            return LIGHT_SEARCH;
        }
        return busy ? LIGHT_KEEP : LIGHT_CHECK;
    }

    /** The anti-flap backoff for the n-th repeat, clamped to the table. */
    static long backoffMs(int n) {
        // Negative n clamps to the first entry and large n to the last.
        return BACKOFF_MS[Math.max(0, Math.min(n, BACKOFF_MS.length - 1))];
    }

    /** A rebuild to measure is allowed if either the rebuild is worth it or a switch is allowed. */
    static boolean mayRebuildToMeasure(boolean worthRebuild, boolean switchAllowed) {
        return worthRebuild || switchAllowed;
    }

    /** score = kbps / (ping/1000 + 1); a link without a download has a score of 0. */
    static double score(double kbps, int ping) {
        // An unmeasured kbps of -1 gives 0, which shouldSwitch() rejects.
        if (kbps <= 0.0) return 0.0;
        // A missing ping is scored as 5000 ms. Example: 1000 kbps at 200 ms scores 1000/1.2 =
        // 833.3, and with no ping it scores 1000/6 = 166.7.
        return kbps / ((ping <= 0 ? 5000 : ping) / 1000.0 + 1.0);
    }

    /**
     * The anti-flap gate: a measured improvement always switches; otherwise the switch gap must
     * have passed and the score must beat the current one by SWITCH_FACTOR.
     */
    static boolean shouldSwitch(double current, boolean measured, double score, long msSinceSwitch) {
        // A score of zero or less never switches, even when measured.
        if (score <= 0.0) return false;
        if (measured) return true;
        if (msSinceSwitch < MIN_SWITCH_GAP_MS) return false;
        // Example: a current score of 100 needs at least 130. A current score of 0 lets any
        // positive score through once the gap has passed.
        return score >= current * SWITCH_FACTOR;
    }

    /**
     * Rebuild only for a user action or a clearly better ping than the active link's.
     * curPing<=0 = no comparison baseline.
     */
    static boolean worthRebuild(boolean force, int curPing, int newPing) {
        if (force) return true;
        if (newPing <= 0) return false;
        if (curPing <= 0) return true;
        // The comparison is strict. Example: a current ping of 250 needs a new ping under 150, so
        // 150 itself is not enough.
        return newPing < curPing * REBUILD_PING_RATIO;
    }

    /** One candidate link with its accumulating measurements. */
    static final class Cand {
        final int idx;
        final String key;
        final String label;
        final String scheme;
        String core;
        JSONObject xray;
        SingboxLinks.Result sb;
        /**
         * -1 for ping and kbps means not measured this round. A failedAt of 0 means the link never
         * failed.
         */
        int ping = -1;
        double kbps = -1.0;
        long failedAt;
        boolean passed;
        boolean tested;
        boolean endpointErr;
        boolean httpsOnly;

        Cand(int idx, String key, String label, String scheme) {
            this.idx = idx;
            this.key = key;
            this.label = label;
            this.scheme = scheme;
        }

        /** The score of the current measurement (0 for an unmeasured/failed link). */
        double score() {
            return passed ? Blu3Rank.score(kbps, ping) : 0.0;
        }

        /**
         * failedAt, core and httpsOnly survive the reset, so a blacklisted failure outlives the
         * round.
         */
        void resetRound() {
            ping = -1;
            kbps = -1.0;
            passed = false;
            tested = false;
            endpointErr = false;
        }

        @Override
        public String toString() {
            return "#" + idx + "/" + core;
        }
    }

    /** "at most 3 per 10 min" limiter; when full, the oldest slot is overwritten. */
    static final class Limiter {
        /**
         * The array length equals MAX_FAILOVERS, and record() overwrites the smallest timestamp.
         * So the array always holds the latest three attempts.
         */
        private final long[] at = new long[MAX_FAILOVERS];
        private int n;

        /** Every allow()+record() pair must be atomic — callers lock externally. */
        boolean allow(long now) {
            int hits = 0;
            // An entry expires once its age reaches the window. Records at 0, 100000 and 200000
            // block at 500000 and allow again at 600000.
            for (int i = 0; i < n; i++) if (now - at[i] < FAILOVER_WINDOW_MS) hits++;
            return hits < MAX_FAILOVERS;
        }

        void record(long now) {
            if (n < at.length) {
                at[n++] = now;
                return;
            }
            int oldest = 0;
            for (int i = 1; i < n; i++) if (at[i] < at[oldest]) oldest = i;
            at[oldest] = now;
        }

        void reset() {
            // Only the count is cleared. Stale slots are never read, because every loop stops at
            // n.
            n = 0;
        }
    }

    /**
     * The egress watch: samples cumulative byte counters and flags two suspicion shapes — real
     * upload with little download back over the up window, or, once any download was seen, no
     * download at all while upload keeps flowing over the down window.
     */
    static final class Watch {
        private static final int WIN_UP_S = 8;
        private static final int WIN_DOWN_S = 6;
        private static final long UP_MIN = 16 * 1024L;
        private static final long DOWN_FLOOR = 4 * 1024L;

        /**
         * A ring of the last 16 samples. head is the next slot to write, and n is capped at 16.
         */
        private final long[] t = new long[16];
        private final long[] rx = new long[16];
        private final long[] tx = new long[16];
        private int n, head;
        /** download ever flowed since the last reset — gates the no-download shape. */
        private boolean sawDownload;

        synchronized void reset() {
            n = 0;
            head = 0;
            sawDownload = false;
        }

        /** Record one cumulative total; a decrease (core restart) resets the window. */
        synchronized void sample(long now, long rxTotal, long txTotal) {
            if (n > 0) {
                int last = (head + t.length - 1) % t.length;
                // After the reset, the current sample is stored as the first of a new window.
                // sawDownload stays false until rx grows again.
                if (rxTotal < rx[last] || txTotal < tx[last]) {
                    reset();
                } else if (rxTotal > rx[last]) {
                    sawDownload = true;
                }
            }
            t[head] = now;
            rx[head] = rxTotal;
            tx[head] = txTotal;
            head = (head + 1) % t.length;
            if (n < t.length) n++;
        }

        /** Uploaded a real amount over the window and never got a comparable amount back? */
        synchronized boolean suspicious() {
            if (n < 2) return false;
            int last = (head + t.length - 1) % t.length;
            // Windows are measured against the newest sample's time, not the caller's clock.
            long now = t[last];
            int oldest = oldestWithin(now, WIN_UP_S * 1000L);
            if (oldest >= 0) {
                long spanMs = now - t[oldest];
                long up = tx[last] - tx[oldest];
                long down = rx[last] - rx[oldest];
                // The span must be at least 7 s, so a short history cannot trigger this. Example:
                // an upload of 40000 bytes is suspicious with 10000 bytes or less of download; an
                // upload of 16384 bytes needs 4096 or less.
                if (spanMs >= (WIN_UP_S - 1) * 1000L && up >= UP_MIN && down <= Math.max(DOWN_FLOOR, up / 4))
                    return true;
            }
            // No download at all over the down window while upload kept flowing; only after
            // some download was seen since the last reset.
            if (sawDownload) {
                int idx = oldestWithin(now, WIN_DOWN_S * 1000L);
                if (idx >= 0) {
                    // This needs a span of at least 5 s, no rx growth at all, and some tx growth.
                    return now - t[idx] >= (WIN_DOWN_S - 1) * 1000L
                            && rx[last] - rx[idx] == 0 && tx[last] - tx[idx] > 0;
                }
            }
            return false;
        }

        /** The oldest recorded sample within windowMs of now, or -1 when none or only the newest. */
        private int oldestWithin(long now, long windowMs) {
            int last = (head + t.length - 1) % t.length;
            for (int k = 0; k < n; k++) {
                // k = 0 is the oldest stored sample. The scan moves toward the newest, so the
                // first hit is the oldest inside the window.
                int idx = (head + t.length - n + k) % t.length;
                // A window holding only the newest sample has zero span and reports -1.
                if (now - t[idx] <= windowMs) return idx == last ? -1 : idx;
            }
            return -1;
        }
    }
}
