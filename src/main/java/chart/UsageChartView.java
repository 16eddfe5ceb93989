/*
 * Draws a bar chart on a plain View from public arrays set at construction: onDraw scans for the
 * largest value, writes the title and labels in black, draws a base line, then fills one bar per
 * value scaled against that largest value.
 */
package chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A bar chart: one bar per value, scaled to the largest value, with the title on top, the
 * vertical labels down the left side and the horizontal labels along the bottom.
 */
public class UsageChartView extends View {
    /**
     * The bar chart, the only kind drawn.
     */
    public static final int CHART_TYPE = 1;
    public float[] values;
    public String title;
    public String[] horizontalLabels;
    public String[] verticalLabels;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public UsageChartView(Context context, float[] values, String title, String[] horizontalLabels, String[] verticalLabels, int type) {
        super(context);
        this.values = values;
        this.title = title;
        this.horizontalLabels = horizontalLabels;
        this.verticalLabels = verticalLabels;
        paint.setTextSize(24);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float border = 30;
        float width = getWidth() - 2 * border;
        float height = getHeight() - 2 * border;
        // Starting at 0 means an empty or all-zero array leaves max at 0, and the bar step then
        // gives every bar zero height instead of dividing by zero.
        float max = 0;
        for (float value : values) {
            max = Math.max(max, value);
        }
        paint.setColor(Color.BLACK);
        canvas.drawText(title, border, border - 8, paint);
        for (int i = 0; i < verticalLabels.length; i++) {
            // Spreads the labels from the top of the plot to its bottom; with 3 labels and height
            // 400 they sit at y 30, 230 and 430, and Math.max keeps a single label at the top.
            canvas.drawText(verticalLabels[i], 0, border + height * i / Math.max(1, verticalLabels.length - 1), paint);
        }
        for (int i = 0; i < horizontalLabels.length; i++) {
            canvas.drawText(horizontalLabels[i], border + width * i / horizontalLabels.length, getHeight() - 4, paint);
        }
        canvas.drawLine(border, border + height, border + width, border + height, paint);
        paint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
        float barWidth = width / Math.max(1, values.length);
        for (int i = 0; i < values.length; i++) {
            // Example: with max 10 and height 400, a value of 5 gives a 200-pixel bar.
            float barHeight = max > 0 ? height * values[i] / max : 0;
            float left = border + i * barWidth;
            // The 2-pixel inset on each side leaves a 4-pixel gap between neighbouring bars.
            canvas.drawRect(left + 2, border + height - barHeight, left + barWidth - 2, border + height, paint);
        }
    }
}
