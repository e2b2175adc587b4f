/*
 * Composite startup task for the host. doInit queues remote config, the locale task and settings
 * loading, and prepares the location repository with main-thread protection and database storing
 * turned off. When settings loading finishes, a HostLoadTaskRunner is added to build the HostModel
 * through initHost and install it on Host. When that runner finishes, protection and storing are
 * turned back on and MigrationTaskBuilder's tasks are appended as one composite child. A static
 * flag lets doInit run only once per process.
 */
package yo.host.model;

import app.core.RsSystemContext;
import app.i18n.LocaleManager;
import task.CompositeTask;
import task.Task2;
import task.TaskEvent;
import app.task.TaskExecutor;
import yo.host.Host;
import yo.host.migration.MigrationTaskBuilder;
import yo.host.model.settings.SettingsLoadTask;
import yo.host.remoteconfig.RemoteConfigTaskGroup;
import yo.host.worker.CheckShowcaseVersionWorker;
import yo.host.worker.WeatherCachePurgeWorker;
import yo.host.worker.WorkerExecutors;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;

public class HostLoadTask extends CompositeTask {
    /**
     * Static, so a second HostLoadTask in the same process throws in doInit.
     */
    private static boolean initialized;
    /**
     * Runs after initHost, so the model that the migration builder reads from Host is already set.
     */
    private Task2.FinishCallback afterMigrationCallback = e -> {
        enableMainThreadProtection2();
        addMigrationTasks();
    };

    public HostLoadTask() {
    }

    final void initHost() {
        HostModel hostModel = new HostModel();
        // The servers are set up before the model reads its options and anything downloads.
        hostModel.initYoServers2();
        hostModel.init();

        // The model is installed on Host only after init, so code that gets it from Host sees a
        // model whose repositories and options are already read.
        Host.getInstance().setModel(hostModel);
        if (LandscapeShowcaseRepository.sIsEnabled) {
            CheckShowcaseVersionWorker.schedule(Host.getInstance().getContext());
        }
        WeatherCachePurgeWorker.schedule(Host.getInstance().getContext());
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
    }

    @Override
    protected void doInit() {
        if (initialized) {
            throw new IllegalStateException("HostLoadTask.doInit() already seen");
        }
        initialized = true;

        add(new RemoteConfigTaskGroup(), true);
        add(((LocaleReadyGate) LocaleManager.listener).getLocaleTask(), true);

        Task2 task = new SettingsLoadTask();
        this.add(task, true);
        // The runner needs the loaded settings, so it is added from this callback rather than up
        // front.
        task.onFinishCallback = e -> {
            Task2 runnerTask = new HostLoadTaskRunner(this);
            // The callback is set before add: the runner may finish within add.
            runnerTask.onFinishCallback = afterMigrationCallback;
            add(runnerTask);
        };

        TaskExecutor.ensureCreated();
        WorkerExecutors.instance.setHandler(RsSystemContext.getInstance().getHandler());
        OptionsDatabase.geti();

        LocationRepository locationRepository = YoRepository.geti().getLocationRepository();
        locationRepository.observeLocationInfoCollection();
        // Both stay off during loading; enableMainThreadProtection2 turns them back on once the
        // model is built.
        locationRepository.setMainThreadProtectionEnabled(false);
        locationRepository.setStoringToDbEnabled(false);
    }

    private void enableMainThreadProtection2() {
        // Modifications are enabled first, then listeners subscribe, and only then does
        // main-thread protection turn on.
        Options.getRead().enableModifications();

        HostModel model = Host.getInstance().getModel();
        model.getModelSync().subscribeListeners();
        Options.getRead().enableMainThreadProtection();

        LocationRepository locationRepository = YoRepository.geti().getLocationRepository();
        locationRepository.setMainThreadProtectionEnabled(true);

        model.getLocationManager().setMainThreadProtectionEnabled(true);
        locationRepository.setStoringToDbEnabled(true);

        LocationInfoCollection.geti().setMainThreadProtectionEnabled(true);

        // The landscape repository starts observing only after every protection switch is on.
        YoRepository.geti().getLandscapeRepository().observeInfoCollection();
    }

    private void addMigrationTasks() {
        CompositeTask tasks = new CompositeTask();
        (new MigrationTaskBuilder()).addTasks(tasks);
        this.add(tasks);
    }
}
