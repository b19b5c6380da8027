// Stand-in for the OpenVPN engine's status hub (not the engine itself): the last state, its
// listeners and the byte counts.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public interface StateListener {
        /**
         * Never called here.
         */
        void setConnectedVPN(String uuid);

        void updateState(String state, String msg, int resId, ConnectionStatus level);
    }

    public interface ByteCountListener {
        /** Totals and the differences over the last report interval of two seconds. */
        void updateByteCount(long totalIn, long totalOut, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long totalIn;
    private static long totalOut;

    public static void addStateListener(StateListener listener) {
        // Unlike the engine, a new listener is not sent the last state at once and may be added
        // twice.
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        // Unlike the engine, adding a listener does not report the current totals to it at once.
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    /** Records a state and tells the listeners. */
    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        synchronized (VpnStatus.class) {
            lastState = state;
            lastLevel = level;
        }
        for (StateListener listener : stateListeners) {
            listener.updateState(state, msg, resId, level);
        }
    }

    /** Whether a VPN is connecting or connected. */
    public static synchronized boolean isVPNActive() {
        return lastLevel == ConnectionStatus.LEVEL_CONNECTING || lastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    /** The last state's name. */
    public static synchronized String getLastState() {
        return lastState;
    }

    /** The engine reports the bytes moved so far. */
    public static void updateByteCount(long in, long out) {
        long diffIn, diffOut;
        synchronized (VpnStatus.class) {
            diffIn = in - totalIn;
            diffOut = out - totalOut;
            totalIn = in;
            totalOut = out;
        }
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    public static void logError(int resId) {
        Log.e("VpnStatus", "error string " + resId);
    }

    public static void logException(Exception e) {
        Log.e("VpnStatus", "exception", e);
    }
}
