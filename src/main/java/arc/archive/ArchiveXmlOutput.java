/*
 * Writes a single XML document straight to the wrapped stream, allowing zero or one entries. begin
 * rejects any type other than "xml", ignoring case, with ExInvalidType. end flushes and closes the
 * stream, so nothing can be written afterwards.
 */
package arc.archive;

import java.io.OutputStream;

public class ArchiveXmlOutput extends ArchiveOutput {

    public static class ExInvalidType extends Exception {
        public ExInvalidType(String type) {
            super("Data type '" + type + "' is not supported by XML output");
        }
    }

    public ArchiveXmlOutput(OutputStream out) {
        _out = out;
    }

    public void end() throws Throwable {
        _out.flush();
        _out.close();
    }

    public long min() {
        return 0;
    }

    public void begin(String type, String name, long size) throws Throwable {
        if (!type.equalsIgnoreCase("xml"))
            throw new ExInvalidType(type);
    }

    public long max() {
        return 1;
    }

    public OutputStream stream() {
        return _out;
    }

    public String[] mimeTypes() {
        return new String[]{ArchiveXmlOutput.MIME_TYPE};
    }

    public static final String MIME_TYPE = "application/xml-archive";
    private OutputStream _out;
}
