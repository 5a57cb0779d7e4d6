/*
 * Contract for a task run against a server connection; execute takes and returns a long.
 */
package arc.mf.client.gui;

import arc.mf.client.ServerClient;

public interface BackgroundTask {

    public boolean modal();

    public long execute(ServerClient.Connection cxn, long wait) throws Throwable;

}
