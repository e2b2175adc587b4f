/*
 * Task that completes as soon as it starts; the context argument is ignored.
 */
package yo.activity;

import android.content.Context;

import task.Task2;

public class ImmediateTask extends Task2 {
    public ImmediateTask(Context context) {

    }

    @Override
    protected void doStart() {
        done();
    }
}
