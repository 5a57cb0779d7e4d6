/*
 * Reads one stream as an archive holding a single entry with the given name and MIME type. The
 * first call to next returns that entry and sets _end, and every later call returns null. position
 * stays 0 and reset is not supported.
 */
package arc.archive;

import arc.mime.MimeType;
import arc.streams.LongInputStream;
import arc.xml.XmlDoc;

public class InputStreamArchiveInput extends ArchiveInput {


    private static class ArchiveEntry implements Entry {

        private LongInputStream _is;
        private String _name;
        private MimeType _type;

        public ArchiveEntry(LongInputStream src, String name, MimeType type) {
            _is = src;
            _name = name;
            _type = type;
        }

        public boolean isDirectory() {
            return false;
        }

        public String name() {
            return _name;
        }

        public String mimeType() {
            // With no MIME type given, the entry reports null rather than a type name.
            if (_type == null) {
                return null;
            }
            return _type.name();
        }

        public long size() {
            // Reports what is still unread in the stream, so the value shrinks as the entry is
            // read.
            return _is.remaining();
        }

        public LongInputStream stream() {
            return _is;
        }
    }

    private LongInputStream _is;
    private String _name;
    private MimeType _type;
    
    private boolean _end;
    
    public InputStreamArchiveInput(LongInputStream is, String name, MimeType type) {
        _is = is;
        _name = name;
        _type = type;
        _end = false;
    }    

    public String mimeType() {
        // Takes the type from the stream itself, not from the _type given for the entry.
        return _is.type();
    }

    public String meta() {
        return null;
    }

    public XmlDoc.Element metaXml() throws Throwable {
        return null;
    }

    /**
     * loop is ignored because there is only ever one entry to return.
     */
    public Entry next(boolean loop) throws Throwable {
        if (_end) {
            return null;
        }
        
        _end = true;
        return new ArchiveEntry(_is, _name, _type);
    }

    public long position() throws Throwable {
        return 0;
    }

    public boolean canReset() {
        return false;
    }

    public boolean reset() throws Throwable {
        return false;
    }
}
