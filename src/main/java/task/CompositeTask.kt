/*
 * Runs a group of child tasks and finishes when none remain. add() moves work onto this task's
 * thread and wraps children from other threads in a ThreadSwitchTask; addThreadSafe then records
 * each child's options and places it in the pool of active children or in a waiting queue.
 * Listeners on every pooled child forward its progress, label, error and finish events back onto
 * this task's thread controller. onChildFinish removes the child, calls doChildFinish and then
 * validatePool, which moves the next queued child into the pool or calls done() once both are
 * empty. In watcher mode the composite never starts children itself, drops finished ones, and
 * restarts when a child is added.
 */
package task

import support.core.Task2 as CompletionAction
import support.core.CrashReporter
import support.core.DebugFlags
import support.core.Environment2
import support.core.Logger
import app.event.Event
import app.event.Listener
import app.event.Signal
import s.a.i0.text.TextIndenter

open class CompositeTask : Task2() {

    companion object {
        /**
         * While true, processStartQueue posts each further start to the thread controller instead
         * of calling itself recursively.
         */
        private var DEBUG_ASYNC_SWITCH = true
        /**
         * When true, addThreadSafe forces every child into SUCCESSIVE mode, whatever mode was
         * requested.
         */
        private var DEBUG_ALL_SUCCESSIVE = false

        fun isAsyncSwitchDebug(): Boolean {
            return DEBUG_ASYNC_SWITCH
        }
    }

    /**
     * Active children, each with this composite's listeners attached; only an empty pool lets
     * validatePool take from the queue or finish.
     */
    private var myPool: MutableList<Task2> = mutableListOf()
    /**
     * Successive children waiting in FIFO order; they have no listeners until validatePool moves
     * one into an empty pool.
     */
    private var myQueue: MutableList<Task2> = mutableListOf()
    private var myFinishedTaskCount = 0
    /**
     * Per-child options keyed by uin, filled in addThreadSafe and dropped in onChildFinish or
     * remove; the only key used is "skipError".
     */
    private var myTaskDataMap: HashMap<Int, HashMap<String, String>> = HashMap()
    private  var myIsWatcher = false
    /**
     * Snapshot of the pool taken in doStart and consumed from the front by processStartQueue; null
     * before the first doStart.
     */
    private  var myStartQueue: MutableList<Task2>? = null

    private var myIsDebugChildTracking = false
    /**
     * True only while doInit runs, so children added there join the pool without being started and
     * are started afterwards through the start queue.
     */
    private  var myIsInitializing = false

    /**
     * Only checks that the starting child is in the pool and reports it if not; nothing is
     * changed.
     */
    private val onChildStart = object : Listener<Event> {
        override fun onEvent(e: Event?) {
            val e2 = e as TaskEvent
            val task = e2.task
            val pool = myPool
            val index = pool.indexOf(task)
            if (index == -1) {
                CrashReporter.report(IllegalStateException("Task started, but it does not belong to myPool"))
            }
        }
    }

    private val onChildProgress = object : Listener<Event> {
        override fun onEvent(e: Event?) {
            // With crash reporting off and the thread controller suspended, the event is dropped;
            // otherwise the recount is posted so the pool is read on this task's thread.
            if (!DebugFlags.crashlyticsEnabled) {
                if (threadController.isSuspended()) {
                    return
                }
            }
            val host = this@CompositeTask
            host.threadController.post {
                if (host.myIsDisposed) {
                    CrashReporter.report(IllegalStateException("CompositeTask.onChildProgress(), task has been disposed already"))
                    return@post
                }
                host.updateProgress()
            }
        }
    }

    private val onChildLabelChange = object : Listener<Event> {
        override fun onEvent(e: Event?) {
            val host = this@CompositeTask
            host.threadController.post {
                host.updateLabel()
            }
        }
    }

    /**
     * Errors from children added with skipError are swallowed here; any other error is dispatched
     * again as this composite's own error event, linked back to the child's event.
     */
    private val onChildError = object : Listener<Event> {
        override fun onEvent(eventInput: Event?) {
            val e = eventInput as TaskEvent
            val task = e.task
            val uin = task.uin
            val host = this@CompositeTask
            val data = host.myTaskDataMap.get(uin)
            if (data == null) {
                CrashReporter.report(IllegalStateException("CompositeTask.onChildError(), data is null, task=" + task))
            }
            if (task.error != null) {
                if (data!!.containsKey("skipError")) {
                    return
                }
            }
            e.count = e.count + 1
            host.threadController.post {
                val selfEvent = TaskEvent(TaskEvent.companion.errorType)
                selfEvent.target = host
                host.error = task.error
                host.errorEvent = selfEvent

                val childChainEvent = e

                selfEvent.addCompletion(object : CompletionAction {
                    override fun run() {
                        // The pending flag is read before posting, so the child's thread acts on
                        // the state from the moment this composite's event completed.
                        val selfEventPending = selfEvent.isPending();
                        task.threadController.post {
                            if (selfEventPending) {
                                val event = childChainEvent
                                event.finishEvent()
                            }
                            val event = childChainEvent
                            event.complete()
                        }
                    }
                })

                // Finishing this composite's event with completePending clears its error, then
                // forwards the same two flags to the child event's finish callback on the child's
                // thread.
                selfEvent.finishCallback = object : TaskEvent.FinishCallback {
                    override fun onFinish(completePending: Boolean, immediately: Boolean) {
                        if (completePending) {
                            host.error = null
                        }
                        task.threadController.post {
                            val event = childChainEvent
                            event.finishCallback!!.onFinish(completePending, immediately)
                        }
                    }
                }
                host.onErrorSignal.dispatch(selfEvent)
            }
        }
    }

    private val onChildFinish = object : Listener<Event> {
        override fun onEvent(e: Event?) {
            val e2 = e as TaskEvent
            val task = e2.task
            val host = this@CompositeTask
            host.threadController.post {
                val t = task
                // Listeners are detached first, so the finished child cannot send more events
                // here, even when the composite has been disposed.
                host.removeActiveTaskListeners(t)
                if (host.myIsWatcher) {
                    host.removeChild(task)
                }
                if (host.myIsDisposed) {
                    CrashReporter.report(IllegalStateException("CompositeTask.onChildFinish(), task has been disposed already"))
                    return@post
                }
                val uin = task.uin
                val data = host.myTaskDataMap.get(uin)
                host.myTaskDataMap.remove(uin)

                val pool = host.myPool
                val index = pool.indexOf(task)
                if (index == -1) {
                    // A child missing from the pool is expected after doCancel or doFinish swapped
                    // the pool out; only when the composite is still unfinished is it reported.
                    if (isFinished()) {
                        return@post
                    } else {
                        CrashReporter.report("task.name", task.name)
                        CrashReporter.report("name", host.name)
                        CrashReporter.report("cancelled", isCancelled())
                        CrashReporter.report("this.disposed", host.myIsDisposed)
                        CrashReporter.report(IllegalStateException("CompositeTask.onChildFinish(), task not found in pool"))
                    }
                    return@post
                }
                host.myPool.removeAt(index)
                host.myFinishedTaskCount++
                if (isCancelled()) {
                    return@post
                }
                // A child error ends the whole composite through errorFinish, unless the child had
                // skipError or this is a watcher; validatePool is then skipped.
                if (task.error != null) {
                    if (!data!!.containsKey("skipError") && !host.myIsWatcher) {
                        host.errorFinish(task.error!!)
                        return@post
                    }
                }
                // doChildFinish runs first so a subclass (TaskQueue) can add its next task before
                // validatePool sees an empty pool and calls done().
                host.doChildFinish()
                host.validatePool()
            }
        }
    }

    // Starts the copied pool tasks one by one, re-posting itself when async switching is on.
    private lateinit var processStartQueue: () -> Unit

    /**
     * Dispatched by startPoolTask only for children that are still running after start().
     */
    var onNewTaskSignal: Signal<NewTaskEvent> = Signal<NewTaskEvent>()

    init {
        // Takes the front of the snapshot and starts it unless this is a watcher or the child is
        // already running or finished. For a pool [A, B, C], A is started, the next step is
        // posted, then B, then C, and validatePool runs once the snapshot is empty.
        processStartQueue = process@{
            if (myStartQueue!!.size == 0) {
                return@process
            }
            val task = myStartQueue!!.removeAt(0)
            if (!myIsWatcher && !task.isRunning() && !task.isFinished()) {
                startPoolTask(task)
            }
            // Starting a child may run synchronously and finish this composite, for example
            // through an error, so the rest of the snapshot is abandoned.
            if (isFinished()) {
                return@process
            }
            if (myStartQueue!!.size == 0) {
                validatePool()
                return@process
            }
            if (isFinished()) {
                return@process
            }
            // With async switching on, each further start is posted to this task's thread
            // controller instead of recursing, which keeps the stack flat for long pools.
            if (isAsyncSwitchDebug()) {
                threadController.post(processStartQueue)
                return@process
            }
            // Without async switching the next entry is started by direct recursion, one stack
            // frame per child.
            processStartQueue()
        }
    }

    fun add(task: Task2) {
        add(task, false)
    }

    /**
     * Adds in PARALLEL mode, so the child joins the pool at once.
     */
    fun add(task: Task2, skipError: Boolean = false) {
        add(task, skipError, PARALLEL)
    }

    /**
     * A null mode is treated as SUCCESSIVE in addThreadSafe; any other string than SUCCESSIVE or
     * PARALLEL is reported and the child is not added.
     */
    fun add(inputTask: Task2, skipError: Boolean, mode: String?) {
        threadController.runOrPost {
            // Adding to a finished composite is reported and ignored; watchers are exempt because
            // adding restarts them.
            if (isFinished() && !myIsWatcher) {
                CrashReporter.report("this", toString())
                CrashReporter.report(IllegalStateException("CompositeTask is already finished"))
                return@runOrPost
            }
            if (myIsDisposed) {
                return@runOrPost
            }
            if (inputTask.threadController.isOnThread()) {
                addThreadSafe(inputTask, skipError, mode)
                return@runOrPost
            }
            // The child runs on another thread, so it is wrapped into a task living on this thread
            val switchTask = ThreadSwitchTask(inputTask, "CompositeTask.threadSwitch for " + inputTask.name)
            // Watchers never start their children, so the wrapper is started here.
            if (myIsWatcher) {
                switchTask.setAutoStart(false)
                switchTask.start()
            }
            addThreadSafe(switchTask, skipError, mode)
        }
    }

    private fun addThreadSafe(task: Task2?, skipError: Boolean, modeInput: String?) {
        var mode: String? = modeInput
        if (DEBUG_ALL_SUCCESSIVE) {
            mode = SUCCESSIVE
        }
        if (task == null) {
            CrashReporter.report(IllegalStateException("CompositeTask.add(), task missing, task"))
            return
        }
        // A child that has already finished is ignored without a report and gets no data entry.
        if (task.isFinished()) {
            return
        }
        if (mode == null) {
            mode = SUCCESSIVE
        }
        if (SUCCESSIVE != mode && PARALLEL != mode) {
            CrashReporter.report(IllegalStateException("CompositeTask.add(), unexpected mode: \"" + mode + "\", task is not added."))
            return
        }

        addChild(task)
        val data = HashMap<String, String>()
        if (skipError) {
            data.put("skipError", "skipError")
        }
        myTaskDataMap.put(task.uin, data)
        // A running child always joins the pool, even in SUCCESSIVE mode. A SUCCESSIVE child that
        // is not running joins the pool only if the pool is empty; for example, adding X then Y
        // puts X in the pool and Y in the queue.
        if (task.isRunning() || PARALLEL == mode) {
            val index = myPool.indexOf(task)
            if (index != -1) {
                CrashReporter.report("", task.toString())
                CrashReporter.report("this", this.toString())
                CrashReporter.report(IllegalStateException("CompositeTask.add(), task is added to the pool for the second time"))
            }
            addToPool(task)
        } else if (SUCCESSIVE == mode) {
            if (myPool.size == 0) {
                addToPool(task)
            } else {
                myQueue.add(task)
            }
        }
        updateProgress()
        updateLabel()
        // A watcher that is idle clears its finished flag and starts again so it can track the new
        // child.
        if (myIsWatcher && !isRunning()) {
            if (isFinished()) {
                setFinished(false)
            }
            start()
        }
        validatePool()
    }

    private fun addToPool(task: Task2) {
        threadController.flush()
        if (myIsDebugChildTracking) {
            Logger.logInfo("addToPool(), task=" + task + ", this=" + this)
        }
        if (task.isFinished()) {
            CrashReporter.report(IllegalStateException("task is finished: " + task + ", skipped"))
            return
        }
        myPool.add(task)
        addActiveTaskListeners(task)
        // A child is started here only while the composite runs, is not a watcher, is not in
        // doInit, and the child is not already running.
        if (isRunning()) {
            if (!myIsWatcher) {
                if (!task.isRunning()) {
                    if (!myIsInitializing) {
                        startPoolTask(task)
                    }
                }
            }
        }

        updateProgress()
    }

    private fun addActiveTaskListeners(task: Task2) {
        task.onStartSignal.add(onChildStart)
        task.onProgressSignal.add(onChildProgress)
        task.onLabelChangeSignal.add(onChildLabelChange)
        task.onErrorSignal.add(onChildError)
        task.onFinishSignal.add(onChildFinish)
    }

    private fun removeActiveTaskListeners(task: Task2) {
        task.onStartSignal.remove(onChildStart)
        task.onProgressSignal.remove(onChildProgress)
        task.onLabelChangeSignal.remove(onChildLabelChange)
        task.onErrorSignal.remove(onChildError)
        task.onFinishSignal.remove(onChildFinish)
    }

    /**
     * A child that finishes or fails to start during start() produces no new-task event.
     */
    private fun startPoolTask(task: Task2) {
        task.start()
        if (!task.isRunning()) {
            return
        }
        val c1 = NewTaskEvent(task)
        onNewTaskSignal.dispatch(c1)
    }

    /**
     * Uses the first non-null child label in pool order; if every pooled child has a null label,
     * the current label is kept.
     */
    private fun updateLabel() {
        val pool = myPool
        if (pool.size == 0) {
            label = null
            return
        }
        for (task in pool) {
            val taskLabel = task.label
            if (taskLabel != null) {
                label = taskLabel
                break
            }
        }
    }

    /**
     * Sums units and totalUnits over pooled children, skipping those with NaN units or zero
     * totalUnits; the running sum is converted to Int after each addition. For A at 3/10, B at
     * NaN/5 and C at 0/0, the result is progress(3, 10).
     */
    private fun updateProgress() {
        if (myPool.size == 0) {
            progress(0, 0)
            return
        }
        var units = 0
        var totalUnits = 0
        for (task in myPool) {
            if (task.units.toFloat().isNaN() || task.totalUnits == 0) {
                continue
            }
            units = (units + task.units).toInt()
            totalUnits += task.totalUnits
        }
        progress(units, totalUnits)
    }

    /**
     * Acts only on an empty pool. Queued children that are finished or cancelled are passed to
     * remove() and skipped; the first live one is pooled, and with none left done() is called
     * unless the composite already finished. For a queue [X finished, Y], X is removed and Y is
     * pooled.
     */
    private fun validatePool() {
        threadController.flush()
        if (myPool.size == 0) {
            var next: Task2? = null
            while (myQueue.size != 0) {
                val candidate = myQueue.removeAt(0)
                if (!candidate.isFinished() && !candidate.isCancelled()) {
                    next = candidate
                    break
                }
                remove(candidate)
            }
            if (next == null) {
                if (isFinished()) {
                    return
                }
                done()
                return
            }
            if (myPool.indexOf(next) != -1) {
                CrashReporter.report(IllegalStateException("CompositeTask, task is added to the pool for the second time"))
            }
            // A cancelled composite does not promote the next child; the event is reported and the
            // pool stays empty.
            if (isCancelled()) {
                CrashReporter.report(IllegalStateException("TEMPORARY. CompositeTask cancelled. Do not start next task."))
                return
            }
            addToPool(next)
            return
        }
    }

    /**
     * Hook for subclasses to add children before the first start; it runs with myIsInitializing
     * set.
     */
    protected open fun doInit() {

    }

    /**
     * Runs doInit, resets counters, finishes at once when there are no children, and otherwise
     * starts the pool through a snapshot.
     */
    protected override fun doStart() {
        if (myIsDisposed) {
            CrashReporter.report("this", toString())
            CrashReporter.report("name", name)
            CrashReporter.report(IllegalStateException("CompositeTask.doStart(), Task is already disposed"))
        }
        myIsInitializing = true
        doInit()
        myIsInitializing = false
        // doInit may finish the task itself, in which case nothing is started.
        if (isFinished()) {
            return
        }
        myFinishedTaskCount = 0
        updateProgress()
        updateLabel()
        if (isFinished()) {
            return
        }
        if (myPool.size == 0 && myQueue.size == 0) {
            done()
            return
        }

        // Copying the pool means children added or removed while others start do not disturb this
        // pass.
        myStartQueue = ArrayList<Task2>(myPool.size)
        var i = 0
        val size = myPool.size
        while (i < size) {
            myStartQueue!!.add(i, myPool.get(i))
            i++
        }
        processStartQueue.invoke()
    }

    /**
     * The pool is swapped for a new list before its children are cancelled, so their finish events
     * no longer find them in the pool. Queued children are dropped without being cancelled.
     */
    protected override fun doCancel() {
        val copy = myPool
        if (copy.size != 0) {
            myPool = mutableListOf()
            for (task in copy) {
                removeActiveTaskListeners(task)
                task.cancel()
            }
        }
        myQueue = mutableListOf()
    }

    protected override fun doDispose() {
        myPool.clear()
        myQueue.clear()
        myTaskDataMap.clear()
        super.doDispose()
    }

    /**
     * A successful finish with children still pooled is only reported and leaves them in the pool;
     * after an error or cancel they are detached and cancelled. In both cases the queue is
     * dropped.
     */
    protected override fun doFinish(e: TaskEvent) {
        threadController.flush()
        if (myPool.size != 0) {
            if (error == null && !isCancelled()) {
                CrashReporter.report(IllegalStateException("CompositeTask.doFinish(), successfull finishing with running tasks"))
            } else {
                val copy = myPool
                myPool = mutableListOf()
                for (task in copy) {
                    removeActiveTaskListeners(task)
                    task.cancel()
                }
            }
            if (myPool.size != 0) {
                CrashReporter.report(IllegalStateException("CompositeTask.myPool.size() is not empty"))
            }
            myQueue = mutableListOf()
        }
        updateProgress()
    }

    /**
     * Throws once the composite is disposed. Listeners are removed only if the child was in the
     * pool, because queued children never had any.
     */
    fun remove(task: Task2) {
        if (myIsDisposed) {
            throw IllegalStateException("the task is disposed, task=" + this)
        }
        removeChild(task)
        myTaskDataMap.remove(task.uin)
        myQueue.remove(task)
        if (myPool.remove(task)) {
            removeActiveTaskListeners(task)
        }
        if (myPool.contains(task)) {
            CrashReporter.report(IllegalStateException("Pool contains task, this=" + this + ", task=" + task))
        }
        if (myQueue.contains(task)) {
            CrashReporter.report(IllegalStateException("Queue contains task, this=" + this + ", task=" + task))
        }
    }

    /**
     * Affects only calls made after it: add, addToPool, processStartQueue and onChildFinish read
     * the flag when they run.
     */
    fun setWatcher(watcher: Boolean) {
        myIsWatcher = watcher
    }

    /**
     * Stays needed while its own flag is set or any child remains in the pool or the queue.
     */
    protected override fun doNeed(): Boolean {
        return (myIsNeed || myPool.size != 0 || myQueue.size != 0)
    }

    /**
     * Lists pooled children only, each indented on its own line; queued children are not shown.
     */
    override fun toString(): String {

        var str = "CompositeTask, name=" + name
        if (myPool.size == 0) {
            str = str + ", no children"
        } else {
            for (t in myPool) {
                str = str + TextIndenter.INSTANCE.indent("\nchild=" + t)
            }
        }
        return str
    }

    /**
     * Runs on this task's thread after a finished child leaves the pool, and only when the
     * composite was not cancelled and the child's error did not end it.
     */
    open fun doChildFinish() {

    }
}
