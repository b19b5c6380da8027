// Stand-in for the OpenVPN engine's Application (not the engine itself): it initialises Hawk and
// hands on the server link.
package de.blinkt.openvpn.core;

import android.app.Application;

import com.orhanobut.hawk.Hawk;

import vpn.master.Native.App;

public class ICSOpenVPNApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Hawk.init(this).build();
    }

    /** The API's base URL. */
    public static String getServerLink() {
        return App.ServerLink();
    }
}
