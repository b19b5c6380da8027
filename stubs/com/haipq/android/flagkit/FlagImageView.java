// Stand-in for the flag view library: the flag art is missing, so every country shows one
// placeholder image, described by its country code.
package com.haipq.android.flagkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import vpn_master.fast.free.unlimited.unblock.hotspot_shield.turbo_vpn.R;

public class FlagImageView extends ImageView {

    public FlagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the flag of the country with that ISO code. */
    public void setCountryCode(String countryCode) {
        setImageResource(R.drawable.flag_placeholder);
        setContentDescription(countryCode);
    }
}
