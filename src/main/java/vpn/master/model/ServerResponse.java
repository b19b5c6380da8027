/*
 * Gson maps the API's JSON reply onto this class: a success flag plus a data object holding either
 * a server list or a single server. Any key missing from the JSON leaves its field null or false.
 */
package vpn.master.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ServerResponse implements Serializable {

    @Expose
    @SerializedName("success")
    private boolean success;
    @Expose
    @SerializedName("data")
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    public Data getData() {
        return data;
    }

    public static class Data implements Serializable {

        @Expose
        @SerializedName("servers")
        private List<ServerInfo> servers;
        @Expose
        @SerializedName("server")
        private ServerInfo server;

        public List<ServerInfo> getServers() {
            return servers;
        }

        public ServerInfo getServer() {
            return server;
        }
    }
}
