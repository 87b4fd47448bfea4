/*
 * Fits one text label inside a rotated rectangle. createTextLabel measures the text and picks a
 * scale that fits the area. renderLabel draws the text at the rectangle's center with that scale,
 * limited by zoom and kept upright against a bias angle.
 */
package com.bradeto.mapapi.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bradeto.mapapi.shape.RotRect;

class TextLabelInfo implements LabelInfo {
    private String labelText;
    private float transX;
    private float transY;
    private float textX;
    private float textY;
    private float angleDegrees;
    private float textScale;
    private float textSize;
    private Paint textPaint;
    /**
     * Effective angles are kept within plus or minus this value by stepping twice it, 180 degrees.
     */
    private float halfSymAngleDeg = 90.0f;

    /**
     * Returns null for null or empty text, or when the measured bounds have zero width or height.
     * The text is measured at size 18, which is also set on the given paint kept for drawing. The
     * scale is the smaller of the two ratios: an area of 100 by 10 with bounds of 50 by 10 gives 2
     * and 1, so the scale is 1.
     */
    public static TextLabelInfo createTextLabel(String text, RotRect labelArea, Paint textPaint) {
        TextLabelInfo tla = null;

        if (text != null && text.length() != 0) {

            tla = new TextLabelInfo();
            tla.labelText = text;
            tla.transX = labelArea.getCenterX();
            tla.transY = labelArea.getCenterY();
            tla.angleDegrees = (float) Math.toDegrees(labelArea.getAngleRad());
            tla.textPaint = textPaint;

            tla.textSize = 18.0f;
            textPaint.setTextSize(tla.textSize);
            Rect bounds = new Rect();
            textPaint.getTextBounds(tla.labelText, 0, tla.labelText.length(), bounds);

            if(bounds.height() != 0 && bounds.width() != 0) {

                float xScale = labelArea.getWidth() / bounds.width();
                float yScale = labelArea.getHeight() / bounds.height();

                if (!(xScale > yScale)) {
                    yScale = xScale;
                }

                tla.textScale = yScale;
                tla.textX = 0.0f;
                tla.textY = bounds.height() / 2.0f;
            }
            else
            {
                tla = null;
            }
        }

        return tla;
    }

    public void renderLabel(Canvas canvas, float zoomScale, float biasAngleDeg)
    {
        // Skipped when the on-screen scale is below 0.4; above 1 it is capped to exactly 1.
        // Example: text scale 3 at zoom 0.5 gives 1.5, so 2 is used.
        float adjustedScale = textScale;

        if (!(adjustedScale * zoomScale < 0.4))
        {
            if (adjustedScale * zoomScale > 1.0f)
            {
                adjustedScale = 1.0f / zoomScale;
            }

            canvas.save();

            float renderAngle = angleDegrees;

            if(biasAngleDeg != 0.0f)
            {
                // Flip the label by half turns so the text stays upright under the bias angle
                float effectiveAngle;

                // Example: angle 80 with bias 30 gives 110, above 90, so one step takes the
                // effective angle to -70 and the drawn angle to -100.
                for(effectiveAngle = (renderAngle + biasAngleDeg); effectiveAngle > halfSymAngleDeg;
                    effectiveAngle -= (2.0f * halfSymAngleDeg))
                {
                    renderAngle -= (2.0f * halfSymAngleDeg);
                }

                for(; effectiveAngle < -halfSymAngleDeg;
                    effectiveAngle += (2.0f * halfSymAngleDeg))
                {
                    renderAngle += (2.0f * halfSymAngleDeg);
                }
            }

            // Translating, then scaling, then rotating turns the text about the label center; save
            // and restore keep these changes from reaching later drawing.
            canvas.translate(transX, transY);
            canvas.scale(adjustedScale, adjustedScale);
            canvas.rotate(renderAngle);
            canvas.drawText(labelText, textX, textY, textPaint);
            canvas.restore();
        }
    }
}
