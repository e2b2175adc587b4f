/*
 * Runs as a WorkManager one-time job; createRequestBuilder adds the requirement of a connected
 * network. doWork blocks on one HTTP GET and reads the "id" field of the JSON answer. It turns
 * that id into a landscape id with LandscapeServer.resolvePhotoLandscapeUrl and posts it to the
 * main looper.
 */
package yo.host

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.core.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import yo.lib.model.server.LandscapeServer
import yo.lib.model.server.YoServer

/**
 * Fetches the next random landscape for RandomLandscape: asks the landscape server for a random
 * photo landscape (GET <landscape server>/random, answer {"id": "<short id>"}) and hands its id to
 * RandomLandscape.onNextReady on the main thread. A failed request is retried with WorkManager's
 * backoff.
 */
class DownloadRandomLandscapeWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val shortId = try {
            requestRandomShortId()
        } catch (e: Exception) {
            AppConfig.log("DownloadRandomLandscapeWorker", "request failed: $e")
            return Result.retry()
        }
        // A non-200 answer gives null and a missing id gives "" through optString's default, so
        // both retry just like a thrown error.
        if (shortId.isNullOrEmpty()) return Result.retry()
        val landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(shortId)
        // success is returned right after posting, before onNextReady has run on the main thread.
        Handler(Looper.getMainLooper()).post {
            Host.getInstance().appState.randomLandscape.onNextReady(landscapeId)
        }
        return Result.success()
    }

    private fun requestRandomShortId(): String? {
        val connection = URL(YoServer.geti().landscapeServerUrl + "/random").openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            return JSONObject(text).optString("id", "")
        } finally {
            // The connection is closed in finally, also when the status is not OK or reading
            // throws.
            connection.disconnect()
        }
    }

    companion object {
        @JvmStatic
        fun createRequestBuilder(): OneTimeWorkRequest.Builder {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            return OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker::class.java).setConstraints(constraints)
        }
    }
}
