// Stand-in for the OpenVPN engine's profile store (not the engine itself).
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static final Map<String, VpnProfile> profiles = new HashMap<>();
    private static VpnProfile connected;

    /** Saves the profile. */
    public static synchronized void saveProfile(Context context, VpnProfile profile) {
        // Kept in memory only and lost with the process, whereas the engine writes profiles to its
        // preferences.
        profiles.put(profile.uuid, profile);
    }

    /** Marks the profile as the one connected. */
    public static synchronized void setConnectedVpnProfile(Context context, VpnProfile profile) {
        saveProfile(context, profile);
        connected = profile;
    }

    /** Marks none as connected. */
    public static synchronized void setConnectedVpnProfileDisconnected(Context context) {
        connected = null;
    }

    static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
