package arc.mf.client;

/**
 * Told about the extra connections (to cluster nodes) that a request opens, so that an abort of
 * the request can close them as well.
 */
public interface AuxiliaryConnectionListener {

    public void registerAuxiliaryConnection(ServerClient.Connection c) throws Throwable;

    /**
     * Pairs with registerAuxiliaryConnection for the same connection.
     */
    public void unregisterAuxiliaryConnection(ServerClient.Connection c) throws Throwable;

}
