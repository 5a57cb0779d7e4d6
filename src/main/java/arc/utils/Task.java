/*
 * Runs and tracks units of work as Task objects that move through numbered states from pending,
 * through executing, to complete, aborted or failed, while recording timing, errors, progress
 * counts and cooperative abort and suspend requests. Each task gets an id from a static counter
 * and is normally placed in a static registry keyed by id. The first registration starts a
 * background thread that repeatedly waits on a shared WaitTime and then removes finished tasks
 * whose retention period has passed. run, start and waitToComplete all go through
 * executeIfPending, which switches pending to executing, makes the task the thread-local current
 * task with the enclosing task as its parent, calls doExecute and then sets the final state.
 * Static helpers act on the thread's current task, so deeply nested code can report progress or
 * check for abort without a reference; with no current task they do nothing or forward to a global
 * ProgressListener.
 */
package arc.utils;

import arc.clock.SystemClock;
import arc.clock.WaitTime;
import arc.exception.AbortedException;
import arc.exception.NotFoundException;
import arc.exception.ThrowableUtil;
import arc.lifecycle.CanBeAborted;
import arc.lifecycle.CanBeStarted;
import arc.lifecycle.CanBeSuspended;
import arc.xml.XmlWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Abstract base: subclasses supply doExecute and may override preExecute, postExecute, canSuspend,
 * canAbort, doAborted, doExpired, checkedAndAborted, name, description and owner. Instance state
 * is guarded by the task's own monitor, and registry state by the class monitor.
 */
public abstract class Task implements Runnable, CanBeStarted, CanBeAborted,
        CanBeSuspended {

    /**
     * Snapshot of the registry counters built by statistics(). Values are copied at construction,
     * so later task activity does not change an existing instance.
     */
    public static class Statistics {
        private long _totalNbTasks, _activeTasks, _nbgc, _nbCandidates, _nbCollected;

        /**
         * Private, so only Task.statistics() can create instances.
         */
        private Statistics(long totalNbTasks, long activeTasks, long nbgc, long nbCandidates, long nbCollected) {
            _totalNbTasks = totalNbTasks;
            _activeTasks = activeTasks;
            _nbgc = nbgc;
            _nbCandidates = nbCandidates;
            _nbCollected = nbCollected;
        }

        /**
         * The total number of tasks that have been created and allocated an id.
         * 
         * @return number of tasks
         */
        public long totalNbTasks() {
            return _totalNbTasks;
        }

        /**
         * The number of tasks that are in active memory (not yet garbage collected)
         * 
         * @return number of tasks
         */
        public long activeTasks() {
            return _activeTasks;
        }

        /**
         * The number of times GC was run.
         * 
         * @return number of GCs
         */
        public long numberOfGarbageCollects() {
            return _nbgc;
        }

        /**
         * The number of tasks that could be collected on the next GC run.
         * 
         * @return number of candidates
         */
        public long numberOfCandidates() {
            return _nbCandidates;
        }

        /**
         * The number of expired tasks that have been collected.
         * 
         * @return number collected
         */
        public long numberCollected() {
            return _nbCollected;
        }
    }

    /**
     * Receives progress from the static helpers beginSetOf(name, ...), processed and completed
     * only when the calling thread has no current task. It is installed globally with
     * setProgressListener.
     */
    public static interface ProgressListener {
        public void begin(String name, long total);

        public void processed(long nb);

        public void completed(long nb);
    }

    /**
     * Passed to waitToResume, which calls suspending before blocking and resumed after waking,
     * both while holding the task's monitor. Anything either callback throws is rethrown unchecked
     * through ThrowableUtil.
     */
    public static interface PreSuspendPostResumeAction {
        /**
         * Called before blocking due to suspension.
         * 
         * @param t
         * @throws Throwable
         */
        public void suspending(Task t) throws Throwable;

        /**
         * Called after task is resumed.
         * 
         * @param t
         * @throws Throwable
         */
        public void resumed(Task t) throws Throwable;
    }

    /**
     * Per-thread abort source installed with setController. When stillRunning() returns false,
     * hasBeenAborted reports true for any task checked on that thread, whatever the task's own
     * state.
     */
    public static interface Controller {
        public boolean stillRunning();

        public void checkStillRunning() throws Task.ExAborted;
    }

    /**
     * A priority of -1 means "not set"; priorityHasBeenSet and describe both test for that value.
     */
    public Task(String type) {
        this(type, -1);
    }

    public Task(String type, int priority) {
        this(type, priority, true);
    }

    /**
     * The id is allocated before anything else, and setState is called with prevState 0, so no
     * state check happens; it only records the creation time. With addToTaskList false the task
     * stays out of the registry, so task(id) cannot find it and the GC thread never sweeps it.
     */
    public Task(String type, int priority, boolean addToTaskList) {
        _id = allocateId();
        _type = type;
        _stateChangeBy = null;
        _removeAfterTime = 0;
        _suspended = false;
        _counting = false;
        _priority = priority;
        _currentOperation = new TaskOperation();
        setState(STATE_PENDING, 0); // Set creation time
        if (addToTaskList) {
            Task.addToTaskList(this);
        }

    }

    /**
     * Any non-Task argument, including null, compares unequal. Tasks are otherwise compared by id
     * alone.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Task) {
            return equals((Task) o);
        }
        return false;
    }

    /**
     * Reads t._id directly, so passing null throws NullPointerException.
     */
    public boolean equals(Task t) {
        return (_id == t._id);
    }

    /**
     * Complete, aborted and failed are the terminal states that waitToFinishExecuting waits for.
     * Abort-pending marks an executing task asked to stop. Failed-will-retry is left untouched
     * when execution ends and is not treated as terminal.
     */
    public final static int STATE_PENDING = 1;
    public final static int STATE_EXECUTING = 2;
    public final static int STATE_COMPLETE = 3;
    public final static int STATE_ABORT_PENDING = 4;
    public final static int STATE_ABORTED = 5;
    public final static int STATE_FAILED = 6;
    public final static int STATE_SUSPENDED = 7;
    public final static int STATE_FAILED_WILL_RETRY = 8;

    private long _id;
    private String _type;
    /**
     * Volatile because state() reads it without the monitor while setState writes it under the
     * monitor.
     */
    private volatile int _state;
    /**
     * Whatever was passed as "by" to suspend, resume or abort. It appears in the ExAborted message
     * and as the "by" attribute of an aborted state in describeState.
     */
    private Object _stateChangeBy;

    /**
     * Millisecond times from SystemClock, where 0 means "has not happened".
     * setState(STATE_PENDING) resets start and end and stamps the creation time again.
     */
    private long _createTime = 0, _execStartTime = 0, _execEndTime = 0;
    private Throwable _ex = null;
    /**
     * _exTime is -1 while no error time is recorded. _nbFailedAttempts counts setError calls and
     * is not reset by clearError.
     */
    private long _exTime = -1, _nbFailedAttempts = 0;
    /**
     * Retention in milliseconds after the end time. The default of 0 makes a finished task expire
     * as soon as expireIfReady runs, which executeIfPending does straight after the final state is
     * set.
     */
    private long _removeAfterTime;
    private boolean _suspended;
    /**
     * Sample of failure throwables, capped at ten entries by failedTasks; null until the first one
     * arrives.
     */
    private List<Throwable> _failures = null;
    /**
     * Intermediate-result generators; addIntermediateResultsGenerator also registers each one on
     * every ancestor.
     */
    private List<TaskIntermediateResultsGenerator> _results;

    /**
     * Current task of each thread. executeIfPending sets it around doExecute and restores the
     * previous value afterwards, so nested executions form a chain.
     */
    private static ThreadLocal<Task> TASK = new ThreadLocal<Task>();
    private static ThreadLocal<Task.Controller> CONTROLLER = new ThreadLocal<Task.Controller>();

    /**
     * Starts at 1 and is only advanced under the class lock in allocateId, so ids are unique and 0
     * is never used.
     */
    private static long _ids = 1;
    /**
     * Registry read by task(id), tasks() and the GC sweep; every access goes through static
     * synchronized methods.
     */
    private static Map<Long, Task> _tasks = new HashMap<Long, Task>();
    /**
     * Maps a thread id to the tasks currently associated with that thread. A nested execution adds
     * to the same list, and the entry is removed once the list empties.
     */
    private static Map<Long, ThreadTasks> _threadTasks = new HashMap<Long, ThreadTasks>();
    /**
     * _totalNbTasks counts registrations, _nbGC counts sweeps, and _nbExpired counts tasks
     * successfully expired by sweeps.
     */
    private static long _totalNbTasks = 0, _nbGC = 0, _nbExpired = 0;

    /**
     * Created lazily by the first addToTaskList call and never replaced afterwards.
     */
    private static java.lang.Thread _tm = null; // Task manager

    private static WaitTime _wait = new WaitTime(300 * 1000L); // run gc every 5
                                                               // minutes

    private int _priority;
    /**
     * When true, incrementTotal calls take effect, and describeState and the ExAborted message
     * report totals instead of completions.
     */
    private boolean _counting;

    /**
     * Set once by abortNow so that repeated checks after an abort do not touch _state again.
     */
    private boolean _aborted;
    private List<TaskAbortListener> _abls = null;

    // A task can have a parent and a wrapped sub-task.
    // These can only be set as the task is being run.
    // The parent is primarily used to check whether the task (or any
    // of its ancestors) have been aborted.
    // The sub-task can be used to track the progress of the task.
    // Tasks that wrap another task should set the wrapped task as the
    // sub-task.
    private Task _parentTask, _subTask;

    /**
     * Operation that receives progress updates. Earlier operations wait on _operations until
     * endSetOfTasks pops them back.
     */
    private TaskOperation _currentOperation;
    private Stack<TaskOperation> _operations = new Stack<TaskOperation>();
/**
 * Global fallback target for the static progress helpers when the calling thread has no current
 * task.
 */
private static ProgressListener _pl; // for thread tasks that are not related
                                                               // to a task

    private static final Task NO_OP_TASK = new Task(null, 0, false) {
        // Placeholder installed by suppressCurrentTaskForThread. Because it is built with
        // addToTaskList false it never enters the registry, and its doExecute does nothing.
        @Override
        protected void doExecute() throws Throwable {
            // do nothing
        }
    };

    /**
     * Thrown by task(long) when the id is not in the registry, including after the task has
     * expired.
     */
    public static class ExNotFound extends NotFoundException {
        public ExNotFound(long id) {
            super("Task (id) " + id + " not found");
        }
    }

    /**
     * Thrown by abortNow, and so by every abort check and by waitToFinishExecuting on an aborted
     * task.
     */
    public static class ExAborted extends AbortedException {
        public ExAborted(Object by, Task t) {
            super(message(by, t));
        }

        public ExAborted(String message) {
            super(message);
        }

        /**
         * Builds text such as: id 7 aborted by an object printing "ui", not counting, 40
         * completed, 2 failed, total 100 gives "Task (id=7) explicitly aborted by ui :evaluating,
         * completed 40 [2 failed] of 100". In counting mode only ":counting, total=N" follows.
         */
        private static String message(Object by, Task t) {
            String msg = "Task (id=" + t.id() + ") explicitly aborted";
            if (by != null) {
                msg += " by " + by;
            }
            if (t.counting()) {
                msg += " :counting, total=" + t.unitsTotal();
            }
            else {
                msg += " :evaluating, completed " + t.unitsCompleted();
                if (t.unitsFailed() > 0) {
                    msg += " [" + t.unitsFailed() + " failed]";
                }
                if (t.unitsTotal() > 0) {
                    msg += " of " + t.unitsTotal();
                }
            }
            return msg;
        }
    }

    /**
     * A simple object that allows us to track threads to tasks. This is needed
     * to support multiple tasks within a thread.
     * 
     */
    private static class ThreadTasks {
        /**
         * Tasks associated with one thread, oldest first.
         */
        private List<Task> _tasks;

        /**
         * Created with the thread's first task; later ones are appended by add.
         */
        public ThreadTasks(Task t) {
            _tasks = ListUtil.list(t);
        }

        public List<Task> tasks() {
            return _tasks;
        }

        public void add(Task t) {
            _tasks.add(t);
        }

        /**
         * Removal uses Task.equals, so it matches by id. It returns true only when this removal
         * left the list empty, which tells the caller to drop the map entry.
         */
        public boolean remove(Task t) {
            if (_tasks.remove(t) && _tasks.isEmpty()) {
                return true;

            }
            return false;
        }

        /**
         * Removes only the first task with the id. It returns true only if that removal emptied
         * the list, and false when the id is absent.
         */
        public boolean remove(long taskId) {
            Iterator<Task> it = _tasks.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t.id() == taskId) {
                    it.remove();
                    if (_tasks.isEmpty()) {
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * How long past the Task completion should the Task be kept in memory.
     * After this period, the Task becomes a candidate for Garbage Collection.
     * 
     * @param hours
     */
    public void setRemoveAfterHours(int hours) {
        // Converts to milliseconds in long arithmetic, so 2 hours becomes 7,200,000 ms.
        setRemoveAfterTime(hours * 3600000L);
    }

    /**
     * How long past the Task completion should the Task be kept in memory.
     * After this period, the Task becomes a candidate for Garbage Collection.
     * 
     * @param time
     */
    public synchronized void setRemoveAfterTime(long time) {
        // Applies only to later expiry checks; pastExpiryTime compares it against now minus the
        // end time.
        _removeAfterTime = time;
    }

    /**
     * Returns the time in milliseconds that past the Task completion should the
     * Task be kept in memory. After this period, the Task becomes a candidate
     * for Garbage Collection.
     * 
     * @return
     */
    public synchronized long removeAfterTime() {
        return _removeAfterTime;
    }

    /**
     * Returns true if this task wraps another task.
     * 
     * @return
     */
    public boolean isWrapper() {
        // The base class wraps nothing; subclasses that wrap another task override this and set
        // that task as the sub-task.
        return false;
    }

    public long id() {
        return _id;
    }

    public int state() {
        return _state;
    }

    /**
     * Returns null for any code outside the eight state constants.
     */
    public String stateName() {
        switch (_state) {
        case STATE_PENDING:
            return "pending";
        case STATE_EXECUTING:
            return "executing";
        case STATE_COMPLETE:
            return "completed";
        case STATE_ABORT_PENDING:
            return "abort-pending";
        case STATE_ABORTED:
            return "aborted";
        case STATE_FAILED_WILL_RETRY:
            return "failed-will-retry";
        case STATE_FAILED:
            return "failed";
        case STATE_SUSPENDED:
            return "suspended";
        }

        return null;
    }

    /**
     * Returns the task class type.
     * 
     * @return
     */
    public String type() {
        return _type;
    }

    /**
     * Null in the base class; describeOwner writes an owner element only when this is not null.
     */
    public String owner() {
        return null;
    }

    @Override
    public String toString() {
        // For example, type "import" and id 12 give "import (id) 12".
        return type() + " (id) " + id();
    }

    public String name() {
        return null;
    }

    public String description() {
        return null;
    }

    /**
     * -1 is the "unset" value given by the one-argument constructor.
     */
    public synchronized boolean priorityHasBeenSet() {
        if (_priority == -1) {
            return false;
        }
        return true;
    }

    public synchronized int priority() {
        return _priority;
    }

    public synchronized void setPriority(int priority) {
        _priority = priority;
    }

    /**
     * The activity belongs to the current operation. It changes when beginSetOfTasks pushes a new
     * operation and reverts when endSetOfTasks pops the previous one.
     */
    public synchronized String currentActivity() {
        return currentOperation().name();
    }

    public synchronized void setCurrentActivity(String activity) {
        currentOperation().setName(activity);
    }

    public void clearCurrentActivity() {
        currentOperation().setName(null);
    }

    /**
     * Seconds from creation to execution start. For a task not yet started it measures up to now,
     * unless the state is already terminal or will-retry, in which case it returns 0. For example,
     * created at 1,000 ms and started at 3,500 ms gives 2.5.
     */
    public synchronized double waitTime() {
        long end;
        if (_execStartTime == 0) {
            switch (_state) {
            case STATE_COMPLETE:
            case STATE_ABORTED:
            case STATE_FAILED:
            case STATE_FAILED_WILL_RETRY:
                return 0;
            }
            end = SystemClock.currentTimeMillis();
        }
        else {
            end = _execStartTime;
        }
        double delta = (end - _createTime) / 1000.0;
        return delta;
    }

    /**
     * Start time 0 means executeIfPending never reached the executing state; initial-state setters
     * also leave it at 0.
     */
    public synchronized boolean hasBeenStarted() {
        if (_execStartTime == 0) {
            return false;
        }
        return true;
    }

    /**
     * True once a terminal state has been stamped by setState or by an initial-state setter.
     */
    public synchronized boolean hasBeenExecuted() {
        if (_execEndTime == 0) {
            return false;
        }
        return true;
    }

    public synchronized long execStartTime() {
        return _execStartTime;
    }

    public synchronized long execEndTime() {
        return _execEndTime;
    }

    /**
     * While running, the end is taken as now. For example, start 10,000 and now 12,500 give 2,500
     * ms. A task with no start time reports 0.
     */
    public synchronized long execTime() {
        if (_execStartTime == 0) {
            return 0;
        }
        long end = (_execEndTime == 0) ? SystemClock.currentTimeMillis() : _execEndTime;
        return end - _execStartTime;
    }

    public double execTimeInSeconds() {
        return execTime() / 1000.0;
    }

    /**
     * With prevState above 0 this works as a compare-and-set, so only the first of two threads
     * switching pending to executing wins. With 0 the switch is unconditional. Only pending,
     * executing and the three terminal states change timestamps, and notifyAll wakes threads in
     * waitToFinishExecuting and waitToResume.
     */
    public synchronized boolean setState(int state, int prevState) {
        if (prevState > 0) {
            if (_state != prevState) {
                return false;
            }
        }
        _state = state;
        switch (_state) {
        case STATE_PENDING:
            _createTime = SystemClock.currentTimeMillis();
            _execStartTime = 0;
            _execEndTime = 0;
            break;
        case STATE_EXECUTING:
            _execStartTime = SystemClock.currentTimeMillis();
            break;
        case STATE_COMPLETE:
        case STATE_ABORTED:
        case STATE_FAILED:
            _execEndTime = SystemClock.currentTimeMillis();
            break;
        }
        notifyAll();
        return true;
    }

    /**
     * Tells apart a task loaded as already complete, which has an end time but no start time, from
     * one that ran here.
     */
    public synchronized boolean initialStateWasComplete() {
        if ((_state == STATE_COMPLETE) && (_execStartTime == 0)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Should only be used when creating task using the initial state.
     * 
     * @param ctime
     */
    public synchronized void setInitialStateToComplete(long ctime) {
        // Bypasses setState, so no notifyAll happens and the creation time keeps its constructor
        // value.
        _state = STATE_COMPLETE;
        _execEndTime = ctime;
    }

    /**
     * Should only be used when creating task using the initial state.
     * 
     * @param atime
     */
    public synchronized void setInitialStateToAborted(long atime) {
        _state = STATE_ABORTED;
        _execStartTime = 0;
        _execEndTime = atime;

    }

    /**
     * Should only be used when creating task using the initial state.
     * 
     * @param ftime
     * @param error
     * @param nbFailures
     */
    public synchronized void setInitialStateToFailed(long ftime, String error, long nbFailures) {
        _state = STATE_FAILED;
        // The message is wrapped in a plain Exception, and the failure count is replaced rather
        // than incremented.
        _ex = new Exception(error);
        _exTime = ftime;
        _execStartTime = 0;
        _execEndTime = ftime;
        _nbFailedAttempts = nbFailures;
    }

    /**
     * Should only be used when creating task using the initial state.
     * 
     * @param ftime
     * @param error
     * @param nbFailures
     */
    public synchronized void setInitialStateToFailedWillRetry(long ftime, String error,
            long nbFailures) {
        // Records an end time even though this state is not terminal; pastExpiryTime still returns
        // false for it.
        _state = STATE_FAILED_WILL_RETRY;
        _ex = new Exception(error);
        _exTime = ftime;
        _execStartTime = 0;
        _execEndTime = ftime;
        _nbFailedAttempts = nbFailures;
    }

    public synchronized boolean counting() {
        return _counting;
    }

    public synchronized void setCounting(boolean counting) {
        _counting = counting;
    }

    /**
     * Binds the controller to the calling thread only; it stays until clearController runs on that
     * same thread.
     */
    public static void setController(Controller c) {
        CONTROLLER.set(c);
    }

    public static void clearController() {
        CONTROLLER.remove();
    }

    public static boolean isExecutingTask() {
        if (task() == null) {
            return false;
        }
        else {
            return true;
        }
    }

    public static Task task() {
        return TASK.get();
    }

    /**
     * Returns the previous task so the caller can restore it. A non-null task is also associated
     * with the thread; the usual pairing is restoreCurrentTaskForThread(previous), which removes
     * that association. Passing null clears the slot without touching associations.
     */
    public static Task setCurrentTaskForThread(Task t) {
        Task tt = TASK.get();
        if (t == null) {
            TASK.remove();
        }
        else {
            TASK.set(t);
            associateTaskWithThread(t);
        }
        return tt;
    }

    /**
     * Points the static helpers at the inert placeholder, so progress and abort checks stop
     * reaching the real task until restoreCurrentTaskForThread is called with the returned value.
     */
    public static Task suppressCurrentTaskForThread() {
        Task tt = TASK.get();
        TASK.set(NO_OP_TASK);
        return tt;

    }

    /**
     * Drops the association of whatever task was current, which does nothing for the placeholder
     * since it was never associated. A null argument stores null rather than removing the slot.
     */
    public static void restoreCurrentTaskForThread(Task t) {
        Task tt = TASK.get();
        TASK.set(t);
        // remove association if needed
        if (tt != null) {
            disassociateTaskFromThread(tt);
        }
    }

    /**
     * Looks the thread up by Thread.getId. It returns null when nothing is associated and
     * otherwise returns a copy that callers may change freely.
     */
    public static synchronized List<Task> threadTasks(java.lang.Thread t) {
        ThreadTasks tasks = _threadTasks.get(t.getId());
        if (tasks == null) {
            return null;
        }
        return new ArrayList<Task>(tasks.tasks());
    }

    /**
     * Treats "no current task" as not aborted.
     */
    public static boolean threadTaskAborted() {
        Task t = task();
        if (t == null) {
            return false;
        }
        return t.hasBeenAborted();
    }

    /**
     * Throws ExAborted when the current task, an ancestor or the thread's controller says stop;
     * with no current task it does nothing.
     */
    public static void checkIfThreadTaskAborted() throws ExAborted {
        checkIfTaskAborted(task());
    }

    public static boolean hasBeenAborted(Task t) {
        if (t == null) {
            return false;
        }
        return t.hasBeenAborted();
    }

    public static void checkIfTaskAborted(Task t) throws ExAborted {
        if (t == null) {
            return;
        }
        t.checkIfAborted();
    }

    public static void checkIfThreadTaskSuspended() throws ExAborted {
        checkIfTaskSuspended(task());
    }

    /**
     * Blocks while the task is suspended and throws ExAborted if it is aborted before or during
     * the wait.
     */
    public static void checkIfTaskSuspended(Task t) throws ExAborted {
        if (t == null) {
            return;
        }
        t.waitToResume();
    }

    /**
     * Null-tolerant forwarders that let callers hold an optional task.
     */
    public static void incrementDone(Task t, long by) {
        if (t == null) {
            return;
        }
        t.incrementDone(by);
    }

    public static void incrementTotal(Task t, long by) {
        if (t == null) {
            return;
        }
        t.incrementTotal(by);
    }

    /**
     * Checks own state, then the calling thread's controller, then ancestors. The monitor is
     * released before recursing, so no two task monitors are held at once. For example, a child
     * whose parent is abort-pending reports true.
     */
    public boolean hasBeenAborted() {
        Task parent = null;
        synchronized (this) {
            if ((_state == STATE_ABORT_PENDING) || (_state == STATE_ABORTED) || _aborted) {
                return true;
            }
            Task.Controller c = CONTROLLER.get();
            if ((c != null) && !c.stillRunning()) {
                return true;
            }
            parent = _parentTask;
        }
        if (parent != null) {
            return parent.hasBeenAborted();
        }
        return false;
    }

    /**
     * abortNow marks this task aborted even when only an ancestor or the controller was aborted,
     * then throws ExAborted.
     */
    public void checkIfAborted() throws ExAborted {
        if (hasBeenAborted()) {
            synchronized (this) {
                abortNow();
            }
        }
    }

    /**
     * Adds the generator to this task and to all of its ancestors.
     * 
     * @param rg
     */
    public void addIntermediateResultsGenerator(TaskIntermediateResultsGenerator rg) {
        // The list is updated under this monitor, but the parent is called after releasing it, so
        // the walk up the chain holds one monitor at a time.
        Task parent = null;
        synchronized (this) {
            _results = ListUtil.addTo(_results, rg);
            parent = _parentTask;
        }
        if (parent != null) {
            parent.addIntermediateResultsGenerator(rg);
        }
    }

    /**
     * Mirrors the add by removing from this task and then from every ancestor.
     */
    public void removeIntermediateResultsGenerator(TaskIntermediateResultsGenerator rg) {
        Task parent = null;
        synchronized (this) {
            ListUtil.remove(_results, rg);
            parent = _parentTask;
        }
        if (parent != null) {
            parent.removeIntermediateResultsGenerator(rg);
        }
    }

    /**
     * Does nothing when the thread has no current task.
     */
    public static void threadTaskAddIntermediateResultsGenerator(TaskIntermediateResultsGenerator rg) {
        Task t = TASK.get();
        if (t != null) {
            t.addIntermediateResultsGenerator(rg);
        }
    }

    public static void threadTaskRemoveIntermediateResultsGenerator(TaskIntermediateResultsGenerator rg) {
        Task t = TASK.get();
        if (t != null) {
            t.removeIntermediateResultsGenerator(rg);
        }
    }

    /**
     * Writes _state directly instead of calling setState, so no end time is stamped and no waiter
     * is woken here; executeIfPending later stamps it through setState(STATE_ABORTED). The
     * checkedAndAborted hook runs on every call, and the method ends by throwing.
     */
    private void abortNow() throws Task.ExAborted {
        if (!_aborted) {
            _aborted = true;
            _state = STATE_ABORTED;
        }
        this.checkedAndAborted();
        throw new Task.ExAborted(_stateChangeBy, this);
    }

    /**
     * Called after task is explicitly aborted and checkAndThrow is called.
     */
    protected void checkedAndAborted() {
    }

    /**
     * May be called by both internal and external threads; the task is only
     * executed if it is still pending.
     */
    @Override
    public final void run() {
        // The result of executeIfPending is dropped. Errors from doExecute are only kept via
        // setError, to be read with error() or rethrown by waitToComplete.
        executeIfPending();
    }

    public final void start() {
        // Runs on the calling thread, like run.
        run();
    }

    public Task parentTask() {
        return _parentTask;
    }

    public Task subTask() {
        return _subTask;
    }

    /**
     * Note that a task can only have a parent task during execution.
     * 
     * @param pt
     */
    private synchronized void setParentTask(Task pt) {
        // Keeps the parent/sub-task link two-way. A parent holds one sub-task, so a newer child
        // executing under the same parent replaces the earlier registration.
        if (_parentTask != null) {
            // remove my registration
            _parentTask._subTask = null;
        }

        _parentTask = pt;

        if (_parentTask != null) {
            // set the parents subtask to me
            _parentTask._subTask = this;
        }
    }

    /**
     * Returns false only when the pending-to-executing switch fails, meaning another thread is
     * running the task or it has already left pending. Callers then wait rather than run it. If
     * preExecute declines, it returns true and skips postExecute; once preExecute succeeds,
     * postExecute runs whatever happens after.
     */
    private boolean executeIfPending() {
        boolean pre = false; // Did we successfully run preExecute?
        try {
            if (!preExecute()) {
                return true; // The derived task declined to execute -- just bail
            }
            pre = true;
            if (!setState(STATE_EXECUTING, STATE_PENDING)) {
                // The task is either already being executed or aborted
                return false;
            }
            // The enclosing task is read before this task is installed, so it becomes the parent
            // and can be put back afterwards.
            Task ct = task();
            setParentTask(ct);
            try {
                TASK.set(this);
                associateTaskWithThread(this);
                try {
                    doExecute();
                }
                finally {
                    // The thread association is dropped even when doExecute throws, so thread
                    // lookups never keep a finished execution.
                    disassociateTaskFromThread(this);
                }
            }
            catch (Throwable ex) {
                // Exceptions, including ExAborted, are stored instead of propagated. An
                // abort-pending or aborted state still wins over the stored error below.
                setError(ex);
            }
            finally {
                // Will-retry set during doExecute is left as is and skips expiry. Otherwise abort
                // states become aborted, then a stored error means failed, and anything else means
                // complete.
                int state = state();
                switch (state) {
                case STATE_FAILED_WILL_RETRY:
                    break;
                default:
                    if ((state == STATE_ABORT_PENDING) || (state == STATE_ABORTED)) {
                        setState(STATE_ABORTED, 0);
                    }
                    else if (error() == null) {
                        setState(STATE_COMPLETE, 0);
                    }
                    else {
                        setState(STATE_FAILED, 0);
                    }
                    // has the task expired?
                    expireIfReady();
                    break;
                }
                // Puts the enclosing task back, storing null when there was none, and detaches
                // from the parent so progress queries stop descending into this task.
                TASK.set(ct);
                setParentTask(null);
            }
        }
        catch (Throwable t) {
            // Something happened during preExecute or the state handling
            setError(t);
            return true;
        }
        finally {
            if (pre) {
                postExecute();
            }
        }
        return true;
    }

    /**
     * This is invoked just before the Task is formally executed.
     * 
     * @return true if the derived task is good to execute, otherwise false, in
     *         which case the task is not executed.
     */
    protected boolean preExecute() throws Throwable {
        // Returning false leaves the task pending, so a later call can still run it.
        return true;
    }

    /**
     * Called after Task has been executed.
     * 
     */
    protected void postExecute() {

    };

    /**
     * If this thread ran the task, or preExecute declined, any stored error is rethrown at once;
     * otherwise it blocks until the running thread finishes.
     */
    public void waitToComplete() throws Throwable {
        // Execute now if pending, otherwise wait for the executing thread
        if (executeIfPending()) {
            checkAndThrowError();
        }
        else {
            waitToFinishExecuting();
        }
    }

    /**
     * Interrupts are swallowed and the loop keeps waiting. A task left in will-retry or
     * abort-pending keeps the caller blocked until a terminal state is set. Aborted ends in
     * ExAborted; failed rethrows the stored error.
     */
    public synchronized void waitToFinishExecuting() throws Throwable {
        while (!((_state == STATE_COMPLETE) || (_state == STATE_ABORTED) || (_state == STATE_FAILED))) {
            try {
                wait();
            }
            catch (Throwable t) {
            }
        }
        if (_state == STATE_ABORTED) {
            abortNow();
        }
        checkAndThrowError();
    }

    /**
     * Each call increments the failure count, even when the previous error is still set.
     */
    public synchronized void setError(Throwable t) {
        _ex = t;
        _exTime = SystemClock.currentTimeMillis();
        _nbFailedAttempts++;
    }

    public synchronized Throwable error() {
        return _ex;
    }

    public synchronized long timeOfError() {
        return _exTime;
    }

    public synchronized long numberOfFailures() {
        return _nbFailedAttempts;
    }

    /**
     * Leaves the failure count untouched.
     */
    public synchronized void clearError() {
        _ex = null;
        _exTime = -1;
    }

    private synchronized void checkAndThrowError() throws Throwable {
        if (_ex != null) {
            throw _ex;
        }
    }

    /**
     * method that answers whether or not the Task is suspended.
     * 
     * @return true if suspended
     */
    public synchronized boolean suspended() {
        return _suspended;
    }

    public final boolean suspend() throws Throwable {
        return suspend(null);
    }

    /**
     * Sets a flag only; the task pauses when its own code next calls waitToResume. The base
     * canSuspend returns false, so suspension is refused unless a subclass allows it. A second
     * suspend returns true without updating "by".
     */
    public final synchronized boolean suspend(Object by) throws Throwable {
        if (_suspended) {
            return true;
        }
        if (!canSuspend()) {
            return false;
        }
        _suspended = true;
        _stateChangeBy = by;
        return true;
    }

    protected boolean canSuspend() {
        return false;

    }

    public final void resume() {
        resume(null);
    }

    /**
     * notifyAll wakes threads blocked in waitToResume. It returns false when the task was not
     * suspended.
     */
    public final synchronized boolean resume(Object by) {
        if (_suspended) {
            _suspended = false;
            _stateChangeBy = by;
            notifyAll();
            return true;
        }
        return false;
    }

    public void waitToResume() {
        waitToResume(null);
    }

    /**
     * Checks for abort before anything else, so an aborted task throws ExAborted instead of
     * blocking. abort() wakes this loop through setState's notifyAll, and the check after each
     * wake then throws. Interrupts are swallowed.
     */
    public synchronized void waitToResume(Task.PreSuspendPostResumeAction pspra) {
        checkIfAborted();
        if (!_suspended) {
            return;
        }
        if (pspra != null) {
            try {
                pspra.suspending(this);
            }
            catch (Throwable t) {
                ThrowableUtil.rethrowAsUnchecked(t);
            }
        }

        while (_suspended) {
            try {
                wait();
            }
            catch (Throwable t) {
            }
            checkIfAborted(); // an external thread may have
                              // aborted the task
        }

        if (pspra != null) {
            try {
                pspra.resumed(this);
            }
            catch (Throwable t) {
                ThrowableUtil.rethrowAsUnchecked(t);
            }
        }
    };

    public CanBeAborted.State abort() throws Throwable {
        return abort(null);
    }

    /**
     * The base class refuses to abort executing tasks, so abort returns NOT_SUPPORTED for them
     * unless a subclass overrides this.
     */
    public boolean canAbort() {
        return false;
    }

    /**
     * Pending or will-retry tasks go straight to aborted with an end time. Executing tasks that
     * allow it become abort-pending, and their code notices at its next abort check. Any other
     * state returns NOT_ABORTED. The hook and the listeners run while holding this task's monitor.
     */
    public synchronized CanBeAborted.State abort(Object by) throws Throwable {
        int state = state();
        switch (state) {
        case Task.STATE_PENDING:
        case Task.STATE_FAILED_WILL_RETRY:
            _stateChangeBy = by;
            setState(Task.STATE_ABORTED, 0);
            doAborted(state);
            notifyAbortListeners();
            return CanBeAborted.State.ABORTED;
        case Task.STATE_EXECUTING:
            if (!canAbort()) {
                return CanBeAborted.State.NOT_SUPPORTED;
            }
            _stateChangeBy = by;
            setState(Task.STATE_ABORT_PENDING, 0);
            doAborted(state);
            notifyAbortListeners();
            return CanBeAborted.State.ABORTED;
        default:
            break;
        }

        return CanBeAborted.State.NOT_ABORTED;
    }

    /**
     * Receives the state before the abort, which is pending, will-retry or executing.
     */
    protected void doAborted(int state) {
    }

    /**
     * Iterates a copy taken under the monitor, so a listener may add or remove listeners without
     * disturbing the loop.
     */
    private void notifyAbortListeners() {
        List<TaskAbortListener> abls = abortListeners();
        if (abls == null) {
            return;
        }
        for (TaskAbortListener abl : abls) {
            abl.taskHasBeenAborted();
        }
    }

    public boolean aborted() {
        return hasBeenAborted();
    }

    /**
     * Abort-pending counts as finished even though doExecute may still be running.
     */
    public synchronized boolean hasCompletedOrAborted() {
        switch (_state) {
        case STATE_COMPLETE:
        case STATE_FAILED:
        case STATE_ABORT_PENDING:
        case STATE_ABORTED:
            return true;
        default:
            return false;
        }
    }

    /**
     * This small class is used to get a copy of the units via one call (since
     * many call each need to be synchronized and an external thread may update
     * them from anywhere.)
     * 
     */
    private static class UnitStatistics {
        /**
         * Holds the three counters read together under one monitor, so they are consistent with
         * each other.
         */
        private long _total, _processed, _completed;

        public UnitStatistics(long total, long processed, long completed) {
            _total = total;
            _processed = processed;
            _completed = completed;
        }

        public long total() {
            return _total;
        }

        public long processed() {
            return _processed;
        }

        public long completed() {
            return _completed;
        }
    }

    /**
     * Uses this task's own values only when total, processed and completed are all positive.
     * Otherwise it returns the sub-task's full set, recursing down the chain after releasing the
     * monitor. For example, own total 100 with processed 0 gives the sub-task's numbers.
     */
    public UnitStatistics unitStats() {
        Task subTask = null;
        long total, processed, completed;
        synchronized (this) {
            TaskOperation co = currentOperation();
            total = co.total();
            processed = co.processed();
            completed = co.done();

            if ((total > 0) && (processed > 0) && (completed > 0)) {
                // nothing to return
            }
            else {
                subTask = _subTask;
            }
        }

        if (subTask != null) {
            return subTask.unitStats();
        }

        return new UnitStatistics(total, processed, completed);
    }

    /**
     * A positive own total wins; otherwise the sub-task's total is used when a sub-task exists.
     */
    public long unitsTotal() {
        Task subTask = null;
        long total;
        synchronized (this) {
            total = currentOperation().total();
            if (total > 0) {
                // nothing to return
            }
            else {
                subTask = _subTask;
            }
        }

        if (subTask != null) {
            return subTask.unitsTotal();
        }

        return total;
    }

    /**
     * Same fallback as unitsTotal, applied to the processed count.
     */
    public long unitsProcessed() {
        Task subTask = null;
        long total;
        synchronized (this) {
            total = currentOperation().processed();
            if (total > 0) {
                // nothing to return
            }
            else {
                subTask = _subTask;
            }
        }

        if (subTask != null) {
            return subTask.unitsProcessed();
        }

        return total;
    }

    public long unitsCompleted() {
        Task subTask = null;
        long total;
        synchronized (this) {
            total = currentOperation().done();
            if (total > 0) {
                // nothing to return
            }
            else {
                subTask = _subTask;
            }
        }

        if (subTask != null) {
            return subTask.unitsCompleted();
        }

        return total;
    }

    /**
     * Falls back to the sub-task only when the operation reports -1; a 0 from the operation is
     * returned as it is.
     */
    public long unitsFailed() {
        Task subTask = null;
        long total;
        synchronized (this) {
            total = currentOperation().failed();
            if ((total == -1)) {

                subTask = _subTask;
            }
        }

        if (subTask != null) {
            return subTask.unitsFailed();
        }

        return total;
    }

    /**
     * Named units belong to the current operation, so they disappear from view when a nested set
     * begins and return when it ends.
     */
    public synchronized void addUnitOfWork(UnitsOfWork uow) {
        currentOperation().addUnitOfWork(uow);
    }

    public synchronized boolean removeUnitOfWork(UnitsOfWork uow) {
        return currentOperation().removeUnitOfWork(uow);
    }

    public synchronized long unitsTotal(String name) {
        return currentOperation().unitsOfWorkTotal(name);
    }

    public synchronized long unitsCompleted(String name) {
        return currentOperation().unitsOfWorkCompleted(name);
    }

    public synchronized long unitsFailed(String name) {
        return currentOperation().unitsOfWorkFailed(name);
    }

    /**
     * Returns a copy, or null when no failure has been recorded.
     */
    public synchronized List<Throwable> failures() {
        if (_failures == null) {
            return null;
        }
        return new ArrayList<Throwable>(_failures);
    }

    /**
     * How many seconds till completion of Task.
     * 
     * @return -1 if not valid
     */
    public synchronized double estimatedCompletionTime() {
        // Seconds per completed unit times the units remaining, using the whole task's execution
        // time. For example, 20 s elapsed, 40 done and total 100 give 0.5 × 60 = 30 s. Nothing
        // done, or done above total, gives -1.
        TaskOperation o = currentOperation();
        long ud = o.done();
        if (ud == 0) {
            return -1; // Can't be estimated
        }
        long remain = o.total() - ud;
        if (remain < 0) {
            return -1;
        }
        double ect = (execTimeInSeconds() / ud) * remain;
        return ect;
    }

    /**
     * How many seconds till completion of Task.
     * 
     * @return -1 if not valid
     */
    public synchronized double estimatedCompletionTime(String unitsOfWorkName) {
        // Uses the operation's own elapsed time rather than the task's. An unknown name gives -1.
        TaskOperation o = currentOperation();
        UnitsOfWork uow = o.unitOfWork(unitsOfWorkName);
        if (uow == null) {
            return -1;
        }
        long ud = uow.unitsCompleted();
        if (ud == 0) {
            return -1; // Can't be estimated
        }
        long remain = uow.total() - ud;
        if (remain < 0) {
            return -1;
        }
        double ect = (o.execTimeInSeconds() / ud) * remain;
        return ect;
    }

    /**
     * Counts registered tasks, including finished ones not yet expired.
     */
    public synchronized static int numberOfTasks() {
        return _tasks.size();
    }

    /**
     * Copies under the class lock so the sort in tasks() runs without holding it.
     */
    private static synchronized List<Task> copyOfTasks() {
        return new ArrayList<Task>(_tasks.values());
    }

    /**
     * Ids grow with creation, so ascending id is creation order.
     */
    public static List<Task> tasks() {
        List<Task> ts = copyOfTasks();
        // order tasks by ascending id to return the
        // tasks in the order they were created.
        Collections.sort(ts, new Comparator<Task>() {
            @Override
            public int compare(Task a, Task b) {
                return Long.compare(a.id(), b.id());

            }
        });
        return ts;
    }

    /**
     * Only registered tasks can be found; tasks built with addToTaskList false or already expired
     * throw ExNotFound.
     */
    public synchronized static Task task(long id) throws Throwable {
        Task t = _tasks.get(id);
        if (t == null) {
            throw new ExNotFound(id);
        }
        return t;
    }

    private synchronized static long allocateId() {
        return _ids++;
    }

    /**
     * The GC thread starts on the first registration. Every call adds to _totalNbTasks, including
     * a task put back by expire after a failed doExpired, and putting the same id again replaces
     * the entry.
     */
    public synchronized static void addToTaskList(Task t) {
        if (_tm == null) {
            _tm = new java.lang.Thread(new Runnable() {
                @Override
                public void run() {
                    gc();
                }
            }, "Task: GC");
            _tm.start();
        }
        _tasks.put(t.id(), t);
        _totalNbTasks++;
    }

    /**
     * Reuses the thread's list when one exists, so nested executions stack on one entry.
     */
    private synchronized static void associateTaskWithThread(Task t) {
        java.lang.Thread thread = java.lang.Thread.currentThread();
        ThreadTasks tt = _threadTasks.get(thread.getId());
        if (tt == null) {
            _threadTasks.put(thread.getId(), new ThreadTasks(t));
        }
        else {
            tt.add(t);
        }
    }

    /**
     * Drops the map entry once the thread's last task is removed, so idle threads leave nothing
     * behind.
     */
    private synchronized static void disassociateTaskFromThread(Task t) {
        java.lang.Thread thread = java.lang.Thread.currentThread();
        ThreadTasks tt = _threadTasks.get(thread.getId());
        if ((tt != null) && tt.remove(t)) {
            _threadTasks.remove(thread.getId());
        }
    }

    public static boolean removeFromTaskList(Task t) {
        return removeFromTaskList(t.id());
    }

    /**
     * Returns whether the id was registered. expire uses this to decide whether to register the
     * task again.
     */
    public synchronized static boolean removeFromTaskList(long id) {
        return _tasks.remove(id) != null;
    }

    protected void beginSetOfTasks(long count) {
        beginSetOfTasks(null, count, null);
    }

    protected void beginSetOfTasks(String name, long count) {
        beginSetOfTasks(name, count, null);
    }

    /**
     * The count is 0, so totals come only from the named units.
     */
    protected void beginSetOfTasks(List<UnitsOfWork> unitsOfWork) {
        beginSetOfTasks(null, 0, unitsOfWork);
    }

    protected void beginSetOfTasks(long count, List<UnitsOfWork> unitsOfWork) {
        beginSetOfTasks(null, count, unitsOfWork);
    }

    /**
     * Saves the current operation on the stack and starts a fresh one with the name, named units
     * and count, then calls beginSet so the matching endSetOfTasks passes its check. Progress
     * updates now go to the new operation until that call.
     */
    protected synchronized void beginSetOfTasks(String name, long count,
            List<UnitsOfWork> unitsOfWork) {

        if (_currentOperation != null) {
            _operations.push(_currentOperation);
        }

        _currentOperation = new TaskOperation();
        _currentOperation.setName(name);
        _currentOperation.setUnitsOfWork(unitsOfWork);
        _currentOperation.setTotal(count);
        _currentOperation.beginSet();
    }

    /**
     * Pops the stack and makes the popped operation current again. When the stack is empty, the
     * ended operation stays current. Ending a set that has not begun throws AssertionError.
     */
    protected synchronized void endSetOfTasks() {
        if (_currentOperation == null) {
            return;
        }
        if (!_currentOperation.hasBegunSet()) {
            throw new AssertionError("Ending a task (id=" + id() + ") which has not begun.");
        }
        _currentOperation.endSet();
        // The outer operation is restored with its own counters, because updates during the inner
        // set went to the inner operation.
        if (_operations.size() > 0) {
            _currentOperation = _operations.pop();
        }
    }

    /**
     * Creates an operation on demand, so callers never get null.
     */
    protected synchronized TaskOperation currentOperation() {
        if (_currentOperation == null) {
            _currentOperation = new TaskOperation();
        }
        return _currentOperation;
    }

    // Update methods
    protected synchronized void incrementDone(long nb) {
        // Reached by the static incrementDone(Task, long); it ignores counting mode, unlike
        // incrementTotal.
        currentOperation().incrementDone(nb);
    }

    /**
     * Ignored unless counting mode is on, so totals grow only while counting.
     */
    protected synchronized void incrementTotal(long nb) {
        if (!_counting) {
            return;
        }
        currentOperation().incrementTotal(nb);
    }

    /**
     * Also ignored when the named units are unknown in the current operation.
     */
    protected synchronized void incrementTotal(String unitsOfWorkName, long nb) {
        if (!_counting) {
            return;
        }
        UnitsOfWork uow = currentOperation().unitOfWork(unitsOfWorkName);
        if (uow == null) {
            return;
        }
        uow.incrementTotal(nb);
    }

    protected synchronized void processedForTask(long nb) {
        currentOperation().incrementProcessed(nb);
    }

    protected synchronized void completedTask() {
        currentOperation().incrementDone();
    }

    protected synchronized void completedTask(String unitsOfWorkName) {
        UnitsOfWork uow = currentOperation().unitOfWork(unitsOfWorkName);
        if (uow == null) {
            return;
        }
        uow.completedTask();
    }

    /**
     * Replaces the total and then adds one completion; for example, total 50 after 9 done gives 10
     * of 50.
     */
    protected synchronized void completedTaskOf(long total) {
        TaskOperation o = currentOperation();
        o.setTotal(total);
        o.incrementDone();
    }

    protected synchronized void completedTaskOf(String unitsOfWorkName, long total) {
        UnitsOfWork uow = currentOperation().unitOfWork(unitsOfWorkName);
        if (uow == null) {
            return;
        }
        uow.setTotal(total);
        uow.completedTask();
    }

    protected synchronized void completedTasks(long nb) {
        currentOperation().incrementDone(nb);
    }

    protected synchronized void completedTasks(String unitsOfWorkName, long nb) {
        UnitsOfWork uow = currentOperation().unitOfWork(unitsOfWorkName);
        if (uow == null) {
            return;
        }
        uow.completedTasks(nb);
    }

    /**
     * Overwrites both values instead of adding to them.
     */
    protected synchronized void setUnitsDone(long nb, long total) {
        TaskOperation o = currentOperation();
        o.setTotal(total);
        o.setDone(nb);
    }

    /**
     * Does nothing when the thread has no current task; it does not consult the progress listener.
     */
    public static void setCompleted(long nb, long total) {
        Task t = TASK.get();
        if (t == null) {
            // No current task: nothing to update.
            return;
        }
        t.setUnitsDone(nb, total);
    }

    public static void setCompleted(Task t, long nb, long total) {
        if (t == null) {
            // No task: nothing to update.
            return;
        }
        t.setUnitsDone(nb, total);
    }

    protected synchronized void setUnitsDone(String unitsOfWorkName, long nb, long total) {
        UnitsOfWork uow = currentOperation().unitOfWork(unitsOfWorkName);
        if (uow == null) {
            return;
        }
        uow.setTotal(total);
        uow.setCompletedTasks(nb);
    }

    protected synchronized void setUnitsOfWork(List<UnitsOfWork> uows) {
        currentOperation().setUnitsOfWork(uows);
    }

    protected synchronized void destroyUnitsOfWork() {
        currentOperation().setUnitsOfWork(null);
    }

    /**
     * Adds nb to the done count and then replaces the total.
     */
    protected synchronized void completedTasks(long nb, long total) {
        TaskOperation o = currentOperation();
        o.incrementDone(nb);
        o.setTotal(total);
    }

    protected synchronized void completedTasks(String unitsOfWorkName, long nb, long total) {
        UnitsOfWork uow = currentOperation().unitOfWork(unitsOfWorkName);
        if (uow == null) {
            return;
        }
        uow.setTotal(total);
        uow.completedTasks(nb);
    }

    /**
     * The count always grows by nb. A throwable is kept only while fewer than ten are stored, and
     * a null throwable adds to the count only.
     */
    protected synchronized void failedTasks(long nb, Throwable t) {
        currentOperation().incrementFailed(nb);
        if (t != null) {
            if (_failures == null) {
                _failures = new ArrayList<Throwable>();
            }
            if (_failures.size() < 10) {
                _failures.add(t);
            }
        }
    }

    /**
     * An unknown name skips the count, but the throwable is still sampled into the shared failure
     * list.
     */
    protected synchronized void failedTasks(String unitsOfWorkName, long nb, Throwable t) {
        UnitsOfWork uow = currentOperation().unitOfWork(unitsOfWorkName);
        if (uow != null) {
            uow.failedTasks(nb);
        }
        if (t != null) {
            if (_failures == null) {
                _failures = new ArrayList<Throwable>();
            }
            if (_failures.size() < 10) {
                _failures.add(t);
            }
        }
    }

    /**
     * Uses the expiry test that excludes failed tasks and returns null when nothing qualifies.
     * Every call counts as one sweep. The class lock is held while each task's monitor is taken,
     * so the lock order is class first, then task.
     */
    private static synchronized List<Task> candidateTasksToGC(long now) {
        List<Task> remove = null;
        for (Task t : _tasks.values()) {
            if (t.pastExpiryTime(now)) {
                remove = ListUtil.addTo(remove, t);
            }
        }
        _nbGC++;
        return remove;
    }

    private synchronized static void expired(long nb) {
        _nbExpired += nb;
    }

    /**
     * Same test as the sweep, but nothing is removed or counted.
     */
    public synchronized static long numberOfCandidateTasksToGC() {
        long nb = 0;
        long now = SystemClock.currentTimeMillis();
        for (Task t : _tasks.values()) {
            if (t.pastExpiryTime(now)) {
                nb++;
            }
        }
        return nb;
    }

    /**
     * The candidate count is computed under the same class lock as the other counters, so all
     * values describe one moment.
     */
    public synchronized static Task.Statistics statistics() {
        long nb = 0;
        long now = SystemClock.currentTimeMillis();
        for (Task t : _tasks.values()) {
            if (t.pastExpiryTime(now)) {
                nb++;
            }
        }

        return new Task.Statistics(_totalNbTasks, _tasks.size(), _nbGC, nb, _nbExpired);
    }

    /**
     * Loops for the life of the process. Each pass waits, takes candidates under the lock, and
     * expires them outside it. Only expiries whose doExpired did not throw are added to the
     * expired count.
     */
    private static void gc() {
        boolean monitoring = true;
        while (monitoring) {
            _wait.waitForTime();
            long now = SystemClock.currentTimeMillis();
            List<Task> remove = candidateTasksToGC(now);
            if (remove != null) {
                long nb = 0;
                for (Task t : remove) {
                    try {
                        t.expire(now);
                        nb++;
                    }
                    catch (RuntimeException ex) {
                        // The task was registered again and will be retried on a later sweep.
                    }
                }
                expired(nb);
            }
        }

    }

    /**
     * End time plus retention, only for complete or aborted tasks with an end time. For example,
     * end 50,000 and retention 3,600,000 give 3,650,000. Other states give -1, including failed
     * tasks that expireIfReady(true) can still expire.
     */
    public synchronized long expiryTime() {
        switch (_state) {
        case STATE_COMPLETE:
        case STATE_ABORTED:
            if (_execEndTime != 0) {
                return _execEndTime + _removeAfterTime;
            }
            break;
        }
        return -1;
    }

    public void expireIfReady() {
        expireIfReady(true);
    }

    /**
     * Does expiry processing if past expiry time.
     * 
     * @param expireFailed
     */
    public void expireIfReady(boolean expireFailed) {
        // Checks and expires with the same clock reading.
        long now = SystemClock.currentTimeMillis();
        if (pastExpiryTime(now, expireFailed)) {
            expire(now);
        }
    }

    /**
     * Removes the task first, then calls the hook with the milliseconds since the end time. If the
     * hook throws a RuntimeException, the task is registered again only if it was actually
     * removed, and the exception is rethrown.
     */
    private void expire(long now) {
        boolean removed = Task.removeFromTaskList(this);
        try {
            doExpired(now - _execEndTime);
        }
        catch (RuntimeException t) {
            if (removed) {
                addToTaskList(this);
            }
            throw t;
        }
    }

    public boolean pastExpiryTime() {
        return pastExpiryTime(SystemClock.currentTimeMillis());
    }

    public boolean pastExpiryTime(long now) {
        return pastExpiryTime(now, false);
    }

    /**
     * Returns true if it is past the completion time + remove after time.
     * 
     * @return true if past but false if state is not appropriate or time hasn't
     *         expired
     */
    public synchronized boolean pastExpiryTime(long now, boolean includeFailed) {
        switch (_state) {
        case STATE_COMPLETE:
        case STATE_ABORTED:
            // This is what we want
            break;
        case STATE_FAILED:
            if (includeFailed) {
                break;
            }
            return false;
        default:
            return false;
        }
        if ((_execEndTime != 0) && (now - _execEndTime) >= _removeAfterTime) {
            return true;
        }
        return false;
    }

    /**
     * Runs with this task as the thread's current task and its caller as parent. Anything thrown
     * is stored and leads to the failed state, unless an abort is pending.
     */
    protected abstract void doExecute() throws Throwable;

    /**
     * Called after Task is being removed from the task list.
     * 
     * @param after
     *            number of milliseconds since completion/abort
     */
    protected void doExpired(long after) {
    };

    /**
     * Goes through aborted(), so ancestors and the thread's controller count too.
     */
    public static boolean isThreadTaskAndHasBeenAborted() {
        Task t = TASK.get();
        if (t == null) {
            return false;
        }
        return t.aborted();
    }

    /**
     * Blocks while the current task is suspended and does nothing when none is current.
     */
    public static void isThreadTaskWaitToResume() {
        Task t = TASK.get();
        if (t == null) {
            return;
        }
        t.waitToResume();
    }

    /**
     * Without a current task this is ignored; the progress listener is not told.
     */
    public static void beginSetOf(long count) {
        Task t = TASK.get();
        if (t == null) {
            return;
        }
        t.beginSetOfTasks(count);
    }

    /**
     * Without a current task the name and total go to the progress listener, if one is set.
     */
    public static void beginSetOf(String name, long total) {
        Task t = TASK.get();
        if (t == null) {
            if (_pl != null) {
                _pl.begin(name, total);
            }
            return;
        }
        t.beginSetOfTasks(name, total);
    }

    public static void beginSetOf(String name, long total, List<UnitsOfWork> unitsOfWork) {
        Task t = TASK.get();
        if (t == null) {
            if (_pl != null) {
                _pl.begin(name, total);
            }
            return;
        }
        t.beginSetOfTasks(name, total, unitsOfWork);
    }

    public static void beginSetOf(List<UnitsOfWork> unitsOfWork) {
        Task t = TASK.get();
        if (t == null) {
            return;
        }
        t.beginSetOfTasks(unitsOfWork);
    }

    /**
     * Does nothing without a current task; the progress listener has no matching end callback.
     */
    public static void endSet() {
        Task t = TASK.get();
        if (t == null) {
            return;
        }
        t.endSetOfTasks();
    }

    public static void setCurrentThreadActivity(String activity) {
        Task t = TASK.get();
        if (t == null) {
            return;
        }
        t.setCurrentActivity(activity);
    }

    public static void clearCurrentThreadActivity() {
        Task t = TASK.get();
        if (t == null) {
            return;
        }
        t.clearCurrentActivity();
    }

    public static void processed(long nb) {
        Task t = TASK.get();
        processed(t, nb);
    }

    /**
     * Without a task, the count goes to the progress listener, if one is set.
     */
    public static void processed(Task t, long nb) {
        if (t == null) {
            if (_pl != null) {
                _pl.processed(nb);
            }
            return;
        }

        t.processedForTask(nb);
    }

    public static void completed(long nb) {
        Task t = TASK.get();
        completed(t, nb);
    }

    public static void completed(String name, long nb) {
        Task t = TASK.get();
        completed(t, name, nb);
    }

    /**
     * Adds nb completions; without a task the count goes to the progress listener instead.
     */
    public static void completed(Task t, long nb) {
        if (t == null) {

            if (_pl != null) {
                _pl.completed(nb);
            }
            return;
        }

        t.completedTasks(nb);
    }

    /**
     * Passes nb as the new total of the named units and then marks one unit complete; with no task
     * it does nothing.
     */
    public static void completed(Task t, String name, long nb) {
        if (t == null) {
            return;
        }

        t.completedTaskOf(name, nb);
    }

    public static void completedOneOf() {
        Task t = TASK.get();
        if (t == null) {
            return;
        }
        t.completedTask();
    }

    public static void completedOneOf(long total) {
        Task t = TASK.get();
        if (t == null) {
            return;
        }
        t.completedTaskOf(total);
    }

    /**
     * Adds nb completions to the current task and replaces its total.
     */
    public static void completedMultipleOf(long nb, long total) {
        Task t = TASK.get();
        if (t == null) {
            return;
        }
        t.completedTasks(nb, total);
    }

    public static void completedMultipleOf(Task t, long nb, long total) {
        if (t == null) {
            return;
        }
        t.completedTasks(nb, total);
    }

    public static void failed(Task t, long nb) {
        failed(t, nb, null);
    }

    public static void failed(long nb, Throwable error) {
        Task t = TASK.get();
        failed(t, nb, error);
    }

    /**
     * A null task drops both the count and the error.
     */
    public static void failed(Task t, long nb, Throwable error) {
        if (t == null) {
            return;
        }
        t.failedTasks(nb, error);
    }

    public synchronized Object stateChangeBy() {
        return _stateChangeBy;
    }

    /**
     * Null when nobody was recorded as making the change.
     */
    public String stateChangeByToString() {
        Object by = stateChangeBy();
        if (by == null) {
            return null;
        }
        return by.toString();
    }

    /**
     * Writes one "task" element with id and type attributes, then optional name, description and
     * priority, the state details, up to nbFailuresToShow failures (at most ten are kept), and a
     * flag when intermediate-result generators exist.
     */
    public final void describe(XmlWriter w, int nbFailuresToShow) throws Throwable {
        w.push("task", new String[] { "id", String.valueOf(id()), "type", type() });
        String name = name();
        if (name != null) {
            w.add("name", name);
        }
        String desc = description();
        if (desc != null) {
            w.add("description", desc);
        }
        if (_priority != -1) {
            w.add("priority", _priority);
        }
        describeState(w);
        describeFailures(w, nbFailuresToShow);
        List<TaskIntermediateResultsGenerator> irs = intermediate();
        if (irs != null) {
            w.add("intermediate-results-available", true);
        }
        w.pop();
    }

    /**
     * Unit statistics are read before taking this monitor, because unitStats may descend into
     * sub-tasks and releases each monitor as it goes.
     */
    public void describeState(XmlWriter w) throws Throwable {
        UnitStatistics us = unitStats();
        long total = us.total();
        long processed = us.processed();
        long done = us.completed();

        synchronized (this) {
            describeOwner(w);

            switch (state()) {
            case Task.STATE_ABORTED:
                // The "by" attribute is written only for aborted tasks and may be null.
                w.add("state", new String[] { "by", stateChangeByToString() }, stateName());
                break;
            default:
                w.add("state", stateName());
                break;
            }
            if (waitTime() != 0) {
                w.add("wait-time", waitTime());
            }

            if (execStartTime() != 0) {
                w.addDateAndTimeZone("start-time", new Date(execStartTime()));
            }

            if (execEndTime() != 0) {
                w.addDateAndTimeZone("end-time", new Date(execEndTime()));
            }

            double etime = execTimeInSeconds();
            if (etime != 0) {
                w.add("exec-time", new String[] { "unit", "second" }, etime);
                // Only tasks that have run for a nonzero time get an estimate, and -1 means none
                // is written.
                if (estimatedCompletionTime() != -1) {
                    w.add("estimated-completion-time", estimatedCompletionTime());
                }
            }

            long et = expiryTime();
            if (et != -1) {
                w.add("scheduled-expiry-time", new Date(et));
            }

            // Requires both the error and its time, which setError and the initial-state failure
            // setters always set together.
            if ((_ex != null) && (_exTime != -1)) {
                String st = ThrowableUtil.stackTrace(_ex);
                w.add("error", st);
            }

            if (currentActivity() != null) {
                w.add("activity", currentActivity());
            }

            if (counting()) {
                w.add("total", new String[] { "processed", String.valueOf(processed), "evaluated",
                        String.valueOf(done) }, total);
            }
            else {
                // Rates are per second of execution, for example 300 processed in 60 s gives 5.0.
                // With zero execution time the attribute value is null.
                Double ratePerSec = (etime == 0) ? null : processed / etime;
                String rps = (ratePerSec == null) ? null : ratePerSec.toString();
                w.add("processed", new String[] { "rate-per-sec", rps }, processed);

                ratePerSec = (etime == 0) ? null : done / etime;
                rps = (ratePerSec == null) ? null : ratePerSec.toString();
                // The total is written only when positive; completions are written either way.
                if (total <= 0) {
                    w.add("completed", new String[] { "rate-per-sec", rps }, done);
                }
                else {
                    w.add("total", total);
                    w.add("completed", new String[] { "rate-per-sec", rps }, done);
                }
                // May descend into a sub-task, like the other unit readers.
                w.add("failed", unitsFailed());

                List<UnitsOfWork> namedUnits = currentOperation().unitsOfWork();
                if (CollectionUtil.isNotEmpty(namedUnits)) {
                    for (UnitsOfWork uow : namedUnits) {
                        long uowTotal = uow.total();
                        long uowDone = uow.unitsCompleted();
                        long uowFailed = uow.unitsFailed();

                        w.push("units-of-work", new String[] { "name", uow.name() });
                        // Zero totals and zero failures are omitted for each named unit, while
                        // completions are always written.
                        if (uowTotal != 0) {
                            w.add("total", uowTotal);
                        }

                        if (uowFailed != 0) {
                            w.add("failed", uowFailed);
                        }

                        Double uowRatePerSec = (etime == 0) ? null : uowDone / etime;
                        String uowRps = (uowRatePerSec == null) ? null
                                : uowRatePerSec.toString();

                        w.add("completed", new String[] { "rate-per-sec", uowRps }, uow.unitsCompleted());
                        w.pop();
                    }
                }
            }

        }
    }

    /**
     * Stops after nbFailuresToShow entries; zero or less writes nothing.
     */
    public void describeFailures(XmlWriter w, int nbFailuresToShow) throws Throwable {
        List<Throwable> failures = failures();
        if (failures == null) {
            return;
        }

        int i = 0;
        for (Throwable f : failures) {
            if (i >= nbFailuresToShow) {
                break;
            }
            w.add("failure", ThrowableUtil.stackTrace(f));
            i++;
        }

    }

    /**
     * Copies under the monitor so generators can be called without holding it.
     */
    private synchronized List<TaskIntermediateResultsGenerator> intermediate() {
        if (_results == null) {
            return null;
        }

        return new ArrayList<TaskIntermediateResultsGenerator>(_results);
    }

    /**
     * Generators inherited from descendants are included, because adding one also registers it on
     * ancestors.
     */
    public void describeIntermediateResults(XmlWriter w) throws Throwable {

        List<TaskIntermediateResultsGenerator> irs = intermediate();
        if (irs == null) {
            return;
        }
        for (TaskIntermediateResultsGenerator r : irs) {
            r.describeIntermediateResults(w);
        }
    }

    protected void describeOwner(XmlWriter w) throws Throwable {
        if (owner() != null) {
            w.add("owner", owner());
        }
    }

    /**
     * Global, and shared by every thread that reports progress without a current task.
     */
    public static void setProgressListener(ProgressListener pl) {
        _pl = pl;
    }

    // Update methods
    public static void completedCheckIfAborted(Task t, int nb) {
        // The abort check can throw ExAborted straight to the caller.
        if (t == null) {
            return;
        }
        // First complete the task and then check if it has been aborted.
        t.completedTasksCheckIfAborted(nb);
    }

    /**
     * Holding the monitor across both steps keeps other updates from slipping between the count
     * and the check.
     */
    private synchronized void completedTasksCheckIfAborted(int nb) {
        completedTasks(nb);
        checkIfAborted();
    }

    /**
     * Sleeps for a given set of millis, testing every 500ms or so to see if the
     * current Task has been Aborted. If aborted, ExAborted will be thrown.
     * 
     * @param millis
     * @throws Throwable
     */
    public static void abortableSleep(long millis) throws Throwable {
        // Checks for abort at least every 500 ms.
        abortableSleep(millis, 500);
    }

    /**
     * Sleeps for a given set of millis, testing at least every
     * <code>maxWaitBeforeCheck</code> millis to see if the current Task has
     * been Aborted. If aborted, ExAborted will be thrown.
     * 
     * @param millis
     * @param maxWaitBeforeCheck
     * @throws Throwable
     */
    public static void abortableSleep(long millis, long maxWaitBeforeCheck)
            throws Throwable {
        // Sleeps in slices of at most maxWaitBeforeCheck, checking the thread's task after each.
        // For example, 1,200 ms with 500 gives slices of 500, 500 and 200. Interrupts are
        // swallowed, and with no current task it is an ordinary sleep.
        long start = SystemClock.relativeTimeMillis();
        boolean waiting = true;
        while (waiting) {
            long dt = SystemClock.deltaTimeMillis(start);
            long remain = millis - dt;
            if (remain <= 0) {
                break; // done
            }
            if (remain > maxWaitBeforeCheck) {
                remain = maxWaitBeforeCheck;
            }
            try {
                Thread.sleep(remain);
            }
            catch (Throwable t) {
            }
            checkIfThreadTaskAborted(); // an external thread may have aborted
                                        // the task
        }
    }

    /**
     * Null when no listener has been added; otherwise a copy.
     */
    private synchronized List<TaskAbortListener> abortListeners() {
        if (_abls == null) {
            return null;
        }
        return new ArrayList<TaskAbortListener>(_abls);
    }

    /**
     * Also registers the listener on every ancestor. This monitor is held while the parent's is
     * taken, so the order is child before parent.
     */
    public synchronized void addAbortListener(TaskAbortListener l) {
        _abls = ListUtil.addTo(_abls, l);
        Task pt = _parentTask;
        if (pt != null) {
            pt.addAbortListener(l);
        }
    }

    /**
     * Removes from this task and then from each ancestor, with the same child-then-parent lock
     * order.
     */
    public synchronized void removeAbortListener(TaskAbortListener l) {
        ListUtil.remove(_abls, l);
        Task pt = _parentTask;
        if (pt != null) {
            pt.removeAbortListener(l);
        }
    }

}
