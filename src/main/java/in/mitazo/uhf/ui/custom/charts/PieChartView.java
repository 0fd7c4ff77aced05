/*
 * Draws a doughnut of proportional arcs with an optional headline in its hole and a colour-dot
 * legend beside it. setCounts or setSplit rebuild the slices list and the shared total, which
 * onDraw divides by for both the arc sweeps and the legend percentages. setCentre sets the
 * headline text. An empty slice list or a non-positive total shows the empty text instead, and the
 * height is 180dp unless the parent constrains it.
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
 * A doughnut chart with a minimum visible sweep per slice and a legend on the
 * right carrying each label and its percentage. Series beyond the sixth fold
 * into "Other".
 */
public class PieChartView extends View {

    /**
     * Index 6 also colours the folded "Other" slice, so it takes the palette entry just after the
     * six shown ones.
     */
    private static final int MAX_SLICES = 6;

    private static class Slice {
        final String label;
        final int value;
        final int colour;

        Slice(String label, int value, int colour) {
            this.label = label;
            this.value = value;
            this.colour = colour;
        }
    }

    private final List<Slice> slices = new ArrayList<>();
    private int total = 0;
    private String centreValue = "";
    private String centreLabel = "";
    private String emptyText = "No data";

    public PieChartView(Context context) { this(context, null); }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Counts per series, in map order. */
    public void setCounts(LinkedHashMap<String, Integer> counts) {
        slices.clear();
        total = 0;
        List<Map.Entry<String, Integer>> ordered = new ArrayList<>(counts.entrySet());
        // With eight entries of 10 each, the first six become slices, the last two fold into Other
        // = 20, and total is 80.
        int shown = Math.min(ordered.size(), MAX_SLICES);
        int other = 0;
        for (int i = 0; i < ordered.size(); i++) {
            int value = ordered.get(i).getValue();
            // total includes the folded entries, so percentages are of the whole map and not only
            // of the shown slices.
            total += value;
            if (i < shown) {
                slices.add(new Slice(ordered.get(i).getKey(), value,
                        ChartTheme.seriesColor(getContext(), i)));
            } else {
                other += value;
            }
        }
        // Other is added only when the folded entries sum above zero.
        if (other > 0) {
            slices.add(new Slice("Other", other,
                    ChartTheme.seriesColor(getContext(), MAX_SLICES)));
        }
        invalidate();
    }

    /** Two-part split, static colours. */
    public void setSplit(String aLabel, int aValue, String bLabel, int bValue) {
        slices.clear();
        slices.add(new Slice(aLabel, aValue, ChartTheme.success(getContext())));
        // The second part uses the hairline colour, so it reads as the unfilled remainder.
        slices.add(new Slice(bLabel, bValue, ChartTheme.hairline(getContext())));
        total = aValue + bValue;
        invalidate();
    }

    /** Headline drawn in the doughnut's hole. */
    public void setCentre(String value, String label) {
        this.centreValue = value == null ? "" : value;
        this.centreLabel = label == null ? "" : label;
        invalidate();
    }

    public void setEmptyText(String text) {
        this.emptyText = text;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = (int) ChartTheme.dp(getContext(), 180);
        setMeasuredDimension(w, resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Context context = getContext();
        if (slices.isEmpty() || total <= 0) {
            Paint empty = ChartTheme.labelPaint(context, 12, ChartTheme.muted(context), Paint.Align.CENTER);
            canvas.drawText(emptyText, getWidth() / 2f, getHeight() / 2f, empty);
            return;
        }

        // The ring takes the left ~half; the legend gets the right half.
        float ringDiameter = Math.min(getHeight(), getWidth() * 0.5f) - ChartTheme.dp(context, 12);
        // On a 400dp wide, 180dp tall view the diameter is min(180, 200) - 12 = 168dp, placed 6dp
        // from the left edge.
        float left = ChartTheme.dp(context, 6);
        float cx = left + ringDiameter / 2f;
        float cy = getHeight() / 2f;
        // Band thickness is 38% of the radius, and the rest of the radius is the hole that holds
        // the centre text.
        float stroke = ringDiameter / 2f * 0.38f;

        RectF oval = new RectF(cx - ringDiameter / 2f, cy - ringDiameter / 2f,
                cx + ringDiameter / 2f, cy + ringDiameter / 2f);
        Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
        band.setStyle(Paint.Style.STROKE);
        band.setStrokeWidth(stroke);

        // -90 degrees is twelve o'clock, and arcs run clockwise from there.
        float cursor = -90f;
        for (Slice slice : slices) {
            // A value of 25 out of 100 sweeps 90 degrees.
            float sweep = 360f * slice.value / total;
            band.setColor(slice.colour);
            // Inset the rect by stroke/2 so the band stays inside the view.
            RectF ring = new RectF(oval.left + stroke / 2f, oval.top + stroke / 2f,
                    oval.right - stroke / 2f, oval.bottom - stroke / 2f);
            // A hairline gap between slices keeps adjacent hues separable.
            canvas.drawArc(ring, cursor, Math.max(sweep - 1f, 0.4f), false, band);
            // The cursor advances by the true sweep, not the drawn one, so the one-degree gaps
            // never shift later slices; a zero-value slice still shows a 0.4-degree sliver.
            cursor += sweep;
        }

        if (!centreValue.isEmpty()) {
            Paint big = ChartTheme.labelPaint(context, 20, ChartTheme.onSurface(context), Paint.Align.CENTER);
            big.setFakeBoldText(true);
            canvas.drawText(centreValue, cx, cy + ChartTheme.dp(context, 2), big);
            // The label is drawn only beneath a non-empty value.
            if (!centreLabel.isEmpty()) {
                Paint small = ChartTheme.labelPaint(context, 9, ChartTheme.muted(context), Paint.Align.CENTER);
                canvas.drawText(centreLabel, cx, cy + ChartTheme.dp(context, 16), small);
            }
        }

        // Legend, with a rounded colour dot per slice.
        float lx = cx + ringDiameter / 2f + ChartTheme.dp(context, 14);
        float lineHeight = ChartTheme.dp(context, 17);
        float available = getWidth() - lx - ChartTheme.dp(context, 4);
        // With 40dp or less of space the legend is skipped and the ring stays.
        if (available <= ChartTheme.dp(context, 40)) return;    // no room for a legend
        Paint text = ChartTheme.labelPaint(context, 10, ChartTheme.onSurface(context), Paint.Align.LEFT);
        // Centres the block of rows on cy; three rows at 17dp put the first baseline at cy - 25.5
        // + 12.75 = cy - 12.75dp.
        float ly = cy - (lineHeight * slices.size()) / 2f + lineHeight * 0.75f;
        float dot = ChartTheme.dp(context, 7);
        for (Slice slice : slices) {
            Paint swatch = ChartTheme.fillPaint(slice.colour);
            // The dot spans from ly - dot down to ly, so it sits on the text baseline.
            canvas.drawRoundRect(new RectF(lx, ly - dot, lx + dot, ly), dot / 2f, dot / 2f, swatch);
            // Percentages are rounded one by one, so three equal slices each show 33%.
            int percent = Math.round(100f * slice.value / total);
            String line = slice.label + "  " + percent + "%";
            // The text starts 6dp after the dot and is shortened to the width left after the dot
            // and that gap.
            canvas.drawText(ChartTheme.ellipsise(line, text, available - dot - ChartTheme.dp(context, 6)),
                    lx + dot + ChartTheme.dp(context, 6), ly, text);
            ly += lineHeight;
        }
    }
}
