/*
 * A single-tag tool that reads, writes, locks or kills one tag, with the operation chosen from
 * four segments. setMode stores the mode, shows only the input rows that mode uses, and relabels
 * the execute button. A tap on the execute button or a trigger press both call execute. execute
 * connects on a worker thread and applies prefs and the config power. It then identifies one tag
 * and sets that tag's EPC as the tag filter while the chosen operation runs. The filter is cleared
 * in a finally block. Results reach the screen through runUi as a status word and a toast, and the
 * executing flag stops a second run from overlapping the first.
 */
package in.mitazo.uhf.ui.config;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import in.mitazo.uhf.R;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.rfid.LockObj;
import in.mitazo.uhf.rfid.LockType;
import in.mitazo.uhf.rfid.TagReading;
import in.mitazo.uhf.rfid.TriggerBus;
import in.mitazo.uhf.rfid.UhfManager;
import in.mitazo.uhf.util.Feedback;


/**
 * Configuration tool — Read / Write / Lock / Destroy on one tag. The target tag is set as the
 * hardware tag filter while the operation runs; the trigger executes.
 */
public class ConfigFragment extends Fragment implements TriggerBus.Listener {

    /**
     * These values also serve as indices into the segment array in setMode, so their order must
     * stay READ, WRITE, LOCK, DESTROY.
     */
    private static final int READ = 0, WRITE = 1, LOCK = 2, DESTROY = 3;

    private UhfManager uhf;
    private Prefs prefs;
    private int mode = READ;
    /**
     * Set on the UI thread when a run starts and cleared by the worker thread in its outer
     * finally; volatile makes the clear visible to the UI thread.
     */
    private volatile boolean executing = false;

    private TextView segRead, segWrite, segLock, segDestroy;
    private TextView executeBtn, statusText, targetTag, fieldResult;
    private TextView cfgPowerVal, labelData;
    private View rowPwd, rowArea, rowLockArea, rowLockType, rowAddrLen, rowData, rowResult;
    private EditText fieldPwd, fieldAddr, fieldLen, fieldData;
    private Spinner fieldArea, fieldLockArea, fieldLockType;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup c, @Nullable Bundle b) {
        return inflater.inflate(R.layout.fragment_config, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        uhf = UhfManager.get(requireContext());
        prefs = new Prefs(requireContext());

        segRead = v.findViewById(R.id.seg_read);
        segWrite = v.findViewById(R.id.seg_write);
        segLock = v.findViewById(R.id.seg_lock);
        segDestroy = v.findViewById(R.id.seg_destroy);

        executeBtn = v.findViewById(R.id.btn_execute);
        statusText = v.findViewById(R.id.status_text);
        targetTag = v.findViewById(R.id.target_tag);

        rowPwd = v.findViewById(R.id.row_pwd);
        rowArea = v.findViewById(R.id.row_area);
        rowLockArea = v.findViewById(R.id.row_lockarea);
        rowLockType = v.findViewById(R.id.row_locktype);
        rowAddrLen = v.findViewById(R.id.row_addrlen);
        rowData = v.findViewById(R.id.row_data);
        rowResult = v.findViewById(R.id.row_result);

        fieldPwd = v.findViewById(R.id.field_pwd);
        fieldAddr = v.findViewById(R.id.field_addr);
        fieldLen = v.findViewById(R.id.field_len);
        fieldData = v.findViewById(R.id.field_data);
        fieldResult = v.findViewById(R.id.field_result);
        labelData = v.findViewById(R.id.label_data);
        fieldArea = v.findViewById(R.id.field_area);
        fieldLockArea = v.findViewById(R.id.field_lockarea);
        fieldLockType = v.findViewById(R.id.field_locktype);

        segRead.setOnClickListener(x -> setMode(READ));
        segWrite.setOnClickListener(x -> setMode(WRITE));
        segLock.setOnClickListener(x -> setMode(LOCK));
        segDestroy.setOnClickListener(x -> setMode(DESTROY));

        executeBtn.setOnClickListener(x -> { Feedback.tap(x); execute(); });

        v.findViewById(R.id.btn_copy_result).setOnClickListener(x -> copyResult());

        // Power slider (5–33 dBm), persisted and applied to the reader.
        cfgPowerVal = v.findViewById(R.id.cfg_power_val);
        SeekBar cfgPower = v.findViewById(R.id.cfg_power);
        // Prefs stores power in centi-dBm, and slider progress equals dBm minus 5, clamped to
        // 0..28, which covers 5..33 dBm. For example, 3000 becomes 30 dBm and progress 25, while
        // 200 clamps to progress 0.
        int initDbm = Math.max(0, Math.min(28, prefs.getConfigPower() / 100 - 5));
        cfgPower.setProgress(initDbm);
        cfgPowerVal.setText((initDbm + 5) + " dBm");
        cfgPower.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only the label follows the drag; the value is saved and sent to the reader once the
            // touch ends.
            @Override public void onProgressChanged(SeekBar s, int p, boolean f) { cfgPowerVal.setText((p + 5) + " dBm"); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {
                int dbm = s.getProgress() + 5;
                // Progress 20 is saved as 25 dBm, or 2500; the worker thread sends it to the
                // reader only if it is already connected.
                prefs.setConfigPower(dbm * 100);
                new Thread(() -> { if (uhf.isConnected()) uhf.setPower(dbm * 100); }).start();
            }
        });

        fieldArea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A change of area can switch the WRITE data label between EPC and generic data.
            @Override public void onItemSelected(AdapterView<?> p, View vv, int pos, long id) { updateAddrLenVisibility(); }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });

        // Sets up the row visibility and the button label for the first time.
        setMode(READ);
    }

    @Override public void onResume() {
        super.onResume();
        // Connect and apply settings only; operations run behind the trigger or the execute button.
        new Thread(() -> {
            // setPower runs after applyParams, so the config power is the last power this screen
            // sets.
            if (uhf.connect()) { uhf.applyParams(prefs); uhf.setPower(prefs.getConfigPower()); }
        }).start();
    }

    /**
     * A trigger press takes the same guarded path as the execute button.
     */
    @Override public void onTriggerDown() { execute(); }
    @Override public void onTriggerUp() { }

    private void setMode(int m) {
        mode = m;
        // Highlight the selected segment.
        for (int i = 0; i < 4; i++) {
            // Index i lines up with the mode constants, so segment i is highlighted exactly when i
            // equals m.
            TextView s = new TextView[]{segRead, segWrite, segLock, segDestroy}[i];
            boolean on = (i == m);
            // Resource 0 removes the background from the segments that are not selected.
            s.setBackgroundResource(on ? R.drawable.bg_segment_selected : 0);
            s.setTextColor(color(on ? R.color.id_on_primary : R.color.id_on_surface_variant));
        }
        show(rowPwd, true);
        show(rowArea, m == READ || m == WRITE);
        show(rowLockArea, m == LOCK);
        show(rowLockType, m == LOCK);
        show(rowResult, m == READ);
        show(rowData, m == WRITE);
        executeBtn.setText(m == READ ? "EXECUTE READ" : m == WRITE ? "EXECUTE WRITE"
                : m == LOCK ? "EXECUTE LOCK" : "EXECUTE DESTROY");
        // Clears the previous target and result so output from one mode does not remain under
        // another.
        targetTag.setText("");
        fieldResult.setText("");
        updateAddrLenVisibility();
    }

    /** Shows address/length for read and write; labels the data field by the selected area. */
    private void updateAddrLenVisibility() {
        int area = fieldArea.getSelectedItemPosition(); // 0 RESERVED,1 EPC,2 TID,3 USER
        // The EPC choice changes only the data label; the address and length rows stay visible for
        // both READ and WRITE.
        boolean epc = (area == 1);
        show(rowAddrLen, (mode == READ || mode == WRITE));
        // The label is changed only in WRITE mode and is left as it is in the other modes.
        if (mode == WRITE && labelData != null) {
            labelData.setText(epc ? "New EPC (hex)" : "Data to write (hex)");
        }
    }

    private void execute() {
        // Both the trigger and the button reach this check, so a press during a running operation
        // is ignored.
        if (executing) return;
        executing = true;
        setStatus("WORKING…", R.color.id_warn);
        // The password is taken from the EditText before the worker thread starts.
        final String pwd = fieldPwd.getText().toString();

        new Thread(() -> {
            try {
                // Returning here still passes through the outer finally, which clears executing.
                if (!uhf.connect()) { post(uhf.notConnectedMessage(), false); return; }
                uhf.applyParams(prefs);
                uhf.setPower(prefs.getConfigPower());

                // Acquire one target tag, up to three tries.
                TagReading tgt = null;
                // Calls identifyTag at most three times and stops at the first non-null reading.
                for (int t = 0; t < 3 && tgt == null; t++) tgt = uhf.identifyTag(true, 600);
                if (tgt == null) {
                    post("No tag detected — bring ONE tag close and lower the power", false);
                    return;
                }
                final String tgtEpc = tgt.epc;
                runUi(() -> targetTag.setText("Target: " + tgtEpc));
                // The filter limits the following tag operation to the identified tag's EPC, and
                // the inner try guarantees it is removed afterwards.
                uhf.setTagFilter(UhfManager.hexToBytes(tgt.epc));

                try {
                    UhfManager.OpResult res = null;
                    switch (mode) {
                        case READ: {
                            int area = spinnerPos(fieldArea);
                            int bank = areaBank(area);
                            if (bank == 1) { // EPC
                                // The EPC comes from the inventory reading itself, so no extra
                                // memory read is made.
                                final String e = tgt.epc; runUi(() -> fieldResult.setText(e));
                                res = new UhfManager.OpResult(true, "Read OK", e);
                            } else if (bank == 2) { // TID
                                String tid = (tgt.tid == null) ? "" : tgt.tid;
                                if (tid.isEmpty()) { // didn't come back with inventory → explicit read
                                    // Falls back to reading the TID bank from address 0 with
                                    // length 6 when inventory returned no TID.
                                    UhfManager.OpResult tr = uhf.readTag(2, 0, 6, pwd);
                                    tid = tr.ok ? tr.data : "";
                                    res = tr.ok ? new UhfManager.OpResult(true, "Read OK", tid) : tr;
                                } else {
                                    res = new UhfManager.OpResult(true, "Read OK", tid);
                                }
                                final String tidf = tid;
                                runUi(() -> fieldResult.setText(tidf == null ? "" : tidf));
                            } else { // RESERVED / USER
                                int start = intOf(fieldAddr);
                                // intOf returns 0 for blank or unparseable input, so any length of
                                // 0 or less becomes the default of 6.
                                int len = intOf(fieldLen); if (len <= 0) len = 6;
                                res = uhf.readTag(bank, start, len, pwd);
                                if (res.ok && res.data != null) { final String d = res.data; runUi(() -> fieldResult.setText(d)); }
                            }
                            break;
                        }
                        case WRITE: {
                            int area = spinnerPos(fieldArea);
                            String newval = fieldData.getText().toString().trim();
                            // Returns from here also pass through both finally blocks, which
                            // clears the filter and the executing flag.
                            if (newval.isEmpty()) { post("Enter the data to write", false); return; }
                            if (area == 2) { post("TID is read-only — cannot be written", false); return; }
                            // Area 1 goes to writeEpc; RESERVED and USER go to writeTag with the
                            // bank from areaBank and the typed start address.
                            res = (area == 1)
                                    ? uhf.writeEpc(newval, pwd)
                                    : uhf.writeTag(areaBank(area), intOf(fieldAddr), newval, pwd);
                            break;
                        }
                        case LOCK: {
                            int actIdx = spinnerPos(fieldLockType);
                            LockObj lobj = LockObj.fromSpinner(spinnerPos(fieldLockArea));
                            LockType action = LockType.fromSpinner(actIdx);
                            res = uhf.lockTag(lobj, action, pwd);
                            // On success, note when the password is zero: the lock gives no real protection.
                            if (res.ok) {
                                res = new UhfManager.OpResult(true,
                                        lockActionLabel(actIdx) + " applied"
                                        + (isZeroPwd(pwd) ? " (note: password is 0 — no real protection)" : ""), null);
                            }
                            break;
                        }
                        case DESTROY: {
                            // Checked before any kill command is sent, so an empty or all-zero
                            // password never reaches killTag.
                            if (isZeroPwd(pwd)) { post("Destroy needs a non-zero kill password set on the tag first", false); return; }
                            res = uhf.killTag(pwd);
                            break;
                        }
                    }
                    // res is null only when mode matches none of the four cases, and then nothing
                    // is posted.
                    if (res != null) post(res.message, res.ok);
                } finally {
                    uhf.setTagFilter(null); // always un-filter
                }
            } finally {
                executing = false;
            }
        }).start();
    }

    /** Spinner position 0 RESERVED,1 EPC,2 TID,3 USER → memory bank. */
    private static int areaBank(int area) {
        // Positions 0, 2 and 3 map to the same bank number; 1 and any other value, such as -1 when
        // nothing is selected, map to EPC bank 1.
        switch (area) {
            case 0: return 0;
            case 2: return 2;
            case 3: return 3;
            case 1:
            default: return 1;
        }
    }

    private static String lockActionLabel(int actIdx) {
        // Position 0 gives "Unlock", 2 gives "Perma-Lock", and every other position gives "Lock".
        return (actIdx == 0) ? "Unlock" : (actIdx == 2) ? "Perma-Lock" : "Lock";
    }

    /** True if the kill/access password is empty or all zeros — i.e. protection isn't set. */
    private static boolean isZeroPwd(String p) {
        // Only spaces are removed before the check, so "0000 0000" counts as zero, while
        // "00000001" or any other non-'0' character does not.
        if (p == null) return true;
        String h = p.trim().replace(" ", "");
        if (h.isEmpty()) return true;
        for (int i = 0; i < h.length(); i++) if (h.charAt(i) != '0') return false;
        return true;
    }

    private void copyResult() {
        String t = fieldResult.getText().toString();
        // Does nothing when the result is empty or shows the dash placeholder.
        if (t.isEmpty() || t.equals("—")) return;
        ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("result", t));
            Feedback.tap(fieldResult);
            Toast.makeText(getContext(), "Copied", Toast.LENGTH_SHORT).show();
        }
    }

    // ---- helpers ----
    private void show(View v, boolean vis) { v.setVisibility(vis ? View.VISIBLE : View.GONE); }

    private int spinnerPos(Spinner s) { return s.getSelectedItemPosition(); }

    private int intOf(EditText e) {
        // Any parse failure returns 0; for example, "" and "12a" both give 0.
        try { return Integer.parseInt(e.getText().toString().trim()); } catch (Exception ex) { return 0; }
    }

    private int color(int res) { return getResources().getColor(res, requireContext().getTheme()); }

    private void post(String msg, boolean ok) {
        runUi(() -> {
            // The status word and its colour come from ok alone; the toast shows the message text.
            setStatus(ok ? "SUCCESS" : "FAILED", ok ? R.color.id_success : R.color.id_error);
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        });
    }

    private void setStatus(String s, int colorRes) {
        // Guards against calls made before onViewCreated has bound the status view.
        if (statusText == null) return;
        statusText.setText(s);
        statusText.setTextColor(color(colorRes));
    }

    private void runUi(Runnable r) {
        // Once the fragment is no longer added, the update is dropped instead of being run on a
        // missing activity.
        if (isAdded()) requireActivity().runOnUiThread(r);
    }
}
