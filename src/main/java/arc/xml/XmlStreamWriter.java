/*
 * Writes text to the given OutputStream through a PrintStream, using the charset named at
 * construction; flush and close go straight to that stream.
 */
package arc.xml;

import java.io.OutputStream;
import java.io.PrintStream;

public class XmlStreamWriter extends XmlStringEncodedWriter {

	 ///////////////////////////////////////////////////////////////////////////
	// Attribute
	///////////////////////////////////////////////////////////////////////////

	private PrintStream _ps;

	 ///////////////////////////////////////////////////////////////////////////
	 // Constructor
	///////////////////////////////////////////////////////////////////////////

	public XmlStreamWriter(OutputStream os, String encoding) throws Throwable {
		super(encoding);

        // With autoflush off, text stays buffered until flush or close is called.
        _ps = new PrintStream(os, false, encoding);
	}

	 ///////////////////////////////////////////////////////////////////////////
	 // XmlStringEncodedWriter implementation
	///////////////////////////////////////////////////////////////////////////

	public void flush() throws Throwable {
		_ps.flush();
	}


	public void close() throws Throwable {
		_ps.close();
	}


	// Written with the encoding given to the constructor
	protected void appendToDoc(String s) {
		// PrintStream records write failures internally instead of throwing, so an error here
		// shows only through its checkError.
		_ps.print(s);
	}

}
