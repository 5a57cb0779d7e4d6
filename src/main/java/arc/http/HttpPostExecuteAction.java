package arc.http;

/**
 * Runs once a request has been executed and answered.
 */
public interface HttpPostExecuteAction {

	/**
	 * Declares no checked exceptions, so an implementation must handle its own.
	 */
	public void execute();
}
