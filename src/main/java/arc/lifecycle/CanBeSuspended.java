package arc.lifecycle;

/**
 * Something that can be suspended and resumed.
 */
public interface CanBeSuspended {

	boolean suspend() throws Throwable;

	void resume() throws Throwable;

	/**
	 * suspend() returns a boolean and resume() returns nothing.
	 */
	boolean suspended();

}
