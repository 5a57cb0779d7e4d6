/*
 * Lets a chunk source be connected to the consumer it feeds.
 */
package arc.archive.ca.impl;

public interface Producer {
	public void setConsumer(Consumer c);
}
