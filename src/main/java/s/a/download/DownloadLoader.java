/*
 * Downloads one URL into memory on a new thread and reports each stage as a LoaderEvent,
 * dispatched through the ThreadController that was current on the constructing thread. Callers
 * build the loader on such a thread, call setLastError and setRequestTag, then call start2. start2
 * registers the start with DownloadsMonitor, raises the AppConfig download counters and launches
 * the worker. The worker sends onLoaderStart, then either onLoaderIOError or a run of
 * onLoaderProgress events ending in onLoaderComplete, after which getData returns the body bytes.
 * All loaders share one static OkHttpClient, which OkHttpUtil also uses and setSharedHttpClient
 * can replace.
 */
package s.a.download;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import com.crashlytics.android.Crashlytics;

import rs.lib.util.Utils;

import app.core.AppConfig;
import app.core.AppException;
import app.core.RsSystemContext;
import app.i18n.LocaleManager;
import app.signal.EventDispatcher;

import app.core.support.thread.DispatchQueueRegistry;
import app.core.support.thread.ThreadController;

public final class DownloadLoader extends EventDispatcher {
    /**
     * Read only through Companion.isDebugMode; when true, the worker sleeps five seconds before
     * each request.
     */
    private static boolean debugMode = false;
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * The worker reads this at request time through Companion.getHttpClient, so a client installed
     * by setSharedHttpClient applies to requests that start afterwards.
     */
    private static OkHttpClient httpClient;
    private String requestTag;
    private Exception lastError;
    private boolean manual;
    private String url;
    /**
     * Taken from DispatchQueueRegistry at construction; every event this loader sends, including
     * progress events from writeStream, goes through it.
     */
    private final ThreadController dispatcher;
    private final Runnable worker;
    /**
     * Stays null until a successful response has been read in full; it is assigned before
     * onLoaderComplete is sent.
     */
    private byte[] data;
    /**
     * Narrowed from the body's declared length, which OkHttp gives as -1 when the size is unknown;
     * it is passed as the total in progress events.
     */
    private int contentLength;
    /**
     * Running count of bytes copied by writeStream, passed as the loaded value of progress events.
     */
    private int bytesRead;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(HttpLogger.INSTANCE);
        // Level NONE keeps the interceptor silent, so HttpLogger receives nothing unless the level
        // is raised.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.readTimeout(10L, TimeUnit.SECONDS);
        builder.addInterceptor(loggingInterceptor);
        builder.writeTimeout(10L, TimeUnit.SECONDS);
        httpClient = builder.build();
    }

    public DownloadLoader() {
        // When the thread has no current queue, the constructor ends by throwing
        // NullPointerException, so a loader can only be built on a queue thread.
        ThreadController threadController = DispatchQueueRegistry.getCurrent();
        if (threadController != null) {
            this.dispatcher = threadController;
            this.worker = new Runnable() {
                private final void handleResponse(Response response) {
                    InputStream input = null;
                    ByteArrayOutputStream output = null;
                    try {
                        int code = response.code();
                        boolean successful = response.isSuccessful();
                        log("response code=" + code + ", successful=" + successful);
                        // A non-2xx status ends the load with a loadError that carries the code in
                        // its details. The response is closed here because the stream path below,
                        // which closes it otherwise, is skipped.
                        if (!successful) {
                            AppException error = new AppException("loadError", LocaleManager.translate("Update error"));
                            error.setDetails("Http error code=" + code);
                            response.close();
                            dispatchError(error);
                            return;
                        }
                        ResponseBody body = response.body();
                        if (body == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }
                        long length = body.contentLength();
                        log("response contentLength=" + length);
                        // For example, a body declared as 10000 bytes gives 10000 here, and one of
                        // unknown length gives -1.
                        contentLength = (int) length;
                        ResponseBody streamBody = response.body();
                        if (streamBody == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }
                        input = new BufferedInputStream(streamBody.byteStream());
                        output = new ByteArrayOutputStream();
                        // Copies the whole body and sends a progress event per chunk; an
                        // IOException partway through leaves data unchanged and is reported by the
                        // catch below.
                        writeStream(input, output);
                        data = output.toByteArray();
                        log("reading response data finished");
                        dispatchEvent(new LoaderEvent("onLoaderComplete"), dispatcher);
                    } catch (IOException e) {
                        log("handle response error=" + e);
                        AppException error = new AppException("loadError", LocaleManager.translate("Update error"), e.getMessage());
                        dispatchEvent(new LoaderEvent("onLoaderIOError", error), dispatcher);
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                // ignored
                            }
                        }
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException e) {
                                // ignored
                            }
                        }
                    }
                }

                @Override
                public void run() {
                    // Sent before any check, so listeners see a start even for loads refused by
                    // the lock or by a bad URL.
                    dispatchEvent(new LoaderEvent("onLoaderStart"), dispatcher);
                    // While InternetAccess is locked, no request is made: the load fails at once
                    // as internetAccessLocked and the active count is released.
                    if (InternetAccess.isAccessLocked()) {
                        AppException error = new AppException("internetAccessLocked", LocaleManager.translate("Update error"));
                        error.setDetails("InternetAccessLocked");
                        dispatchError(error);
                        AppConfig.activeDownloads += -1L;
                        return;
                    }
                    Request.Builder requestBuilder = new Request.Builder();
                    try {
                        String requestUrl = url;
                        if (requestUrl == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }
                        // OkHttp rejects a string that is not an http or https URL with
                        // IllegalArgumentException, which is handled below.
                        requestBuilder.url(requestUrl);
                    } catch (IllegalArgumentException e) {
                        // The rejected URL is attached to the crash report under the key myUrl,
                        // and the load then fails without a request.
                        Crashlytics.setString("myUrl", url);
                        Crashlytics.logException(e);
                        dispatchEvent(new LoaderEvent("onLoaderIOError", new AppException(e, null, 2, null)), dispatcher);
                        AppConfig.activeDownloads += -1L;
                        return;
                    }
                    Request request = requestBuilder.build();
                    if (Companion.isDebugMode()) {
                        try {
                            Thread.sleep(5000L);
                        } catch (InterruptedException e) {
                            // An interrupt during the debug delay is rethrown unchecked out of
                            // run, which ends the worker thread.
                            throw DownloadLoader.<RuntimeException>sneakyThrow(e);
                        }
                    }
                    try {
                        OkHttpClient client = Companion.getHttpClient();
                        if (client == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }
                        // Blocks this worker thread until the headers arrive or one of the
                        // 10-second timeouts from the static setup fires.
                        Response response = client.newCall(request).execute();
                        handleResponse(response);
                    } catch (SocketTimeoutException e) {
                        AppConfig.logDebug("timeout error...\n" + e);
                        AppException error = new AppException("loadError", LocaleManager.translate("Update error"), e.getMessage());
                        dispatchEvent(new LoaderEvent("onLoaderIOError", error), dispatcher);
                    } catch (IOException e) {
                        log("error=" + e);
                        RsSystemContext context = RsSystemContext.getInstance();
                        // If the system reports no network, the failure is reported as
                        // noConnection; otherwise it is reported as loadError.
                        AppException error = !context.isNetworkAvailable()
                                ? new AppException("noConnection", LocaleManager.translate("No connection"), e.getMessage())
                                : new AppException("loadError", LocaleManager.translate("Update error"), e.getMessage());
                        dispatchEvent(new LoaderEvent("onLoaderIOError", error), dispatcher);
                    } catch (Exception e) {
                        log("error=" + e);
                        AppException error = new AppException("loadError", LocaleManager.translate("Update error"), e.getMessage());
                        dispatchEvent(new LoaderEvent("onLoaderIOError", error), dispatcher);
                    }
                    AppConfig.activeDownloads += -1L;
                }

                private final void dispatchError(AppException error) {
                    dispatchEvent(new LoaderEvent("onLoaderIOError", new AppException(error)), dispatcher);
                }

                // Worker logging is switched off.
                private final void log(String message, Object... args) {
                }
            };
            return;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    public static final OkHttpClient getSharedHttpClient() {
        return httpClient;
    }

    /**
     * Replaces the shared client, e.g. with one that has a disk cache (HttpCacheInstaller).
     */
    public static final void setSharedHttpClient(OkHttpClient client) {
        httpClient = client;
    }

    public final void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final void setLastError(Exception value) {
        this.lastError = value;
    }

    public final void setManual(boolean value) {
        this.manual = value;
    }

    /**
     * Requires setLastError and setRequestTag to have been called with non-null values; otherwise
     * it throws NullPointerException after storing the url, before any counter changes or the
     * thread starts.
     */
    public final void start2(String url) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        RsSystemContext.getInstance().dispatcher.flush();
        this.url = url;
        Exception lastError = this.lastError;
        if (lastError == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        String requestTag = this.requestTag;
        if (requestTag == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        // If the monitor throws for a too-frequent URL, start2 exits before the counters change or
        // the thread starts.
        DownloadsMonitor.Companion.getInstance().notifyStart(url, lastError, requestTag, this.manual);
        AppConfig.totalDownloads += 1L;
        // Raised before the thread starts; the worker lowers it again on its exit paths.
        AppConfig.activeDownloads += 1L;
        try {
            new Thread(this.worker).start();
        } catch (OutOfMemoryError error) {
            // If the thread cannot be created, the failure is rethrown with the running and total
            // counts and the thread status, and activeDownloads keeps the increment.
            throw new RuntimeException("Looks like too many download threads, running=" + AppConfig.activeDownloads + ", total=" + AppConfig.totalDownloads + "\n" + AppConfig.threadStatus() + "\ncaused by " + Utils.stackTraceToString(error));
        }
    }

    public final void cancel() {
    }

    /**
     * Reads in 4096-byte chunks until read returns -1, writing each chunk and then sending a
     * progress event. For a 10000-byte body where every read fills the buffer, the events carry
     * 4096, 8192 and 10000 loaded against contentLength.
     */
    private final void writeStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] bytes = new byte[4096];
        while (true) {
            int count = inputStream.read(bytes);
            if (count != -1) {
                this.bytesRead += count;
                if (outputStream != null) {
                    outputStream.write(bytes, 0, count);
                    dispatchEvent(new LoaderEvent("onLoaderProgress", this.bytesRead, this.contentLength), this.dispatcher);
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } else {
                return;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Static accessors the worker uses to read the shared client and the debug flag.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final OkHttpClient getHttpClient() {
            return DownloadLoader.httpClient;
        }

        public final boolean isDebugMode() {
            return DownloadLoader.debugMode;
        }
    }
}
