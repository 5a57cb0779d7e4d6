package arc.mf.client;

/**
 * Runs client tasks.
 */
public interface ClientTaskExecutor {

    /**
     * The result has the task's own type T.
     */
    public <T> T execute(ClientTask<T> task) throws Throwable;

}
