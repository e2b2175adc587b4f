/*
 * Keeps a one-hour list of download requests made while the app is active, fed by the shared
 * downloads monitor once register is called. Each download event may append a record and then
 * prunes expired ones. With four or more left and debug flags on, the records are formatted as
 * text, one line each.
 */
package yo.host;

import java.util.ArrayList;
import java.util.Date;

import app.event.Event;
import app.event.Listener;
import s.a.download.DownloadsMonitor;
import support.core.DebugFlags;

import yo.host.remoteconfig.RemoteConfigController;

public class RequestLogMonitor {

    private static class RequestRecord {
        public Date time;
        public String url;
        public String tag;

        public RequestRecord(Date time, String url) {
            this.time = time;
            this.url = url;
        }
    }

    private ArrayList<RequestRecord> recentRequests = new ArrayList<>();
    private Listener requestListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            DownloadsMonitor.DownloadRecord record = (DownloadsMonitor.DownloadRecord)e;
            boolean appActive = !Host.getInstance().getSessionTracker().isAppInBackground();
            String url = record.getUrl();
            // A URL containing "&background&" ends handling at once, so that event neither records
            // nor prunes.
            if (url != null && url.contains("&background&")) return;
            RemoteConfigController settings = Host.getInstance().getSettings();
            Date now = new Date();
            // Requests are recorded only in the foreground and only when remote config does not
            // disable the request log. Pruning still runs either way.
            if (appActive && !settings.isRequestLogDisabled()) {
                RequestRecord rr = new RequestRecord(now, url);
                rr.tag = record.getTag();
                recentRequests.add(rr);
            }
            // drop requests older than one hour
            int n = recentRequests.size();
            for (int i = 0; i<n;i++ ) {
                RequestRecord rr = recentRequests.get(i);
                // A record is stale when its time plus 3,600,000 ms is before now. i and n are
                // decremented after each removal to stay within the shrinking list.
                boolean staleRequest = rr.time.getTime() + 60000*60 < now.getTime();
                if (staleRequest) {
                    recentRequests.remove(0);
                    i--;
                    n--;
                }
            }
            if (recentRequests.size() < 4) return;

            if (DebugFlags.enabled) {
                n = recentRequests.size();
                String message = "";
                for (int i = 0; i < n; i++) {
                    RequestRecord rr = recentRequests.get(i);
                    // The Date getters use the device's default time zone and give no zero
                    // padding, e.g. 9:5:7.
                    String time = rr.time.getHours() + ":" + rr.time.getMinutes() + ":" + rr.time.getSeconds();
                    message += rr.url + ", time=" + time;
                    if (rr.tag != null) message += ", tag="+rr.tag;
                    message += "\n";
                }
            }
        }
    };

    public void register() {
        DownloadsMonitor.getSharedInstance().getEvents().add(requestListener);
    }
}
