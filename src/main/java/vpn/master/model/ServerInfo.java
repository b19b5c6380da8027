/*
 * Holds one server entry as Gson fills it from JSON, with each field read from the key named in
 * its SerializedName. It implements Serializable, and apart from the selected flag it is only
 * read, through getters.
 */
package vpn.master.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServerInfo implements Serializable {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("country")
    private String country;
    /**
     * A boxed Integer, so it stays null when the key is missing, and unboxing the result of
     * getClients() then throws NullPointerException.
     */
    @Expose
    @SerializedName("clients")
    private Integer clients;
    @Expose
    @SerializedName("config")
    private String config;
    @Expose
    @SerializedName("username")
    private String username;
    @Expose
    @SerializedName("password")
    private String password;
    /**
     * latency, capacity and distance start at these defaults, which remain when Gson builds the
     * object through the implicit no-argument constructor and the key is absent.
     */
    @Expose
    @SerializedName("latency")
    private String latency = "0";
    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("ip")
    private String ip;
    @Expose
    @SerializedName("capacity")
    private int capacity = 0;
    @Expose
    @SerializedName("torrent")
    private int torrent;
    @Expose
    @SerializedName("distance")
    private float distance = 0.0f;
    @Expose
    @SerializedName("url")
    private String url;

    /**
     * A local flag with no JSON key of its own, changed only through setSelected.
     */
    private boolean selected = false;

    public String getName() {
        return name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCountry() {
        return country;
    }

    public Integer getClients() {
        return clients;
    }

    public String getConfig() {
        return config;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getLatency() {
        return latency;
    }

    public int getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getTorrent() {
        return torrent;
    }

    public float getDistance() {
        return distance;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSelected() {
        return selected;
    }
}
