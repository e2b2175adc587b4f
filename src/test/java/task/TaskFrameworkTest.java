/*
 * Exercises the task framework on Robolectric's main looper. A CompositeTask whose children all
 * run SUCCESSIVE stops at the first child that ends in errorFinish and never starts the later
 * children. A Task2 that fails once is retried through the retry callback carried by its error
 * event. A TaskQueue built with 1 starts each enqueued task only after the one before it calls
 * done(). Between steps the test drains the main looper so that posted continuations run.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.core.AppException;
import app.core.RsSystemContext;
import app.task.BackgroundTask;
import app.task.CallbackTask;

@RunWith(RobolectricTestRunner.class)
public class TaskFrameworkTest {
    /**
     * One shared instance, so that assertSame can prove the chain reports the very object the
     * failing child passed to errorFinish.
     */
    private final AppException failure = new AppException("offline", "No connection");

    @Before
    public void setUp() {
        // A static singleton: the first test class to run initializes it for the main thread.
        if (!RsSystemContext.isInitialized()) {
            RsSystemContext.initialize(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void chainStopsAtChildErrorAndRetriedTaskSucceeds() throws InterruptedException {
        // The BackgroundTask child may append from another thread while the test thread reads the
        // list, so a copy-on-write list is used.
        List<String> ran = new CopyOnWriteArrayList<>();
        CompositeTask chain = new CompositeTask();
        chain.add(new BackgroundTask<Void>() {
            @Override
            protected void doRun() {
                ran.add("load");
            }
        }, false, Task2.SUCCESSIVE);
        chain.add(new CallbackTask(t -> {
            ran.add("parse");
            t.errorFinish(failure);
        }), false, Task2.SUCCESSIVE);
        CallbackTask save = new CallbackTask(t -> {
            ran.add("save");
            t.done();
        });
        chain.add(save, false, Task2.SUCCESSIVE);
        chain.start();
        // Polls with a 5 second deadline. Each pass drains the main looper so posted completions
        // run, then sleeps so background work can progress. On timeout the loop simply ends and
        // the assertions below fail instead of hanging.
        long end = System.currentTimeMillis() + 5000;
        while (!chain.isFinished() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertEquals(List.of("load", "parse"), ran);
        assertSame(failure, chain.getError());
        // The error from "parse" ended the chain, so the third child was never started.
        assertFalse(save.isStarted());

        Task2 flaky = new Task2() {
            // Counts the calls from doStart and doRetry: on the first call attempt() fails, and on
            // the second it calls done().
            int attempts;

            @Override
            protected void doStart() {
                attempt();
            }

            @Override
            protected void doRetry(boolean isErrorRecovery) {
                attempt();
            }

            private void attempt() {
                if (++attempts == 1) errorFinish(failure);
                else done();
            }
        };
        // With retry allowed, the error is offered through the event's retry callback and the task
        // stays running, as checked below, instead of finishing.
        flaky.setUserCanRetryAfterError(true);
        List<TaskEvent> errors = new ArrayList<>();
        flaky.onErrorSignal.add(e -> errors.add((TaskEvent) e));
        flaky.start();
        assertEquals(1, errors.size());
        assertTrue(flaky.isRunning());
        // Choosing retry leads to doRetry, then attempt() with attempts at 2, then done(), so the
        // task now succeeds.
        errors.get(0).getRetryCallback().onDecision(true, true);
        assertTrue(flaky.isSuccess());
    }

    @Test
    public void serialQueueRunsEveryTaskInTurn() {
        TaskQueue queue = new TaskQueue(1);
        List<CallbackTask> started = new ArrayList<>();
        CallbackTask first = new CallbackTask(started::add);
        CallbackTask second = new CallbackTask(started::add);
        queue.enqueue(first);
        queue.enqueue(second);
        queue.start();
        // After the first drain only the first task has started; the second waits until the first
        // calls done().
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(first), started);
        first.done();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(first, second), started);
        second.done();
        ShadowLooper.idleMainLooper();
        // The queue succeeds only once both tasks are done.
        assertTrue(queue.isSuccess());
    }
}
