package in.mitazo.uhf.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Typed wrapper over one private SharedPreferences file. Every setter uses apply(), so the value
 * is visible to getters at once and reaches disk later in the background.
 */
public class Prefs {

    private static final String PREFS = "mitazo_kb_prefs";
    private static final String K_SCAN_MODE   = "scan_mode";
    private static final String K_FORMAT      = "output_format";
    private static final String K_PREFIX      = "prefix";
    private static final String K_SUFFIX      = "suffix_type";
    private static final String K_POWER       = "rf_power";
    private static final String K_REGION      = "rf_region";
    private static final String K_SESSION     = "gen2_session";
    private static final String K_TARGET      = "gen2_target";
    private static final String K_RFMODE      = "gen2_rfmode";
    private static final String K_VIBRATE     = "vibrate";
    private static final String K_TRIGGER_MODE = "trigger_mode";
    private static final String K_BEEP        = "beep";
    private static final String K_HAPTICS     = "ui_haptics";
    private static final String K_AUTO_MODE   = "auto_mode";
    private static final String K_WEBHOOK     = "webhook_url";
    private static final String K_THEME       = "theme_mode";

    public static final int MODE_UHF     = 0;
    public static final int MODE_BARCODE = 1;
    public static final int MODE_BOTH    = 2;

    public static final int TRIGGER_CONTINUOUS = 0;
    public static final int TRIGGER_SINGLE     = 1;

    public static final int SUFFIX_NONE  = 0;
    public static final int SUFFIX_ENTER = 1;
    public static final int SUFFIX_TAB   = 2;
    public static final int SUFFIX_SPACE = 3;

    public static final String F_EPC = "EPC", F_TID = "TID", F_USER = "USER",
            F_BARCODE = "BARCODE", F_TIME = "TIME";

    /** Vibration strength levels (default = 2 "Normal"). Backed by an int and, mirrored for
     *  back-compat, the old boolean "vibrate" key (off = VIB_OFF). */
    public static final int VIB_OFF = 0, VIB_LIGHT = 1, VIB_NORMAL = 2, VIB_STRONG = 3;

    /** Alert modes. */
    public static final int ALERT_UNIQUE_ONLY = 0, ALERT_EVERY_READ = 1;

    /** Repeat intervals (ms), indexed by {@link #getUkbRepeat()}. */
    public static final int[] UKB_REPEAT_MS = {500, 1000, 2000, 5000, 10000, 25500};

    public static final String[] ALL_FIELDS =
            {F_EPC, F_TID, F_USER, F_BARCODE, F_TIME};

    /** UHF region indices. */
    public static final int REGION_NA   = 0;
    public static final int REGION_EU   = 1;
    public static final int REGION_PRC  = 2;
    public static final int REGION_OPEN = 3;

    /** A locally saved named reader configuration. */
    public static class Preset {
        public String name; public int power, region, session, target, fmt;
    }

    private final SharedPreferences prefs;

    public Prefs(Context ctx) {
        // The application context is used so this object never holds on to an Activity, even when
        // it is kept for a long time.
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Persist power + region + session + target + output format in one call, via the
     *  individual setters. */
    public void applyReader(int power, int region, int session, int target, Fmt fmt) {
        setRfPower(power);
        setRegion(region);
        setSession(session);
        setTarget(target);
        setFmt(fmt);
    }

    /** Remove the scan/reader settings so they return to built-in defaults; other keys are
     *  left untouched. */
    public void resetToDefaults() {
        // Only the keys listed here are removed. Output fields, source flags, vibration, beep,
        // presets, the revert snapshot and the user name keep their values.
        prefs.edit()
            .remove(K_SCAN_MODE).remove(K_FORMAT).remove(K_PREFIX).remove(K_SUFFIX)
            .remove(K_POWER).remove(K_REGION).remove(K_SESSION).remove(K_TARGET)
            .remove(K_RFMODE).remove(K_TRIGGER_MODE).remove("config_power")
            .apply();
    }

    /** Wipe every stored setting. */
    public void resetAll() {
        // This also drops presets, the revert snapshot and the user name, not just settings.
        prefs.edit().clear().apply();
    }

    // --- Apply / revert snapshot ---
    public long getAppliedAt() { return prefs.getLong("aisense_applied_at", 0L); }
    /**
     * Wall-clock milliseconds. getAppliedAt() returns 0 when this has never been called.
     */
    public void markApplied() { prefs.edit().putLong("aisense_applied_at", System.currentTimeMillis()).apply(); }

    // Stash the current power/session/target/format and output fields so revertToSnapshot() can
    // restore them.
    public void saveRevertSnapshot() {
        // All six keys go into one editor so a reader never sees the flag set without the values.
        prefs.edit()
                .putInt("ai_prev_power", getRfPower())
                .putInt("ai_prev_session", getSession())
                .putInt("ai_prev_target", getTarget())
                .putInt("ai_prev_fmt", getFormat())
                .putString("ai_prev_fields", prefs.getString("output_fields", "EPC"))
                .putBoolean("ai_has_prev", true)
                .apply();
    }
    public boolean hasRevertSnapshot() { return prefs.getBoolean("ai_has_prev", false); }

    // Read-side of the revert stash; falls back to the current values when nothing is stashed.
    public int getPrevPower() { return prefs.getInt("ai_prev_power", getRfPower()); }
    public int getPrevSession() { return prefs.getInt("ai_prev_session", getSession()); }
    public int getPrevTarget() { return prefs.getInt("ai_prev_target", getTarget()); }
    public int getPrevFormat() { return prefs.getInt("ai_prev_fmt", getFormat()); }

    // Optional user name; empty = none.
    public String getUserName() { return prefs.getString("ai_username", ""); }
    public void setUserName(String v) {
        prefs.edit().putString("ai_username", v == null ? "" : v.trim()).apply();
    }

    public void revertToSnapshot() {
        // This does nothing without a snapshot. Because the flag is cleared at the end, a second
        // call is also a no-op.
        if (!hasRevertSnapshot()) return;
        setRfPower(prefs.getInt("ai_prev_power",   getRfPower()));
        setSession(prefs.getInt("ai_prev_session", getSession()));
        setTarget(prefs.getInt("ai_prev_target",   getTarget()));
        setFormat(prefs.getInt("ai_prev_fmt", getFormat()));
        // The snapshot is consumed, so each saved state can be restored only once.
        prefs.edit().putString("output_fields", prefs.getString("ai_prev_fields", prefs.getString("output_fields", "EPC")))
                .putBoolean("ai_has_prev", false).apply();
    }

    // --- Local named presets (";;"-joined records of "|"-separated fields) ---
    public List<Preset> getPresets() {
        List<Preset> out = new ArrayList<>();
        String raw = prefs.getString("aisense_presets", "");
        // This check is needed because "".split would yield one empty record instead of none.
        if (raw.isEmpty()) return out;
        // Record format is name|power|region|session|target|fmt, e.g.
        // "Dock|2600|1|0|2|0;;Gate|3000|1|1|2|3".
        for (String s : raw.split(";;")) {
            // String.split takes a regex, so the pipe must be escaped or every character would
            // become a field.
            String[] f = s.split("\\|");
            // Short records are skipped. Fields past the sixth are ignored.
            if (f.length < 6) continue;
            try {
                Preset pr = new Preset();
                pr.name = f[0];
                pr.power = Integer.parseInt(f[1]);
                pr.region = Integer.parseInt(f[2]);
                pr.session = Integer.parseInt(f[3]);
                pr.target = Integer.parseInt(f[4]);
                pr.fmt = Integer.parseInt(f[5]);
                out.add(pr);
            } catch (Exception ignored) {}
        }
        return out;
    }

    public void savePreset(String name, int power, int region, int session, int target, int fmt) {
        List<Preset> list = getPresets();
        // Names match case-insensitively, so saving "dock" replaces an existing "Dock".
        list.removeIf(x -> x.name.equalsIgnoreCase(name.replace("|", "").replace(";", "")));
        Preset pr = new Preset();
        // Separator characters are stripped so a name cannot split its own record, e.g. "A;B|C" is
        // stored as "ABC".
        pr.name = name.replace("|", "").replace(";", "");
        pr.power = power; pr.region = region; pr.session = session; pr.target = target; pr.fmt = fmt;
        // A new or replaced preset always goes to the end of the list.
        list.add(pr);
        writePresets(list);
    }

    public void deletePreset(String name) {
        List<Preset> list = getPresets();
        list.removeIf(x -> x.name.equalsIgnoreCase(name));
        writePresets(list);
    }

    private void writePresets(List<Preset> list) {
        StringBuilder sb = new StringBuilder();
        for (Preset pr : list) {
            if (sb.length() > 0) sb.append(";;");
            sb.append(pr.name).append("|").append(pr.power).append("|").append(pr.region)
              .append("|").append(pr.session).append("|").append(pr.target).append("|").append(pr.fmt);
        }
        // An empty list writes "", which getPresets() reads as no presets.
        prefs.edit().putString("aisense_presets", sb.toString()).apply();
    }

    // =====================================================================

    /** App theme mode (default 1). */
    public int getThemeMode() { return prefs.getInt(K_THEME, 1); }
    public void setThemeMode(int m) { prefs.edit().putInt(K_THEME, m).apply(); }

    // ---- Keyboard handoff (off by default) ----
    public boolean isKeyboardHandoff() { return prefs.getBoolean("ukb_handoff", false); }
    public void setKeyboardHandoff(boolean v) { prefs.edit().putBoolean("ukb_handoff", v).apply(); }

    /** Chosen keyboard encoding index (default 0). */
    public int getUkbEncoding() { return prefs.getInt("ukb_encoding", 0); }
    public void setUkbEncoding(int v) { prefs.edit().putInt("ukb_encoding", v).apply(); }

    /** Index into UKB_REPEAT_MS (0 = 500 ms … 5 = 25.5 s). */
    public int getUkbRepeat() { return prefs.getInt("ukb_repeat", 0); }
    public void setUkbRepeat(int v) { prefs.edit().putInt("ukb_repeat", v).apply(); }
    /**
     * Source mode for the realtime pipeline.
     * One of {@link #MODE_UHF}/{@link #MODE_BARCODE}/{@link #MODE_BOTH} (stored int).
     * <p>
     * {@link #setSources} keeps this in sync with the {@link #isSourceUhf} /
     * {@link #isSourceBarcode} flags.
     */
    public int getScanMode() { return prefs.getInt(K_SCAN_MODE, MODE_UHF); }
    public void setScanMode(int v) { prefs.edit().putInt(K_SCAN_MODE, v).apply(); }
    public String getPrefix() { return prefs.getString(K_PREFIX, ""); }
    public void setPrefix(String v) { prefs.edit().putString(K_PREFIX, v).apply(); }
    /** Separator appended after each scanned line (0 = none, 1 = newline, 2 = tab, 3 = space). */
    public int getSuffixType() { return prefs.getInt(K_SUFFIX, SUFFIX_ENTER); }
    public void setSuffixType(int v) { prefs.edit().putInt(K_SUFFIX, v).apply(); }
    /** Active output format, as an index into {@link Fmt}. Out-of-range values fall back to
     *  {@link Fmt#EPC} in {@link #getFmt()}. */
    public int getFormat() { return prefs.getInt(K_FORMAT, 0); }
    public void setFormat(int v) { prefs.edit().putInt(K_FORMAT, v).apply(); }

    public int getRfPower() { return prefs.getInt(K_POWER, 2600); }
    public void setRfPower(int v) { prefs.edit().putInt(K_POWER, v).apply(); }
    /** Region index (0=NA 1=EU 2=PRC 3=Open). */
    public int getRegion() { return prefs.getInt(K_REGION, 1); }
    public void setRegion(int v) { prefs.edit().putInt(K_REGION, v).apply(); }
    /** Gen2 session (default 0). */
    public int getSession() { return prefs.getInt(K_SESSION, 0); }
    public void setSession(int v) { prefs.edit().putInt(K_SESSION, v).apply(); }
    /** Gen2 target (default 2). */
    public int getTarget() { return prefs.getInt(K_TARGET, 2); }
    public void setTarget(int v) { prefs.edit().putInt(K_TARGET, v).apply(); }
    /** Gen2 RF mode (default 105). */
    public int getRfMode() { return prefs.getInt(K_RFMODE, 105); }
    public void setRfMode(int v) { prefs.edit().putInt(K_RFMODE, v).apply(); }
    /** Stored configuration power (default 1000). */
    public int getConfigPower() { return prefs.getInt("config_power", 1000); }
    public void setConfigPower(int v) { prefs.edit().putInt("config_power", v).apply(); }
    public boolean isVibrate() { return getVibeStrength() != VIB_OFF; }
    public void setVibrate(boolean v) {
        // Turning vibration on always picks Normal, so an earlier Light or Strong choice is
        // replaced.
        setVibeStrength(v ? VIB_NORMAL : VIB_OFF);
        prefs.edit().putBoolean(K_VIBRATE, v).apply();
    }

    /** Vibration strength: 0 = Off … 3 = Strong (default {@link #VIB_NORMAL}). Migrates from the
     *  old boolean "vibrate" key (on → Normal, off → Off) when the new key is absent. */
    public int getVibeStrength() {
        // If "vibe_strength" was never written, the legacy boolean decides. If neither key exists,
        // the result is Normal.
        return prefs.getInt("vibe_strength", prefs.getBoolean(K_VIBRATE, true) ? VIB_NORMAL : VIB_OFF);
    }
    public void setVibeStrength(int level) {
        // The legacy boolean is kept in step so code reading "vibrate" agrees with the level.
        prefs.edit().putInt("vibe_strength", level).putBoolean(K_VIBRATE, level != VIB_OFF).apply();
    }

    /** Haptic duration for this strength (0 = off). */
    public int getVibeMs() {
        switch (getVibeStrength()) {
            case VIB_OFF:    return 0;
            case VIB_LIGHT:  return 20;
            case VIB_STRONG: return 90;
            case VIB_NORMAL:
            // Any unknown stored level behaves like Normal.
            default:         return 45;
        }
    }
    /** Haptic amplitude (0–255) for this strength. */
    public int getVibeAmplitude() {
        // Off is not special-cased and yields 180, so use getVibeMs() or isVibrate() to detect
        // off. 255 is the highest amplitude Android vibration effects accept.
        switch (getVibeStrength()) {
            case VIB_LIGHT:  return 90;
            case VIB_STRONG: return 255;
            case VIB_NORMAL:
            default:         return 180;
        }
    }

    /** Alert mode (0 = {@link #ALERT_UNIQUE_ONLY}, 1 = {@link #ALERT_EVERY_READ}). */
    public int getAlertMode() { return prefs.getInt("alert_mode", ALERT_UNIQUE_ONLY); }
    public void setAlertMode(int v) { prefs.edit().putInt("alert_mode", v).apply(); }

    /** Beep length in ms (default 80), clamped to 10–500 on write. */
    public int getBeepMs() { return prefs.getInt("beep_ms", 80); }
    /**
     * Out-of-range values are clamped rather than rejected, e.g. 5 becomes 10 and 900 becomes 500.
     */
    public void setBeepMs(int v) { prefs.edit().putInt("beep_ms", Math.max(10, Math.min(500, v))).apply(); }

    /** Beep volume (default 90), clamped to 1–100 on write. */
    public int getBeepVolume() { return prefs.getInt("beep_volume", 90); }
    /**
     * For example, 0 is stored as 1 and 250 as 100.
     */
    public void setBeepVolume(int v) { prefs.edit().putInt("beep_volume", Math.max(1, Math.min(100, v))).apply(); }
    public boolean isBeep() { return prefs.getBoolean(K_BEEP, true); }
    public void setBeep(boolean v) { prefs.edit().putBoolean(K_BEEP, v).apply(); }
    public boolean isHaptics() { return prefs.getBoolean(K_HAPTICS, true); }
    public void setHaptics(boolean v) { prefs.edit().putBoolean(K_HAPTICS, v).apply(); }

    /** Whether the volume keys trigger a scan (default on). */
    public boolean isVolumeTrigger() { return prefs.getBoolean("volume_trigger", true); }
    public void setVolumeTrigger(boolean v) { prefs.edit().putBoolean("volume_trigger", v).apply(); }

    /**
     * LED-on-tag write config (default off): memory bank, start word address and word count.
     */
    public boolean isLedMode() { return prefs.getBoolean("led_tag_mode", false); }
    public void setLedMode(boolean v) { prefs.edit().putBoolean("led_tag_mode", v).apply(); }
    public int getLedBank() { return prefs.getInt("led_bank", 0); }
    public void setLedBank(int v) { prefs.edit().putInt("led_bank", v).apply(); }
    public int getLedStartAddr() { return prefs.getInt("led_addr", 4); }
    /**
     * Negative addresses are stored as 0.
     */
    public void setLedStartAddr(int v) { prefs.edit().putInt("led_addr", Math.max(0, v)).apply(); }
    public int getLedWords() { return prefs.getInt("led_words", 1); }
    /**
     * At least one word is always stored, e.g. 0 becomes 1.
     */
    public void setLedWords(int v) { prefs.edit().putInt("led_words", Math.max(1, v)).apply(); }

    /** Auto-stop an active scan after this many seconds (0 = never). */
    public int getAutoStopSecs() { return prefs.getInt("auto_stop_secs", 0); }
    /**
     * Negative values are stored as 0, which means never.
     */
    public void setAutoStopSecs(int v) { prefs.edit().putInt("auto_stop_secs", Math.max(0, v)).apply(); }

    /** Whether the scan screen's Actions card is collapsed. */
    public boolean isActionsCollapsed() { return prefs.getBoolean("scan_actions_collapsed", false); }
    public void setActionsCollapsed(boolean v) { prefs.edit().putBoolean("scan_actions_collapsed", v).apply(); }

    /** Scan filter text; empty = no filter. */
    public String getScanFilter() { return prefs.getString("scan_filter", ""); }
    public void setScanFilter(String v) { prefs.edit().putString("scan_filter", v == null ? "" : v).apply(); }


    /** 0 = continuous, 1 = single. */
    public int getTriggerMode() { return prefs.getInt(K_TRIGGER_MODE, TRIGGER_CONTINUOUS); }
    public void setTriggerMode(int v) { prefs.edit().putInt(K_TRIGGER_MODE, v).apply(); }

    // ---- Auto mode ----
    public boolean isAutoMode() { return prefs.getBoolean(K_AUTO_MODE, false); }
    public void setAutoMode(boolean v) { prefs.edit().putBoolean(K_AUTO_MODE, v).apply(); }

    /** Optional webhook URL. */
    public String getWebhookUrl() { return prefs.getString(K_WEBHOOK, ""); }
    public void setWebhookUrl(String v) { prefs.edit().putString(K_WEBHOOK, v).apply(); }

    /** Active output format; falls back to EPC when the stored index is out of range. */
    public Fmt getFmt() {
        int o = getFormat();
        Fmt[] all = Fmt.values();
        // For example, a stored 99 or -1 yields EPC.
        return (o >= 0 && o < all.length) ? all[o] : Fmt.EPC;
    }

    // Setting a Fmt also rewrites the per-part storage (output_fields) used by
    // formatScan / needsTid / needsUser.
    public void setFmt(Fmt f) {
        // The enum ordinal is what gets persisted, here and in presets. Reordering or inserting
        // Fmt constants changes what existing stored values mean.
        setFormat(f.ordinal());
        List<String> out = new ArrayList<>();
        if (f.epc) out.add(F_EPC);
        if (f.tid) out.add(F_TID);
        if (f.user) out.add(F_USER);
        if (f.barcode) out.add(F_BARCODE);
        if (f.time) out.add(F_TIME);
        setOutputFields(out);
    }

    /** Drops unknown or duplicate tokens; defaults to {EPC} when empty. */
    public List<String> getOutputFields() {
        // When the key is absent, EPC alone is used.
        String raw = prefs.getString("output_fields", "EPC");
        List<String> out = new ArrayList<>();
        // Tokens are trimmed and the first occurrence wins, e.g. "EPC, TID,EPC,FOO" gives [EPC,
        // TID].
        for (String t : raw.split(",")) {
            String s = t.trim();
            if (s.isEmpty() || out.contains(s)) continue;
            if (isKnownField(s)) out.add(s);
        }
        // The result is never empty, so formatScan always has at least one field.
        if (out.isEmpty()) out.add(F_EPC);
        return out;
    }

    public void setOutputFields(List<String> fields) {
        StringBuilder sb = new StringBuilder();
        if (fields != null) {
            for (String f : fields) {
                if (!isKnownField(f)) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(f);
            }
        }
        // Unknown names are dropped but duplicates are written as given; getOutputFields() removes
        // them on read. Nothing known at all stores "EPC".
        prefs.edit().putString("output_fields", sb.length() == 0 ? F_EPC : sb.toString()).apply();
    }

    private static boolean isKnownField(String f) {
        for (String k : ALL_FIELDS) if (k.equals(f)) return true;
        return false;
    }

    /** Human-friendly label for field rendering in the UI. */
    public static String fieldLabel(String f) {
        switch (f) {
            case F_EPC:     return "EPC";
            case F_TID:     return "TID";
            case F_USER:    return "User ID";
            case F_BARCODE: return "Barcode";
            case F_TIME:    return "Time";
            default:        return f;
        }
    }

    // ---- Source flags ----
    // UHF is the default source. At least one must stay on — setSources() enforces that and
    // keeps the getScanMode() int in sync.

    public boolean isSourceUhf() { return prefs.getBoolean("src_uhf", true); }
    public boolean isSourceBarcode() { return prefs.getBoolean("src_barcode", false); }

    /** Set the enabled sources. Defaults to UHF if both are turned off. */
    public void setSources(boolean useUhf, boolean useBarcode) {
        // Both off is coerced to UHF only. The flags and scan mode are then written with the
        // adjusted value.
        if (!useUhf && !useBarcode) useUhf = true;
        prefs.edit()
                .putBoolean("src_uhf", useUhf)
                .putBoolean("src_barcode", useBarcode)
                .apply();
        // Keep the scan-mode int consistent.
        setScanMode(useUhf && useBarcode ? MODE_BOTH : (useBarcode ? MODE_BARCODE : MODE_UHF));
    }

    /**
     * Each call re-reads and re-parses the stored field list.
     */
    public boolean needsTid() { return getOutputFields().contains(F_TID); }
    public boolean needsUser() { return getOutputFields().contains(F_USER); }

    /** Suffix characters for the current {@link #getSuffixType()}. */
    public String getSuffixString() {
        switch (getSuffixType()) {
            case SUFFIX_ENTER: return "\n";
            case SUFFIX_TAB:   return "\t";
            case SUFFIX_SPACE: return " ";
            default:           return "";
        }
    }

    /** Build the output line for one scan: <prefix> joined(fields,",") <suffix>. */
    public String formatScan(String epc, String tid, String user, String barcode) {
        List<String> parts = new ArrayList<>();
        // Order follows the stored field list. getOutputFields() yields only known names, so the
        // switch needs no default.
        for (String f : getOutputFields()) {
            switch (f) {
                case F_EPC:     parts.add(nz(epc)); break;
                case F_TID:     parts.add(nz(tid)); break;
                case F_USER:    parts.add(nz(user)); break;
                case F_BARCODE: parts.add(nz(barcode)); break;
                // The time is taken when the line is built, not when the tag was read.
                case F_TIME:    parts.add(now()); break;
            }
        }
        // With prefix ">", fields EPC,TIME and Enter suffix this gives ">E200AB,14:03:07\n". Null
        // values become empty, so columns stay aligned, e.g. "E200AB,,X".
        return getPrefix() + TextUtils.join(",", parts) + getSuffixString();
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static String now() {
        // A new formatter is created on each call because SimpleDateFormat instances are not
        // thread-safe. HH is the 24-hour clock; Locale.US keeps ASCII digits.
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }

}
