package arc.mf.client;

/**
 * Callback mechanism/interface that the user of a ServiceStatusMonitor needs
 * to implement.
 * 
 * 
 */
public interface ServiceStatusHandler {

	/**
	 * called before the start of any calls to status()
	 */
	public void begin();

	/**
	 * called with the latest state of the background service.
	 * 
	 * @param ss
	 */
	public void status(ServiceStatus ss);

	/**
	 * called after status monitoring has completed. This normally because the
	 * service has completed or the status monitoring was cancelled.
	 */
	public void completed();

}
