/*
 * Shows an about page by loading an HTML asset into a WebView with JavaScript turned on. The page
 * can call a bridge object registered as javaApi to get version text and locale-dependent
 * messages, and to toggle debug mode. A progress dialog opens before loading starts. A
 * WebChromeClient passes load progress to it and dismisses it at 100. The WebView is destroyed
 * along with the activity.
 */
package yo.host.ui.options;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.core.RsSystemContext;
import support.core.DebugFlags;
import app.i18n.LocaleManager;
import app.core.view.EdgeToEdge;

import lib.android.ui.BaseActivity;

import yo.app.R;
import yo.host.Host;
import yo.host.settings.DeviceCheck;
import yo.host.settings.HostPreferences;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends BaseActivity {

    /**
     * Passes the shared host callback to the base activity without a content container id, because
     * this activity inflates its own layout in doCreate.
     */
    public AboutActivity() {
        super(Host.getInstance().hostCallback);
    }

    /**
     * Created in doCreate before the page load starts, because ProgressChromeClient reads it on
     * every progress callback.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        try {
            // Inflating the layout can fail. An UnsatisfiedLinkError closes the activity without
            // logging, while any other exception is logged first. Both paths return early, so
            // nothing below runs against a missing view.
            setContentView(R.layout.about_activity);
        }
        catch (UnsatisfiedLinkError e) {
            finish();
            return;
        } catch (Exception e) {
            AppConfig.logException(e);
            finish();
            return;
        }

        EdgeToEdge.apply(this, findViewById(R.id.about_layout));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle(LocaleManager.translate("About"));

        WebView webContent = findViewById(R.id.web_content);

        InputStream aboutStream = null;
        try {
            aboutStream = getAssets().open("about/about.html");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The whole asset is read into one string so it can be passed to loadDataWithBaseURL
        // below.
        String aboutHtml = Utils.readStreamToString(aboutStream);
        webContent.setWebChromeClient(new ProgressChromeClient());
        AboutJsBridge aboutJsBridge = new AboutJsBridge(this.getApplicationContext());
        webContent.getSettings().setJavaScriptEnabled(true);
        // The page reaches AboutJsBridge through the global name javaApi, and only methods marked
        // @JavascriptInterface can be called from it.
        webContent.addJavascriptInterface(aboutJsBridge, "javaApi");
        // setForceDarkAllowed exists only from API 29 (Q), and it is enabled only when the
        // night-mode resource flag is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean isNightMode = getResources().getBoolean(R.bool.isNightMode);
            if (isNightMode) {
                webContent.setForceDarkAllowed(true);
            }
        }

        // Shown before loading begins, so it stays on screen until ProgressChromeClient reports
        // 100.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(LocaleManager.translate("Please wait..."));
        progressDialog.setProgress(0);
        progressDialog.show();


        webContent.loadDataWithBaseURL("file:///android_asset/about/about.html", aboutHtml, "text/html", "utf-8", null);
    }

    @Override
    protected void doDestroy() {
        // The WebView is looked up again rather than kept in a field. The null check covers a view
        // that was never inflated.
        WebView webContent = findViewById(R.id.web_content);
        if (webContent != null) webContent.destroy();
    }

    /**
     * Methods called from the about page through the "javaApi" JavaScript interface.
     */
    private final class AboutJsBridge {

        public AboutJsBridge(Context context) {
        }

        /**
         * For Cyrillic locales, returns an HTML fragment holding a forum link and line breaks. For
         * any other locale it returns an empty string, which adds nothing to the page.
         */
        @JavascriptInterface
        public String getForPdaString() {
            if (LocaleManager.isCyrillic()) {
                return "Задайте нам вопрос или сообщите о проблеме.\n<a href=\"http://4pda.ru/forum/index.php?showtopic=566120\" target=\"_blank\">Погода Skyline на 4PDA</a><br/>\n<br/>\n";
            } else {
                return "";
            }
        }

        /**
         * Starts from the English line and replaces it with the Russian one when the locale is
         * Cyrillic.
         */
        @JavascriptInterface
        public String getMessageFromRussia() {
            String messageFromRussia = "Made in Russia with Love.";
            if (LocaleManager.isCyrillic()) {
                messageFromRussia = "Сделано в России, с любовью.";
            }
            return messageFromRussia;
        }

        /**
         * Returns the package versionName. When analytics is enabled, an HTML line break and the
         * client id are appended. If the package lookup throws, the empty string is returned.
         */
        @JavascriptInterface
        public String getBuildVersion() {
            String version = "";
            try {
                PackageManager manager = getPackageManager();
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                version = info.versionName;
                if (DebugFlags.analyticsEnabled) {
                    version += "\n<br/>cid=" + HostPreferences.getClientId();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return version;
        }

        /**
         * Posts a flip of the debug flag to the RsSystemContext dispatcher and closes the about
         * screen right away. Because the toggle is posted, finish() is called before the posted
         * block runs.
         */
        @JavascriptInterface
        public void enableDebug() {
            RsSystemContext.getInstance().dispatcher.post(() -> {
                DeviceCheck.setDebugEnabled(!DeviceCheck.isDebugEnabled());
                return null;
            });
            AboutActivity.this.finish();

        }
    }

    private final class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Shows WebView progress (0 to 100) in the dialog and dismisses the dialog only when
            // the value is exactly 100.
            progressDialog.setProgress(newProgress);
            if (newProgress == 100) {
                progressDialog.dismiss();
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
