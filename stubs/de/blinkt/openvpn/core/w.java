// Stand-in for the OpenVPN engine's status hub (not the engine itself): the last state, its
// listeners and the byte counts.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class w {

    public interface d_2 {
        void a(String state);

        void a(String state, String msg, int resId, ConnectionStatus level);
    }

    public interface a_2 {
        /** Totals and the differences over the last report interval of two seconds. */
        void a(long totalIn, long totalOut, long diffIn, long diffOut);
    }

    private static final List<d_2> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<a_2> byteCountListeners = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long totalIn;
    private static long totalOut;

    public static void a(d_2 listener) {
        stateListeners.add(listener);
    }

    public static void b(d_2 listener) {
        stateListeners.remove(listener);
    }

    public static void a(a_2 listener) {
        byteCountListeners.add(listener);
    }

    public static void b(a_2 listener) {
        byteCountListeners.remove(listener);
    }

    /** Records a state and tells the listeners. */
    public static void a(String state, String msg, int resId, ConnectionStatus level) {
        synchronized (w.class) {
            lastState = state;
            lastLevel = level;
        }
        for (d_2 listener : stateListeners) {
            listener.a(state, msg, resId, level);
        }
    }

    /** Whether a VPN is connecting or connected. */
    public static synchronized boolean a() {
        return lastLevel == ConnectionStatus.LEVEL_CONNECTING || lastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    /** The last state's name. */
    public static synchronized String b() {
        return lastState;
    }

    /** The engine reports the bytes moved so far. */
    public static void a(long in, long out) {
        long diffIn, diffOut;
        synchronized (w.class) {
            diffIn = in - totalIn;
            diffOut = out - totalOut;
            totalIn = in;
            totalOut = out;
        }
        for (a_2 listener : byteCountListeners) {
            listener.a(in, out, diffIn, diffOut);
        }
    }

    public static void a(int resId) {
        Log.e("VpnStatus", "error string " + resId);
    }

    public static void a(Exception e) {
        Log.e("VpnStatus", "exception", e);
    }
}
