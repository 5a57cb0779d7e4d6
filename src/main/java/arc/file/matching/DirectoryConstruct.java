package arc.file.matching;

import arc.utils.FileUtil;

import java.io.File;

/**
 * Abstract class to match directories and build the target path to consume
 * them by iterating over the directories children.
 * 
 * 
 */
public abstract class DirectoryConstruct extends Construct {

    public DirectoryConstruct(String name) {
        super(name);
    }

    /**
     * Process the next file of the iterator: consume it as a whole, or
     * process its children when it is a directory.
     * 
     * Returns false if the file is not consumed and is not a directory.
     */
    public boolean process(FileSystemCompiler compiler, FileIterator fit,
            Consumer consumer, boolean abortOnLocalError,
            boolean abortOnRemoteError) throws Throwable {

        File file = fit.next();

        /*
         * Treat Directory as an 'atom' - do not recurse.
         */
        if (consume()) {
            Attributes attrs = new Attributes();
            Construct.setMetadataAttributes(this, file, attrs);
            compiler.consume(this, FileUtil.convertToUnixPath(file), file, consumer,
                    attrs, abortOnLocalError, abortOnRemoteError);
            return true;
        }

        /*
         * We cant look at sub-dirs subsequently as we have no iterator.
         */
        if (!file.isDirectory()) {
            return false;
        }

        /*
         * Process all the files in sub-directory
         */
        DirectoryIterator dit = new DirectoryIterator(file);
        if (!compiler.process(dit, consumer, abortOnLocalError,
                abortOnRemoteError)) {
            return false;
        }
        return true;
    }

}
