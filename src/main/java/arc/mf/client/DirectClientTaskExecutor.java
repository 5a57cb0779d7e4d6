/*
 * Runs each task at once on the calling thread against the connection given at construction and
 * returns its result.
 */
package arc.mf.client;

public class DirectClientTaskExecutor implements ClientTaskExecutor {

    private final ServerClient.Connection _connection;

    public DirectClientTaskExecutor(ServerClient.Connection connection) {
        _connection = connection;
    }

    @Override
    public <T> T execute(ClientTask<T> task) throws Throwable {
        return task.execute(_connection);
    }

}
