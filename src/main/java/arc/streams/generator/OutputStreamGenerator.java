/*
 * Contract for a source that writes its content into a caller-supplied stream and describes it by
 * type, extension, name, length and optional checksum.
 */
package arc.streams.generator;

import arc.streams.StreamCopy;

import java.io.OutputStream;

public interface
OutputStreamGenerator {

    String type();

    String typeExt();

    String name();

    long length();   // -1 = unknown

    Long checkSum();   // where known

    void generate(OutputStream os,StreamCopy.AbortCheck abortCheck)
            throws Throwable;

    void close() throws Throwable;
}
