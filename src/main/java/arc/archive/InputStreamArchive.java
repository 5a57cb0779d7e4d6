/*
 * Presents one stream as an archive with a single named entry. convertToStream hands back that
 * same stream without compressing, so clevel has no effect. open wraps that same stream, and
 * discard closes it.
 */
package arc.archive;

import arc.mime.MimeType;
import arc.streams.LongInputStream;

public class InputStreamArchive implements Archive {

    private LongInputStream _is;
    private String _name;
    private MimeType _type;
    
    public InputStreamArchive(LongInputStream is, String name, MimeType type) {
        _is = is;
        _name = name;
        _type = type;
    }

    public LongInputStream convertToStream(int clevel) throws Throwable {
        return _is;
    }

    public void discard() throws Throwable {
        _is.close();
    }

    public ArchiveInput open() throws Throwable {
        return new InputStreamArchiveInput(_is, _name, _type);
    }

    public boolean isEmpty() {
        return false;
    }

}
