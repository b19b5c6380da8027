package vpn.master.api;

import g.b.f_2;

import retrofit2.Call;
import retrofit2.http.Path;

import vpn.master.model.ServerResponse;

public interface ServerApi {

    @f_2(a = "v2/servers")
    Call<ServerResponse> getServers();

    @f_2(a = "v2/server/{id}")
    Call<ServerResponse> getServer(@Path("id") String id);

    @f_2(a = "speedtest")
    Call<ServerResponse> getSpeedtest();
}
