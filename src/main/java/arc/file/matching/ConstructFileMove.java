/*
 * Plans and performs moves of files into a destination tree, keeping each file's path relative to
 * a root. Both methods build the target by appending to the destination string either the path
 * after the root or, for other files, the bare file name. getFilesForMovement only returns the
 * resulting pairs as instructions. moveFiles performs the moves and can then prune parent folders
 * left empty.
 */
package arc.file.matching;

import arc.utils.CollectionUtil;
import arc.utils.FileUtil;
import arc.utils.StringUtil;

import java.io.File;
import java.util.List;

public class ConstructFileMove {

    public String _destination;

    public boolean _removeEmptyParentDirectory = false;

    public ConstructFileMove(String destination)    {

        this(destination,false);
    }

    public ConstructFileMove(String destination, boolean removeEmptyParentDirectory) {

        _destination = destination;

        _removeEmptyParentDirectory = removeEmptyParentDirectory;
    }

    public String destination() {
        return _destination;
    }

    public boolean removeEmptyParentDirectory() {

        return _removeEmptyParentDirectory;
    }
    public boolean valid() {

        return true;
    }

    /**
     * Returns null for null input, and also for an empty list, since the instruction list exists
     * only after the first add.
     */
    public List<FileMoveInstruction> getFilesForMovement(File root, List<File> files) throws Throwable  {

        if (files == null) {
            return null;
        }

        List<FileMoveInstruction> instructions = null;
        String r = FileUtil.convertToUnixPath(root);
        for (File f : files) {

            String fp = FileUtil.convertToUnixPath(f);
            String cd = destination();
            if (fp.startsWith(r)) {

                // Plain concatenation adds no separator: destination "/dst" and root "/src" turn
                // "/src/a/b.txt" into "/dst/a/b.txt".
                cd += fp.substring(r.length());
            } else {

                cd += f.getName();
            }
            File df = new File(cd);

            instructions = CollectionUtil.addTo(instructions, new FileMoveInstruction(f.getAbsolutePath(), df.getAbsolutePath(), removeEmptyParentDirectory()));
        }

        return instructions;
    }
    public void moveFiles(File root, List<File> files) throws Throwable {

        if (files == null) {
            return;
        }

        String r = FileUtil.convertToUnixPath(root);
        for (File f : files) {

            String fp = FileUtil.convertToUnixPath(f);
            String cd = destination();
            if (fp.startsWith(r)) {

                cd += fp.substring(r.length());
            } else {

                cd += f.getName();
            }
            File df = new File(cd);
            // Parent folders are created before the move, and any file already at the target is
            // replaced.
            FileUtil.makeParentDirectories(df);
            FileUtil.moveAndReplace(f, df);

            if (removeEmptyParentDirectory()) {
                String parentDirectoryPath = f.getParent();
                // The root itself is never pruned, and the comparison ignores case. A parent
                // folder is deleted only if it is a directory left with no entries after the move,
                // and the delete helper also receives the root.
                if (!StringUtil.equalsIgnoreCase(parentDirectoryPath,root.getAbsolutePath())) {
                    File parentDirectory = new File(parentDirectoryPath);
                    File[] filesInDirectory = parentDirectory.listFiles();
                    if (parentDirectory.isDirectory() && filesInDirectory.length == 0) {
                        FileUtil.deleteFileAndContentsAndEmptyParentDirectories(root,parentDirectory,false,null );
                    }
                }
            }
        }
    }
}
