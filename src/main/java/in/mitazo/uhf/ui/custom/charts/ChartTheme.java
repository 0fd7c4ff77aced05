/*
 * Turns themed colour resources and dp or sp sizes into pixel values, and builds fresh Paint
 * objects for the chart views' onDraw methods. It also shortens label strings to fit a pixel
 * width. Each method returns a new value or object per call, and no state is kept between calls.
 */
package in.mitazo.uhf.ui.custom.charts;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;

import in.mitazo.uhf.R;

/**
 * Shared paint/colour/geometry helpers for the chart views. The palette
 * resolves through the <em>themed</em> resource values (R.color.id_*).
 */
public final class ChartTheme {

    private ChartTheme() {}

    /** The categorical series palette, in the order slices/segments take it. */
    public static int[] series(Context context) {
        // The first four entries come from themed resources, so they follow the current theme; the
        // last six are fixed ARGB literals. The array is rebuilt on every call.
        return new int[] {
                color(context, R.color.id_primary),
                color(context, R.color.id_secondary),
                color(context, R.color.id_success),
                color(context, R.color.id_warn),
                0xFF7C5CFF,
                0xFFE0568A,
                0xFF00A0A8,
                0xFFB08A00,
                0xFF5A6BFF,
                0xFF8E9BA8,
        };
    }

    public static int seriesColor(Context context, int index) {
        int[] palette = series(context);
        // Wraps around the ten-entry palette, so index 11 yields entry 1, the secondary colour.
        return palette[Math.abs(index) % palette.length];
    }

    public static int onSurface(Context context) {
        return color(context, R.color.id_on_surface);
    }

    public static int muted(Context context) {
        return color(context, R.color.id_on_surface_variant);
    }

    public static int hairline(Context context) {
        return color(context, R.color.id_hairline);
    }

    public static int success(Context context) {
        return color(context, R.color.id_success);
    }

    public static int danger(Context context) {
        return color(context, R.color.id_error);
    }

    public static int color(Context context, int resId) {
        // Resolves the colour against the context's theme, so themed colour resources give the
        // variant for the active theme.
        return context.getResources().getColor(resId, context.getTheme());
    }

    public static float dp(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    public static float sp(Context context, float value) {
        // Unlike dp, sp also scales with the user's font-size setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                context.getResources().getDisplayMetrics());
    }

    /** A label-sized monospace text paint. */
    public static Paint labelPaint(Context context, float spSize, int colour, Paint.Align align) {
        // A new Paint per call lets callers change it, as PieChartView does with setFakeBoldText,
        // without affecting other users.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colour);
        paint.setTextSize(sp(context, spSize));
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextAlign(align);
        return paint;
    }

    public static Paint fillPaint(int colour) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colour);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    public static Paint strokePaint(int colour, float widthPx) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colour);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(widthPx);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    /** Ellipsises a string to fit a pixel width rather than a char count. */
    public static String ellipsise(String text, Paint paint, float maxWidth) {
        if (text == null) return "";
        // Text that already fits is returned unchanged, with no ellipsis.
        if (paint.measureText(text) <= maxWidth) return text;
        String ell = "…";
        int lo = 0;
        int hi = text.length();
        // Binary search for the longest prefix that still fits with the ellipsis appended; it
        // relies on measured width growing with prefix length. When prefixes of up to 5 characters
        // fit and 6 do not, lo ends at 6.
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            if (paint.measureText(text.substring(0, mid) + ell) <= maxWidth) lo = mid + 1;
            else hi = mid;
        }
        // lo - 1 is that longest fitting prefix length, 5 in the example; at least one character
        // is kept even when none fit.
        return text.substring(0, Math.max(1, lo - 1)) + ell;
    }
}
