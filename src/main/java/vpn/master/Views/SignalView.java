/*
 * Shows a level from 1 to 5 with five bars: the bars at or below the level get a level-specific
 * color and the rest turn light grey. setSignal first paints all five bars with the level color
 * through setColor and only then greys the upper bars, so the order of those calls decides the
 * result. Bars are only ever set VISIBLE, never hidden. A bar above the level therefore keeps
 * whatever visibility it already had, and its grey color is what marks it inactive.
 */
package vpn.master.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import vpn_master.fast.free.unlimited.unblock.hotspot_shield.turbo_vpn.R;

// This view holds 5 signal bars, and adds tints depends on the signal level
// User can set the signal level by calling setSignal() function
public class SignalView extends RelativeLayout {

    /**
     * Kept so that setSignal can look up color resources after construction.
     */
    private Context context;
    private View rootView;
    private View signalBar1;
    private View signalBar2;
    private View signalBar3;
    private View signalBar4;
    private View signalBar5;

    /**
     * This is the only constructor, and it takes an AttributeSet. Inflating with this view as the
     * root attaches the layout's bars as its children and returns this view, so rootView is the
     * SignalView itself and the lookups below search its own children.
     */
    public SignalView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Set current context
        this.context = context;
        // Inflate layout form xml resource
        rootView = inflater.inflate(R.layout.signal_layout, this);

        // Bind views
        signalBar1 = (View) rootView.findViewById(R.id.signal_1);
        signalBar2 = (View) rootView.findViewById(R.id.signal_2);
        signalBar3 = (View) rootView.findViewById(R.id.signal_3);
        signalBar4 = (View) rootView.findViewById(R.id.signal_4);
        signalBar5 = (View) rootView.findViewById(R.id.signal_5);
    }

    // Set the color of signal bars
    private void setColor(int color){
        // Paints all five bars, including the ones the caller greys afterwards, so any grey must
        // be applied after this call.
        signalBar1.setBackgroundColor(color);
        signalBar2.setBackgroundColor(color);
        signalBar3.setBackgroundColor(color);
        signalBar4.setBackgroundColor(color);
        signalBar5.setBackgroundColor(color);
    }

    // Change the color and the number of signal bars
    public void setSignal(int signal){
        // Any value outside 2 to 5, such as 0, a negative number or 6, falls to the default branch
        // and colors one bar. Example: setSignal(3) colors bars 1 to 3 with signal_3, greys bar 4
        // inside its case, then greys bar 5 after the switch.
        switch (signal){
            // Full signal
            case 5:
                // Show all signals
                signalBar1.setVisibility(VISIBLE);
                signalBar2.setVisibility(VISIBLE);
                signalBar3.setVisibility(VISIBLE);
                signalBar4.setVisibility(VISIBLE);
                signalBar5.setVisibility(VISIBLE);

                // Set color
                setColor(context.getResources().getColor(R.color.signal_5));
                // Bar 5 keeps the signal color
                return;

            // Rich signal
            case 4:
                // Show 4 signals
                signalBar1.setVisibility(VISIBLE);
                signalBar2.setVisibility(VISIBLE);
                signalBar3.setVisibility(VISIBLE);
                signalBar4.setVisibility(VISIBLE);

                // Set color
                setColor(context.getResources().getColor(R.color.signal_4));
                // Leaving by break rather than return lets the code after the switch grey bar 5.
                // Only level 5 skips that step.
                break;

            // Medium signal
            case 3:
                // Show 3 signals
                signalBar1.setVisibility(VISIBLE);
                signalBar2.setVisibility(VISIBLE);
                signalBar3.setVisibility(VISIBLE);

                // Set color
                setColor(context.getResources().getColor(R.color.signal_3));
                // set bar4 as grey
                signalBar4.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));
                break;

            // Low signal
            case 2:
                // Show 2 signals
                signalBar1.setVisibility(VISIBLE);
                signalBar2.setVisibility(VISIBLE);

                // Set color
                setColor(context.getResources().getColor(R.color.signal_2));
                // set bar 3, 4 as grey
                signalBar3.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));
                signalBar4.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));
                break;

            // Bad signal
            default:
                // Show 1 signal
                signalBar1.setVisibility(VISIBLE);

                // Set color
                setColor(context.getResources().getColor(R.color.signal_1));
                // Set bar 2, 3, 4 as grey
                signalBar2.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));
                signalBar3.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));
                signalBar4.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));
                break;
        }
        // set bar 5 as grey
        signalBar5.setBackgroundColor(context.getResources().getColor(R.color.lightGrey));
    }
}
