package arc.utils;

/**
 * Listener interface for task classes to inform when they are aborted.
 */
public interface TaskAbortListener {

    /**
     * Called when a task has been aborted.
     */
    public void taskHasBeenAborted();
}
