/*
 * Chains several generators into one. generate runs each added generator in insertion order
 * against the same output stream, so the output is their concatenation. The reported length is the
 * sum of the parts' lengths, or -1 as soon as any part's length is unknown. Type and name come
 * from the constructor, and no extension or checksum is reported.
 */
package arc.streams.generator;

import arc.streams.StreamCopy;
import arc.utils.ListUtil;

import java.io.OutputStream;
import java.util.List;

public class
MultiOutputStreamGenerator
        implements OutputStreamGenerator {

    public MultiOutputStreamGenerator(String type) { this(type,null); }

    public
    MultiOutputStreamGenerator(String type,String name) {

        _type = type;
        _name = name;
    }

    /**
     * The list stays null until the first add, so until then length is 0 and generate and close do
     * nothing.
     */
    public void add(OutputStreamGenerator g) { _gs = ListUtil.addTo(_gs,g); }

    //------------------------------------------------------------------//
    //-- Interface: OutputStreamGenerator -------------------------------//
    //------------------------------------------------------------------//

    public String type() { return(_type); }

    public String typeExt() { return(null); }

    public String name() { return(_name); }

    public long length() {

        if (_gs == null) return(0);

        long length = 0;

        for (OutputStreamGenerator g : _gs) {

            long l = g.length();

            // One unknown part makes the total unknown; for example, parts of 10, -1 and 5 give
            // -1, not 14.
            if (l == -1) return(-1);

            length += l;
        }

        return(length);
    }

    public Long checkSum() { return(null); }

    public void generate(OutputStream os,StreamCopy.AbortCheck abortCheck)
            throws Throwable {

        if (_gs == null) return;

        for (OutputStreamGenerator g : _gs) {

            g.generate(os,abortCheck);

            // Each part is closed as soon as its output has been written, before the next part
            // starts.
            g.close();
        }
    }

    public void close() throws Throwable {

        if (_gs == null) return;

        for (OutputStreamGenerator g : _gs) { g.close(); }
    }

    private String						_type;
    private String						_name;
    private List<OutputStreamGenerator>	_gs;
}
