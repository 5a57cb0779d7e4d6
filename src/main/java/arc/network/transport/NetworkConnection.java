package arc.network.transport;

import arc.utils.ProgressMonitor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * A connected, two-way transport endpoint.
 */
public interface NetworkConnection {

	/**
	 * The stream of data from the other party.
	 */
	public InputStream input() throws Throwable;

	/**
	 * The stream to the other party.
	 * 
	 * @param expectedSize
	 *            The number of bytes about to be written, or -1 if not known.
	 */
	public OutputStream output(long expectedSize) throws Throwable;

	/**
	 * Closes the connection to the other party.
	 */
	public void close() throws Throwable;

	public InetAddress otherPartyAddress();

	/**
	 * Sets how long a read waits for data; 0 waits for ever.
	 * 
	 * @return The previous wait timeout.
	 */
	public int setWaitTimeout(int ms) throws Throwable;

	/**
	 * @return The previous size.
	 */
	public int setSendBufferSize(int size) throws Throwable;

	/**
	 * @return The previous size.
	 */
	public int setRecvBufferSize(int size) throws Throwable;

	/**
	 * The sizes in effect, which can differ from those asked of setSendBufferSize and
	 * setRecvBufferSize.
	 */
	public int sendBufferSize() throws Throwable;

	public int recvBufferSize() throws Throwable;

	/**
	 * Reports the progress of the next length bytes written to the output.
	 */
	public void setOutputProgressMonitor(ProgressMonitor pm, long length, boolean autoMark);

	/**
	 * Stops the reports set up by setOutputProgressMonitor.
	 */
	public void clearOutputProgressMonitor();
}
