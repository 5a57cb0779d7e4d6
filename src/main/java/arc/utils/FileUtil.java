package arc.utils;

import arc.clock.SystemClock;
import arc.exception.ThrowableUtil;
import arc.file.posix.PosixAttributes;
import arc.io.IoInstrumentation;
import arc.streams.StreamCopy;
import arc.streams.log.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileUtil {
  private static volatile boolean _fileDeleteTrace = false;
  private static volatile boolean _fileMoveTrace = false;
  private static OperationOrphanListener _dfl = null;
  private static volatile Boolean _supportPosixOperations = null;

  /**
   * Return true if the argument file is a symbolic link.
   * 
   * @param f File to check as symbolic link.
   * @return Is the file a symbolic link.
   */
  public static boolean isSymbolicLink(File f) {
    return Files.isSymbolicLink(f.toPath());
  }
  
  /**
   * Return true if the argument file is, or has, the specified parent.
   * 
   * @param f      File to check.
   * @param parent Candidate parent.
   * @return Whether the parent is the file itself or one of its ancestors.
   */
  public static boolean hasParent(File f,File parent) {
    if (parent.equals(f))
      return true;
    
    File pf = f.getParentFile();
    if (pf == null)
      return false;
    
    return hasParent(pf,parent);
  }

  /**
   * Deletes all nested files and folders beneath this file or directory,
   * along with the file or directory itself.
   * 
   * @param file The file or directory to delete.
   * @return Whether the complete file hierarchy was deleted.
   */
  public static boolean deleteAll(File file) throws Throwable {
    return deleteAll(file,(DeleteListener)null);
  }
  
  /**
   * Deletes all nested files and folders beneath this file or directory,
   * along with the file or directory itself.
   * 
   * @param file  File or directory to delete.
   * @param dl    Delete listener that is informed of individual deletions.
   * @return      Whether the complete file hierarchy was deleted.
   */
  public static boolean deleteAll(File file,DeleteListener dl) throws Throwable {
    if ( ! deleteAllContents(file,dl))
      return false;

    // Checked between clearing the contents and removing the directory itself, so an aborted task
    // leaves an empty directory rather than deleting it.
    Task.checkIfThreadTaskAborted();

    // Size is only looked up when a listener will receive it; otherwise -1 is passed along.
    long size = dl == null ? -1 : file.length();
    if (delete(file)) {
      if (dl != null)
        dl.deleted(file,size);
      return true;
    }
    
    if (dl != null)
      dl.failed(file);
    return false;
  }
  
  /**
   * Deletes nested files and folders beneath this file or directory.
   * 
   * @param file The directory from which to delete all files.
   * @return The result of delete.
   */
  public static boolean deleteAllContents(File file) throws Throwable {
    return deleteAllContents(file,false);
  }
  
  /**
   * Deletes nested files and folders beneath this file or directory, possibly
   * raising any encountered exceptions.
   * 
   * @param file       The directory from which to delete all files.
   * @param throwEx    Whether to raise encountered exceptions.
   * @return The result of delete.
   */
  public static boolean deleteAllContents(File file,boolean throwEx) throws Throwable {
    return deleteAllContents(file,throwEx,(DeleteListener)null);
  }
  
  /**
   * Deletes nested files and folders beneath this file or directory.
   * 
   * @param file  The directory from which to delete all files.
   * @param dl    Delete listener that is informed of individual deletions.
   * @return The result of delete.
   */
  public static boolean deleteAllContents(File file,DeleteListener dl) throws Throwable {
    return deleteAllContents(file,false,dl);
  }

  /**
   * Deletes nested files and folders beneath this file or directory, possibly
   * raising any encountered exceptions.
   * 
   * @param file       File name in the file system.
   * @param throwEx    Whether to throw encountered exception.
   * @param dl         Delete listener that is informed of individual deletions.
   * @return The result of delete.
   */
  public static boolean deleteAllContents(File file,boolean throwEx,DeleteListener dl) throws Throwable {
    if ( ! file.isDirectory())
      return true;

    // Streams entries instead of listing them all, so large directories do not need a full array
    // in memory. The stream is closed in the finally block whether the loop completes or not.
    DirectoryStream<java.nio.file.Path> files = Files.newDirectoryStream(file.toPath());
    try {
      for (Iterator<java.nio.file.Path> dsIterator = files.iterator(); dsIterator.hasNext();) {
        java.nio.file.Path next = dsIterator.next();
  
        // Checked per entry so an aborted task stops partway; the abort surfaces through the catch
        // below as a false return.
        Task.checkIfThreadTaskAborted();
  
        File f = next.toFile();
        // Subdirectories are removed recursively. The result of each delete is ignored, so a file
        // that cannot be deleted does not make this method return false.
        if (f.isDirectory())
          deleteFileAndContents(next.toFile(),throwEx,dl);
        else
          delete(f);
      }
    }
    catch (Throwable t) {
      // Every failure, including a task abort, becomes false, so throwEx only affects the nested
      // delete calls.
      return false;
    }
    finally {
      files.close();
    }
    
    return true;
  }
  
  /**
   * Delete a file and all of its contents.
   * 
   * @param f          File to delete.
   * @param throwEx    Whether to raise an encountered exception.
   * @param dl         Delete listener that is informed of individual deletions.
   * @return Whether the file and all contents were deleted.
   */
  public static boolean deleteFileAndContents(File f,boolean throwEx,DeleteListener dl) throws Throwable {
    if ( ! deleteAllContents(f,throwEx,dl))
      return false;
    
    // Length is taken before the delete because it cannot be read once the file is gone.
    long size = dl == null ? -1 : f.length();
       
    if (delete(f,throwEx)) {
      if (dl != null)
        dl.deleted(f,size);
      return true;
    }
    
    if (dl != null)
      dl.failed(f);
    return false;
  }
  
  /**
   * Deletes files and folders beneath this directory, except for one specific file.
   * 
   * @param directory    Directory in the file system.
   * @param except       The file argument not to delete beneath the directory.
   * @return             Always true.
   */
  public static boolean deleteAllContentsExcept(File directory,File except) throws Throwable {
    return deleteAllContentsExcept(directory,ListUtil.list(except),null);
  }
  
  /**
   * Deletes files and folders beneath this directory, except for specific files.
   * 
   * @param directory    Directory in the file system.
   * @param except       The file arguments not to delete beneath the directory.
   * @return             Always true.
   */
  public static boolean deleteAllContentsExcept(File directory,List<File> except) throws Throwable {
    return deleteAllContentsExcept(directory,except,null);
  }

  /**
   * Deletes files and folders beneath this directory, except for specific files.
   * 
   * @param directory    Directory in the file system.
   * @param except       The file arguments not to delete beneath the directory.
   * @param dl           Delete listener that is informed of individual deletions.
   * @return             Always true.
   */
  public static boolean deleteAllContentsExcept(File directory,List<File> except,DeleteListener dl) throws Throwable {
    File[] files = directory.listFiles();
    if (files != null) {
      for (int i=0; i<files.length; i++) {
        File f = files[i];
        if ((except == null) || ! except.contains(f))
          deleteFileAndContents(f,false,dl);
      }
    }

    return true;
  }
  
  /** 
   * Deletes a file and all its content.  The first parent directory that is empty is also deleted,
   * and then the next parent up, and so on until the original root directory is reached, or a non-empty 
   * directory is found. 
   * 
   * @param root         Root directory not be be deleted. 
   * @param f            Original file to delete.
   * @param throwEx      Throw exceptions encountered during the delete.
   * @param dl           Delete listener that is informed of individual deletions.
   * @return             Success of the operation.
   */
  public static boolean deleteFileAndContentsAndEmptyParentDirectories(File root,File f, boolean throwEx,DeleteListener dl) throws Throwable {
    // Parent is captured before the delete, while f still names an existing path.
    File parentDirectory = f.getParentFile();
    
    if ( ! deleteFileAndContents(f,throwEx,dl))
      return false;
    
    // A missing or null root means no parent directories are pruned, and the method returns false
    // even though f itself was deleted.
    if ((root == null) || ! root.exists())
      return false;
    
    deleteEmptyDirectoriesUpToRoot(root,parentDirectory,throwEx,dl);
    
    return true;
  }
  
  /**
   * Delete the directory and then empty parent directories up to the root directory, but not 
   * including, the root directory. 
   * 
   * @param rootDirectory  Root directory that will not be deleted.
   * @param directory      Directory that will be deleted if empty.
   * @param throwEx        Throw exceptions encountered during the delete.
   * @param dl             Delete listener that is informed of individual deletions.
   * @throws Throwable     Underlying exception.
   */
  private static void deleteEmptyDirectoriesUpToRoot(File rootDirectory,File directory,boolean throwEx,DeleteListener dl) throws Throwable {
    // Comparison ignores case, so a root that differs only in letter case still stops the climb.
    if (StringUtil.equalsIgnoreCase(rootDirectory.getAbsolutePath(),directory.getAbsolutePath()))
      return;
    
    File[] files = directory.listFiles();
    // An unreadable or non-directory path stops the climb.
    if (files == null)
      return;
    
    // Stops at the first directory that still has entries; that directory and everything above it
    // are kept.
    if (files.length > 0)
      return;
    
    File parentDirectory = directory.getParentFile();
    
    long size = directory == null ? -1 : directory.length();
        
    if (delete(directory,throwEx)) {
      if (dl != null)
        dl.deleted(directory,size);
    }
    else {
      if (dl != null)
        dl.failed(directory);
    }
    
    // The climb continues even if this delete failed; the parent will then be non-empty and stop
    // the recursion.
    deleteEmptyDirectoriesUpToRoot(rootDirectory,parentDirectory,throwEx,dl);
  }
  
  /**
   * Attempt to delete the file.
   * 
   * @param f File name in the file system.
   * @return The result of delete.
   */
  public static boolean delete(File f) {
    if (f == null)
      return false;
    
    try {
      return delete(f,false);
    }
    catch (Throwable t) {
      return false;
    }
  }
  
  /**
   * Attempt to delete the file.
   * 
   * @param f          File name in the file system.
   * @param throwEx    Throw any encountered exceptions.
   * @return The result of delete.
   */
  public static boolean delete(File f,boolean throwEx) throws Throwable {
    if (f == null)
      return false;
    
    // With tracing on, the plain File.delete result is returned and throwEx is ignored, so no
    // exception is raised in this mode.
    if (_fileDeleteTrace) {
      boolean ok = f.delete();
      String stack = StackTrace.currentToString();
      System.out.println(Log.createMessage(3,"FILE-DELETE","Delete: "+f.getAbsolutePath()+" [deleted="+ok+"]: "+stack,true));
      return ok;
    }
    
    // Files.delete reports the reason for a failure as an exception; only a missing file is turned
    // into false.
    if (throwEx) {
      try {
        Files.delete(f.toPath());
        return true;
      }
      catch (NoSuchFileException nfe) {
        return false;
      }
    }
    
    return f.delete();
  }

  /**
   * Truncate a file to a new length.  If the new length is greater than the current
   * file length, then the contents of the extended portion are undefined.
   * 
   * @param f File name in the file system.
   * @param length Length the file is to be truncated to.
   */
  public static void truncate(File f,long length) throws Throwable {
    RandomAccessFile raf = new RandomAccessFile(f,"rw");
    try {
      raf.setLength(length);
    }
    finally {
      raf.close();
    }
  }
  
  /**
   * Delete a number of (files).
   * 
   * @param fs List of files to delete.
   * @return List of files that cannot be deleted.
   */
  public static List<File> delete(List<File> fs) {
    if (fs == null)
      return null;
    
    // Stays null when every file is deleted, so callers receive null on full success and also for
    // a null list.
    List<File> cannotDelete = null;
    
    for (File f : fs) {
      if ( ! delete(f)) {
        if (cannotDelete == null)
          cannotDelete = new ArrayList<File>();
        cannotDelete.add(f);
      }
    }
    
    return cannotDelete;
  }
  
  /**
   * Return a file name which only consists of legal characters.
   * All non-alphanumeric characters other than '_' are replaced with _c<character value>.
   * 
   * @param name Name of the file (to make replacements in).
   * @return A file name that is acceptable as a file name.  The returned string may
   * not exactly match the argument.
   */
  public static String legalFileName(String name) {
    // Each character other than a letter, digit or '_' becomes "_c" plus its decimal code, for
    // example "a b" becomes "a_c32b". Only the output may contain '_c' sequences that were not in
    // the input, so the mapping can be ambiguous.
    StringBuilder sb = new StringBuilder(name.length());
    for (int i=0; i<name.length(); i++) {
      char c = name.charAt(i);
      if (Character.isLetterOrDigit(c))
        sb.append(c);
      else if (c == '_')
        sb.append(c);
      else {
        sb.append("_c");
        sb.append(String.valueOf((int)c));
      }
    }
    
    return sb.toString();
  }
  
  /**
   * Return a file name which only consists of legal characters.
   * 
   * @param path The name to sanitize.
   * @param replacement The string to replace illegal characters with. If null, illegal characters are replaced with _c<character value>.
   * @return A file name that is acceptable as a file name.  The returned string may
   * not exactly match the argument.
   */
  public static String legalFileName(String path,String replacement) {
    StringBuilder sb = new StringBuilder(path.length());
    for (int i = 0; i < path.length(); i += 1) {
      char c = path.charAt(i);
      if (isLegalNameCharacter(c)) {
        sb.append(c);
      } else if (replacement == null) {
        sb.append("_c");
        sb.append(String.valueOf((int) c));
      } else {
        sb.append(replacement);
      }
    }
    
    return sb.toString();
  }
  
  /**
   * Return a file *path* which only consists of legal characters.
   * 
   * @param path The path to sanitize.
   * @param replacement The string to replace illegal characters with. If null, illegal characters are replaced with _c<character value>.
   * @return A file name that is acceptable as a file name.  The returned string may
   * not exactly match the argument.
   */
  public static String legalFilePath(String path,String replacement) {
    StringBuilder sb = new StringBuilder(path.length());
    boolean haveFirstSeparator = false;
    for (int i = 0; i < path.length(); i += 1) {
      char c = path.charAt(i);
      
      if (isLegalNameCharacter(c)) {
        sb.append(c);
      } else if (c == ':' && !haveFirstSeparator) {
        sb.append(c); //allow for windows drive name
      } else if (c == '/') {
        haveFirstSeparator = true;
        sb.append(c);
      } else if (replacement == null) {
        sb.append("_c");
        sb.append(String.valueOf((int) c));
      } else {
        sb.append(replacement);
      }
    }
    
    return sb.toString();
  }
  
  /**
   * Only these seven characters are rejected; control characters and others pass through
   * unchanged.
   */
  public static boolean isLegalNameCharacter(char c) {
    switch (c) {
      case ':': return false;
      case '<': return false;
      case '>': return false;
      case '?': return false;
      case '*': return false;
      case '\\': return false;
      case '/': return false;
      
      default: return true;
    }
  }
    
  /** 
   * Returns true if a file exists, false otherwise. 
   * 
   * @param f File name in the file system.
   * @return Whether or not the file exists.
   */
  public static boolean exists(File f) {
    return Files.exists(f.toPath());
  }
  
  /** 
   * Returns true if a file exists, false otherwise. 
   * 
   * @param f File name in the file system.
   * @param options Options indicating how symbolic links are handled.
   * @return Whether or not the file exists.
   */
  public static boolean exists(File f,LinkOption... options) {
    return Files.exists(f.toPath(),options);
  }
  
  /**
   * Move a file to a new destination.
   * 
   * If the destination file exists, then this method fails.
   * 
   * @param src Existing source file name.
   * @param dst Location to move the source file to.
   * @return If the move was successful.
   */
  public static boolean moveNoReplace(File src,File dst) throws IOException {
    return move(src,dst,(StandardCopyOption)null);
  }
  
  /**
   * Move a file to a new destination.
   * 
   * If the destination file exists, then it is replaced.
   * 
   * @param src Existing source file name.
   * @param dst Location to move the source file to.
   * @return If the move was successful.
   */
  public static boolean moveAndReplace(File src,File dst) throws IOException {
    return move(src,dst,StandardCopyOption.REPLACE_EXISTING);
  }
  
  /**
   * Move a file to a new destination.
   * 
   * If the destination file exists, then it is replaced.
   * 
   * @param src Existing source file name.
   * @param dst Location to move the source file to.
   * @return If the move was successful.
   */
  public static boolean move(File src,File dst) throws IOException {
    return moveAndReplace(src,dst);
  }
  
  /**
   * Move a file to a new destination.
   * @param src  Existing source file name.
   * @param dst  Location to move the source file to.
   * @param mode Options specifying how the move is to be handled.
   * @return If the move was successful.
   */
  public static boolean move(File src,File dst,StandardCopyOption mode) throws IOException {
    // A null source or destination returns false instead of throwing.
    if ((src == null) || (dst == null))
      return false;
    
    try {
      java.nio.file.Path srcPath = src.toPath();
      java.nio.file.Path dstPath = dst.toPath();
      // With no copy option, Files.move fails if the destination exists, which is how
      // moveNoReplace refuses to overwrite.
      if (mode == null)
        Files.move(srcPath,dstPath);
      else
        Files.move(srcPath,dstPath,mode);
      
      if (_fileMoveTrace) {
        boolean sameProvider = (srcPath.getFileSystem().provider() == dstPath.getFileSystem().provider());
        String stack = StackTrace.currentToString();
        System.out.println(Log.createMessage(3,"FILE-MOVE","Moved "+src.getAbsolutePath()+" to "+dst.getAbsolutePath()+": mode=MOVE, same provider="+sameProvider+":\n"+stack,true));
      }
        
      return true;
    }
    catch (NoSuchFileException nfe) {
      // A missing source is reported with its own message; the original exception is kept as the
      // cause.
      if ( ! src.exists()) {
        String msg = "Move failed: cannot move "+src.getAbsolutePath()+" to "+dst.getAbsolutePath()+" Source file "+src.getAbsolutePath()+" does not exist.";
          
        if (_fileMoveTrace) {
          String stack = StackTrace.currentToString();
          File pf = src.getParentFile();
          if (pf == null)
            System.out.println(Log.createMessage(3,"FILE-MOVE",msg+":\n"+stack,true));
          else
            System.out.println(Log.createMessage(3,"FILE-MOVE",msg+":\n"+stack,true));
        }

        throw new IOException(msg,nfe);
      }
      
      File bpf = dst.getParentFile();
      // If the destination parent exists, the missing path is something other than the parent, so
      // the original exception is rethrown unchanged.
      if ((bpf != null) && bpf.exists())
        throw nfe;
      
      String msg = "Move failed: cannot move "+src.getAbsolutePath()+" to "+dst.getAbsolutePath()+" Destination file "+dst.getAbsolutePath()+". Parent path "+(bpf == null ? "" : bpf.getAbsolutePath())+" not found. Source still exists.";
      
      if (_fileMoveTrace) {
        String stack = StackTrace.currentToString();
        System.out.println(Log.createMessage(3,"FILE-MOVE",msg+":\n"+stack,true));
      }

      throw new IOException(msg,nfe);
    }
    catch (Throwable t) {     
      String msg; 
      
      if (exists(dst)) {
        if (exists(src)) {
          msg = "Move file "+src.getAbsolutePath()+" to "+dst.getAbsolutePath()+" indicated a failure. Both source and destination files exist.";
          msg = msg+" The modification time of the source file is "+DateTime.string(new Date(src.lastModified()),true)+", and the destination file is "+DateTime.string(new Date(dst.lastModified()),true);
        }
        else {
          msg = "Move file "+src.getAbsolutePath()+" to "+dst.getAbsolutePath()+" indicated a failure. The source file no longer exists, and the destination file does exist.";
          msg = msg+" The modification time of the destination file is "+DateTime.string(new Date(dst.lastModified()),true);
        }
      }
      else {
        if (exists(src)) {
          msg = "Move file "+src.getAbsolutePath()+" to "+dst.getAbsolutePath()+" indicated a failure. The destination does not exist.";
          msg = msg+" The modification time of the source file is "+DateTime.string(new Date(src.lastModified()),true);
        }
        else {
          msg = "Move file "+src.getAbsolutePath()+" to "+dst.getAbsolutePath()+" indicated a failure. Both the source and destination files do not exist.";        
        }
      }
      
      if (_fileMoveTrace) {
        System.out.println(Log.createMessage(3,"FILE-MOVE",msg+" Failure: "+ThrowableUtil.stackTrace(t),true));
      }
      
      throw new IOException(msg,t);
    }
  }
  
  public static void copy(File src,File dst) throws IOException {
    copyAndDelete(src,dst,false);
  }
  
  /**
   * Attempts to copy to block of content first, and only if successful performs a delete of source.
   * 
   * @param src  Existing source file name.
   * @param dst  Location to move the source file to.
   * @param del  Whether to attempt a delete of source following a successful copy.
   * @throws IOException  If there is a failure, with no indication to whether source still exists or not.
   */
  public static void copyAndDelete(File src,File dst,boolean del) throws IOException {
    try {       
      // After a successful copy, a missing destination is still treated as a failure.
      StreamCopy.copy(src,dst);
            
      if ( ! dst.exists())
        throw new IOException("Copy and delete: destination file does not exist after copy: "+dst.getAbsolutePath());
        
      if (del) {
        // If the source cannot be deleted, the copy is removed so that both files do not remain.
        if ( ! delete(src)) {
          delete(dst);
          throw new IOException("Copy and delete: failed to delete source: "+src.getAbsolutePath());          
        }
      }
    }
    catch (Throwable t) {
      String dstPath = dst.getAbsolutePath();
      // The destination is removed on any failure, including failures thrown from inside the try
      // block, before wrapping the cause.
      delete(dst);
      throw new IOException("Copy and delete: failed to copy source: "+src.getAbsolutePath()+" to "+dstPath+": "+t.getMessage(),t);
    }
  }
  
  /**
   * Finds all extensions for a file.
   * Returns the list of file extensions. Returns null if no extension.
   * 
   * @param name The file name.
   * @return The extensions only.
   */
  public static List<String> extensions(String name) {
    if (name == null)
      return null;
    
    List<String> extensions = null;
    String filename = name;
    int idx = filename.lastIndexOf('/');
    if (idx != -1)
      filename = name.substring(idx+1);
    
    // Trailing dot is dropped first, so "a.b." yields the same result as "a.b".
    if (filename.endsWith("."))
      filename = filename.substring(0,filename.length()-1);
    
    // Returns every suffix after a dot, longest first: "x.tar.gz" gives ["tar.gz", "gz"]. Only the
    // part after the last '/' is examined.
    idx = filename.indexOf('.');
    if (idx == -1)
      return null;
    
    extensions = new ArrayList<String>();
    filename = filename.substring(idx+1);
    extensions.add(filename);
    for (idx = filename.indexOf('.'); idx != -1; idx = filename.indexOf('.')) {
      filename = filename.substring(idx+1);
      extensions.add(filename);
    }
    
    return extensions;
  }
  
  /**
   * Returns the file extension only. Returns null if no extension.
   * 
   * @param name The file name.
   * @return The extension only.
   */
  public static String extension(String name) {
    if (name == null)
      return null;
    
    // Unlike extensions, this looks at the whole string, so a dot in a directory name counts when
    // the final segment has none.
    int idx = name.lastIndexOf('.');
    if (idx == -1)
      return null;
    
    String ext = name.substring(idx+1);
    if (ext.length() == 0)
      return null;
    
    return ext;
  }
  
  /**
   * Returns the base name for a path.
   * 
   * @param path Path to trim.
   * @param separator Separator for the path.
   * @return The trimmed name.
   */
  public static String name(String path,char separator) {
    if (path == null)
      return null;
    
    int idx = path.lastIndexOf(separator);
    if (idx == -1)
      return path;
    
    return path.substring(idx+1);
  }
  
  /**
   * Returns the name without its last extension, that is everything before the last '.'.
   * 
   * @param name Name to trim.
   * @return The trimmed name.
   */
  public static String nameWithoutExtension(String name) {
    if (name == null)
      return null;
    
    // Everything before the last '.', so ".bashrc" becomes an empty string.
    int idx = name.lastIndexOf('.');
    if (idx == -1)
      return name;
    
    return name.substring(0,idx);
  }
  
  /**
   * Flush any pending system writes for the file.
   * 
   * @param f File name in the file system.
   */
  public static void forceToStorage(File f) throws Throwable {
    RandomAccessFile raf = new RandomAccessFile(f,"r");
    try {
      raf.getChannel().force(true);
    }
    finally {
      raf.close();
    }
  }
  
  
  /**
   * Finds the root of the file system for the file path.
   * 
   * @param f File.
   * @return Root of the file system.
   */
  public static File fileSystemRoot(File f) {
    File[] roots = File.listRoots();    
    return fileSystemRoot(f,roots);
  }
  
  /**
   * Walks upward through parents until one equals a listed root; null if no ancestor matches.
   */
  private static File fileSystemRoot(File f,File[] roots) {
    for (File r : roots)
      if (r.equals(f))
        return r;
    
    File pf = f.getParentFile();
    if (pf == null)
      return null;
    
    return fileSystemRoot(pf,roots);
  }
  
  /**
   * Sets the logging of file deletions.
   * 
   * @param log Whether or not to log deletions.
   */
  public static void setLogDelete(boolean log) {
    _fileDeleteTrace = log;
  }
  
  /**
   * Sets file movement logging.
   * 
   * @param log Whether or not to log moves.
   */
  public static void setLogMove(boolean log) {
    _fileMoveTrace = log;
  }
  
  /**
   * A single file yields its parent. Otherwise the result is the deepest ancestor shared by all
   * files, or null when even the top elements differ. Paths are compared as given and are not made
   * absolute.
   */
  public static File commonRoot(List<File> fs) {
    if (CollectionUtil.isEmpty(fs))
      return (File)null;
    
    if (fs.size() == 1) {
      File f = fs.get(0);
      return f.getParentFile();
    }
    
    List<List<File>> ffs = new ArrayList<List<File>>(fs.size());
    for (File f : fs)
      ffs.add(allFilesFromRoot(f));
    
    // Only the depth of the shortest chain is compared, so a file that is an ancestor of another
    // can itself be the result.
    int min = Integer.MAX_VALUE;
    for (List<File> ff : ffs)
      if (ff.size() < min)
        min = ff.size();
    
    File common = null;
    for (int idx=0; idx<min; idx++) {
      File candidate = null;
      
      for (List<File> ffs0 : ffs) {
        if (candidate == null) {
          candidate = ffs0.get(idx);
          continue;
        }
        
        if (candidate.equals(ffs0.get(idx))) {
          continue;
        }
        
        candidate = null;
        break;
      }
      
      if (candidate == null)
        return common;
      
      common = candidate;
    }
    
    return common;
  }
  
  /**
   * Returns the chain from the top ancestor down to f, for example [/, /a, /a/b] for /a/b.
   */
  private static List<File> allFilesFromRoot(File f) {
    List<File> fs = new ArrayList<File>();
    fs.add(f);
    
    f = f.getParentFile();
    while (f != null) {
      fs.add(f);
      f = f.getParentFile();
    }
    
    Collections.reverse(fs);
    return fs;
  }
  
  public static String pathWithoutProtocol(String path) {
    if (path.startsWith("file:"))
      return path.substring(5);
    return path;
  }
  
  /**
   * A trailing '/' is added to the prefix, so "/a" does not match "/ab/c", and "/a/" gives the
   * empty string for "/a/".
   */
  public static String subPath(String pp,String path) {
    pp = FileUtil.pathWithoutProtocol(pp);
    
    if (pp.endsWith("/") == false) {
      pp = pp+"/";
    }
    
    if (path.startsWith(pp) == false)
      return (String)null;
    
    String sp = path.substring(pp.length());
    return sp;
  }
  
  public static String replaceExtension(String path,String withExt) {
    int idx = path.lastIndexOf('.');
    if (idx == -1) {
      return path+"."+withExt;
    }              
    // Only text after the last '.' is replaced; a dot in a parent directory is used when the name
    // has none.
    return path.substring(0,idx+1)+withExt;
  }
  
  /**
   * 
   * @param name Name of file to check for hidden status.
   * @return Whether the file with the specified name is hidden.
   */
  public static boolean isHiddenFile(String name) {
    if (name.startsWith("."))
      return true;
    
    return false;
  }
  
  /**
   * Recursively visit all files beneath the argument. Directories themselves
   * are not passed to the visitor.
   * 
   * @param f       File or directory to visit.
   * @param v       The visitor invoked for each file.
   * @return Number of files for which the visitor returned false.
   */
  public static int visit(File f,Visitor v) throws Throwable {        
    // Only non-directories reach the visitor; the count adds up how many of them returned false.
    if (f.isDirectory()) {
      int nf = 0;
      DirectoryStream<java.nio.file.Path> files = Files.newDirectoryStream(f.toPath());
      try {
        for (Iterator<java.nio.file.Path> dsIterator = files.iterator(); dsIterator.hasNext();) {
          java.nio.file.Path next = dsIterator.next();
          nf += FileUtil.visit(next.toFile(),v);
        }
  
        return nf;
      }
      finally {
        files.close();
      }
    }
    
    if (v.visit(f) == false)
      return 1;
    else
      return 0;
  }
  
  public static int visitAll(File f,Visitor v) throws Throwable {
    if (f.isDirectory()) {
      int nf = 0;
      // The directory is visited first, and a false result prunes its subtree. Directories never
      // add to the count, only files do.
      if (v.visit(f)) {
        DirectoryStream<java.nio.file.Path> files = Files.newDirectoryStream(f.toPath());
        try {
          for (Iterator<java.nio.file.Path> dsIterator = files.iterator(); dsIterator.hasNext();) {
            java.nio.file.Path next = dsIterator.next();
            nf += visitAll(next.toFile(),v);
          }
        }
        finally {
          files.close();
        }
      }
      
      return nf;
    }
    
    if (v.visit(f) == false)
      return 1;
    else
      return 0;
  }
  
  public static int visitAll(File f,DirectoryStream.Filter<java.nio.file.Path> filter,Visitor v) throws Throwable {
    if (f.isDirectory()) {
      int nf = 0;
      if (v.visit(f)) {
        // The filter applies at every level, so excluded subdirectories are never descended into.
        DirectoryStream<java.nio.file.Path> files = Files.newDirectoryStream(f.toPath(),filter);
        try {
          for (Iterator<java.nio.file.Path> dsIterator = files.iterator(); dsIterator.hasNext();) {
            java.nio.file.Path next = dsIterator.next();
            nf += visitAll(next.toFile(),filter,v);
          }
        }
        finally {
          files.close();
        }
      }
      
      return nf;
    }
    
    if (v.visit(f) == false)
      return 1;
    else
      return 0;
  }
  
  public static int visitAll(File f,Visitor v,boolean filesFirst) throws Throwable {
    if (f.isDirectory()) {
      int nf = 0;
      // In files-first mode, files are visited before descending into subdirectories, and
      // directories themselves are never passed to the visitor, so pruning is impossible.
      if (filesFirst) {
        DirectoryStream<java.nio.file.Path> files = Files.newDirectoryStream(f.toPath(),new DirectoryStream.Filter<java.nio.file.Path>() {
          @Override
          public boolean accept(java.nio.file.Path entry) throws IOException {
            return entry.toFile().isFile();
          }
        });
        
        try {
          for (Iterator<java.nio.file.Path> dsIterator = files.iterator(); dsIterator.hasNext();) {
            java.nio.file.Path next = dsIterator.next();
            nf += visitAll(next.toFile(),v,filesFirst);
          }
        }
        finally {
          files.close();
        }
        
        files = Files.newDirectoryStream(f.toPath(),new DirectoryStream.Filter<java.nio.file.Path>() {
          @Override
          public boolean accept(java.nio.file.Path entry) throws IOException {
            return entry.toFile().isDirectory();
          }
        });
        
        try {
          for (Iterator<java.nio.file.Path> dsIterator = files.iterator(); dsIterator.hasNext();) {
            java.nio.file.Path next = dsIterator.next();
            nf += visitAll(next.toFile(),v,filesFirst);
          }
        }
        finally {
          files.close();
        }
      }
      else {
        if (v.visit(f)) {
          DirectoryStream<java.nio.file.Path> files = Files.newDirectoryStream(f.toPath());
          
          try {
            for (Iterator<java.nio.file.Path> dsIterator = files.iterator(); dsIterator.hasNext();) {
              java.nio.file.Path next = dsIterator.next();
              nf += visitAll(next.toFile(),v,filesFirst);
            }
          }
          finally {
            files.close();
          }
        }
      }
      
      return nf;
    }
    
    if (v.visit(f) == false)
      return 1;
    else
      return 0;
  }
  
  public static String injectVersionNumber() {
    return null;
  }

  /**
   * Install a failed operation listener.
   * 
   * @param dl Listener to install.
   */
  public static void setFailedOperationOrphanListener(OperationOrphanListener dl) {
    _dfl = dl;
  }

  /**
   * Invoke the installed callback, if any, when a failed operation is encountered.
   * 
   * @param context Context of the operation.
   * @param op      Operation that failed.
   * @param f       File left behind.
   * @param t       Cause of the failure.
   */
  public static void failedOperationLeftOrphan(String context,String op,File f,Throwable t) {
    if (_dfl != null)
      _dfl.failed(context,op,f,t);
  }
  
  /**
   * Check if a file is an empty directory, or directory with only empty subdirectories.
   *  
   * @param f Base file or directory.
   * @return Whether the type is empty.
   */
  public static boolean isEmpty(File f) throws Throwable {
    // found is set when anything other than the root directory itself is encountered; walking
    // stops at the first such entry.
    final java.nio.file.Path rp = f.toPath();
    final AtomicBoolean found = new AtomicBoolean();
    found.set(false);
    
    // Any nested directory counts as found, even an empty one, so a directory holding only empty
    // subdirectories is not treated as empty here.
    Files.walkFileTree(f.toPath(),new SimpleFileVisitor<java.nio.file.Path>() {
      @Override
      public FileVisitResult preVisitDirectory(java.nio.file.Path dir,BasicFileAttributes attrs) throws IOException {
        if ( ! dir.equals(rp)) {
          found.set(true);
          return FileVisitResult.TERMINATE;
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(java.nio.file.Path file,BasicFileAttributes ba) throws IOException {
        found.set(true);
        return FileVisitResult.TERMINATE;
      }
    });
      
    // The returned value is true when no content was found.
    return ! found.get();
  }
  
  /**
   * Negation of isEmpty.
   *  
   * @param f Base file or directory.
   * @return The negated result of isEmpty.
   */
  public static boolean isNotEmpty(File f) throws Throwable {
    return ! isEmpty(f);
  }
  
  /**
   * Set the file as read only.
   *  
   * @param f File or directory.
   */
  @SuppressWarnings("unused")
  public static boolean setReadOnly(File f) throws Throwable {
    return f.setReadOnly();
  }
  
  /**
   * Set the file as read-write by this process owner.
   *  
   * @param f File or directory.
   */
  @SuppressWarnings("unused")
  public static void setReadWrite(File f) throws Throwable {
    f.setWritable(true);    
  }
  
  /**
   * Set the file as read write possibly ignoring any exceptions.
   * 
   * @param f File whose attributes are to be set.
   * @param raiseErrors Whether to raise any exceptions encountered.
   * @return Whether the file attributes were successfully set.
   * @throws Throwable Any exceptions encountered and dependent on the value of raiseErrors.
   */
  @SuppressWarnings("unused")
  public static boolean setReadWriteForAll(File f,boolean raiseErrors) throws Throwable {
    try {
      boolean result = false;
      // Only the result of setWritable is returned; a failed setReadable is not reported.
      result = f.setReadable(true,false);
      result = f.setWritable(true,false);
      return result;
    }
    catch (Throwable t) {
      if (raiseErrors)
        throw t;
      
      return false;
    }
  }
  
  /**
   * Set the file and directory attributes to read-write-for-all.  The directory root
   * is not included in the assignment.
   * 
   * @param trunk Root, not included, for setting attributes.
   * @param leaf Lowest level file or directory to set read-write-for-all.
   * @param raiseErrors Whether to raise any exceptions encountered.
   */
  public static void setReadWriteForAllOnParents(File trunk,File leaf,boolean raiseErrors) throws Throwable {
    
    File current = leaf;
    while (current != null) {
      // Stops at the trunk, which is left unchanged. If trunk is not an ancestor, every ancestor
      // up to the file system root is changed.
      if (StringUtil.equals(trunk.getAbsolutePath(),current.getAbsolutePath()))
        break;
      
      setReadWriteForAll(current,raiseErrors);   
      current = current.getParentFile();            
    }
  }
  
  /**
   * Create a directory and all necessary but nonexistent parent directories.
   * 
   * @param f     File object representing the directory.
   * @return      true if and only if the directory was created, along with all necessary parent directories; false otherwise
   */
  public static boolean makeDirectoryAndParents(File f) {
    return f.mkdirs();
  }
  
  /**
   * Create all necessary but nonexistent parent directories for the specified file.
   * 
   * @param f     File for which parent directories are to be created.
   * @return      true if and only if the directory was created, along with all necessary parent directories; false otherwise
   */
  public static boolean makeParentDirectories(File f) {
    return makeDirectoryAndParents(f.getParentFile());
  }
  
  /**
   * Create a directory.
   * 
   * @param f All necessary but nonexistent parent directories will not be created.
   * @return true if and only if the directory was created; false otherwise
   */
  public static boolean mkdir(File f) {
    return f.mkdir();
  }
  
  /**
   * Returns the length of the file or zero. Saves having to do null-validation.
   * 
   * @param f The file or null.
   * @return The length of the file (0 if f was null).
   */
  public static long length(File f) {
    if (f == null)
      return 0L;
    
    return f.length();
  }
  
  public static File[] listFiles(File d) {
    return d.listFiles();
  }
  
  /**
   * List the files in the specified directory with a predicate and optionally sorted.
   * Do not sort if the comparator argument is null.
   * 
   * @param d    Directory of files to list.
   * @param p    Predicate to select a subset of the files (do not filter if this is null).
   * @param c    Comparator to sort the matching set of files (do not sort if this is null).
   * @return     The collection of files in the directory, or null if there are none.
   */
  public static Collection<File> listFiles(File d,Predicate<File> p,Comparator<File> c) throws Throwable {
    File[] fs = listFiles(d);
    
    // Both an unreadable directory and an empty one give null, never an empty collection.
    if (ArrayUtil.length(fs) == 0)
      return null;
    
    // Arrays.asList is backed by the listed array and keeps its order until the comparator sorts
    // it.
    List<File> files = Arrays.asList(fs);
    if (p != null)
      files = Transform.filter(files,p);
    
    if (CollectionUtil.isEmpty(files))
      return null;
    
    if (c != null)
      Collections.sort(files,c);
    
    return files;
  }

  public static boolean isDirectory(File f) {
    return f.isDirectory();
  }
  
  public static boolean isFile(File f) {
    return f.isFile();
  }
  
  public static long lastModified(File f) {
    try {
      return Files.getLastModifiedTime(f.toPath()).toMillis();
    }
    catch (IOException ioe) {
      // Falls back to File.lastModified when NIO cannot read the time, for example when the file
      // is missing, in which case it yields 0.
      return f.lastModified();
    }
  }

  public static String[] list(File f) {
    return f.list();
  }
    
  /** 
   * Read fully the buffer. Do not read more than the size of the specified buffer.
   * 
   * @param fc      File to read from.
   * @param bb      Buffer to read the file content into.
   * @param offset  Offset into the file to start reading.
   * @param raiseException Whether to raise end-of-file and read errors rather than returning false.
   * @return Whether the buffer was filled.
   */
  public static boolean readFully(FileChannel fc,ByteBuffer bb,long offset,boolean raiseException) throws IOException {
    boolean reading = true;
    while (reading) {
      try {
        int remaining = bb.remaining();
        int nbr = fc.read(bb,offset);
        if (nbr == -1)
          throw new EOFException();
         
        // Only a single read that fills everything that remained ends the loop; a short read
        // advances the offset and reads again into the rest of the buffer.
        if (nbr == remaining)
          reading = false;
        
        // A read that reaches past the channel size is treated as end of file even when some bytes
        // were read, so a buffer that cannot be filled completely is never reported as filled.
        if (offset+remaining > fc.size()) {
          throw new EOFException();
        }
        
        offset += nbr;
      } 
      catch (EOFException ioe) {
        if ( ! raiseException)
          return false;
        
        throw ioe;
      }
      catch (IOException ioe) {
        // When errors are not raised, an I/O error at or beyond the current end of the channel is
        // reported as an unfilled buffer rather than an exception.
        if ( ! raiseException) {
          long length = fc.size();
          if (offset >= length)
            return false;
        }
        
        // An interrupted system call is retried from the same offset; any other I/O error
        // propagates.
        if (StringUtil.equalsIgnoreCase(ioe.getMessage(),"interrupted system call"))
          continue;
        
        throw ioe;
      }
    }
    
    return true;
  }
  
  /**
   * Fills length bytes of b starting at off, looping over short reads. Only end of file is mapped
   * to a false return; other I/O errors always propagate.
   */
  public static boolean readFully(RandomAccessFile raf,byte[] b,int off,int length,boolean raiseException) throws IOException {
    int remaining = length;
    boolean reading = true;
    while (reading) {
      try {
        int nbr = raf.read(b,off,remaining);
        if (nbr == -1)
          throw new EOFException();
         
        if (nbr == remaining) {
          reading = false;
        }
        else {
          remaining -= nbr;
          off += nbr;
        }
      }
      catch (EOFException ioe) {
        if ( ! raiseException)
          return false;
        
        throw ioe;
      }
    }
    
    return true;
  }
  
  public static void writeFully(FileChannel fc,ByteBuffer bb,long offset) throws IOException {
    writeFully(fc,bb,offset,null);
  }
  
  /**
   * Writes until the buffer has no bytes remaining, advancing the file offset after partial
   * writes. nb counts attempts starting at 1, and the listener hears of each partial write and
   * each interrupted call.
   */
  public static void writeFully(FileChannel fc,ByteBuffer bb,long offset,FailedWriteListener fwl) throws IOException {
    long nb = 0;
    boolean writing = true;
    while (writing) {
      ++nb;
      int remaining = bb.remaining();
      
      try {
        int nbw = fc.write(bb,offset);
        if (nbw == remaining)
          writing = false;        
        else {
          // The listener receives the offset at which this attempt started, not the advanced
          // offset.
          long failedOffset = offset;
          offset += nbw;
          if (fwl == null)
            continue;
            
          try {
            fwl.failedToWrite(nb,failedOffset,remaining,nbw);
          }
          catch (IOException ioe) {
            throw ioe;
          }
          catch (Throwable t) {
            // Listener failures that are not IOExceptions are wrapped so the method only throws
            // IOException.
            throw new IOException(t);
          }
        }
      } 
      catch (IOException ioe) {
        // An interrupted system call retries the write; the listener is told with -1 as the number
        // of bytes written.
        if (StringUtil.equalsIgnoreCase(ioe.getMessage(),"interrupted system call")) {
          if (fwl == null)
            continue;
          
          try {
            fwl.failedToWrite(nb,offset,remaining,-1);
          }
          catch (IOException ie) {
            throw ie;
          }
          catch (Throwable t) {
            throw new IOException(t);
          }
        }
        else {
          throw ioe;
        }
      }
    }
  }

  /**
   * Count the files not traversing directories.
   * 
   * @param f    File or directory.
   * @return     Number of files in the directory.
   */
  public static long countFiles(File f) throws Throwable {
    return countFiles(f,(Predicate<File>)null);
  }
  
  /**
   * Count the files not traversing directories.
   * 
   * @param f    File or directory.
   * @param p    Predicate used to select which files are counted.
   * @return     Number of files in the directory.
   */
  public static long countFiles(File f,Predicate<File> p) throws Throwable {
    long count = 0;
    DirectoryStream<java.nio.file.Path> files = Files.newDirectoryStream(f.toPath());
    
    try {
      for (Iterator<java.nio.file.Path> dit = files.iterator(); dit.hasNext();) {
        java.nio.file.Path next = dit.next();
        Task.checkIfThreadTaskAborted();
        File ff = next.toFile();
        if ((p != null) && ! p.doEval(ff))
          continue;
        
        ++count;
      }
    }
    finally {
      files.close();
    }
    
    return count;
  }
  
  /**
   * Count all the files in the directory and subdirectories selected by the predicate.
   * 
   * @param f    Directory of files to traverse.
   * @param p    Predicate used to select the files.
   * @return     Number of selected files.
   */
  public static long countAllFiles(File f,Predicate<File> p) throws Throwable {
    // Long.MAX_VALUE as the depth means the whole tree is walked.
    return countFiles(f,p,Long.MAX_VALUE);
  }
  
  /**
   * Count the files matching the predicate with the specified depth.
   * 
   * @param f         Initial file or directory.
   * @param p         Predicate used to select the subset of files.
   * @param maxDepth  Maximum traversal depth.
   * @return          Number of files selected.
   */
  public static long countFiles(File f,Predicate<File> p,long maxDepth) throws Throwable {
    CountFilesVisitor v = new CountFilesVisitor(p,maxDepth);
    
    Files.walkFileTree(f.toPath(),v);    
    return v.count();
  }
  
  /**
   * Constant for the UNIX file separator character.
   */
  public final static Character UNIX_FILE_SEPARATOR_CHARACTER = '/';
  
  /**
   * Constant for the UNIX file separator as a String.
   */
  public final static String UNIX_FILE_SEPARATOR = "/";
  
  /**
   * Converts a File to use the UNIX file separator. This is the absolute
   * file path for the File, and not the path which was invoked on the File
   * instance for construction.
   * 
   * @param f File to convert to a UNIX file path.
   * @return The UNIX path for the specified File.
   */
  public static String convertToUnixPath(File f) {
    if (f == null)
      return (String)null;
    return convertToUnixPath(f.getAbsolutePath());
  }
  
  /**
   * Converts a path to use the UNIX file separator.
   * 
   * @param path The path to convert to a UNIX path.
   * @return Converted string.
   */
  public static String convertToUnixPath(String path) {
    if (path == null)
      return (String)null;
    
    if (File.separatorChar == UNIX_FILE_SEPARATOR_CHARACTER)
      return path;
    
    if (File.separatorChar == '\\')
      return convertWindowsToUnixPath(path);
    
    // Used for any separator other than '/' or '\\'.
    path = path.replace(File.separator,UNIX_FILE_SEPARATOR);
    return path;
  }
    
  /**
   * Convert Windows paths to UNIX paths.
   * 
   * @param path  Path to Windows file to convert to UNIX.
   * @return Converted path.
   */
  private static String convertWindowsToUnixPath(String path) {
    path = path.replace(File.separator,FileUtil.UNIX_FILE_SEPARATOR);
    return path;   
  }
    
  /**
   * Creates a temporary file with the specified prefix and suffix.
   * 
   * @param prefix Prefix used in the file name of the temporary file.
   * @param suffix Suffix used in the file name of the temporary file.
   * @return The temporary file.
   */
  public static File createTempFile(String prefix,String suffix) throws IOException {
    return File.createTempFile(prefix, suffix);
  }

  /**
   * Creates a temporary directory with the specified prefix and suffix.
   * 
   * @param prefix Prefix used in the file name of the temporary file.
   * @param suffix Suffix used in the file name of the temporary file.
   * @return The temporary directory.
   * @throws IOException If the directory cannot be created.
   */
  public static File createTempDirectory(String prefix,String suffix) throws IOException {
    // The temp file reserves a unique name; it is deleted and recreated as a directory of the same
    // name.
    File f = File.createTempFile(prefix, suffix);
    if (f.delete() == false)
      throw new IOException("Cannot convert file (cannot delete) to directory: "+f);
    if (f.mkdirs() == false) {
      f.delete();
      throw new IOException("Cannot create temporary directory path: "+f);
    }
    return f;
  }
  
  /**
   * Set the file permissions to those argument in the set.
   * 
   * @param f       File.
   * @param perms   Set of permissions.
   * @return Success of the permissions change.
   */
  public static boolean setPermissions(File f,Set<PosixFilePermission> perms) throws IOException {
    // Cached POSIX support flag: null means not yet probed, true once a call succeeds, false after
    // the first UnsupportedOperationException. Once false, every later call returns false at once
    // without touching the file system.
    if ((_supportPosixOperations != null) && ! _supportPosixOperations)
      return false;

    try {                 
      Files.setPosixFilePermissions(Paths.get(f.getPath()),perms);
      if (_supportPosixOperations == null)
        _supportPosixOperations = true;
      return true;
    }
    catch (UnsupportedOperationException e) {
      // Remember that this file system rejects POSIX permissions so later calls skip the attempt;
      // the method then reports false instead of throwing.
      _supportPosixOperations = false;
    }
    
    return false;
  }
  
  /**
   * Create the parent directory (and all necessary parents) for the destination, and then
   * set the specified permissions.
   * 
   * @param dst Destination file to create parent directories.
   * @param perms Permissions assigned to the parent directories, if they are created.
   * @throws IOException Any encountered IO problem creating the parents.
   */
  public static void makeParentDirectories(File dst,Set<PosixFilePermission> perms) throws IOException {
    // Without permissions, plain mkdirs is used.
    if (CollectionUtil.isEmpty(perms)) {
      makeParentDirectories(dst);
      return;
    }
                
    File p = dst.getParentFile();
    // Recursion stops at the first parent that exists, or when there is no parent. Parents are
    // created from the top down, so each one receives the permissions only if this call created it.
    if ((p == null) || p.exists())
      return;
      
    makeParentDirectories(p,perms);
    if (FileUtil.mkdir(p)) {
      FileUtil.setPermissions(p,perms);
    }
  }
  
  /**
   * Set the file attributes for the path to the mode bits.
   * 
   * @param f     Set attributes for this file.
   * @param mode  Set of mode bits.
   */
  public static boolean setPosixModeBits(File f,int mode) throws Throwable {
    if ((_supportPosixOperations != null) && ! _supportPosixOperations)
      return false;

    try {                 
      PosixAttributes.setMode(f,mode);
      if (_supportPosixOperations == null)
        _supportPosixOperations = true;
      return true;
    }
    catch (UnsupportedOperationException e) {
      // Shares the same cached flag as setPermissions, so a failure here also disables permission
      // setting, and the reverse.
      _supportPosixOperations = false;
    }
    
    return false;
  }
  
  /**
   * Create the parent directories and set the UNIX mode bits for each of them.
   * 
   * @param dst   The end directory whose parents will be created.
   * @param mode  The UNIX directory mode.
   */
  public static void makeParentDirectoriesAndModeBits(File dst,int mode) throws Throwable{
    FileUtil.makeDirectoryAndParentsAndModeBits(dst.getParentFile(),mode);
  }
  
  /**
   * Create the directory and parent directories and set the UNIX mode bits for each of them.
   * 
   * @param dst   The end directory whose parents will be created.
   * @param mode  The UNIX directory mode.
   */
  public static void makeDirectoryAndParentsAndModeBits(File dst,int mode) throws Throwable {
    // Existing directories are left with their mode unchanged; only newly created ones get the
    // mode bits. Recursion stops when there is no parent.
    if ((dst != null) && ! dst.exists()) {                   
      FileUtil.makeParentDirectoriesAndModeBits(dst,mode);
      if (FileUtil.mkdir(dst)) {
        FileUtil.setPosixModeBits(dst,mode); 
      }
    }                  
  }
  
  /**
   * Parse the number of '/' characters in the path.
   * 
   * @param path  Path to count the slashes.
   * @return Depth of the path.
   */
  public static int pathDepth(String path) {
    if (path == null)
      return 0;
    
    path = FileUtil.convertToUnixPath(path);
    return StringUtil.count(path,UNIX_FILE_SEPARATOR_CHARACTER);
  }
  
  /**
   * Generate a unique file name based on the argument file name.
   * 
   * @param path                      File path.
   * @return  A unique file path (does not exist and matches the root path name).
   */
  public static String generateUniqueFilePath(String path) {
    String  ppath;                                                   
    String  name;                                                   
    String  ext;                                                    
    int nb = 1;
    
    String fullPath = path;
    File f = new File(path);
    // Appends .1, .2 and so on before the extension until the name is free: "a/b.txt" becomes
    // "a/b.1.txt". The name is rebuilt each time from the original path, so numbers do not stack.
    while (exists(f)) {
      int idx = fullPath.lastIndexOf(File.separator);
      if (idx == -1) {
        ppath = null;
        name = fullPath;
      }
      else {
        ppath = fullPath.substring(0,idx);
        name = fullPath.substring(idx+1);
      }
      
      ext = Path.extension(name);
      if (ext != null) {
        name = name.substring(0, name.length()-ext.length()-1);
      }
      
      if (ppath == null) {
        path = name+"."+nb;
      } 
      else {
        path = ppath+File.separator+name+"."+nb;
      }
      
      if (ext != null) {
        path = path+"."+ext;
      }
                              
      f = new File(path);
      
      ++nb;
    }
    
    return path;
  }
  
  /**
   * Generate a unique directory name based on the argument directory name.
   * 
   * @param path                      Directory path.
   * @return  A unique directory path (does not exist and matches the root path name).
   */
  public static String generateUniqueDirectoryPath(String path) {
    String  ppath;                                                   
    String  name;                                                   
    int nb = 1;
    
    String fullPath = path;
    File f = new File(path);
    // Same numbering as for files, but the counter goes after the whole name: "d" becomes "d.1".
    while (exists(f)) {
      int idx = fullPath.lastIndexOf(File.separator);
      if (idx == -1) {
        ppath = null;
        name = fullPath;
      }
      else {
        ppath = fullPath.substring(0,idx);
        name = fullPath.substring(idx+1);
      }
            
      if (ppath == null) {
        path = name+"."+nb;
      } 
      else {
        path = ppath+File.separator+name+"."+nb;
      }
                              
      f = new File(path);
      
      ++nb;
    }
    
    return path;
  }
  
  /**
   * Make a zero length file of the specified file name.  
   *  
   * @param f File to make as a zero length file.  
   * @exception IOException An exception is thrown during file creation.
   */   
  public static void makeZeroSizedFile(File f) throws IOException {
    FileOutputStream fos = new FileOutputStream(f);
    fos.close();
  }
  
  /**
   * Force the file channel to storage, and report the time taken for the operation
   * to the instrumentation context.
   * 
   * @param fc    Dump the file channel from cache to storage.
   * @param meta  Whether to force inode updates to storage, or only data.
   * @param ioi   I/O instrumentation context.
   */
  public static void forceToStorage(FileChannel fc,boolean meta,IoInstrumentation ioi) throws IOException {
    long t1 = 0;
    
    // Timing is only measured when an instrumentation context is given; the end is reported in
    // finally so failures are also timed.
    if (ioi != null) {
      t1 = SystemClock.nanoTime();
      ioi.beginForceToStorage();
    }

    try {
      fc.force(meta);
    } 
    finally {
      if (ioi != null) {
        ioi.endForceToStorage(SystemClock.nanoTime()-t1);
      }
    }
  }

  /**
   * Visitor of files, for visit and visitAll. Returns false to report a file (or, for a
   * directory, to prune its subtree).
   */
  public interface Visitor {
    boolean visit(File f) throws Throwable;
  }

  /**
   * Informed of each file deleted, and of each file that could not be deleted.
   */
  public interface DeleteListener {
    void deleted(File f,long size);
    void failed(File f);
  }

  /**
   * Informed of each write that did not write all of the remaining bytes.
   */
  public interface FailedWriteListener {
    void failedToWrite(long attempt,long offset,int remaining,int written) throws Throwable;
  }

  /**
   * Informed when a failed operation leaves a file behind.
   */
  public interface OperationOrphanListener {
    void failed(String context,String op,File f,Throwable t);
  }

  /**
   * Counts the files (not directories) selected by the predicate, no deeper than the maximum
   * depth below the starting directory (its own entries are at depth 1).
   */
  private static class CountFilesVisitor extends SimpleFileVisitor<java.nio.file.Path> {
    private Predicate<File> _p;
    private long _maxDepth;
    private long _depth = 0;
    private long _count = 0;

    public CountFilesVisitor(Predicate<File> p,long maxDepth) {
      _p = p;
      _maxDepth = maxDepth;
    }

    @Override
    public FileVisitResult preVisitDirectory(java.nio.file.Path dir,BasicFileAttributes attrs) {
      if (_depth >= _maxDepth)
        return FileVisitResult.SKIP_SUBTREE;
      _depth++;
      return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(java.nio.file.Path dir,IOException e) throws IOException {
      _depth--;
      if (e != null)
        throw e;
      return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(java.nio.file.Path file,BasicFileAttributes attrs) {
      if (!attrs.isDirectory() && ((_p == null) || _p.doEval(file.toFile())))
        ++_count;
      return FileVisitResult.CONTINUE;
    }

    public long count() {
      return _count;
    }
  }
}
