/*
 * Imports a set of files as one archive. process drains the iterator into a list, stopping at the
 * first null, then makes a single consume call with the construct given at construction. The
 * import options decide whether local errors or any error abort that call.
 */
package arc.mf.client.util;

import arc.file.matching.Construct;
import arc.file.matching.Consumer;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileArchiveImport extends FileImport {

    private Construct _c;

    public FileArchiveImport(FileSystemCompiler fsc, Construct c, Options ops, FileIterator fit) {

        super(fsc, ops, fit);
        _c = c;
    }

    @Override
    protected void process(FileSystemCompiler fsc, Consumer consumer, Options ops, final FileIterator fit) throws Throwable {

        /*
         * the construct is consumed with the whole collection, so copy the
         * files to a list
         */
        List<File> files = new ArrayList<File>();
        // An empty iterator still produces one consume call, with an empty list.
        File f = fit.next();
        while (f != null) {
            files.add(f);
            f = fit.next();
        }

        /*
         * consume the files
         */
        fsc.consume(_c, files, consumer, null, ops.abortOnLocalError(), ops.abortOnError());
    }
}
