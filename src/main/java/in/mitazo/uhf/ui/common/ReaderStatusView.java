/*
 * A small status pill that shows the reader link state it is told about and, when tapped, opens a
 * dialog fitted to that state with ways to recover. The view registers itself as a
 * ReaderLinkListener while attached to a window. Each callback stores the new state and redraws
 * the label, chip background and text colour. Tap handlers read the same stored state.
 * Reconnecting and switching to keyboard mode run on their own threads; the switch result is
 * posted back to the view's UI thread before any toast or dialog appears.
 */
package in.mitazo.uhf.ui.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import in.mitazo.uhf.R;
import in.mitazo.uhf.data.Prefs;
import in.mitazo.uhf.rfid.UhfManager;
import in.mitazo.uhf.util.Feedback;

import java.util.Locale;

/**
 * Pill showing the reader's connection state.
 *
 * <p>Tapping it explains the current state and offers a way to recover: retrying the
 * connection, switching the UCR10 to keyboard mode, or taking it back from keyboard mode.</p>
 */
public class ReaderStatusView extends AppCompatTextView implements UhfManager.ReaderLinkListener {

    /**
     * Starts as IDLE, so the constructor's render shows the neutral "READER" chip until the first
     * callback arrives.
     */
    private UhfManager.ReaderLink link = UhfManager.ReaderLink.IDLE;

    public ReaderStatusView(Context c) { this(c, null); }

    public ReaderStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        setTextSize(9f);
        setLetterSpacing(0.08f);
        setGravity(Gravity.CENTER_VERTICAL);
        setMaxLines(1);
        // Converts 10dp and 5dp to pixels; at density 2.0 this gives 20px of horizontal padding
        // and 10px of vertical padding.
        int p = Math.round(10 * getResources().getDisplayMetrics().density);
        int v = Math.round(5 * getResources().getDisplayMetrics().density);
        setPadding(p, v, p, v);
        // Named v2 because v already holds the vertical padding in this constructor.
        setOnClickListener(v2 -> { Feedback.tap(v2); onTap(); });
        render();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skipped in edit mode, so the layout preview never asks for the manager.
        if (!isInEditMode()) UhfManager.get(getContext()).addReaderLinkListener(this);
    }

    @Override protected void onDetachedFromWindow() {
        // Removal comes before super and mirrors the add in onAttachedToWindow, which keeps each
        // attach and detach paired.
        if (!isInEditMode()) UhfManager.get(getContext()).removeReaderLinkListener(this);
        super.onDetachedFromWindow();
    }

    @Override public void onReaderLink(UhfManager.ReaderLink l) {
        // onTap reads this stored state later, so the dialog always matches the last state that
        // was drawn.
        this.link = l;
        render();
    }

    /**
     * Maps each link state to a label, a chip drawable and a text colour; the default branch
     * covers IDLE and any state without its own case.
     */
    private void render() {
        final String label;
        final int bg, fg;
        switch (link) {
            case CONNECTED:
                label = "UCR10"; bg = R.drawable.bg_chip_success; fg = R.color.id_success; break;
            case KEYBOARD_MODE:
                // Not an error — the reader is typing tags into another app.
                label = "KEYBOARD MODE"; bg = R.drawable.bg_chip_neutral; fg = R.color.id_warn; break;
            case NO_PERMISSION:
                label = "ALLOW USB"; bg = R.drawable.bg_chip_error; fg = R.color.id_warn; break;
            case NOT_RESPONDING:
                label = "READER ERROR"; bg = R.drawable.bg_chip_error; fg = R.color.id_error; break;
            case NO_DEVICE:
                label = "NO READER"; bg = R.drawable.bg_chip_error; fg = R.color.id_error; break;
            case IDLE:
            default:
                label = "READER"; bg = R.drawable.bg_chip_neutral; fg = R.color.id_on_surface_variant; break;
        }
        setText("\u25CF " + label);
        setBackgroundResource(bg);
        setTextColor(ContextCompat.getColor(getContext(), fg));
        // Locale.US keeps the lowercasing free of locale-specific rules, such as Turkish dotless
        // i.
        setContentDescription("Reader status: " + label.toLowerCase(Locale.US) + ". Tap for details.");
    }

    private void onTap() {
        Context ctx = getContext();
        UhfManager uhf = UhfManager.get(ctx);
        switch (link) {
            case CONNECTED: {
                String info = uhf.readerInfo();
                new AlertDialog.Builder(ctx)
                        .setTitle("UCR10 connected")
                        .setMessage((info.isEmpty() ? "UCR10" : info) + "\nMax power " + (uhf.maxPowerCdbm() / 100) + " dBm"
                                + "\n\nKeyboard mode: the UCR10 types each tag it reads into whichever app has the cursor, by itself — on this phone, or on an iPhone, iPad, Mac or PC. It starts once the reader is unplugged and plugged back in. Options: Settings › Keyboard & Auto.")
                        .setPositiveButton("Close", null)
                        .setNeutralButton("Switch to keyboard mode", (d, w) -> switchToKeyboard())
                        .show();
                break;
            }
            case KEYBOARD_MODE: {
                new AlertDialog.Builder(ctx)
                        .setTitle("UCR10 in keyboard mode")
                        .setMessage("The reader types each tag into whichever app has the cursor, by itself — on this phone or any device it is plugged into. Not typing yet? Unplug it and plug it back in.\n\nUse it in UCR10 Flow again?")
                        .setPositiveButton("Use in UCR10 Flow", (d, w) -> { uhf.reclaimFromKeyboardMode(); retry(); })
                        .setNegativeButton("Leave it typing", null)
                        .show();
                break;
            }
            // Covers NO_PERMISSION, NOT_RESPONDING, NO_DEVICE and IDLE; only the title separates
            // the permission case from the others.
            default: {
                new AlertDialog.Builder(ctx)
                        .setTitle(link == UhfManager.ReaderLink.NO_PERMISSION ? "Allow access to the UCR10" : "Connect your UCR10")
                        .setMessage(ctx.getString(R.string.reader_help))
                        .setPositiveButton("Try again", (d, w) -> retry())
                        .setNegativeButton("Close", null)
                        .show();
                break;
            }
        }
    }

    private void retry() {
        // Uses the application context, so the worker thread holds no reference to the activity.
        Context app = getContext().getApplicationContext();
        new Thread(() -> {
            UhfManager uhf = UhfManager.get(app);
            // Reader parameters from Prefs are applied only when connect returns true.
            if (uhf.connect()) uhf.applyParams(new Prefs(app));
        }, "ucr10-retry").start();
    }

    private void switchToKeyboard() {
        Context app = getContext().getApplicationContext();
        new Thread(() -> {
            boolean ok = UhfManager.get(app).switchReaderToKeyboardMode();
            // View.post brings the result back to the UI thread before the toast or dialog is
            // shown.
            post(() -> {
                if (!ok) { Toast.makeText(app, "The reader didn't accept the switch — try again", Toast.LENGTH_LONG).show(); return; }
                // The dialog uses the view's own context, which is activity-themed, while the
                // toast can use the application context.
                new AlertDialog.Builder(getContext())
                        .setTitle("Now unplug the UCR10 and plug it back in")
                        .setMessage("It then types every tag that comes into range into the app you are using — here or on an iPhone, iPad, Mac or PC. Tap this pill to use it in UCR10 Flow again.")
                        .setPositiveButton("OK", null)
                        .show();
            });
        }, "ucr10-ukb").start();
    }
}
