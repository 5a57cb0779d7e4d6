/*
 * Receives chunks in a begin, consume each (with an abort check), end order, and reports errors to
 * registered listeners.
 */
package arc.archive.ca.impl;

import arc.utils.AbortCheck;

public interface Consumer 	{
	public void add(ConsumerErrorListener l);
	public void remove(ConsumerErrorListener l);
	
	public void begin() throws Throwable;
	public void discardAll(Chunk c);
	public void consume(Chunk c, AbortCheck ac) throws Throwable;
	public void end() throws Throwable;
}
