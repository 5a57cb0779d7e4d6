/*
 * Describes a move of one path to another and carries it out with moveFile. Source and destination
 * are kept as strings. Equality and hashing use only those two strings, so instructions that
 * differ only in removeEmptyDirectory count as equal.
 */
package arc.file.matching;

import arc.utils.FileUtil;
import arc.utils.StringUtil;

import java.io.File;

/**
 * Instructs the filesystem compiler to move the source file to another
 * location.
 * 
 * 
 */
public class FileMoveInstruction {

    /**
     * 511 is octal 777: read, write and execute for owner, group and others.
     */
    private static final int POSIX_OCTAL_777 = 511;

    public FileMoveInstruction(String source, String destination,
            boolean removeEmptyDirectory) {
        _source = source;
        _destination = destination;
        _removeEmptyDirectory = removeEmptyDirectory;
    }

    public String source() {
        return _source;
    }

    public File sourceFile() {
        return new File(_source);
    }

    public void setSource(String source) {
        _source = source;
    }

    public String destination() {
        return _destination;
    }

    public File destinationFile() {
        return new File(_destination);
    }

    public void setDestination(String destination) {
        _destination = destination;
    }

    public boolean removeEmptyDirectory() {
        return _removeEmptyDirectory;
    }

    public void setRemoveEmptyDirectory(boolean removeEmptyDirectory) {
        _removeEmptyDirectory = removeEmptyDirectory;
    }

    /**
     * Retuns true if the file is moved OK, otherwise returns false.
     * 
     * @return
     * @throws Throwable
     */
    public boolean moveFile() throws Throwable {

        // A missing source returns false before any directory is created.
        File f = new File(_source);
        if (!f.exists()) {
            return false;
        }

        File df = new File(_destination);
        // Directories are prepared before the move, and the mode bits are applied afterwards
        // whatever moveAndReplace reports.
        FileUtil.makeDirectoryAndParentsAndModeBits(df, POSIX_OCTAL_777);
        boolean result = FileUtil.moveAndReplace(f, df);
        FileUtil.setPosixModeBits(df, POSIX_OCTAL_777);
        return result;
    }

    @Override
    public int hashCode() {
        // The usual 31-multiplier hash over destination and then source, with a null contributing
        // 0, covering the same two fields that equals compares.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((_destination == null) ? 0 : _destination.hashCode());
        result = prime * result + ((_source == null) ? 0 : _source.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj instanceof FileMoveInstruction) {
            FileMoveInstruction fmi = (FileMoveInstruction) obj;

            if (!StringUtil.equals(_destination, fmi.destination())) {
                return false;
            }
            if (!StringUtil.equals(_source, fmi.source())) {
                return false;
            }
            return true;
        }
        return false;
    }

    private String _source;
    private String _destination;
    private boolean _removeEmptyDirectory = false;
}
