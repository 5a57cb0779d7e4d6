/*
 * Copies every entry from an archive into a new archive whose format is chosen by MIME type, at
 * the given compression level.
 */
package arc.archive;

import arc.mime.MimeType;
import arc.streams.LongInputStream;
import arc.streams.NonCloseInputStream;

import java.io.File;
import java.io.OutputStream;

public class ArchiveConverter {
    public static void convert(File input, OutputStream os, MimeType mt, int clevel) throws Throwable {
        ArchiveOutput output = ArchiveRegistry.createOutput(os, mt.name(), clevel, null);
        // Nested finally blocks close the input before the output, and still close the output if
        // opening the input throws.
        try {
            ArchiveInput in = ArchiveRegistry.createInput(input);
            try {
                addAll(in, output);
            } finally {
                in.close();
            }
        } finally {
            output.close();
        }
    }

    public static void convert(LongInputStream input, MimeType imt, OutputStream os, MimeType mt, int clevel)
            throws Throwable {
        ArchiveOutput output = ArchiveRegistry.createOutput(os, mt.name(), clevel, null);
        try {
            ArchiveInput in = ArchiveRegistry.createInput(input, imt);
            System.out.println("ArchiveInput: " + in.getClass());
            try {
                addAll(in, output);
            } finally {
                in.close();
            }
        } finally {
            output.close();
        }
    }

    public static void addAll(ArchiveInput in, ArchiveOutput output) throws Throwable {
        ArchiveInput.Entry e = in.next(false);
        while (e != null) {
            // NonCloseInputStream keeps the writer from closing the entry's stream. The type is
            // passed as null, and the size is taken from the entry as is, including -1 for an
            // unknown size.
            output.add(null, e.name(), new NonCloseInputStream(e.stream()), e.size());
            e = in.next(false);
        }
    }
}
