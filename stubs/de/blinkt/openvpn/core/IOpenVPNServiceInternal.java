// Stand-in for the OpenVPN engine's service interface (not the engine itself).
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal {

    /** Stops the VPN. */
    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        /** The IOpenVPNServiceInternal behind a binder, null for null. */
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            // Remote binders give null, not an AIDL proxy.
            return binder instanceof IOpenVPNServiceInternal ? (IOpenVPNServiceInternal) binder : null;
        }
    }
}
