/*
 * Runs setup and then the first remote config download one after another as a composite task. The
 * controller comes from the host's settings, and the download is wrapped in a TimeoutTask.
 */
package yo.host.remoteconfig;

import app.core.AppConfig;
import app.task.TimeoutTask;
import task.CompositeTask;

import yo.host.Host;

public class RemoteConfigTaskGroup extends CompositeTask {
	@Override
	protected void doInit() {
		
		RemoteConfigSetupTask setupTask = new RemoteConfigSetupTask();
		add(setupTask, true, "successive");

		RemoteConfigController controller = Host.getInstance().getSettings();
		RemoteConfigDownloadTask child = new RemoteConfigDownloadTask(controller);

		// Only before the first successful download is the wait bounded to 3000 ms, and only then
		// is a timeout message attached; later runs pass 0.
		long timeout = RemoteConfigController.hasEverDownloaded() ? 0 : 3000;
		TimeoutTask t = new TimeoutTask(timeout, child);
		if (timeout != 0) t.onFinishCallback = event -> { if (t.finished) AppConfig.error("RemoteConfigDownloadTask timeout"); };
		
		add(t, true, "successive");
	}
}
