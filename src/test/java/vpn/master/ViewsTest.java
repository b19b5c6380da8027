/*
 * Checks the two custom views by what they output: SignalView's bar colours at each level, and the
 * pixels CycleHoleInView draws into a 400 by 400 bitmap.
 */
package vpn.master;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import vpn.master.Views.CycleHoleInView;
import vpn.master.Views.SignalView;
import vpn_master.fast.free.unlimited.unblock.hotspot_shield.turbo_vpn.R;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signalViewTintsTheBarsOfItsLevelAndGreysTheRest() {
        SignalView view = new SignalView(context, null);
        int[] bars = {R.id.signal_1, R.id.signal_2, R.id.signal_3, R.id.signal_4, R.id.signal_5};
        int[] colors = {R.color.signal_1, R.color.signal_2, R.color.signal_3, R.color.signal_4, R.color.signal_5};
        // Level n tints bars 1 to n with colour n and greys the rest; at level 3, bars 1 to 3 are
        // signal_3 and bars 4 and 5 are lightGrey. Counting down from 5 also checks that bars
        // tinted at a higher level get greyed.
        for (int level = 5; level >= 1; level--) {
            view.setSignal(level);
            for (int bar = 0; bar < 5; bar++) {
                int expected = context.getColor(bar < level ? colors[level - 1] : R.color.lightGrey);
                assertEquals("level " + level + " bar " + (bar + 1), expected,
                        ((ColorDrawable) view.findViewById(bars[bar]).getBackground()).getColor());
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cycleHoleInViewDrawsAWhiteOverlayWithAHoleAtTheTopCentre() {
        CycleHoleInView view = new CycleHoleInView(context);
        int size = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        // An exact 400 px measure and layout give the view its size before it is drawn.
        view.measure(size, size);
        view.layout(0, 0, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // (200, 10) lies inside the hole near the top centre; a corner and the bottom edge stay
        // white.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(200, 10));
        assertEquals(Color.WHITE, bitmap.getPixel(5, 5));
        assertEquals(Color.WHITE, bitmap.getPixel(200, 399));
    }
}
