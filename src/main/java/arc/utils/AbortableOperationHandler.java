package arc.utils;

/**
 * started and finished bracket a single abortable operation, with the same CanAbort passed to
 * both.
 */
public interface AbortableOperationHandler {
    /**
     * Start the execution of an abortable operation.
     * 
     * @param call, operation that can be canceled
     */
    void started(CanAbort call);

    /**
     * Finish the execution of an abortable operation.
     *
     * @param call, operation that can be canceled
     */
    void finished(CanAbort call);

}
