/*
 * Draws the loading spinner's arc as a white, partly transparent, anti-aliased stroke 2 px wide,
 * since Math.round(1.5f) is 2.
 */
package com.fyber.ui.loading;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class ArcSpinnerDrawable extends Drawable {
    private Paint paint = new Paint();

    public ArcSpinnerDrawable() {
        this.paint.setColor(Color.WHITE);
        this.paint.setAntiAlias(true);
        // 178 of 255 gives roughly 70% opacity over the white colour.
        this.paint.setAlpha(178);
        this.paint.setStrokeWidth(Math.round(1.5f));
        this.paint.setStyle(Paint.Style.STROKE);
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        // Starts at -90 degrees, the top of the bounds, and sweeps 320 degrees counter-clockwise,
        // leaving a 40 degree gap; useCenter false draws an open arc, not a wedge.
        canvas.drawArc(new RectF(getBounds()), -90.0f, -320.0f, false, this.paint);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * Ignored, as is setColorFilter, so the paint set in the constructor is always used.
     */
    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int alpha) {
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
