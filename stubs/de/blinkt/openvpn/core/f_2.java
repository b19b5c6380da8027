// Stand-in for the OpenVPN engine's service interface (not the engine itself).
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface f_2 {

    /** Stops the VPN. */
    boolean b(boolean replaceConnection) throws RemoteException;

    abstract class a_2 extends Binder implements f_2 {
        /** The f_2 behind a binder, null for null. */
        public static f_2 a(IBinder binder) {
            return binder instanceof f_2 ? (f_2) binder : null;
        }
    }
}
