package arc.mf.client;

/**
 * A unit of client work that runs against a server connection.
 */
public interface ClientTask<T> {

    /**
     * Runs against the connection handed in.
     */
    public T execute(ServerClient.Connection cxn) throws Throwable;

}
