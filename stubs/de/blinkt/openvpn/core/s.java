// Stand-in for the OpenVPN engine's profile store (not the engine itself).
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.a_2;

public class s {

    private static final Map<String, a_2> profiles = new HashMap<>();
    private static a_2 connected;

    /** Saves the profile. */
    public static synchronized void b(Context context, a_2 profile) {
        profiles.put(profile.uuid, profile);
    }

    /** Marks the profile as the one connected. */
    public static synchronized void e(Context context, a_2 profile) {
        b(context, profile);
        connected = profile;
    }

    /** Marks none as connected. */
    public static synchronized void b(Context context) {
        connected = null;
    }

    static synchronized a_2 get(String uuid) {
        return profiles.get(uuid);
    }
}
