/*
 * Performs the three Foreca HTTP calls synchronously through a Retrofit service built over the
 * shared OkHttp client with a kotlinx JSON converter. Authentication and capabilities return the
 * parsed body, which Retrofit leaves null for non-2xx responses. Tile requests have three
 * outcomes: the response bytes on success, an empty array for HTTP 400, and null for any other
 * failure. A 400 body is also checked for a known date-format error, which is logged and reported.
 */
package app.weather.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import com.jakewharton.retrofit2.converter.kotlinx.serialization.KotlinSerializationConverterFactory;
import kotlinx.serialization.json.Json;

import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;

import app.logging.Logger;
import support.core.CrashReporter;
import s.a.download.DownloadLoader;

/**
 * Implementation that uses Retrofit library to interact with Foreca API.
 */
public final class ForecaWebClient {

    private static final String TAG = "ForecaRetrofitWebClient";

    private static final String TILE_TAG = "YoRadar::ForecaWebClient";

    private ForecaWebService service;

    public ForecaWebClient(String baseUrl) {
        MediaType mediaType = MediaType.parse("application/json");
        if (mediaType == null) {
            throw new IllegalStateException("Required value was null.");
        }

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        // Token and capabilities bodies are parsed with the default kotlinx Json configuration.
        builder.addConverterFactory(KotlinSerializationConverterFactory.create(Json.Default, mediaType));
        // Reusing the shared client gives these calls its connection pool and settings; if no
        // client is available, construction stops with an exception.
        OkHttpClient client = DownloadLoader.getSharedHttpClient();
        if (client == null) {
            throw new IllegalStateException("Required value was null.");
        }
        builder.client(client);
        Retrofit retrofit = builder.build();

        service = retrofit.create(ForecaWebService.class);
    }

    public final AuthenticationData authenticate(String login, String password) throws IOException {
        Call<AuthenticationData> call = service.authorize(login, password);
        if (call == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // execute() blocks until the response arrives and throws IOException on network failure; a
        // non-2xx status instead yields a null body.
        Response<AuthenticationData> response = call.execute();
        Logger.log(TAG, "authenticate: resp code=" + response.code());
        return response.body();
    }

    /**
     * @throws IOException
     */
    public final CapabilitiesData getCapabilities(String authHeader) throws IOException {
        Call<CapabilitiesData> call = service.getCapabilities(authHeader);
        if (call == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Logger.log(TAG, "getCapabilities: " + call.request().url());
        Response<CapabilitiesData> response = call.execute();
        Logger.log(TAG, "getCapabilities: resp code=" + response.code());
        return response.body();
    }

    /**
     * @throws IOException
     */
    public final byte[] getTile(int z, int x, int y, String requestTimeString, int radarLayerId,
                                String authHeaderValue) throws IOException {
        Call<ResponseBody> call = service.getTile(z, x, y, requestTimeString, radarLayerId, authHeaderValue);
        if (call == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Logger.log(TILE_TAG, "getTile: " + call.request().url());
        Response<ResponseBody> response = call.execute();
        String requestInfo = "x=" + x + ", y=" + y + ", z=" + z + ", id=" + radarLayerId + "  " + requestTimeString;
        Logger.log(TILE_TAG, "getTile: resp code=" + response.code() + " for " + requestInfo);

        ResponseBody body = response.body();

        // The whole tile is read into memory here; because of @Streaming, the body is not buffered
        // before this call.
        if (response.isSuccessful() && body != null) {
            return body.bytes();
        } else if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
            return handleTileErrorResponse(call.request(), response);
        }

        ResponseBody error = response.errorBody();
        // Any other status, or a success with no body, ends here and yields null.
        Logger.log(TILE_TAG, "getTile: error=" + (error == null ? "" : error));
        return null;
    }

    private byte[] handleTileErrorResponse(Request request, Response<ResponseBody> response) throws IOException {
        if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
            ResponseBody error = response.errorBody();
            if (error != null) {
                // The error body is fully consumed before decoding, and an OkHttp body can be read
                // only once.
                byte[] data = error.bytes();

                // content can be null or invalid
                String text = bytesToString(data);

                // check that known error message appears
                if (text != null && text.contains("Invalid date format")) {
                    // log & track
                    Logger.errorLogger.log(TAG, "handleTileErrorResponse: url=" + request.url() + ", " + text);

                    CrashReporter.report(new IllegalArgumentException(text));
                }
            }
        }
        // return empty tile
        return new byte[0];
    }

    private String bytesToString(byte[] data) {
        String text = null;
        try {
            // Any exception during decoding leaves text null, which the caller's null check
            // covers.
            text = new String(data, StandardCharsets.UTF_8);
        } catch (Exception ignore) {
            //  noop
        }

        return text;
    }
}
