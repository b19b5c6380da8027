/*
 * Paints a white layer over the whole view, with a transparent half-disc cut into the middle of
 * its top edge. onMeasure records the size the parent passes in. onDraw then builds an offscreen
 * bitmap at that size, fills it white, clears a circle centered on the top edge and copies the
 * result to the screen. The bitmap is rebuilt only when the recorded size changes.
 */
package vpn.master.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import vpn_master.fast.free.unlimited.unblock.hotspot_shield.turbo_vpn.R;

public class CycleHoleInView extends RelativeLayout {

    private Paint bitmapPaint;
    private Paint clearPaint;
    private Paint overlayPaint;
    private int holeRadius;
    private int viewWidth;
    private int viewHeight;
    private Canvas holeCanvas;
    private Bitmap holeBitmap;

    // Constructor
    public CycleHoleInView(Context context) {
        super(context);
        bitmapPaint = new Paint();
        clearPaint = new Paint();
        overlayPaint = new Paint();
        // This value is only a placeholder: initPaints, called next, replaces it with a radius
        // scaled to the screen density.
        holeRadius = 165;
        initPaints(context);
    }

    // Constructor with attributes
    public CycleHoleInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bitmapPaint = new Paint();
        clearPaint = new Paint();
        overlayPaint = new Paint();
        holeRadius = 165;
        initPaints(context);
    }

    // Initialize paint
    private void initPaints(Context context) {
        clearPaint.setColor(getResources().getColor(android.R.color.transparent));
        // CLEAR mode makes every pixel the circle covers fully transparent in the offscreen
        // bitmap, so the hole is empty rather than painted a color.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        overlayPaint.setColor(getResources().getColor(R.color.white));
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Converts 64 dp to pixels. At densityDpi 480 the radius is 480 / 160 * 64 = 192 px, and
        // at 160 it is 64 px.
        holeRadius = (int) (metrics.densityDpi / 160f * 64);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Create bitmap, canvas and add paint, again whenever the view was measured at another size
        if (holeBitmap == null || holeBitmap.getWidth() != viewWidth || holeBitmap.getHeight() != viewHeight) {
            holeBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            holeCanvas = new Canvas(holeBitmap);
            holeCanvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
            // The center sits at y = 0, so only the lower half of the circle falls inside the
            // bitmap.
            holeCanvas.drawCircle(viewWidth / 2, 0, holeRadius, clearPaint);
        }

        canvas.drawBitmap(holeBitmap, 0, 0, bitmapPaint);
    }

    // Measure view
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(viewWidth, viewHeight);

        // Lets RelativeLayout measure its children. Its own measured size then replaces the one
        // set above, while viewWidth and viewHeight keep the raw spec sizes used for the bitmap.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
