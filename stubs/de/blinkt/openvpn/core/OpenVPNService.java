// Stand-in for the OpenVPN engine's service (not the engine itself): it reports the states of a
// connection; the tunnel is the device's part and is not built.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.IBinder;

import java.util.Locale;

import de.blinkt.openvpn.VpnProfile;
import vpn_master.fast.free.unlimited.unblock.hotspot_shield.turbo_vpn.R;

public class OpenVPNService extends VpnService {

    static final String EXTRA_PROFILE = "de.blinkt.openvpn.PROFILE_UUID";

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            VpnStatus.updateStateString("NOPROCESS", "", R.string.connect, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(EXTRA_PROFILE));
        if (profile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        VpnStatus.updateStateString("CONNECTING", profile.remoteHost, R.string.connecting, ConnectionStatus.LEVEL_CONNECTING);
        // CONNECTED follows at once; no tunnel or byte counts ever come.
        VpnStatus.updateStateString("CONNECTED", profile.remoteHost, R.string.connected, ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Formats a byte count, or a speed when perSecond is set. */
    public static String humanReadableByteCount(long bytes, boolean perSecond, Resources res) {
        String[] units = {"B", "kB", "MB", "GB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        String text = unit == 0 ? bytes + " B" : String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
        // Speeds stay bytes per second in base 1024, and res goes unused; the engine's version
        // gives bits in base 1000 from res strings.
        return perSecond ? text + "/s" : text;
    }
}
