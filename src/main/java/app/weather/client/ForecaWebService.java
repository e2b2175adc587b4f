/*
 * Declares the Retrofit endpoints for Foreca: a streamed tile image addressed by zoom, x, y, time
 * and layer id, the capabilities document, and a token request that sends user and password as
 * query parameters. Tile and capabilities calls carry the bearer header that ForecaSession builds.
 */
package app.weather.client;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;

/**
 * Contains methods to interact with Foreca APIs.
 */
public interface ForecaWebService {

    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}") // id = layer id
    @Streaming
    Call<ResponseBody> getTile(
            @Path("z") int z,
            @Path("x") int x,
            @Path("y") int y,
            @Path("time") String time,
            @Path("id") int id,
            @Header("Authorization") String authHeader);

    @GET("api/v1/capabilities")
    Call<CapabilitiesData> getCapabilities(@Header("Authorization") String authHeader);

    @POST("authorize/token")
    Call<AuthenticationData> authorize(
            @Query("user") String user,
            @Query("password") String password);

}
