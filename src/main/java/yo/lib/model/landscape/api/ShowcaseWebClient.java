/*
 * Fetches the landscape showcase from the landscape server through Retrofit and returns either the
 * raw JSON together with the parsed ServerShowcaseInfo, or just the parsed version data. Both
 * request methods check the same gates in the same order: the bundled asset when the test flag is
 * set, then the internet-access lock, then the network check, and only then a blocking HTTP call.
 * Every failure ends as a null return, so callers cannot tell the cause apart except through the
 * log. This covers a lock, no network, a non-success code, an empty body and bad JSON.
 */
package yo.lib.model.landscape.api;

import android.content.Context;

import com.google.android.gms.common.util.IOUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rs.lib.util.Utils;

import support.core.CrashReporter;
import s.a.download.DownloadLoader;
import s.a.download.InternetAccess;
import app.core.RsSystemContext;
import app.core.AppConfig;

import yo.lib.model.landscape.api.model.ServerShowcaseInfo;
import yo.lib.model.server.YoServer;

public class ShowcaseWebClient {
    /**
     * Built once in the constructor and shared by both request methods.
     */
    private final ShowcaseWebService myShowcaseWebService;
    private Context myContext;
    /**
     * When true, both request methods answer from the bundled asset and skip the lock, network and
     * HTTP steps.
     */
    private boolean myTestIsUsingMock = false;
    public static final String LOG_TAG = "ShowcaseWebClient";

    /**
     * RsSystemContext must already hold a context, since it is kept here for reading assets.
     */
    public ShowcaseWebClient() {
        this.myContext = RsSystemContext.getInstance().getContext();

        Retrofit.Builder builder = new Retrofit.Builder();
        // Relative endpoint paths resolve against this base, and the trailing slash keeps "/api"
        // in the result: a server URL S with the "showcase" endpoint gives S/api/showcase.
        builder.baseUrl(YoServer.geti().getLandscapeServerUrl() + "/api/");
        builder.addConverterFactory(GsonConverterFactory.create());
        // Uses the download module's shared HTTP client, so its connection pool and settings also
        // apply to these calls.
        builder.client(DownloadLoader.getSharedHttpClient());

        Retrofit retrofit = builder.build();
        this.myShowcaseWebService = retrofit.create(ShowcaseWebService.class);
    }

    /**
     * Reads showcase/showcase.json from the app assets and parses it the same way a server body is
     * parsed; returns null when the asset cannot be read.
     */
    private ShowcaseResponseWrapper buildMockShowcase() {
        byte[] buffer;
        try {
            InputStream is = this.myContext.getAssets().open("showcase/showcase.json");
            buffer = IOUtils.toByteArray(is);
            // Decodes with the platform default charset, unlike the explicit UTF-8 used for server
            // bodies.
            String jsonString = new String(buffer);
            ServerShowcaseInfo showcase = new Gson().fromJson(jsonString, ServerShowcaseInfo.class);
            return new ShowcaseResponseWrapper(jsonString, showcase);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Keeps the exact response text next to the parsed object, so the caller can store the raw
     * JSON.
     */
    private ShowcaseResponseWrapper buildShowcaseWrapper(ResponseBody body) throws IOException {
        byte[] bytes = body.bytes();
        String json = new String(bytes, "utf-8");
        // Gson returns null for an empty body, which is the case handled below.
        ServerShowcaseInfo showcaseInfo = new Gson().fromJson(json, ServerShowcaseInfo.class);
        Utils.assertNotNull(showcaseInfo, "Showcase null");
        if (showcaseInfo != null) {
            return new ShowcaseResponseWrapper(json, showcaseInfo);
        }
        // An empty body is reported with its text and then turned into an IOException, which
        // requestShowcase catches and maps to null.
        CrashReporter.report("showcaseString", json);
        CrashReporter.report(new IllegalStateException("Showcase null"));
        throw new IOException("Showcase null");
    }

    /**
     * Downloads the full showcase as a raw body and blocks the calling thread while the request
     * runs.
     */
    public ShowcaseResponseWrapper requestShowcase() {
        Call<ResponseBody> body = this.myShowcaseWebService.getShowcase();
        // The call is built before any gate only so its URL can be logged; it is executed at most
        // once, further down.
        Request request = body.request();
        AppConfig.logInfo(LOG_TAG, "requestShowcase: %s", request.url());
        if (this.myTestIsUsingMock) {
            return buildMockShowcase();
        }
        if (InternetAccess.isAccessLocked()) {
            AppConfig.logWarning(LOG_TAG, "requestShowcase: InternetAccessLock");
            return null;
        }
        if (!RsSystemContext.getInstance().isNetworkAvailable()) {
            AppConfig.logWarning(LOG_TAG, "requestShowcase: NOT connected");
            return null;
        }
        try {
            // Synchronous execution; a Call can be executed only once, so each request method
            // builds a fresh one.
            Response<ResponseBody> response = body.execute();
            AppConfig.logInfo(LOG_TAG, "requestShowcase: resp code=%d", response.code());
            // Any non-2xx code yields null without the body being read.
            if (!response.isSuccessful()) {
                return null;
            }
            AppConfig.logWarning(LOG_TAG, "requestShowcase: resp body");
            ResponseBody showcaseResponseBody = response.body();
            if (showcaseResponseBody == null) {
                return null;
            }
            return buildShowcaseWrapper(showcaseResponseBody);
        } catch (JsonSyntaxException e) {
            AppConfig.logWarning(LOG_TAG, "requestShowcase: NON-json response body");
            e.printStackTrace();
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            return null;
        } catch (SecurityException e3) {
            AppConfig.logException(e3);
            return null;
        }
    }

    /**
     * Asks only for version data, using the version_only query flag; the Gson converter parses the
     * body straight into ServerShowcaseInfo.
     */
    public ServerShowcaseInfo requestShowcaseVersion() {
        Call<ServerShowcaseInfo> body = this.myShowcaseWebService.getShowcase(true);
        Request request = body.request();
        AppConfig.logInfo(LOG_TAG, "requestShowcaseVersion: %s", request.url());
        if (this.myTestIsUsingMock) {
            return buildMockShowcase().getShowcase();
        }

        if (InternetAccess.isAccessLocked()) {
            AppConfig.logWarning(LOG_TAG, "requestShowcaseVersion: InternetAccessLock");
            return null;
        }
        if (!RsSystemContext.getInstance().isNetworkAvailable()) {
            AppConfig.logWarning(LOG_TAG, "requestShowcaseVersion: NOT connected");
            return null;
        }
        try {
            // Here a JsonSyntaxException comes from the converter while the body is parsed, before
            // the response is returned.
            Response<ServerShowcaseInfo> response = body.execute();
            AppConfig.logInfo(LOG_TAG, "requestShowcaseVersion: resp code=%d", response.code());
            if (response.isSuccessful()) {
                // A successful response can still carry a null body, which is passed through as it
                // is.
                return response.body();
            }
            return null;
        } catch (JsonSyntaxException e) {
            AppConfig.logWarning(LOG_TAG, "requestShowcaseVersion: NON-json response body");
            e.printStackTrace();
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            return null;
        } catch (SecurityException e3) {
            AppConfig.logException(e3);
            return null;
        }
    }
}
