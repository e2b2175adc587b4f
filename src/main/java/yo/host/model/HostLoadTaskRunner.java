package yo.host.model;

import task.Task2;

/**
 * Calls initHost from the owning HostLoadTask. It runs at start on the thread that builds the task,
 * the main thread: initHost reads the options database and stores locations, which must happen
 * there.
 */
class HostLoadTaskRunner extends Task2 {
    final HostLoadTask owner;

    HostLoadTaskRunner(HostLoadTask owner) {
        this.owner = owner;
    }

    @Override
    protected void doStart() {
        doRun();
        done();
    }

    protected void doRun() {
        owner.initHost();
    }
}
