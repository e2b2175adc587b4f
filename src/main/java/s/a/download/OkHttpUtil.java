/*
 * Opens a blocking GET on the shared DownloadLoader client and returns the body stream. It returns
 * null when access is locked, the status is not 2xx, the URL is malformed or an IOException
 * occurs. The caller must close the returned stream to release the response.
 */
package s.a.download;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.core.AppConfig;

public class OkHttpUtil {
    public static InputStream openStream(Uri uri) {
        log("fromOKHttp: uri=%s", uri);
        try {
            OkHttpClient httpClient = DownloadLoader.getSharedHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.url(new URL(uri.toString()));
            Request req = builder.build();
            // This check comes after URL parsing, so a malformed URL is logged even while access
            // is locked.
            if (InternetAccess.isAccessLocked()) {
                return null;
            }
            Response response = httpClient.newCall(req).execute();
            if (response == null) {
                log("fromOKHttp: response null");
                return null;
            } else if (response.isSuccessful()) {
                return response.body().byteStream();
            } else {
                log("fromOKHttp: response code=%d, success=%b", Integer.valueOf(response.code()), Boolean.valueOf(response.isSuccessful()));
                // Closed here because no stream is returned for the caller to close.
                response.close();
                return null;
            }
        } catch (MalformedURLException e) {
            AppConfig.logException(e);
        } catch (IOException ioe) {
            AppConfig.logException(ioe);
        }
        return null;
    }

    private static void log(String str, Object... args) {
        // The prefix is joined into the format string, so a percent sign in str itself is read as
        // a format code.
        AppConfig.logDebug(String.format("OkHttpUtil: " + str, args));
    }
}
