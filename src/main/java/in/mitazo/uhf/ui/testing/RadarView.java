package in.mitazo.uhf.ui.testing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Glowing radar: soft rings, a crosshair, and blips as glowing dots placed by a stable
 * golden-angle spiral (by list index) at a radius driven by each blip's closeness
 * (1 = centre, 0 = edge) and tinted by its colour. Purely visual.
 */
public class RadarView extends View {

    public static class Blip {
        public final float closeness;   // 0..1
        public final int color;
        public Blip(float closeness, int color) {
            this.closeness = closeness;
            this.color = color;
        }
    }

    private final List<Blip> blips = new ArrayList<>();
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint core = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadarView(Context c) { super(c); init(); }
    public RadarView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(1.5f);
        ring.setColor(0x404D61FF);
        dot.setStyle(Paint.Style.FILL);
        core.setStyle(Paint.Style.FILL);
        core.setColor(0x224D61FF);
    }

    /** Replace the blips and repaint. */
    public void setBlips(List<Blip> b) {
        blips.clear();
        if (b != null) blips.addAll(b);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Leaves an 8dp margin. Example: 200×300 px at density 2 gives cx=100, so maxR = 100 − 16
        // = 84.
        float maxR = Math.min(cx, cy) - dp(8);

        // glowing core + concentric rings + crosshair
        core.setColor(0x184D61FF);
        canvas.drawCircle(cx, cy, maxR, core);
        // Three rings, at 1/3, 2/3 and the full radius.
        for (int i = 1; i <= 3; i++) canvas.drawCircle(cx, cy, maxR * i / 3f, ring);
        canvas.drawLine(cx - maxR, cy, cx + maxR, cy, ring);
        canvas.drawLine(cx, cy - maxR, cx, cy + maxR, ring);

        // stable golden-angle spiral placement → each index keeps its angle across frames
        final float golden = (float) Math.toRadians(137.5);
        for (int i = 0; i < blips.size(); i++) {
            Blip b = blips.get(i);
            // closeness is clamped to 0..1. 1 sits at the centre, 0 at maxR, and 0.25 at
            // 0.75·maxR.
            float r = maxR * (1f - Math.max(0f, Math.min(1f, b.closeness)));
            // The angle comes only from the index, so reordering the list moves blips. Index 1
            // sits at 137.5° and index 2 at 275°.
            float a = i * golden;
            float x = cx + (float) Math.cos(a) * r;
            float y = cy + (float) Math.sin(a) * r;
            // Keeps the blip's RGB and forces alpha 0x33 (about 20%) for the halo.
            dot.setColor((b.color & 0x00FFFFFF) | 0x33000000);   // soft glow halo
            canvas.drawCircle(x, y, dp(9), dot);
            // Forces full alpha, so the core is opaque even when the given colour has none.
            dot.setColor(b.color | 0xFF000000);                  // bright core
            canvas.drawCircle(x, y, dp(5), dot);
        }

        // center emitter
        dot.setColor(Color.parseColor("#4D61FF"));
        canvas.drawCircle(cx, cy, dp(3.5f), dot);
    }

    /**
     * Converts dp to pixels. At density 2, dp(5) is 10 px.
     */
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
