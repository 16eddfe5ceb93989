/*
 * Stand-in for circleprogress's DonutProgress: the served 1.1.0 has neither setProgress(float) nor
 * setText(String). A ring filled for progress out of max, with its text in the middle.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    private float progress;
    private String text = "";

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(24);
        label.setTextAlign(Paint.Align.CENTER);
        label.setTextSize(48);
    }

    /**
     * Keeps any max, even zero or below, which the library's DonutProgress ignores.
     */
    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /**
     * Progress above max stays as given; the library takes it modulo max.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF box = new RectF(12, 12, getWidth() - 12, getHeight() - 12);
        ring.setColor(Color.LTGRAY);
        canvas.drawArc(box, 0, 360, false, ring);
        ring.setColor(Color.rgb(0x2E, 0x7D, 0x32));
        canvas.drawArc(box, -90, 360 * progress / max, false, ring);
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (label.ascent() + label.descent()) / 2, label);
    }
}
