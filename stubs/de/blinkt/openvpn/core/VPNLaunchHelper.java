// Stand-in for the OpenVPN engine's launch helper (not the engine itself).
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {

    /** Starts OpenVPNService for the profile. */
    public static void startOpenVpn(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE, profile.uuid);
        context.startService(intent);
    }
}
