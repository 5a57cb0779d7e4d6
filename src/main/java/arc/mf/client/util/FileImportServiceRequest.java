package arc.mf.client.util;

/**
 * Interface to enable file import to send assets to the server in different
 * ways.
 */
public interface FileImportServiceRequest {

    /**
     * Sends a service request to the server (synchronously) to import a single
     * asset.
     * 
     * @throws Throwable
     */
    void execute() throws Throwable;

}
