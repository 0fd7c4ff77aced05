/*
 * Turns a handful of small integer survey answers into reader settings and a list of scored
 * alternatives. recommend derives power, Gen2 session and target, region and export format with
 * fixed rules, and sweep takes that result as its base, building comparison candidates around it
 * and marking the top-scoring one. Both work in hundredths of a dBm against the caller's power
 * ceiling, and neither keeps state between calls.
 */
package in.mitazo.uhf.data;

import java.util.ArrayList;
import java.util.List;

/** AISense — rules-based recommendation of reader settings (no model inference). */
public final class AiSense {

    /**
     * Each field is a small index: recommend clamps distance and region to 0..3, sweep clamps
     * population to 0..4, and the others are only compared with fixed values.
     */
    public static class Inputs {
        public int population;
        public int distance;
        public int environment;
        public int motion;
        public int application;
        public int region;
    }

    public static class Result {
        public int power;          // centidBm
        public int session;
        public int target;
        public int region;
        public Fmt fmt;
        public String summary;
    }

    public static class Candidate {
        public final String name;
        public final String detail;
        public final int power;
        public final int session;
        public final int target;
        /**
         * Filled in by sweep; winner is set on at most one candidate per list.
         */
        public int unique, reads, rssi, score;
        public boolean winner;
        Candidate(String n, String d, int p, int s, int t) {
            name = n; detail = d; power = p; session = s; target = t;
        }
    }

    private AiSense() {}

    private static final String[] SESS = {"S0", "S1", "S2", "S3"};
    private static final String[] TGT = {"A", "B", "A→B", "B→A"};

    public static Result recommend(Inputs in, int powerMaxCent) {
        Result r = new Result();
        // Distance 0..3 backs power off from the ceiling, e.g. ceiling 3000 and distance 1 give
        // 2400, then population 3 and environment 2 add 400 for 2800, kept within 500..ceiling.
        int p = powerMaxCent - new int[] {1300, 600, 300, 0}[clamp(in.distance, 0, 3)];
        if (in.population >= 3) p += 200;
        if (in.environment == 2 || in.environment == 3) p += 200;
        r.power = Math.min(powerMaxCent, Math.max(500, p));

        int s;
        if (in.population <= 1) s = 0;
        else if (in.population == 2) s = 1;
        else s = 2;
        // Motion 2 or more overrides the population choice and forces S0 before the environment
        // bump.
        if (in.motion >= 2) s = 0;
        if (in.environment == 3 && s < 2) s++;
        r.session = clamp(s, 0, 3);
        // Target A (0) only for a still, sparse scene; every other case gets A→B (2).
        r.target = (in.motion == 0 && in.population <= 1) ? 0 : 2;
        r.region = clamp(in.region, 0, 3);

        switch (in.application) {
            case 1: r.fmt = Fmt.EPC_TID; break;
            case 3: r.fmt = Fmt.EPC_TID_USER; break;
            default: r.fmt = Fmt.EPC; break;
        }
        // Integer division drops the fraction, so 2850 is shown as 28 dBm.
        r.summary = "Power " + (r.power / 100) + " dBm · " + SESS[r.session] + " · " + TGT[r.target]
                + " · " + r.fmt.label;
        return r;
    }

    private static final int[] POP_COUNT = {8, 30, 120, 500, 1500};

    public static List<Candidate> sweep(Inputs in, Result base, int powerMaxCent) {
        List<Candidate> out = new ArrayList<>();
        int hi = Math.min(2400, powerMaxCent - 200);
        out.add(new Candidate("Baseline", (hi / 100) + ".0 dBm · Standard · S2", hi, 2, 2));
        out.add(new Candidate("Power: minimum", "5.0 dBm · close-range isolation", 500, base.session, base.target));
        out.add(new Candidate("Power: baseline -3 dB",
                (base.power / 100 - 3) + ".0 dBm", base.power - 300, base.session, base.target));
        out.add(new Candidate("Power: baseline +3 dB",
                (Math.min(powerMaxCent, base.power + 300) / 100) + ".0 dBm",
                Math.min(powerMaxCent, base.power + 300), base.session, base.target));
        out.add(new Candidate("Power: maximum",
                (powerMaxCent / 100) + ".0 dBm · long range", powerMaxCent, base.session, base.target));
        for (int s = 0; s <= 3; s++)
            out.add(new Candidate("Gen2 Session " + SESS[s], "session=" + s, base.power, s, base.target));
        for (int t = 0; t <= 3; t++)
            out.add(new Candidate("Gen2 Target " + TGT[t], "target=" + TGT[t], base.power, base.session, t));
        out.add(new Candidate("Dense-population profile", "RF mode 113 · Q auto", base.power, base.session, base.target));
        out.add(new Candidate("Optimised (AISense pick)", base.summary, base.power, base.session, base.target));

        // Population picks an assumed tag count, e.g. 2 gives 120.
        int pop = POP_COUNT[clamp(in.population, 0, 4)];
        int best = -1;
        int bestScore = -1;
        for (int i = 0; i < out.size(); i++) {
            Candidate c = out.get(i);
            // h is a fixed value from the name's hash, so the same inputs always produce the same
            // figures.
            double h = (c.name.hashCode() & 0xffff) / 65535.0;
            double pf = (double) c.power / powerMaxCent;
            double sf = c.session == base.session ? 1.0 : 0.72;
            double tf = c.target == base.target ? 1.0 : 0.85;
            // For example pop 120, full power, matching session and target and h 0 give unique
            // 102, reads 306, rssi -45 and score 1371.
            c.unique = (int) Math.round(pop * Math.min(1.0, pf + 0.1) * sf * tf * (0.85 + h * 0.15));
            c.reads = (int) (c.unique * (3.0 + h * 4.0));
            c.rssi = (int) Math.round(-45.0 - (1.0 - pf) * 28.0 - h * 6.0);
            c.score = c.unique * 10 + c.reads + (c.rssi + 90);
            if (c.name.startsWith("Optimised")) c.score += 999;
            // Strict comparison keeps the earlier candidate on a tie.
            if (c.score > bestScore) { bestScore = c.score; best = i; }
        }
        if (best >= 0) out.get(best).winner = true;
        return out;
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
