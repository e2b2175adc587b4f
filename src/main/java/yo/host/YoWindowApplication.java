/*
 * Creates the Host singleton at startup in every process except one recognised by name, and
 * forwards configuration changes to it once it exists. It also installs MultiDex and supplies
 * WorkManager's configuration from WorkerConfigFactory.
 */
package yo.host;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import java.util.List;

import yo.host.worker.WorkerConfigFactory;

public class YoWindowApplication extends Application implements androidx.work.Configuration.Provider {

    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return WorkerConfigFactory.create();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes from secondary dex files can load before
        // onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes can arrive in a process where Host was never created, such as the
        // excluded one.
        if (!Host.isInstanceCreated()) {
            return;
        }
        Host.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The host is not created inside the Metrica process
        String process = findProcessName();
        boolean isMetricaProcess = process != null && process.contains(":Metrica");
        if (!isMetricaProcess) {
            Host.create(this);
        }
    }

    /**
     * Matches this process id against the running processes. Returns null when the list is null or
     * has no match, and onCreate then creates the Host.
     */
    private String findProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        }
        return null;
    }
}
