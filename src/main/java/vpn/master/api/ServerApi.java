/*
 * Declares three GET requests that are resolved against the Retrofit base URL, each parsed into a
 * ServerResponse; getServer puts its id argument into the path segment.
 */
package vpn.master.api;

import retrofit2.http.GET;

import retrofit2.Call;
import retrofit2.http.Path;

import vpn.master.model.ServerResponse;

public interface ServerApi {

    @GET("v2/servers")
    Call<ServerResponse> getServers();

    @GET("v2/server/{id}")
    Call<ServerResponse> getServer(@Path("id") String id);

    @GET("speedtest")
    Call<ServerResponse> getSpeedTestServer();
}
