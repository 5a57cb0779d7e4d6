/*
 * Keeps one AbortableOperationHandler per thread; setHandler swaps in a new one and returns the
 * previous, so callers can restore it afterwards.
 */
package arc.utils;

public class ThreadAbortContext {

    public static AbortableOperationHandler setHandler(
            AbortableOperationHandler ah) {
        AbortableOperationHandler ph = ABORTABLE
                .get();
        ABORTABLE.set(ah);
        return ph;
    }

    public static AbortableOperationHandler handler() {
        return ABORTABLE.get();
    }

    /**
     * After removal, handler() returns null on this thread.
     */
    public static void clear() {
        ABORTABLE.remove();
    }

    private static ThreadLocal<AbortableOperationHandler> ABORTABLE = new ThreadLocal<AbortableOperationHandler>();

}
