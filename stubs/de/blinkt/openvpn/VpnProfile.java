// Stand-in for the OpenVPN engine's profile (not the engine itself): what a config gave and what the
// app sets before it connects.
package de.blinkt.openvpn;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import vpn_master.fast.free.unlimited.unblock.hotspot_shield.turbo_vpn.R;

public class VpnProfile {

    public final String uuid = UUID.randomUUID().toString();
    public String mName;
    public String mUsername;
    public String mPassword;
    /** Package of the app that made the profile. */
    public String mProfileCreator;
    /** Packages allowed through the VPN. */
    public Set<String> mAllowedAppsVpn = new HashSet<>();
    public String remoteHost;
    public String remotePort = "1194";
    public String protocol = "udp";

    /** Checks that the profile can connect: R.string.no_error_found, else what is missing. */
    public int checkProfile(Context context) {
        // Only a missing remote host is reported; the engine's check also covers keys,
        // certificates and other settings.
        if (remoteHost == null) {
            return R.string.no_remote_defined;
        }
        return R.string.no_error_found;
    }
}
