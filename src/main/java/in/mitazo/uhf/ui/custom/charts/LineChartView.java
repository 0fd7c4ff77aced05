package in.mitazo.uhf.ui.custom.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A minimal area + line chart for time series. Draws from the left; callers
 * push samples as they arrive and the view thins its history once it grows
 * past a fixed size.
 */
public class LineChartView extends View {

    /** Sample count above which the pushed history is halved. */
    private static final int MAX_SAMPLES = 240;

    private final List<Integer> values = new ArrayList<>();
    private int maxValue = 0;       // y-axis ceiling
    private String caption = "";
    private String emptyText = "Start scanning to see progress";

    public LineChartView(Context context) { this(context, null); }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Replaces the whole series. */
    public void setSeries(List<Integer> data, int max) {
        values.clear();
        if (data != null) values.addAll(data);
        // The ceiling is at least 1 so onDraw never divides by zero. Data longer than MAX_SAMPLES
        // is kept whole until the next push.
        maxValue = Math.max(1, max);
        invalidate();
    }

    /** Appends one live sample and updates the ceiling. */
    public void push(int value, int max) {
        values.add(value);
        if (values.size() > MAX_SAMPLES) {
            // Thin the window by half instead of dropping one at a time:
            // keeps redraw cost flat and the shape of the history intact.
            List<Integer> thinned = new ArrayList<>(MAX_SAMPLES / 2);
            // Only even indices are kept, so 241 samples become 121. Points are spaced by index,
            // not time, so after thinning each older point stands for two pushes.
            for (int i = 0; i < values.size(); i += 2) thinned.add(values.get(i));
            values.clear();
            values.addAll(thinned);
        }
        maxValue = Math.max(1, max);
        invalidate();
    }

    public void clear() {
        // The ceiling is left as it was.
        values.clear();
        invalidate();
    }

    public void setCaption(String caption) {
        this.caption = caption == null ? "" : caption;
        invalidate();
    }

    public void setEmptyText(String text) {
        this.emptyText = text;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = (int) ChartTheme.dp(getContext(), 140);
        setMeasuredDimension(w, resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Context context = getContext();
        float pad = ChartTheme.dp(context, 10);
        float top = pad;
        // The bottom 18dp is reserved for the caption.
        float bottom = getHeight() - ChartTheme.dp(context, 18);
        float left = pad;
        float right = getWidth() - pad;

        // Four evenly spaced horizontal guide lines, top to bottom.
        Paint guide = ChartTheme.strokePaint(ChartTheme.hairline(context), ChartTheme.dp(context, 1));
        for (int i = 0; i <= 3; i++) {
            // i = 0..3 gives lines at 0, 1/3, 2/3 and the full plot height.
            float y = top + (bottom - top) * i / 3f;
            canvas.drawLine(left, y, right, y, guide);
        }

        // A line needs two points, and stepX divides by n - 1. The guides are still drawn behind
        // the empty text.
        if (values.size() < 2) {
            Paint empty = ChartTheme.labelPaint(context, 11, ChartTheme.muted(context), Paint.Align.CENTER);
            canvas.drawText(emptyText, getWidth() / 2f, (top + bottom) / 2f, empty);
            return;
        }

        int n = values.size();
        float stepX = (right - left) / (n - 1);
        Path line = new Path();
        Path area = new Path();
        for (int i = 0; i < n; i++) {
            float x = left + stepX * i;
            // Values above the ceiling are pinned to the top edge.
            float fraction = Math.min(1f, (float) values.get(i) / maxValue);
            float y = bottom - (bottom - top) * fraction;
            if (i == 0) {
                line.moveTo(x, y);
                // The area starts on the baseline, follows the line, and drops back to the
                // baseline at the last x before closing.
                area.moveTo(x, bottom);
                area.lineTo(x, y);
            } else {
                line.lineTo(x, y);
                area.lineTo(x, y);
            }
        }
        area.lineTo(left + stepX * (n - 1), bottom);
        area.close();

        int accent = ChartTheme.seriesColor(context, 0);
        // This keeps the accent's RGB and replaces its alpha with 0x24, giving a light tint under
        // the stroke.
        Paint fill = ChartTheme.fillPaint((accent & 0x00FFFFFF) | 0x24000000);
        canvas.drawPath(area, fill);
        canvas.drawPath(line, ChartTheme.strokePaint(accent, ChartTheme.dp(context, 2)));

        if (!caption.isEmpty()) {
            Paint small = ChartTheme.labelPaint(context, 9, ChartTheme.muted(context), Paint.Align.LEFT);
            canvas.drawText(caption, left, getHeight() - ChartTheme.dp(context, 4), small);
        }
        // Y ceiling, right-aligned at the top.
        Paint scale = ChartTheme.labelPaint(context, 9, ChartTheme.muted(context), Paint.Align.RIGHT);
        canvas.drawText(String.valueOf(maxValue), right, top + ChartTheme.dp(context, 8), scale);
    }
}
