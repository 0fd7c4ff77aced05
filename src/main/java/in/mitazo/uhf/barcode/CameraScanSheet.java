package in.mitazo.uhf.barcode;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import in.mitazo.uhf.R;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.rfid.TriggerBus;

/**
 * A bottom-sheet camera barcode viewfinder that delivers each decode to the host.
 *
 * Permission: requests CAMERA if it is not granted yet. The host is notified of every
 * code via {@link Host#onCameraCode(String, boolean)} — with {@code is2D} true
 * for QR / Data Matrix / Aztec / PDF-417 / MaxiCode. {@link #continuous()} controls
 * whether the sheet stays open scanning (true) or closes after the first decode (false).
 */
public class CameraScanSheet extends BottomSheetDialogFragment {

    public interface Host {
        void onCameraCode(String code, boolean is2D);
        void onCameraClosed();
    }

    private static final String ARG_CONTINUOUS = "continuous";
    /**
     * Window in milliseconds during which the same code read again is dropped.
     */
    private static final long REPEAT_MS = 1500;

    private DecoratedBarcodeView viewfinder;
    private boolean started = false;
    private boolean delivered = false;   // one-shot mode fired already
    private String lastCode = "";
    private long lastAt = 0L;

    /**
     * Registered as a field because AndroidX requires registerForActivityResult to be called
     * before the fragment is created.
     */
    private final ActivityResultLauncher<String> askCamera = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
        if (granted) start();
        else {
            if (getContext() != null) Toast.makeText(getContext(),
                    "Camera permission is needed to read barcodes", Toast.LENGTH_LONG).show();
            // Without permission the sheet closes rather than showing a dead viewfinder; onDismiss
            // still notifies the host.
            dismissAllowingStateLoss();
        }
    });

    public static CameraScanSheet newInstance(boolean continuous) {
        CameraScanSheet s = new CameraScanSheet();
        Bundle b = new Bundle();
        b.putBoolean(ARG_CONTINUOUS, continuous);
        s.setArguments(b);
        return s;
    }

    private boolean continuous() {
        // Missing arguments or a missing key both mean continuous mode.
        return getArguments() == null || getArguments().getBoolean(ARG_CONTINUOUS, true);
    }

    private Host host() {
        // The host is looked up only from the parent fragment; without a parent Host, decodes are
        // delivered nowhere.
        Fragment p = getParentFragment();
        return p instanceof Host ? (Host) p : null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle b) {
        return inflater.inflate(R.layout.sheet_camera_scan, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        viewfinder = v.findViewById(R.id.barcode_view);
        viewfinder.setStatusText("");
        v.findViewById(R.id.btn_camera_close).setOnClickListener(x -> dismissAllowingStateLoss());

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            start();
        } else {
            askCamera.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Volume keys trigger the scan while the camera sheet is up, when the volume
        // trigger is enabled and a trigger target is active. A held key only starts
        // the scan on its first down event (repeatCount == 0).
        d.setOnKeyListener((dlg, kc, ev) -> {
            if (kc != KeyEvent.KEYCODE_VOLUME_UP && kc != KeyEvent.KEYCODE_VOLUME_DOWN) return false;
            // Prefs are read on every key event, so a settings change applies without reopening
            // the sheet.
            if (!new Prefs(requireContext()).isVolumeTrigger()) return false;
            if (TriggerBus.getActive() == null) return false;   // nothing live — ignore the press
            // Repeat down events from a held key fall through to the consume below without
            // dispatching again.
            if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0) {
                TriggerBus.dispatchDown();
            } else if (ev.getAction() == KeyEvent.ACTION_UP) {
                TriggerBus.dispatchUp();
            }
            return true;                                // consume (no volume toast)
        });
        return d;
    }

    private void start() {
        // start can be reached from both onViewCreated and the permission callback; the flag keeps
        // decodeContinuous from being registered twice.
        if (viewfinder == null || started) return;
        started = true;
        viewfinder.decodeContinuous(this::onResult);
        // The camera opens only here; onResume resumes only after start has run, so nothing opens
        // before permission is granted.
        viewfinder.resume();
    }

    private void onResult(BarcodeResult result) {
        if (result == null || result.getText() == null) return;
        String code = result.getText().trim();
        if (code.isEmpty()) return;
        // drop rapid repeats of the same code
        long now = System.currentTimeMillis();
        // lastAt moves only on accepted reads, so a code held in view is re-delivered about every
        // 1.5 s. Example: reads at 0, 1200 and 1600 ms deliver at 0 and 1600.
        if (code.equals(lastCode) && now - lastAt < REPEAT_MS) return;
        lastCode = code; lastAt = now;

        // In one-shot mode, decodes that arrive before the dismiss takes effect are ignored.
        if (!continuous() && delivered) return;
        delivered = true;

        Host h = host();
        if (h != null) h.onCameraCode(code, isTwoD(result.getBarcodeFormat()));
        if (!continuous()) dismissAllowingStateLoss();
    }

    /** True for the 2D camera formats. */
    static boolean isTwoD(BarcodeFormat f) {
        if (f == null) return false;
        switch (f) {
            case QR_CODE: case DATA_MATRIX: case AZTEC: case PDF_417: case MAXICODE:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onResume() { super.onResume(); if (started && viewfinder != null) viewfinder.resume(); }

    @Override
    public void onPause() { if (viewfinder != null) viewfinder.pause(); super.onPause(); }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Fires on every dismissal: close button, permission denial or a one-shot decode.
        super.onDismiss(dialog);
        Host h = host();
        if (h != null) h.onCameraClosed();
    }
}
