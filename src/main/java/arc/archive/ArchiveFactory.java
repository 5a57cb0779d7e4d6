/*
 * Describes one pluggable archive format: the MIME types and extensions it handles, whether it
 * offers random read or write access, its parameters and their defaults, and how to open a reader
 * or writer for a stream.
 */
package arc.archive;

import arc.mime.MimeType;
import arc.parameter.ParameterSet;
import arc.parameter.ParameterSetDefinition;
import arc.parameter.ParameterValue;
import arc.streams.LongInputStream;

import java.io.OutputStream;
import java.util.Collection;

public interface ArchiveFactory {

    public String[] types();

    public String[] extensions();

    public boolean randomReadAccess();

    public boolean randomWriteAccess();

    public ParameterSetDefinition parameters();

    public ArchiveInput createInput(LongInputStream is, MimeType mt, int access) throws Throwable;

    public ArchiveOutput createOutput(OutputStream os, MimeType mt, int clevel, String comments, ParameterSet ps) throws Throwable;

    public String name();

    public String description();

    public Collection<ParameterValue> defaultParameterValues();

}
