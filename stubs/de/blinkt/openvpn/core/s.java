// Stand-in for the OpenVPN engine's profile store (not the engine itself).
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class s {

    private static final Map<String, VpnProfile> profiles = new HashMap<>();
    private static VpnProfile connected;

    /** Saves the profile. */
    public static synchronized void b(Context context, VpnProfile profile) {
        profiles.put(profile.uuid, profile);
    }

    /** Marks the profile as the one connected. */
    public static synchronized void e(Context context, VpnProfile profile) {
        b(context, profile);
        connected = profile;
    }

    /** Marks none as connected. */
    public static synchronized void b(Context context) {
        connected = null;
    }

    static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
