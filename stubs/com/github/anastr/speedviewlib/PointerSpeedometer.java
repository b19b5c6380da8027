// Stand-in for the speedometer view library: a needle over a half dial, 0 to 100 Mbit/s.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PointerSpeedometer extends View {

    private static final float MAX_SPEED = 100;
    private final Paint needle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float speed;

    public PointerSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        needle.setColor(Color.WHITE);
        needle.setStrokeWidth(6);
    }

    /** Moves the needle to that speed. */
    public void speedTo(float speed) {
        // Jumps straight to the clamped speed, where the library's speedTo animates the needle.
        this.speed = Math.max(0, Math.min(MAX_SPEED, speed));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double angle = Math.PI * (1 - speed / MAX_SPEED);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, length = Math.min(cx, cy);
        canvas.drawLine(cx, cy, cx + (float) (length * Math.cos(angle)), cy - (float) (length * Math.sin(angle)), needle);
    }
}
