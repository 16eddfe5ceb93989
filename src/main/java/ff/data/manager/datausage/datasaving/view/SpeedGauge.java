/*
 * Custom view that draws a half-circle speed gauge with ticks, labels and a filled needle.
 * setValue stores a speed and triggers a redraw. draw passes the speed through scaleSpeed, divides
 * by maxSpeed and turns the resulting fraction into an angle from the left end toward the right
 * end. onMeasure sizes the view from the width alone, at half the width plus 50 px. Both
 * constructors create the paints, so they exist before any draw.
 */
package ff.data.manager.datausage.datasaving.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import ff.data.manager.datausage.datasaving.R;

public class SpeedGauge extends View {
    /**
     * Draws both the tick lines and the label text.
     */
    public Paint tickPaint;
    public Paint needlePaint;
    /**
     * Raw value from setValue; scaleSpeed maps it to an arc position only when drawing.
     */
    public double speed = 0.00;
    /**
     * Divides the scaled position; with 50, a scaled value of 50 gives a fraction of 1 and puts
     * the needle at the right end.
     */
    public double maxSpeed = 50;



    public SpeedGauge(Context context) {
        super(context);
        initPaints();
    }

    /**
     * The needle paint uses FILL so the triangle path is solid; its stroke width applies to the
     * needle's shaft line.
     */
    public final void initPaints(){
        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(getResources().getColor(R.color.Black));
        tickPaint.setStrokeWidth(10);
        tickPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.textsize));
        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setColor(getResources().getColor(R.color.NativeGreen));
        needlePaint.setStrokeWidth(8);
        needlePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Constructor used when the view is inflated from XML.
     */
    public SpeedGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }


    /**
     * super.draw is not called, so View's own background drawing is skipped and everything visible
     * comes from this method.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void draw(Canvas canvas) {
        // speedometer
        float Radius = getWidth()/2;
        // Long ticks run from smallRadius to Radius, short ones from middleRadius, and labels and
        // the needle base sit at textRadius. Integer division applies first: width 600 gives 300,
        // 290, 280 and 250.
        float middleRadius = Radius-10;
        float smallRadius = Radius-20;
        float textRadius = Radius-50;
        float centreX = getWidth()/2;
        // Centre sits 20 px above the bottom. With onMeasure's height of width/2 + 50, width 600
        // gives height 350, centreY 330 and the arc top at y 30.
        float centreY = (float)getHeight()-20;
        // tick marks along the arc, a long one with a label every 5 steps; labels count down by 10 from 50, then by 1 from 5
        int steps = 0;
        int textvalue = 5;
        int value = 50;
        for (int i = 0; i <= 50; i ++) {
                // The angle grows with i from the right side (cos 1); y values are subtracted
                // because canvas y grows downward.
                double angle = 0.06283186f * i;
                float cos = (float) Math.cos(angle);
                float sin = (float) Math.sin(angle);
                // steps resets on each long tick, so i = 0, 5, …, 50 give eleven long, labelled
                // ticks.
                if(steps==5||steps==0){
                    canvas.drawLine(centreX + (cos * smallRadius), centreY - (sin * smallRadius), centreX + (cos * Radius), centreY - (sin * Radius), tickPaint);
                    if(value>=10){
                        // Labels shift left by (50 − i) × 0.40, which is 20 px at i = 0 and
                        // nothing at i = 50, and drop 10 px.
                        canvas.drawText(value+"",centreX + (cos * textRadius)-(50 - i)* 0.40f,
                                centreY - (sin * textRadius)+10,tickPaint);
                        value=value-10;
                    }
                    else{
                        canvas.drawText(textvalue+"",centreX + (cos * textRadius)-(50 - i)* 0.40f,centreY - (sin * textRadius)+10,tickPaint);
                        textvalue=textvalue-1;
                    }
                    steps=0;
                }
                else{


                 canvas.drawLine(centreX + (cos * middleRadius), centreY - (sin * middleRadius), centreX + (cos * Radius), centreY - (sin * Radius), tickPaint);
                    }
                steps=steps+1;
        }



        // needle
        double doublespeed = scaleSpeed(speed);
        // Example: speed 10 scales to 30, which gives 30 / 50 = 0.6 and radians = π − 0.6π = 0.4π.
        // Speed 0 gives π, the left end.
        double pixelhSpeed = (float) (doublespeed / maxSpeed);
        double radians = Math.PI - ((Math.PI * pixelhSpeed));
        float needleCos = (float)Math.cos(radians);
        float needleSin = (float)Math.sin(radians);
        // The shaft runs from 20 px left of the centre out to the text radius.
        canvas.drawLine(centreX - 20,centreY,((needleCos * textRadius)+ centreX),
                centreY - (needleSin * textRadius), needlePaint);
        // Arrowhead: two base points at textRadius, π/60 on either side of the needle angle, with
        // the tip at smallRadius. The path closes back to the first point and is filled.
        double linekRadians = Math.PI/60;
        double startPointLeft = (radians + linekRadians);
        double startPointRight = (radians - linekRadians);
        Path path = new Path();
        path.reset();
        path.moveTo(((float)Math.cos(startPointLeft) * textRadius)+ centreX,centreY - ((float)Math.sin(startPointLeft) * textRadius));
        path.lineTo(((float)Math.cos(startPointRight) * textRadius)+ centreX,centreY - ((float)Math.sin(startPointRight) * textRadius));
        path.lineTo((needleCos * smallRadius)+ centreX,centreY - (needleSin * smallRadius));
        path.lineTo(((float)Math.cos(startPointLeft) * textRadius)+ centreX,centreY - ((float)Math.sin(startPointLeft) * textRadius));
        canvas.drawPath(path, needlePaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width spec decides the size; EXACTLY and AT_MOST both take the full offered
        // width.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // the arc takes half the width, with 50 px added below it
        int width = 0;
        int height = 0;
        if (widthMode == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = (int)(width/2);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = (int)(width/2);
        } else {
            width = 500;
            setMeasuredDimension(500, 250);
            height = (int)(width/2);
        }
        // For example, 600 px available gives 600 × 350. With no constraint, the final call gives
        // 500 × 300.
        height = height + 50;
        setMeasuredDimension(width,height);
    }

    /**
     * invalidate schedules a redraw; no clamping happens here, so values of 50 or more are pinned
     * later by scaleSpeed.
     */
    public void setValue(double value){
        this.speed=value;
        invalidate();
    }

    public void setSizeoftext(int sizeoftext){

    }
    /**
     * Maps a speed onto the 0–50 arc position. Each band goes on from where the band below it
     * ends and lands its upper bound on a mark: 5→25, 10→30, 20→35, 30→40 and 40→45, matching
     * labels 5, 10, 20, 30 and 40, so a faster speed never sits lower. Input of 50 or above
     * returns 50, the right end, and negative input gives a negative result.
     */
    public float scaleSpeed(double y) {
        float x;
        // Example: 13 falls in the "< 14" band, giving 32 − 0.5 = 31.5; 48 reaches the final
        // branch, giving 50 − 1 = 49. Adjacent bands give the same value at their shared edge, so
        // whether an edge uses < or <= doesn't change the result.
        if (y <= 5)
            x = (float) y * 5f;
        else if (y <= 10)
            x = 30f - (10 - (float) y);
        else if (y <= 12)
            x = 31f - (12 - (float) y) / 2;
        else if (y < 14)
            x = 32f - (14 - (float) y) / 2;
        else if (y < 16)
            x = 33f - (16 - (float) y) / 2;
        else if (y < 18)
            x = 34f - (18 - (float) y) / 2;
        else if (y < 20)
            x = 35f - (20 - (float) y) / 2;
        else if (y <= 22)
            x = 36f - (22 - (float) y) / 2;
        else if (y < 24)
            x = 37f - (24 - (float) y) / 2;
        else if (y < 26)
            x = 38f - (26 - (float) y) / 2;
        else if (y < 28)
            x = 39f - (28 - (float) y) / 2;
        else if (y < 30)
            x = 40f - (30 - (float) y) / 2;
        else if (y <= 32)
            x = 41f - (32 - (float) y) / 2;
        else if (y < 34)
            x = 42f - (34 - (float) y) / 2;
        else if (y < 36)
            x = 43f - (36 - (float) y) / 2;
        else if (y < 38)
            x = 44f - (38 - (float) y) / 2;
        else if (y < 40)
            x = 45f - (40 - (float) y) / 2;
        else if (y <= 42)
            x = 46f - (42 - (float) y) / 2;
        else if (y < 44)
            x = 47f - (44 - (float) y) / 2;
        else if (y < 46)
            x = 48f - (46 - (float) y) / 2;
        else if (y < 48)
            x = 49f - (48 - (float) y) / 2;
        else if (y >= 50)
            return 50;
        else
            x = 50f - (50 - (float) y) / 2;

        return x;
    }
}
