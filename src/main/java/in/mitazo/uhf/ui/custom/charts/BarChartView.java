/*
 * Draws one row per Bar: a label on the left, a rounded bar in the middle and the value at the
 * right edge. setCounts and setProgress fill the shared bars list and set the stacked flag, and
 * onDraw reads both. setCounts gives every row the same total, the largest count. setProgress
 * keeps each row's own total and draws a track behind it. Both setters call requestLayout before
 * invalidate, because onMeasure sizes the height from the row count.
 */
package in.mitazo.uhf.ui.custom.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A labelled horizontal bar chart. Two modes:
 * <ul>
 *   <li>{@link #setCounts(LinkedHashMap)} plain categorical counts.</li>
 *   <li>{@link #setProgress(List)} each row shows how much of its target was
 *       covered, with "value/total" right-aligned.</li>
 * </ul>
 */
public class BarChartView extends View {

    /** One row: a label and how much of it is filled against the row's total. */
    public static class Bar {
        public final String label;
        public final int value;
        public final int total;

        public Bar(String label, int value, int total) {
            this.label = label;
            this.value = value;
            // Raising total to at least value keeps the filled fraction at or below one; Bar("a",
            // 12, 10) stores total 12 and draws full.
            this.total = Math.max(total, value);
        }
    }

    private final List<Bar> bars = new ArrayList<>();
    /**
     * Set by whichever setter ran last; it decides the track, the fill colour and whether the
     * value reads "value/total" or just "value".
     */
    private boolean stacked = false;
    private String emptyText = "No data";

    public BarChartView(Context context) { this(context, null); }

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Plain counts — every bar filled against the largest value. */
    public void setCounts(LinkedHashMap<String, Integer> counts) {
        bars.clear();
        stacked = false;
        // Starting at 1 keeps the shared total positive when the map is empty or every count is
        // zero, so the division in onDraw stays defined. With counts {a=4, b=2}, both rows get
        // total 4, so a fills the whole track and b fills half.
        int max = 1;
        for (int v : counts.values()) max = Math.max(max, v);
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            bars.add(new Bar(e.getKey(), e.getValue(), max));
        }
        requestLayout();
        invalidate();
    }

    /** Progress rows — each bar scaled to its own total, empty track behind. */
    public void setProgress(List<Bar> data) {
        bars.clear();
        bars.addAll(data);
        stacked = true;
        requestLayout();
        invalidate();
    }

    public void setEmptyText(String text) {
        this.emptyText = text;
        invalidate();
    }

    private float rowHeight() { return ChartTheme.dp(getContext(), 34); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // At least one row is reserved so the empty text has room; three bars give 3 × 34dp + 8dp
        // = 110dp.
        int rows = Math.max(bars.size(), 1);
        int h = (int) (rows * rowHeight() + ChartTheme.dp(getContext(), 8));
        setMeasuredDimension(w, resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Context context = getContext();
        float inset = ChartTheme.dp(context, 4);
        // The label column takes 42% of the width, capped at 132dp, and the bar starts 8dp after
        // it.
        float labelWidth = Math.min(getWidth() * 0.42f, ChartTheme.dp(context, 132));
        float barStart = labelWidth + ChartTheme.dp(context, 8);
        // The right 40dp stay free for the right-aligned value text drawn at getWidth().
        float barEnd = getWidth() - ChartTheme.dp(context, 40);
        float radius = ChartTheme.dp(context, 4);

        Paint labelPaint = ChartTheme.labelPaint(context, 11, ChartTheme.onSurface(context), Paint.Align.LEFT);
        Paint valuePaint = ChartTheme.labelPaint(context, 11, ChartTheme.muted(context), Paint.Align.RIGHT);

        if (bars.isEmpty()) {
            Paint empty = ChartTheme.labelPaint(context, 12, ChartTheme.muted(context), Paint.Align.CENTER);
            canvas.drawText(emptyText, getWidth() / 2f, getHeight() / 2f, empty);
            return;
        }

        float trackWidth = barEnd - barStart;
        // A view too narrow to hold any track draws nothing at all, labels included.
        if (trackWidth <= 0) return;
        Paint track = ChartTheme.fillPaint(ChartTheme.hairline(context));
        float y = inset;
        for (int i = 0; i < bars.size(); i++) {
            Bar b = bars.get(i);
            float mid = y + rowHeight() / 2f;
            float barH = ChartTheme.dp(context, 14);
            float top = mid - barH / 2f;

            // Row label, ellipsised so it never collides with the bar.
            canvas.drawText(ChartTheme.ellipsise(b.label, labelPaint, labelWidth),
                    0, mid + ChartTheme.dp(context, 4), labelPaint);

            // Track first (progress mode), then the fill on top of it.
            if (stacked) {
                canvas.drawRoundRect(new RectF(barStart, top, barEnd, top + barH),
                        radius, radius, track);
            }
            float fraction = b.total <= 0 ? 0f : Math.min(1f, (float) b.value / b.total);
            // Any non-zero fraction is drawn at least 3dp wide so tiny counts stay visible; on a
            // 200dp track, 1/1000 would be 0.2dp and is drawn as 3dp.
            float fillWidth = Math.max(fraction > 0 ? ChartTheme.dp(context, 3) : 0, trackWidth * fraction);
            if (fillWidth > 0) {
                // Count rows take palette colours by row index, wrapping through seriesColor;
                // progress rows all use the success colour.
                int colour = stacked ? ChartTheme.success(context) : ChartTheme.seriesColor(context, i);
                canvas.drawRoundRect(new RectF(barStart, top, barStart + fillWidth, top + barH),
                        radius, radius, ChartTheme.fillPaint(colour));
            }

            // Value, right-aligned at the very edge.
            String value = stacked ? b.value + "/" + b.total : String.valueOf(b.value);
            // The +4dp baseline offset, also used for the label, puts the 11sp text near the row's
            // vertical middle.
            canvas.drawText(value, getWidth(), mid + ChartTheme.dp(context, 4), valuePaint);

            y += rowHeight();
        }
    }
}
