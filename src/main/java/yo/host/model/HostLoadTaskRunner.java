package yo.host.model;

import app.core.thread.ResultTask;

/**
 * Calls initHost from the owning HostLoadTask inside a ResultTask's doRun.
 */
class HostLoadTaskRunner extends ResultTask {
    final HostLoadTask owner;

    HostLoadTaskRunner(HostLoadTask owner) {
        this.owner = owner;
    }

    @Override
    protected void doRun() {
        owner.initHost();
    }
}
