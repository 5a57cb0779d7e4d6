/*
 * Contract for code that runs a protocol over paired output and input streams.
 */
package arc.mf.client;

import java.io.InputStream;
import java.io.OutputStream;

public interface NetworkProtocolHandler {

	public void handle(OutputStream out, InputStream in) throws Throwable;
}
