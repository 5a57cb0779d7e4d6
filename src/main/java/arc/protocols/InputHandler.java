package arc.protocols;

import arc.streams.LongInputStream;

/**
 * Opens the input named by a path of a URL protocol.
 */
public abstract class InputHandler {

	/**
	 * @param path
	 *            The part of the URL after the protocol.
	 */
	public abstract LongInputStream stream(String path) throws Throwable;
}
