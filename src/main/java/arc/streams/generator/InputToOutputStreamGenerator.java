/*
 * Adapts a LongInputStream into an OutputStreamGenerator. generate copies the whole stream into
 * the caller's output through StreamCopy. Type, extension and length are read from the wrapped
 * stream, and the name is whatever the caller supplied. close releases the wrapped stream once and
 * drops the reference, so a second close does nothing.
 */
package arc.streams.generator;

import arc.streams.LongInputStream;
import arc.streams.StreamCopy;

import java.io.OutputStream;

public class
InputToOutputStreamGenerator
        implements OutputStreamGenerator {

    /**
     * With no name given, name() returns null.
     */
    public InputToOutputStreamGenerator(LongInputStream is) { this(is,null); }

    public
    InputToOutputStreamGenerator(LongInputStream is,String name) {

        _is = is;
        _name = name;
    }

    //------------------------------------------------------------------//
    //-- Interface: OutputStreamGenerator -------------------------------//
    //------------------------------------------------------------------//

    public void generate(OutputStream os,StreamCopy.AbortCheck abortCheck)
            throws Throwable {

        StreamCopy.copy(_is,os,abortCheck);
    }

    public String type() { return(_is.type()); }

    public String typeExt() { return(_is.typeExt()); }

    public String name() { return(_name); }

    public long length() { return(_is.length()); }

    public Long checkSum() {   // where known

        // Any failure while reading the checksum is reported as null, the same as an unknown
        // checksum, so this method never throws.
        try { return(_is.checkSum()); }
        catch (Throwable t) { return(null); }
    }

    public void close() throws Throwable {

        if (_is != null) {

            _is.close();
            _is = null;
        }
    }

    private LongInputStream		_is;
    private String				_name;
}
