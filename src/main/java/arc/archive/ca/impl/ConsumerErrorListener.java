/*
 * Callback naming the consumer that failed and its error.
 */
package arc.archive.ca.impl;

public interface ConsumerErrorListener {
	public void notifyOfConsumerError(Consumer c, Throwable error);
}
