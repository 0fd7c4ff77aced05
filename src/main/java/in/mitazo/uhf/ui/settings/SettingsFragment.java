/*
 * Presents every reader and app setting as one form, split into sections that the chips switch
 * between. Values are loaded from Prefs when the view is created or shown again, and they are
 * written back together when Save is tapped. Some controls write through at once instead: the
 * volume-trigger and LED switches, vibration strength, theme, the scan-source boxes and the
 * feedback test button. The source and output-field pickers are rebuilt from scratch after every
 * tap, so their checkboxes always mirror Prefs or the in-memory field list. Keyboard handoff and
 * reclaim call UhfManager on a background thread and touch the UI again only while the fragment is
 * still attached.
 */
package in.mitazo.uhf.ui.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.google.android.material.materialswitch.MaterialSwitch;

import in.mitazo.ucr10.KeyboardFormat;
import in.mitazo.uhf.R;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.data.SessionRepository;
import in.mitazo.uhf.rfid.UhfManager;
import in.mitazo.uhf.rfid.backend.Ucr10UsbBackend;
import in.mitazo.uhf.util.Feedback;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything the reader and its data do, in one place: scan source, auto mode,
 * output format, RF tuning, GPIO-LED, feedback, appearance, data maintenance.
 * It is a single form saved as a whole, organized with section chips.
 */
public class SettingsFragment extends Fragment {

    /**
     * Created first in onViewCreated, before any listener can fire; every read and write of a
     * setting goes through this instance.
     */
    private Prefs prefs;

    // Acquire
    private MaterialSwitch swAuto, swBeep, swHaptics, swVolume, swLed;
    /**
     * Visible only while the auto switch is on; both the auto switch listener and load toggle it.
     */
    private View rowWebhook;
    private EditText fieldWebhook;

    // Output format
    private EditText fieldPrefix;
    private Spinner spSuffix, spTrigger;
    /**
     * kbPreview is filled by showKeyboardPreview; btnKeyboardMode's label flips between handing
     * the reader over and taking it back, depending on the handoff state.
     */
    private TextView kbStatus, kbPreview, btnKeyboardMode;

    // Reader
    private Spinner spRegion, spSession, spTarget, spLedBank;
    /**
     * Progress values are offsets: power progress p means 5 + p dBm, beep length p means 10 + 10p
     * ms, and beep volume p means 1 + p. The power range is set in load from the reader's maximum.
     */
    private SeekBar seekPower, seekBeepMs, seekBeepVol;
    private TextView powerValue, powerScale, readerInfo, beepMsValue, beepVolValue;
    /**
     * Parsed by intOf on save, so text that is not a number falls back to a default instead of
     * failing.
     */
    private EditText fieldLedAddr, fieldLedLen;

    // Feedback
    private TextView vibOff, vibLight, vibNormal, vibStrong;
    private TextView alertUnique, alertEvery;

    // Appearance
    private TextView themeSystem, themeLight, themeDark;

    /**
     * Vibration strength 0 to 3 from the segment row; selectVibe plays no preview for 0.
     */
    private int vibStrength;
    /**
     * 0 or 1 from the alert segments; held here and written only by persist.
     */
    private int alertMode;
    /**
     * One of the AppCompatDelegate night-mode constants; save compares it with the stored value to
     * decide whether to reapply the mode.
     */
    private int themeMode;

    /** The chosen output fields, in the order they are sent. */
    private final List<String> fields = new ArrayList<>();

    /**
     * chips and sections are parallel arrays, so chip i reveals section i; both are built in the
     * same order in onViewCreated.
     */
    private TextView[] chips;
    private View[] sections;
    /**
     * Index of the visible section; only showSection writes it.
     */
    private int section = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        prefs = new Prefs(requireContext());

        // ---- Acquire ----
        swAuto = v.findViewById(R.id.sw_auto);
        swBeep = v.findViewById(R.id.sw_beep);
        swHaptics = v.findViewById(R.id.sw_haptics);
        swVolume = v.findViewById(R.id.sw_volume);
        swLed = v.findViewById(R.id.sw_led);
        rowWebhook = v.findViewById(R.id.row_webhook);
        fieldWebhook = v.findViewById(R.id.field_webhook);

        fieldPrefix = v.findViewById(R.id.field_prefix);
        fieldLedAddr = v.findViewById(R.id.field_led_addr);
        fieldLedLen = v.findViewById(R.id.field_led_len);

        spSuffix = v.findViewById(R.id.sp_suffix);
        spTrigger = v.findViewById(R.id.sp_trigger);
        spRegion = v.findViewById(R.id.sp_region);
        spSession = v.findViewById(R.id.sp_session);
        spTarget = v.findViewById(R.id.sp_target);
        spLedBank = v.findViewById(R.id.sp_led_bank);
        // The keyboard spinners are declared further down but must be bound here, before the
        // preview listener is attached to them and before load reads them.
        spUkbEncoding = v.findViewById(R.id.sp_ukb_encoding);
        spUkbRepeat = v.findViewById(R.id.sp_ukb_repeat);
        kbStatus = v.findViewById(R.id.kb_status);
        kbPreview = v.findViewById(R.id.kb_preview);
        btnKeyboardMode = v.findViewById(R.id.btn_keyboard_mode);

        // The picker containers are filled by buildSources and buildFields. fieldsPreview's text
        // also includes the prefix, so fieldPrefix is bound above first.
        sourcesContainer = v.findViewById(R.id.sources_container);
        fieldsContainer = v.findViewById(R.id.fields_container);
        fieldsPreview = v.findViewById(R.id.fields_preview);

        chips = new TextView[]{v.findViewById(R.id.sec_acq), v.findViewById(R.id.sec_reader),
                v.findViewById(R.id.sec_led), v.findViewById(R.id.sec_feedback),
                v.findViewById(R.id.sec_wedge), v.findViewById(R.id.sec_appearance),
                v.findViewById(R.id.sec_data)};
        sections = new View[]{v.findViewById(R.id.section_acq), v.findViewById(R.id.section_reader),
                v.findViewById(R.id.section_led), v.findViewById(R.id.section_feedback),
                v.findViewById(R.id.section_wedge), v.findViewById(R.id.section_appearance),
                v.findViewById(R.id.section_data)};
        for (int i = 0; i < chips.length; i++) {
            // Copy the loop index into an effectively final local so each chip's lambda keeps its
            // own section number.
            int idx = i;
            chips[i].setOnClickListener(tapped -> {
                Feedback.tap(tapped);
                showSection(idx);
            });
        }

        btnKeyboardMode.setOnClickListener(tapped -> {
            Feedback.tap(tapped);
            onKeyboardButton();
        });

        // These two switches write through immediately, without Save. Because setChecked in load
        // fires them whenever the state actually changes, loading also writes the loaded value
        // straight back.
        swVolume.setOnCheckedChangeListener((buttonView, isChecked) -> prefs.setVolumeTrigger(isChecked));
        swLed.setOnCheckedChangeListener((buttonView, isChecked) -> prefs.setLedMode(isChecked));
        // Auto mode itself is stored only by persist; this listener just shows or hides the
        // webhook row as the switch moves.
        swAuto.setOnCheckedChangeListener((buttonView, isChecked) ->
                rowWebhook.setVisibility(isChecked ? View.VISIBLE : View.GONE));

        // The live preview tracks the prefix, the suffix and the encoding straight away,
        // so what the reader types is never a surprise.
        fieldPrefix.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                showKeyboardPreview();
                fieldsPreview.setText("Sends:  " + previewText());
            }
        });
        // One listener is shared by the suffix and encoding spinners. Spinner also reports
        // programmatic setSelection calls, so load refreshes the preview through it.
        android.widget.AdapterView.OnItemSelectedListener preview = new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View sel, int pos, long id) {
                showKeyboardPreview();
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) { }
        };
        spSuffix.setOnItemSelectedListener(preview);
        spUkbEncoding.setOnItemSelectedListener(preview);

        // ---- Reader ----
        seekPower = v.findViewById(R.id.seek_power);
        seekBeepMs = v.findViewById(R.id.seek_beep_ms);
        seekBeepVol = v.findViewById(R.id.seek_beep_vol);
        powerValue = v.findViewById(R.id.power_value);
        powerScale = v.findViewById(R.id.power_scale);
        readerInfo = v.findViewById(R.id.reader_info);
        beepMsValue = v.findViewById(R.id.beep_ms_value);
        beepVolValue = v.findViewById(R.id.beep_vol_value);

        // Worked values: power progress 20 shows "25 dBm", beep progress 11 shows "120 ms", volume
        // progress 49 shows "50".
        seekPower.setOnSeekBarChangeListener(simpleSeek(p -> powerValue.setText((5 + p) + " dBm")));
        seekBeepMs.setOnSeekBarChangeListener(simpleSeek(p -> beepMsValue.setText(10 + p * 10 + " ms")));
        seekBeepVol.setOnSeekBarChangeListener(simpleSeek(p -> beepVolValue.setText(String.valueOf(1 + p))));

        // ---- Appearance ----
        themeSystem = v.findViewById(R.id.theme_system);
        themeLight = v.findViewById(R.id.theme_light);
        themeDark = v.findViewById(R.id.theme_dark);
        themeSystem.setOnClickListener(tapped -> selectTheme(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
        themeLight.setOnClickListener(tapped -> selectTheme(AppCompatDelegate.MODE_NIGHT_NO));
        themeDark.setOnClickListener(tapped -> selectTheme(AppCompatDelegate.MODE_NIGHT_YES));

        // ---- Feedback ----
        vibOff = v.findViewById(R.id.vib_off);
        vibLight = v.findViewById(R.id.vib_light);
        vibNormal = v.findViewById(R.id.vib_normal);
        vibStrong = v.findViewById(R.id.vib_strong);
        vibOff.setOnClickListener(tapped -> selectVibe(Prefs.VIB_OFF));
        vibLight.setOnClickListener(tapped -> selectVibe(Prefs.VIB_LIGHT));
        vibNormal.setOnClickListener(tapped -> selectVibe(Prefs.VIB_NORMAL));
        vibStrong.setOnClickListener(tapped -> selectVibe(Prefs.VIB_STRONG));

        alertUnique = v.findViewById(R.id.alert_unique);
        alertEvery = v.findViewById(R.id.alert_every);
        alertUnique.setOnClickListener(tapped -> selectAlert(Prefs.ALERT_UNIQUE_ONLY));
        alertEvery.setOnClickListener(tapped -> selectAlert(Prefs.ALERT_EVERY_READ));

        v.findViewById(R.id.btn_test_feedback).setOnClickListener(tapped -> {
            // Preview what is being set up — not whatever was last saved —
            // so the controls can be tuned until they feel right.
            prefs.setVibeStrength(vibStrength);
            // These writes persist immediately even if Save is never tapped. They use the same
            // progress conversions as persist, so the preview matches what Save would store.
            prefs.setBeep(swBeep.isChecked());
            prefs.setBeepMs(10 + seekBeepMs.getProgress() * 10);
            prefs.setBeepVolume(1 + seekBeepVol.getProgress());
            Feedback.preview(requireContext());
        });

        v.findViewById(R.id.btn_save).setOnClickListener(tapped -> {
            Feedback.tap(tapped);
            save();
        });
        v.findViewById(R.id.btn_reset_defaults).setOnClickListener(tapped -> {
            Feedback.tap(tapped);
            confirmReset();
        });
        // Clearing sessions plays no tap feedback; the confirmation dialog stands in for it.
        v.findViewById(R.id.btn_clear_sessions).setOnClickListener(tapped -> confirmClearSessions());

        TextView version = v.findViewById(R.id.version_text);
        // If appVersion fails it returns an empty string, and the label then ends in a bare "v".
        version.setText(getString(R.string.app_name) + "  v" + appVersion());

        // load runs after every listener is attached, so the labels and previews driven by
        // listeners are refreshed from the loaded values. The first section is then shown.
        load();
        showSection(0);
    }

    // ------------- sections -------------

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again, the form is reloaded from Prefs so that changes made
        // while it was hidden appear, such as a handoff or a reclaim. Any unsaved edits are
        // replaced.
        if (!hidden && getView() != null) load();
    }

    private void showSection(int index) {
        section = index;
        for (int i = 0; i < sections.length; i++) {
            sections[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
            boolean on = i == index;
            // The selected chip gets the primary pill and its text colour; all the others get the
            // ghost style.
            chips[i].setBackgroundResource(on ? R.drawable.bg_pill_primary : R.drawable.bg_pill_ghost);
            chips[i].setTextColor(getResources().getColor(on ? R.color.id_on_primary : R.color.id_on_surface_variant,
                    requireContext().getTheme()));
        }
    }

    // ------------- build-on-the-fly pickers -------------

    private LinearLayout sourcesContainer;
    private LinearLayout fieldsContainer;
    private TextView fieldsPreview;

    /**
     * Rebuilt from current Prefs values each time. A tap writes the new source pair straight to
     * Prefs and redraws the boxes.
     */
    private void buildSources() {
        sourcesContainer.removeAllViews();
        addCheck(sourcesContainer, "UHF (RFID)", prefs.isSourceUhf(), 0, checked -> {
            // Never leave the user with no way to scan.
            boolean barcode = prefs.isSourceBarcode();
            // Unchecking the only remaining source is refused by redrawing the boxes from Prefs.
            // For example, with UHF on and barcode off, unticking UHF gives checked false and
            // barcode false, so the rebuild shows UHF ticked again and nothing is stored.
            if (!checked && !barcode) {
                buildSources();
                return;
            }
            prefs.setSources(checked, barcode);
            buildSources();
        });
        addCheck(sourcesContainer, "Barcode / QR", prefs.isSourceBarcode(), 0, checked -> {
            boolean uhf = prefs.isSourceUhf();
            if (!checked && !uhf) {
                buildSources();
                return;
            }
            prefs.setSources(uhf, checked);
            buildSources();
        });
    }

    /**
     * Lists every known field in ALL_FIELDS order, but the badges show the send order held in
     * fields.
     */
    private void buildFields() {
        fieldsContainer.removeAllViews();
        for (String f : Prefs.ALL_FIELDS) {
            int idx = fields.indexOf(f);
            // A badge is idx + 1, so 0 means not chosen. With fields [EPC, TID], EPC shows 1 and
            // TID shows 2; unticking EPC leaves [TID], and the rebuild shows TID as 1.
            addCheck(fieldsContainer, Prefs.fieldLabel(f), idx >= 0, idx + 1, checked -> {
                if (checked) {
                    if (!fields.contains(f)) fields.add(f);
                } else {
                    fields.remove(f);
                }
                // Unticking the last chosen field puts EPC back, so the list is never empty when
                // persisted.
                if (fields.isEmpty()) fields.add("EPC"); // Always send something.
                buildFields();
            });
        }
        fieldsPreview.setText("Sends:  " + previewText());
    }

    /**
     * Joins the field labels with commas in send order and puts the current prefix text in front.
     * For example, prefix "A:" with fields EPC then TID gives "A:" followed by the EPC label, a
     * comma and the TID label.
     */
    private String previewText() {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            if (sb.length() > 0) sb.append(",");
            sb.append(Prefs.fieldLabel(f));
        }
        // Guarded so a call made before fieldPrefix is bound yields no prefix instead of throwing.
        String pre = fieldPrefix == null ? "" : fieldPrefix.getText().toString();
        return pre + sb;
    }

    private interface OnCheck { void changed(boolean checked); }

    /**
     * Builds one row holding a checkbox that fills the width and, when order is positive, a
     * numbered badge after it. The row is appended to parent.
     */
    private void addCheck(LinearLayout parent, String label, boolean checked, int order, OnCheck cb) {
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // 8 dp converted to pixels and rounded; for example, a density of 2.75 gives 22 px above
        // and below the row.
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        row.setPadding(0, pad, 0, pad);

        CheckBox box = new CheckBox(requireContext());
        box.setChecked(checked);
        box.setText(label);
        box.setTextSize(15f);
        box.setTextColor(getResources().getColor(R.color.id_on_surface, requireContext().getTheme()));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        row.addView(box, lp);

        // order 0 marks an unchosen entry, so it gets no badge.
        if (order > 0) {
            TextView badge = new TextView(requireContext());
            badge.setText(String.valueOf(order));
            badge.setTextSize(11f);
            badge.setTypeface(android.graphics.Typeface.MONOSPACE);
            badge.setTextColor(getResources().getColor(R.color.id_on_primary, requireContext().getTheme()));
            badge.setBackgroundResource(R.drawable.bg_chip_success);
            int p = Math.round(8 * getResources().getDisplayMetrics().density);
            badge.setPadding(p, p / 2, p, p / 2);
            row.addView(badge);
        }
        // A click listener rather than a checked-change listener, so only user taps reach cb and
        // programmatic setChecked does not. CheckBox toggles itself before the click listener
        // runs, so isChecked is already the new state.
        box.setOnClickListener(tapped -> {
            Feedback.tap(tapped);
            cb.changed(box.isChecked());
        });
        parent.addView(row);
    }

    // ------------- load / save -------------

    private void load() {
        swAuto.setChecked(prefs.isAutoMode());
        rowWebhook.setVisibility(prefs.isAutoMode() ? View.VISIBLE : View.GONE);
        fieldWebhook.setText(prefs.getWebhookUrl());
        swBeep.setChecked(prefs.isBeep());
        swHaptics.setChecked(prefs.isHaptics());
        swVolume.setChecked(prefs.isVolumeTrigger());
        swLed.setChecked(prefs.isLedMode());

        // The field list is replaced from Prefs before the pickers are built, because buildFields
        // reads it.
        fields.clear();
        fields.addAll(prefs.getOutputFields());
        buildSources();
        buildFields();
        fieldPrefix.setText(prefs.getPrefix());
        spSuffix.setSelection(prefs.getSuffixType());
        spTrigger.setSelection(prefs.getTriggerMode());
        spRegion.setSelection(prefs.getRegion());
        spSession.setSelection(prefs.getSession());
        spTarget.setSelection(prefs.getTarget());

        // Power scale follows whatever the attached reader supports.
        UhfManager um = UhfManager.get(requireContext());
        // The maximum comes from the reader in centi-dBm. For example, 3000 gives 30 dBm and a
        // span of 25 steps. A saved 2600 becomes progress 21. A saved value above the maximum,
        // such as 3300, clamps to progress 25 and shows 30 dBm.
        int maxDbm = um.maxPowerCdbm() / 100;
        int span = maxDbm - 5;
        seekPower.setMax(span);
        int saved = Math.max(0, Math.min(span, prefs.getRfPower() / 100 - 5));
        seekPower.setProgress(saved);
        powerValue.setText((5 + saved) + " dBm");
        powerScale.setText("MIN 05      MAX " + maxDbm);

        // Point the user at the cable instead of failing silently.
        String info = um.readerInfo();
        // Reader info wins when it is not empty; otherwise the text says whether the reader is
        // handed to keyboard mode or simply not connected.
        readerInfo.setText(!info.isEmpty() ? info
                : um.isKeyboardHandoff()
                ? "In keyboard mode — typing tags into other apps by itself (Keyboard & Auto)"
                : "Not connected — plug the UCR10 into the USB-C port");

        // Stored indices are clamped into the spinner ranges: 0 to 2 for encoding, and 0 to the
        // last UKB_REPEAT_MS index for repeat.
        spUkbEncoding.setSelection(Math.max(0, Math.min(2, prefs.getUkbEncoding())));
        spUkbRepeat.setSelection(Math.max(0, Math.min(Prefs.UKB_REPEAT_MS.length - 1, prefs.getUkbRepeat())));
        showKeyboardState();

        // GPIO-LED.
        spLedBank.setSelection(prefs.getLedBank() == 3 ? 1 : 0);
        fieldLedAddr.setText(String.valueOf(prefs.getLedStartAddr()));
        fieldLedLen.setText(String.valueOf(prefs.getLedWords()));

        int bms = prefs.getBeepMs();
        // A stored 120 ms becomes progress 11. The clamp to 0..45 limits the bar to 10..460 ms,
        // while the label shows the stored value as is; for example, 125 ms sets progress 11 but
        // shows "125 ms".
        seekBeepMs.setProgress(Math.max(0, Math.min(45, (bms - 10) / 10)));
        beepMsValue.setText(bms + " ms");
        int vol = prefs.getBeepVolume();
        // Progress is volume minus 1, clamped to 0..99, which covers volumes 1 to 100.
        seekBeepVol.setProgress(Math.max(0, Math.min(99, vol - 1)));
        beepVolValue.setText(String.valueOf(vol));

        // The segment selections are copied into fields and painted; only persist, selectVibe and
        // selectTheme write them back.
        vibStrength = prefs.getVibeStrength();
        paintVibe();
        alertMode = prefs.getAlertMode();
        paintAlert();
        themeMode = prefs.getThemeMode();
        paintTheme();
    }

    private void save() {
        persist();
        // Compared before writing. selectTheme already stores and applies each pick, so this
        // reapplies the mode only when the form's choice and the stored value have diverged.
        boolean themeChanged = prefs.getThemeMode() != themeMode;
        prefs.setThemeMode(themeMode);
        Toast.makeText(getContext(), "Settings saved", Toast.LENGTH_SHORT).show();
        if (themeChanged) AppCompatDelegate.setDefaultNightMode(themeMode);
    }

    /** Write the whole form into Prefs without applying or toasting. */
    private void persist() {
        // Reads every control and writes it to Prefs. Both save and the keyboard switch call this,
        // so the handoff always uses what is on screen.
        prefs.setAutoMode(swAuto.isChecked());
        prefs.setWebhookUrl(fieldWebhook.getText().toString().trim());
        prefs.setBeep(swBeep.isChecked());
        prefs.setHaptics(swHaptics.isChecked());
        prefs.setVolumeTrigger(swVolume.isChecked());
        prefs.setLedMode(swLed.isChecked());

        prefs.setOutputFields(fields);
        prefs.setPrefix(fieldPrefix.getText().toString());
        prefs.setSuffixType(spSuffix.getSelectedItemPosition());
        prefs.setTriggerMode(spTrigger.getSelectedItemPosition());
        prefs.setRegion(spRegion.getSelectedItemPosition());
        prefs.setSession(spSession.getSelectedItemPosition());
        prefs.setTarget(spTarget.getSelectedItemPosition());

        // Progress 21 is stored as (5 + 21) × 100 = 2600 centi-dBm, the same unit load divides by
        // 100.
        prefs.setRfPower((5 + seekPower.getProgress()) * 100);
        // Spinner position 1 maps to bank 3, anything else to bank 0.
        prefs.setLedBank(spLedBank.getSelectedItemPosition() == 1 ? 3 : 0);
        // An address that is not a number falls back to 4. The word count falls back to 1 and is
        // raised to at least 1, so "0" or an empty field both store 1.
        prefs.setLedStartAddr(intOf(fieldLedAddr, 4));
        prefs.setLedWords(Math.max(1, intOf(fieldLedLen, 1)));
        prefs.setBeepMs(10 + seekBeepMs.getProgress() * 10);
        prefs.setBeepVolume(1 + seekBeepVol.getProgress());

        prefs.setVibeStrength(vibStrength);
        prefs.setAlertMode(alertMode);

        prefs.setUkbEncoding(spUkbEncoding.getSelectedItemPosition());
        prefs.setUkbRepeat(spUkbRepeat.getSelectedItemPosition());
    }

    /**
     * Surrounding spaces are trimmed first. Empty text, non-digits or a number beyond int range
     * all throw, and the fallback is returned instead.
     */
    private int intOf(EditText field, int fallback) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private void selectVibe(int s) {
        vibStrength = s;
        paintVibe();
        // Apply now so the strength being set can be felt, not just read as a label.
        prefs.setVibeStrength(s);
        // Off plays no preview.
        if (s != Prefs.VIB_OFF) Feedback.preview(requireContext());
    }

    private void paintVibe() {
        paintSegments(new TextView[]{vibOff, vibLight, vibNormal, vibStrong},
                new int[]{Prefs.VIB_OFF, Prefs.VIB_LIGHT, Prefs.VIB_NORMAL, Prefs.VIB_STRONG}, vibStrength);
    }

    private void selectAlert(int m) {
        alertMode = m;
        paintAlert();
    }

    private void paintAlert() {
        paintSegments(new TextView[]{alertUnique, alertEvery},
                new int[]{Prefs.ALERT_UNIQUE_ONLY, Prefs.ALERT_EVERY_READ}, alertMode);
    }

    private void selectTheme(int mode) {
        // Picking the mode already active is ignored, so the night mode is not reapplied for no
        // change.
        if (themeMode == mode) return;
        themeMode = mode;
        paintTheme();
        // Theme applies the moment you choose it.
        prefs.setThemeMode(mode);
        // setDefaultNightMode may recreate started activities, which is why this runs only when
        // the mode really changes.
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    private void paintTheme() {
        paintSegments(new TextView[]{themeSystem, themeLight, themeDark},
                new int[]{AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
                        AppCompatDelegate.MODE_NIGHT_NO,
                        AppCompatDelegate.MODE_NIGHT_YES}, themeMode);
    }

    /**
     * values[i] is the value that views[i] stands for. Only matching entries get the selected
     * background; the others have their background cleared by passing 0.
     */
    private void paintSegments(TextView[] views, int[] values, int selected) {
        for (int i = 0; i < views.length; i++) {
            boolean on = values[i] == selected;
            views[i].setBackgroundResource(on ? R.drawable.bg_segment_selected : 0);
            views[i].setTextColor(getResources().getColor(on ? R.color.id_on_primary : R.color.id_on_surface_variant,
                    requireContext().getTheme()));
        }
    }

    // ------------- maintenance -------------

    private SeekBar.OnSeekBarChangeListener simpleSeek(java.util.function.IntConsumer onChange) {
        return new SeekBar.OnSeekBarChangeListener() {
            // Fires for both user drags and programmatic setProgress, passing the raw progress so
            // callers apply their own offset.
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) { onChange.accept(p); }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        };
    }

    private void confirmReset() {
        new AlertDialog.Builder(requireContext())
                .setTitle("Reset the whole app?")
                .setMessage("Every setting returns to how it was on a fresh install — reader config, scan source, output format, feedback, theme, keyboard and auto mode. Saved sessions are kept (use “Clear all sessions” for those).")
                .setPositiveButton("Reset", (d, w) -> {
                    // A reset must not clear the keyboard handoff while the
                    // reader is still in keyboard mode.
                    boolean keyboardMode = UhfManager.get(requireContext()).isKeyboardHandoff();
                    // Handoff state is read before resetAll so it can be restored afterwards.
                    prefs.resetAll();
                    if (keyboardMode) prefs.setKeyboardHandoff(true);
                    // load repaints the whole form from the defaults. The theme is then re-read
                    // and applied, because the form's earlier theme may differ from the default.
                    load();
                    themeMode = prefs.getThemeMode();
                    AppCompatDelegate.setDefaultNightMode(themeMode);
                    Toast.makeText(getContext(), "App reset to defaults", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void confirmClearSessions() {
        new AlertDialog.Builder(requireContext())
                .setTitle("Clear all sessions?")
                .setMessage("Every saved session and its tags will be permanently removed.")
                .setPositiveButton("Clear", (d, w) ->
                        new SessionRepository(requireContext()).clearAllSessions(() ->
                                Toast.makeText(getContext(), "All sessions cleared", Toast.LENGTH_SHORT).show()))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private String appVersion() {
        try {
            PackageManager pm = requireContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(requireContext().getPackageName(), 0);
            return info.versionName;
        } catch (Throwable t) {
            return "";
        }
    }

    // =================================================================
    // Keyboard mode — hands the reader to other apps and takes it back
    // =================================================================

    private Spinner spUkbEncoding, spUkbRepeat;

    private void showKeyboardState() {
        // The button label and the status text both come from UhfManager's handoff flag, not from
        // Prefs.
        boolean on = UhfManager.get(requireContext()).isKeyboardHandoff();
        kbStatus.setText(on
                ? "On — the reader types into other apps by itself. Not typing yet? Unplug it and plug it back in."
                : "Off — the reader works with UCR10 Flow.");
        btnKeyboardMode.setText(on ? "Use the reader in UCR10 Flow again" : "Switch reader to keyboard mode");
        showKeyboardPreview();
    }

    /** What the reader types for a sample tag, given the boxes as they are now. */
    private void showKeyboardPreview() {
        // Returns quietly if the preview view is not bound yet.
        if (kbPreview == null) return;
        kbPreview.setText("Types:  " + keyboardSample());
    }

    private String keyboardSample() {
        // Read the spinners live, so this moves with a tap instead of showing
        // whatever preview was saved last.
        int encoding = spUkbEncoding.getSelectedItemPosition();
        // The format is built from the live prefix text, suffix position and encoding, and always
        // uses the first UKB_REPEAT_MS entry whatever the repeat spinner shows.
        KeyboardFormat f = Ucr10UsbBackend.keyboardFormatFor(fieldPrefix.getText().toString(),
                spSuffix.getSelectedItemPosition(), encoding, Prefs.UKB_REPEAT_MS[0]);
        String sample;
        // Each encoding position gets its own display sample; the sample text is never sent to the
        // reader.
        switch (encoding) {
            case 2: sample = "4729834718…"; break;
            case 1: sample = "BOX-0042"; break;
            default: sample = "E2806894000050…"; break;
        }
        // Whitespace in the suffix is shown as visible symbols: a newline as ⏎, a tab as ⇥ and a
        // space as ␣.
        String suffix = f.suffix.replace("\n", "⏎").replace("\t", "⇥").replace(" ", "␣");
        return f.prefix + sample + suffix;
    }

    private void onKeyboardButton() {
        // One button serves both directions, picked from the current handoff flag.
        if (UhfManager.get(requireContext()).isKeyboardHandoff()) {
            takeReaderBack();
        } else {
            confirmKeyboardMode();
        }
    }

    private void confirmKeyboardMode() {
        String sample = keyboardSample();
        new AlertDialog.Builder(requireContext())
                .setTitle("Switch to keyboard mode?")
                .setMessage("The UCR10 will type each tag it reads into whichever app has the cursor — "
                        + "on this phone, or on an iPhone, iPad, Mac or PC — as:\n\n"
                        + "    " + sample
                        + "\n\nKeyboard mode starts once the reader is unplugged and plugged back in. "
                        + "UCR10 Flow leaves it alone until you take it back here or from the reader pill.")
                .setPositiveButton("Switch", (d, w) -> {
                    persist(); // save the form so the switch uses the current settings
                    // The application context outlives this fragment, so the thread and the
                    // failure toast use it instead of the fragment's context.
                    Context app = requireContext().getApplicationContext();
                    new Thread(() -> {
                        UhfManager um = UhfManager.get(app);
                        // The switch is attempted only if connect succeeds, because &&
                        // short-circuits.
                        boolean ok = um.connect() && um.switchReaderToKeyboardMode();
                        // Failure text tells a refused switch apart from a missing connection; in
                        // the second case UhfManager supplies the message.
                        String why = ok ? null
                                : um.isConnected() ? "The reader didn't accept the switch — try again"
                                                   : um.notConnectedMessage();
                        // The fragment may have been detached while the thread ran, leaving no
                        // activity to post to.
                        android.app.Activity act = getActivity();
                        if (act == null) return;
                        act.runOnUiThread(() -> {
                            // Checked again on the UI thread, since detaching can happen between
                            // the post and the run.
                            if (!isAdded()) return;
                            load();
                            if (ok) showReplugHint();
                            else Toast.makeText(app, why, Toast.LENGTH_LONG).show();
                        });
                    }, "ucr10-ukb").start();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showReplugHint() {
        new AlertDialog.Builder(requireContext())
                .setTitle("Now unplug the UCR10 and plug it back in")
                .setMessage("It then types every tag that comes into range into the app you are using — "
                        + "open any app and tap a text field. Plug it into an iPhone, iPad, Mac or PC "
                        + "instead and it types there.\n\nTo use the reader in UCR10 Flow again, tap the "
                        + "reader pill or come back here.")
                .setPositiveButton("OK", null)
                .show();
    }

    private void takeReaderBack() {
        Context app = requireContext().getApplicationContext();
        // Reclaim runs synchronously, before the thread starts, so showKeyboardState can flip the
        // labels at once.
        UhfManager.get(app).reclaimFromKeyboardMode();
        showKeyboardState();
        new Thread(() -> {
            UhfManager um = UhfManager.get(app);
            boolean ok = um.connect();
            // Re-apply the saved reader settings once connected.
            if (ok) um.applyParams(new Prefs(app));
            // Nothing is posted if the fragment has lost its activity; the reconnect and parameter
            // apply have already run.
            android.app.Activity act = getActivity();
            if (act == null) return;
            act.runOnUiThread(() -> {
                // The toast uses the application context so it can show even after detaching,
                // while load runs only if the fragment is still added.
                Toast.makeText(app, ok ? "The UCR10 is back in UCR10 Flow" : um.notConnectedMessage(),
                        Toast.LENGTH_LONG).show();
                if (isAdded()) load();
            });
        }, "ucr10-reclaim").start();
    }
}
