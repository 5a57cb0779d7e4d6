/*
 * Walks files under a root directory, matches each one against constructs taken from a stack of
 * profiles, and hands matched files to a Consumer, either one at a time or packed into a single
 * archive stream. process(...) drives a FileIterator, and the matching Construct calls back into
 * consume or dontConsume. Those calls bracket the work with beginProcessing and endProcessing,
 * wait until files stop changing, and retry transient failures. When more than one concurrent
 * consumer is configured, consume work is submitted to a ProcessorSet, and the outermost
 * endProcessing on a thread waits for it to drain. Listeners, an optional TaskProgressHandler,
 * counters, the termination flag and a queue of file-move instructions are state shared across all
 * of these paths.
 */
package arc.file.matching;

import arc.archive.ArchiveOutput;
import arc.archive.ArchiveRegistry;
import arc.clock.SystemClock;
import arc.exception.TransientFailure;
import arc.exception.TransientIOFailure;
import arc.pc.Processor;
import arc.pc.ProcessorSet;
import arc.streams.CsumInputStream;
import arc.streams.LongFileInputStream;
import arc.streams.LongInputStream;
import arc.streams.ProgressMonitoredInputStream;
import arc.streams.ProgressMonitoredOutputStream;
import arc.streams.StreamCopy;
import arc.utils.ArrayUtil;
import arc.utils.CollectionUtil;
import arc.utils.FileCheckSumGenerator;
import arc.utils.FileUtil;
import arc.utils.ListUtil;
import arc.utils.Path;
import arc.utils.ProgressMonitor;
import arc.utils.StringUtil;
import arc.utils.Task;
import arc.utils.crc.CRC32;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public class FileSystemCompiler
{
  /**
   * A listener that is notified by the file system compiler.<br>
   */
  public static interface Listener
  {
    /**
     * Called before the construct's include test, with the file's Unix-style path and its length.
     */
    public void analyzing( Construct construct, String path, long fileSize );

    /**
     * Called once per second while a quiescence wait is sleeping on the file.
     */
    public void waiting( Construct construct, String path, long fileSize );

    /**
     * Called just before the file's bytes are copied to the consumer or into an archive.
     */
    public void consuming( Construct construct, String path, long fileSize );

    /**
     * Called when the construct excludes the file or the consumer declines it.
     */
    public void skipped( Construct construct, String path, long fileSize );

    /**
     * Called from the progress-monitored streams with the progress value they report, after the
     * termination check passes.
     */
    public void transmitting( long bytes );

    /**
     * Called while archiving, for an entry that is missing or unreadable when ignoreUnreadable is
     * set.
     */
    public void ignored( Construct construct, String path );

    /**
     * Called after the file's content has been fully written, or after a consumer accepts an entry
     * that needs no content copy.
     */
    public void consumed( Construct construct, String path, long fileSize );

    /**
     * Called before the fixed retry sleep that follows a TransientFailure or TransientIOFailure.
     */
    public void retryWait( Construct construct, String path, Throwable error );

    /**
     * Called after the retry sleep, just before the next attempt.
     */
    public void retry( Construct construct, String path );
  }
  /**
   * A file counts as quiescent once its last-modified time is at least this many milliseconds (30
   * s) in the past.
   */
  public static final long MIN_QUIESCENT_TIME = 30000L;
  /**
   * The longest time, in milliseconds (10 minutes), that a quiescence wait runs before it gives up
   * and returns false.
   */
  public static final long MAX_WAIT_TIME = 600000L;
  /**
   * Transient failures stop being retried once this many milliseconds (24 hours) have passed since
   * the first attempt; after that the failure is rethrown.
   */
  public static final long MAX_RETRY_TIME = 86400000L;
  /**
   * The pause, in milliseconds, between retries. It is slept in 1-second steps so that terminate()
   * can interrupt it.
   */
  public static final long RETRY_INTERVAL = 10000L;
  /**
   * When the pending move list reaches this size, the oldest MAX_FILES_TO_MOVE_BATCH entries are
   * processed at once.
   */
  public static final int MAX_FILES_TO_MOVE_MAX = 5000;
  public static final int MAX_FILES_TO_MOVE_BATCH = 1000;
  public static final String ARC_ARCHIVE_TYPE = "application/arc-archive";
  public static final String FILE_SEPARATOR = File.separator;
  public static final int DEFAULT_NB_CONCURRENT = 1;
  /**
   * The quiescence threshold used by waitUntilQuiescent. Zero disables all waiting.
   */
  private long _minQuiescentTime;
  private long _maxWaitTime;
  private File _root;
  /**
   * A Unix-style path prefix with no trailing slash, removed from absolute paths to form the
   * relative paths given to the consumer. It is null when there is no root.
   */
  private String _rpath;
  private long _totalProcessed;
  private long _totalConsumed;
  private long _totalFailed;
  /**
   * The profile stack. The bottom entry comes from the constructor; switchToProfile pushes onto it
   * and popProfile removes from it. Lookups search from the top down.
   */
  private Stack<Profile> _profiles;
  /**
   * Always the top of _profiles. It is re-read on each process loop step, so a switch affects the
   * items that follow.
   */
  private Profile _profile;
  private boolean _terminated;
  private List<Listener> _listeners;
  private boolean _ignoreUnreadable;
  private long _maxRetryTime;
  private boolean _validateCsum;
  private boolean _popProfilePending;

  /**
   * Thrown to report that a file or directory kept changing past the wait limit. The message names
   * the construct and the path.
   */
  public static class ExTimeout extends Throwable
  {
    public ExTimeout( Construct c, File f, boolean multiFile ) {
      super( message( c, f, multiFile ) );
    }

    private static String message( Construct c, File f, boolean multiFile ) {
      String msg = "Timeout while construct " + c.displayName() + " waits for";
      if( f.isDirectory() ) {
        msg += " directory";
        if( multiFile ) {
          msg += " and all files/directories contained therein";
        }
      }
      else {
        msg += " file";
      }
      msg += " to stop being modified: " + FileUtil.convertToUnixPath( f );
      return msg;
    }
  }

  /**
   * Thrown by blocking loops, progress monitors and consume entry points once terminate() has been
   * called.
   */
  public static class ExTerminated extends Throwable
  {
    public ExTerminated() {
      super( "File system compilation terminated" );
    }
  }

  private int _maxNbConcurrent;
  private boolean _followSymlinks;
  private Stack<String> _visited;
  private ProcessorSet<ConsumeTask> _processors;
  private TaskProgressHandler _ph;
  /**
   * The per-thread nesting depth of beginProcessing. Only the outermost call on a thread starts
   * and ends the progress handler and waits for the processors.
   */
  private static ThreadLocal<Integer> PROCESSING_LEVEL = new ThreadLocal<Integer>();
  /**
   * Move instructions queued by dontConsume and other callers, kept in insertion order until
   * moveFiles removes them.
   */
  private List<FileMoveInstruction> _filesToMove;
  /**
   * When false, the outermost endProcessing does not block on the ProcessorSet; the caller is then
   * expected to use waitUntilAllConsumed.
   */
  private boolean _waitToComplete;

  {
    _maxNbConcurrent = 1;
    _followSymlinks = false;
    _visited = new Stack();
    _waitToComplete = true;
  }

  /**
   * Uses Profile.DEFAULT as the base profile, with the root itself excluded from relative paths.
   */
  public FileSystemCompiler( File root, int maxNbConcurrent )
  {
    this( root, Profile.DEFAULT, maxNbConcurrent );
    this._terminated = false;
    this._popProfilePending = false;
  }

  public FileSystemCompiler( File root, Profile p, int maxNbConcurrent )
  {
    this( root, false, p, maxNbConcurrent );
  }

  public FileSystemCompiler( File root, boolean rootIsIncluded, Profile p, int maxNbConcurrent )
  {
    this( root, rootIsIncluded, p, maxNbConcurrent, false );
  }

  /**
   * When rootIsIncluded is true, relative paths keep the root's own name. For example, with root
   * /data/in, _rpath is /data and /data/in/a.txt becomes in/a.txt. When it is false, _rpath is
   * /data/in and the same file becomes a.txt.
   */
  public FileSystemCompiler( File root, boolean rootIsIncluded, Profile p, int maxNbConcurrent, boolean followSymlinks )
  {
    this._profiles = new Stack();

    this._profile = null;

    this._filesToMove = new LinkedList();

    // The base profile is pushed through duplicate(), not as the passed object.
    Profile pp = p.duplicate();
    pushProfile( pp );

    this._minQuiescentTime = MIN_QUIESCENT_TIME;

    this._maxWaitTime = MAX_WAIT_TIME;

    this._root = root;

    if( root != null ) {
      if( rootIsIncluded ) {
        this._rpath = (root.getParentFile() == null ? null : FileUtil.convertToUnixPath(root.getParentFile()));
      }
      else {
        this._rpath = FileUtil.convertToUnixPath( root );
      }
    }

    // Trimming the slash lets relativePath strip the prefix plus exactly one separator. A root of
    // "/" gives an empty prefix, so "/a" maps to "a".
    if( (this._rpath != null) && (this._rpath.endsWith( "/" )) ) {
      this._rpath = this._rpath.substring( 0, this._rpath.length() - 1 );
    }

    this._totalProcessed = 0L;
    this._totalConsumed = 0L;
    this._totalFailed = 0L;
    this._terminated = false;
    this._listeners = null;
    this._ignoreUnreadable = true;
    this._maxRetryTime = MAX_RETRY_TIME;
    this._popProfilePending = false;

    this._maxNbConcurrent = maxNbConcurrent;

    // With one worker or fewer, no ProcessorSet exists and all consumption runs on the calling
    // thread. Otherwise a ProcessorSet named FCP runs ConsumeTask.execute on maxNbConcurrent
    // workers.
    if( this._maxNbConcurrent > 1 ) {
      this._processors = new ProcessorSet( "FCP", this._maxNbConcurrent, new Processor<FileSystemCompiler.ConsumeTask>() {
        public void process( FileSystemCompiler.ConsumeTask ct ) throws Throwable {
          ct.execute();
        }
      } );
    }
    this._followSymlinks = followSymlinks;
  }

  public boolean followSymlinks() {
    return this._followSymlinks;
  }

  public File rootDirectory() {
    return this._root;
  }

  public TaskProgressHandler progressHandler()
  {
    return this._ph;
  }

  public void setProgressHandler( TaskProgressHandler ph )
  {
    this._ph = ph;
  }

  /**
   * The listener list is created on the first registration, so each notifyOf method returns at
   * once until a listener exists. Listeners are then called in registration order.
   */
  public void addListener( Listener l )
  {
    if( this._listeners == null )
      this._listeners = new Vector();
    this._listeners.add( l );
  }

  private void notifyOfAnalyzing( Construct c, String path, long nbBytes )
  {
    if( this._listeners == null )
      return;
    for( int i = 0; i < this._listeners.size(); i++ ) {
      Listener ll = this._listeners.get( i );
      ll.analyzing( c, path, nbBytes );
    }
  }

  private void notifyOfWaiting( Construct c, String path, long nbBytes )
  {
    if( this._listeners == null )
      return;
    for( int i = 0; i < this._listeners.size(); i++ ) {
      Listener ll = this._listeners.get( i );
      ll.waiting( c, path, nbBytes );
    }
  }

  private void notifyOfConsuming( Construct c, String path, long nbBytes )
  {
    if( this._listeners == null )
      return;
    for( int i = 0; i < this._listeners.size(); i++ ) {
      Listener ll = this._listeners.get( i );
      ll.consuming( c, path, nbBytes );
    }
  }

  private synchronized void notifyOfSkipped( Construct c, String path, long nbBytes )
  {
    if( this._listeners == null )
      return;
    for( int i = 0; i < this._listeners.size(); i++ ) {
      Listener ll = this._listeners.get( i );
      ll.skipped( c, path, nbBytes );
    }
  }

  private void notifyOfTransmission( long nbBytes )
  {
    if( this._listeners == null )
      return;
    for( int i = 0; i < this._listeners.size(); i++ ) {
      Listener ll = this._listeners.get( i );
      ll.transmitting( nbBytes );
    }
  }

  private void notifyOfIgnore( Construct c, String path )
  {
    if( this._listeners == null )
      return;
    for( int i = 0; i < this._listeners.size(); i++ ) {
      Listener ll = this._listeners.get( i );
      ll.ignored( c, path );
    }
  }

  /**
   * Synchronized because it is reached from copyTo and addToArchive, which can run on ProcessorSet
   * worker threads when concurrency is above one.
   */
  private synchronized void incNbConsumed()
  {
    this._totalConsumed += 1L;
  }

  private synchronized void notifyOfConsumption( Construct c, String path, long nbBytes )
  {
    if( this._listeners == null )
      return;
    for( int i = 0; i < this._listeners.size(); i++ ) {
      Listener ll = this._listeners.get( i );
      ll.consumed( c, path, nbBytes );
    }
  }

  private void notifyOfRetryWait( Construct c, String path, Throwable t )
  {
    if( this._listeners == null )
      return;
    for( int i = 0; i < this._listeners.size(); i++ ) {
      Listener ll = this._listeners.get( i );
      ll.retryWait( c, path, t );
    }
  }

  private void notifyOfRetry( Construct c, String path )
  {
    if( this._listeners == null )
      return;
    for( int i = 0; i < this._listeners.size(); i++ ) {
      Listener ll = this._listeners.get( i );
      ll.retry( c, path );
    }
  }

  public boolean ignoreUnreadable()
  {
    return this._ignoreUnreadable;
  }

  public void setIgnoreUnreadable( boolean ignore )
  {
    this._ignoreUnreadable = ignore;
  }

  public long totalProcessed()
  {
    return this._totalProcessed;
  }

  public long totalConsumed()
  {
    return this._totalConsumed;
  }

  public long totalFailures()
  {
    return this._totalFailed;
  }

  private synchronized void setToTerminatedState()
  {
    this._terminated = true;
  }

  /**
   * Sets the flag that every sleep loop, progress monitor and consume entry point checks, so work
   * stops with ExTerminated within about one second or one stream update. It also terminates the
   * worker pool.
   */
  public void terminate() {
    setToTerminatedState();
    if( this._processors != null )
      this._processors.terminate();
  }

  public synchronized boolean terminated() {
    return this._terminated;
  }

  /**
   * Finds the named profile by asking each stacked profile from the top down, then pushes it so
   * that it becomes current. An unknown name throws rather than leaving the stack unchanged
   * silently.
   */
  public void switchToProfile( String name ) throws Throwable {
    Profile pp = findProfile( name, this._profiles.size() - 1 );
    if( pp == null ) {
      throw new Exception( "Profile not found: " + name );
    }
    pushProfile( pp );
  }

  /**
   * Recursive top-down search. With a stack of [base, A], A.profile(name) is tried first, then
   * base.profile(name), and null comes back only after the bottom entry (offset 0) fails.
   */
  private Profile findProfile( String name, int offset ) {
    Profile pp = this._profiles.get( offset );
    Profile p = pp.profile( name );
    if( p != null ) {
      return p;
    }
    if( offset == 0 ) {
      return null;
    }
    return findProfile( name, offset - 1 );
  }

  private void pushProfile( Profile p ) {
    this._profiles.push( p );
    this._profile = p;
  }

  public boolean popProfilePending() {
    return this._popProfilePending;
  }

  /**
   * Restores the previous profile as current. Popping the base entry leaves the stack empty, and
   * peek then throws EmptyStackException.
   */
  public void popProfile() {
    this._profiles.pop();
    this._profile = this._profiles.peek();
  }

  /**
   * Counts parent steps from f up to the root using File.equals, which compares abstract paths.
   * For example, root/a/b.txt gives 2 and the root itself gives 0. A file not under the root in
   * the same path form gives -1.
   */
  public int depth( File f )
  {
    int depth = 0;
    while( !f.equals( this._root ) ) {
      f = f.getParentFile();
      if( f == null )
      {
        return -1;
      }
      depth++;
    }
    return depth;
  }

  public void setWaitToComplete( boolean waitToComplete )
  {
    this._waitToComplete = waitToComplete;
  }

  /**
   * Same top-down lookup as switchToProfile, but for constructs. It throws if no stacked profile
   * defines the name.
   */
  public Construct construct( String name ) throws Throwable
  {
    Construct c = findConstruct( name, this._profiles.size() - 1 );
    if( c == null ) {
      throw new Exception( "Construct not found: " + name );
    }
    return c;
  }

  private Construct findConstruct( String name, int offset ) {
    Profile pp = this._profiles.get( offset );
    Construct c = pp.construct( name );
    if( c != null ) {
      return c;
    }
    if( offset == 0 ) {
      return null;
    }
    return findConstruct( name, offset - 1 );
  }

  /**
   * Processes the root with abort-on-error for both local and remote failures, and discards the
   * continue/stop result.
   */
  public void process( Consumer consumer )
    throws Throwable
  {
    process( new SingleFileIterator( this._root ), consumer, true, true );
  }

  public boolean process( Consumer consumer, boolean abortOnLocalError, boolean abortOnRemoteError )
    throws Throwable
  {
    return process( new SingleFileIterator( this._root ), consumer, abortOnLocalError, abortOnRemoteError );
  }

  public boolean process( FileIterator fit, Consumer consumer, boolean abortOnLocalError, boolean abortOnRemoteError )
    throws Throwable
  {
    return process( fit, consumer, abortOnLocalError, abortOnRemoteError, false );
  }

  /**
   * On each step the current profile chooses a construct for the iterator's position. With no
   * match the item is skipped by fit.next(); otherwise the construct consumes it. A construct
   * returning false stops the whole walk with false. Every 10th item checks whether the
   * surrounding task was aborted. When popProfile is true, one profile is popped after the first
   * item only.
   */
  public boolean process( FileIterator fit, Consumer consumer, boolean abortOnLocalError, boolean abortOnRemoteError, boolean popProfile )
    throws Throwable
  {
    while( fit.hasNext() ) {
      this._totalProcessed += 1L;
      if( this._totalProcessed % 10L == 0L)
      {
        Task.checkIfThreadTaskAborted();
      }
      Construct c = this._profile.findConstruct( this, fit );
      if( c == null )
      {
        fit.next();
      }
      else
      {
        if( !c.process( this, fit, consumer, abortOnLocalError, abortOnRemoteError ) ) {
          return false;
        }
      }

      if( popProfile ) {
        popProfile();
        popProfile = false;
      }
    }
    return true;
  }

  /**
   * Assumes path starts with _rpath followed by "/". For example, with _rpath /data/in,
   * /data/in/x/a.txt becomes x/a.txt. A path equal to the prefix maps to its last segment, so
   * /data/in becomes in.
   */
  private String relativePath( String path )
  {
    if( this._rpath == null ) {
      return path;
    }

    if( path.equals( this._rpath ) ) {
      int idx = path.lastIndexOf( "/" );
      if( idx == -1 ) {
        return path;
      }
      return path.substring( idx + 1 );
    }

    return path.substring( this._rpath.length() + 1 );
  }

  private String relativePathNoLeaf( String path) {
    return relativePathNoLeaf( this._rpath, path );
  }

  /**
   * Returns the relative parent directory of path, or null when the parent is the prefix itself.
   * For example, with rpath /d, /d/x/a.txt gives x while /d/a.txt gives null. Any path no longer
   * than rpath also gives null.
   */
  private String relativePathNoLeaf( String rpath, String path ) {
    if( rpath == null ) {
      return path;
    }

    if( path.length() <= rpath.length() ) {
      return null;
    }

    int idx = path.lastIndexOf( "/" );
    if( idx == -1 ) {
      return null;
    }
    path = path.substring( 0, idx );
    if( path.equals( rpath ) ) {
      return null;
    }

    path = path.substring( rpath.length() + 1 );
    return path;
  }

  /**
   * Only the first call on a thread sets the level to 1 and calls the progress handler's begin;
   * nested calls just increment. If begin throws, endProcessing(t) resets the level and rethrows.
   */
  private void beginProcessing( File f )
    throws Throwable
  {
    Integer rp = PROCESSING_LEVEL.get();
    if( rp != null ) {
      PROCESSING_LEVEL.set( new Integer( rp.intValue() + 1 ) );
      return;
    }
    PROCESSING_LEVEL.set( new Integer( 1 ) );
    try
    {
      if( this._ph != null )
        this._ph.begin( f.getAbsoluteFile());
    }
    catch( Throwable t )
    {
      endProcessing( t );
    }
  }

  /**
   * Nested calls decrement the level and rethrow t. At the outermost level it waits for submitted
   * tasks (unless disabled), ends the progress handler and always clears the thread-local. A
   * cleanup error is thrown only when there was no earlier error t, so the first failure is the
   * one reported.
   */
  private void endProcessing( Throwable t )
    throws Throwable
  {
    Integer rp = PROCESSING_LEVEL.get();
    if( rp == null ) {
      return;
    }
    if( rp.intValue() > 1 ) {
      PROCESSING_LEVEL.set( new Integer( rp.intValue() - 1 ) );
      if( t != null )
        throw t;
      return;
    }
    try
    {
      if( (this._processors != null) && (this._waitToComplete) )
      {
        this._processors.waitToComplete();
      }
      if( this._ph != null )
        this._ph.end();
    }
    catch( Throwable tt ) {
      if( t == null)
        throw tt;
    }
    finally
    {
      PROCESSING_LEVEL.remove();
    }

    if( t != null)
      throw t;
  }

  /**
   * Consumes nothing. When the construct moves files, it queues the construct's move instructions
   * for this single file, inside the same begin/end bracket as consume.
   */
  public void dontConsume( Construct c, String path, File f, Consumer consumer, boolean abortOnLocalError, boolean abortOnRemoteError ) throws Throwable
  {
    if( terminated() ) {
      throw new ExTerminated();
    }
    beginProcessing( f );
    try
    {
      if( c.shouldMoveFile() )
      {
        addFileMoveInstructions( c.getFilesForMovement( this._root, ListUtil.list( new File[]{ f } ) ) );
      }
      endProcessing( null );
    }
    catch( Throwable t )
    {
      endProcessing( t );
    }
  }

  /**
   * attrs must be non-null here because it is written before any check. Archive constructs must
   * also consume content, otherwise the call fails. Any error, including a retry timeout, goes
   * through endProcessing so that nesting and the progress handler are unwound.
   */
  public void consume( Construct c, String path, File f, Consumer consumer, Attributes attrs, boolean abortOnLocalError, boolean abortOnRemoteError )
    throws Throwable
  {
    if( terminated() ) {
      throw new ExTerminated();
    }
    attrs.setLogicalMimeType( c.logicalType() );
    beginProcessing( f );
    try {
      if( c.archive() ) {
        if( !c.consumeContent() ) {
          throw new Exception( "Archive requested but content consumption is disabled for construct '" + c.displayName() + "'" );
        }
        sendAsArchiveAndRetry( c, path, f, c.archiveLevel(), attrs, consumer, this._ph, abortOnLocalError, abortOnRemoteError );
      }
      else {
        attrs.setEncapsulationMimeType( c.encapsulationType() );
        sendNoArchiveAndRetry( c, path, f, attrs, consumer, this._ph, abortOnLocalError, abortOnRemoteError );
      }
      endProcessing( null );
    }
    catch( Throwable t ) {
      endProcessing( t );
    }
  }

  /**
   * The retry window is measured from startTime, the first attempt, not from the latest failure.
   * Once it has passed, the transient error itself is rethrown. Otherwise it sleeps ten 1-second
   * steps, throwing ExTerminated if terminate() is called in between.
   */
  private void waitToRetryAfterTransientFailure( Construct c, String path, Throwable t, long startTime )
    throws Throwable
  {
    if( terminated() ) {
      throw new ExTerminated();
    }
    if( SystemClock.currentTimeMillis() - startTime > this._maxRetryTime ) {
      throw t;
    }

    notifyOfRetryWait( c, path, t );

    for( long time = 0L; time < RETRY_INTERVAL; time += 1000L ) {
      if( terminated() ) {
        throw new ExTerminated();
      }
      Thread.sleep( 1000L );
    }
    notifyOfRetry( c, path );
  }

  /**
   * Uses the prefix path for the whole batch, so relative names are computed from _rpath.
   */
  public void consume( Construct c, List<File> fs, Consumer consumer, Attributes attrs, boolean abortOnLocalError, boolean abortOnRemoteError )
    throws Throwable
  {
    consume( c, this._rpath, fs, consumer, attrs, abortOnLocalError, abortOnRemoteError );
  }

  /**
   * Holds every argument of consumeFileNow so that the call can run later on a ProcessorSet worker
   * thread.
   */
  private static class ConsumeFileTask
    implements FileSystemCompiler.ConsumeTask
  {
    private FileSystemCompiler _fsc;
    private Construct _c;
    private String _path;
    private File _f;
    private Consumer _consumer;
    private TaskProgressHandler _ph;
    private Attributes _attrs;
    private boolean _abortOnLocalError;
    private boolean _abortOnRemoteError;

    public ConsumeFileTask( FileSystemCompiler fsc, Construct c, String path, Attributes attrs, File f, Consumer consumer, TaskProgressHandler ph, boolean abortOnLocalError, boolean abortOnRemoteError )
    {
      this._fsc = fsc;
      this._c = c;
      this._path = path;
      this._f = f;
      this._consumer = consumer;
      this._ph = ph;
      this._attrs = attrs;
      this._abortOnLocalError = abortOnLocalError;
      this._abortOnRemoteError = abortOnRemoteError;
    }

    public void execute() throws Throwable
    {
      this._fsc.consumeFileNow( this._c, this._path, this._attrs, this._f, this._consumer, this._ph, this._abortOnLocalError, this._abortOnRemoteError );
    }
  }

  /**
   * Deferred form of consumeArchiveNow for a worker thread, carrying the file list and compression
   * level.
   */
  private static class ConsumeArchiveTask
    implements FileSystemCompiler.ConsumeTask
  {
    private FileSystemCompiler _fsc;
    private Construct _c;
    private String _path;
    private List<File> _fs;
    private int _level;
    private Consumer _consumer;
    private TaskProgressHandler _ph;
    private Attributes _attrs;
    private boolean _abortOnLocalError;
    private boolean _abortOnRemoteError;

    public ConsumeArchiveTask( FileSystemCompiler fsc, Construct c, String path, Attributes attrs, List<File> fs, int level, Consumer consumer, TaskProgressHandler ph, boolean abortOnLocalError, boolean abortOnRemoteError )
    {
      this._fsc = fsc;
      this._c = c;
      this._path = path;
      this._fs = fs;
      this._level = level;
      this._consumer = consumer;
      this._ph = ph;
      this._attrs = attrs;
      this._abortOnLocalError = abortOnLocalError;
      this._abortOnRemoteError = abortOnRemoteError;
    }

    public void execute() throws Throwable
    {
      this._fsc.consumeArchiveNow( this._c, this._path, this._attrs, this._fs, this._level, this._consumer, this._ph, this._abortOnLocalError, this._abortOnRemoteError );
    }
  }

  /**
   * Attributes are created only when the construct has a logical type; otherwise a null attrs is
   * passed down. In non-archive mode each file goes separately, and the first one that reports
   * false stops the rest.
   */
  public void consume( Construct c, String path, List<File> fs, Consumer consumer, Attributes attrs, boolean abortOnLocalError, boolean abortOnRemoteError )
    throws Throwable
  {
    if( terminated() ) {
      throw new ExTerminated();
    }

    if( StringUtil.hasValue( c.logicalType() ) ) {
      if( attrs == null) {
        attrs = new Attributes();
      }
      attrs.setLogicalMimeType( c.logicalType() );
    }

    if( c.archive() ) {
      sendAsArchiveAndRetry( c, path, fs, c.archiveLevel(), attrs, consumer, this._ph, abortOnLocalError, abortOnRemoteError );
    }
    else {
      for( int i = 0; i < fs.size(); i++ ) {
        File f = fs.get( i );
        if( !sendNoArchiveAndRetry( c, path, f, attrs, consumer, this._ph, abortOnLocalError, abortOnRemoteError ) ) {
          return;
        }
      }
    }
  }

  /**
   * Every update first checks termination, so terminate() aborts a copy part way through with
   * ExTerminated. It then reports progress as completed(0, 0, progress) and to the transmitting
   * listeners.
   */
  private ProgressMonitoredOutputStream progressOutputStream( OutputStream os, final TaskProgressHandler ph ) {
    return new ProgressMonitoredOutputStream( new ProgressMonitor()
    {
      public boolean abort()
      {
        return false;
      }

      public void begin( int task, long itemTotal )
      {
      }

      public void beginMultiPart( int task, long total )
      {
      }

      public void end( int task )
      {
      }

      public void endMultiPart( int task )
      {
      }

      public void update( long itemProgress ) throws Throwable {
        if( FileSystemCompiler.this.terminated() ) {
          throw new FileSystemCompiler.ExTerminated();
        }
        if( ph != null ) {
          ph.completed( 0L, 0L, itemProgress );
        }
        FileSystemCompiler.this.notifyOfTransmission( itemProgress );
      }
    }
    , os, -1L, false );
  }

  /**
   * Same termination check and progress reporting as the output wrapper, applied to archive entry
   * input.
   */
  private ProgressMonitoredInputStream progressInputStream( LongInputStream is, final TaskProgressHandler ph )
  {
    return new ProgressMonitoredInputStream( new ProgressMonitor()
    {
      public boolean abort()
      {
        return false;
      }

      public void begin( int task, long itemTotal )
      {
      }

      public void beginMultiPart( int task, long total )
      {
      }

      public void end( int task )
      {
      }

      public void endMultiPart( int task )
      {
      }

      public void update( long itemProgress )
        throws Throwable
      {
        if( FileSystemCompiler.this.terminated() ) {
          throw new FileSystemCompiler.ExTerminated();
        }
        if( ph != null ) {
          ph.completed( 0L, 0L, itemProgress );
        }
        FileSystemCompiler.this.notifyOfTransmission( itemProgress );
      }
    }
    , is, false );
  }

  /**
   * The loop ends only by return or throw. Transient failures sleep and retry until the retry
   * window from the first attempt runs out, while any other Throwable propagates immediately.
   */
  private boolean sendNoArchiveAndRetry( Construct c, String path, File f, Attributes attributes, Consumer consumer, TaskProgressHandler ph, boolean abortOnLocalError, boolean abortOnRemoteError )
    throws Throwable
  {
    long time = SystemClock.currentTimeMillis();
    boolean consume = true;
    while( consume ) {
      try {
        return sendNoArchive( c, path, f, attributes, consumer, ph, abortOnLocalError, abortOnRemoteError );
      }
      catch( TransientFailure tf )
      {
        waitToRetryAfterTransientFailure( c, path, tf, time );
      }
      catch( TransientIOFailure tiof )
      {
        waitToRetryAfterTransientFailure( c, path, tiof, time );
      }
    }
    return false;
  }

  /**
   * A symbolic link counts as a directory only when links are followed and it points to one;
   * otherwise it is handled as a file entry. Directories recurse with path + separator + child
   * name, and an empty or unlistable directory is sent as a single entry. A file is sent only
   * after passing include and the quiescence wait; a wait timeout returns false, which stops the
   * enclosing loops.
   */
  private boolean sendNoArchive( Construct c, String path, File f, Attributes attributes, Consumer consumer, TaskProgressHandler ph, boolean abortOnLocalError, boolean abortOnRemoteError )
    throws Throwable
  {
    if( terminated() ) {
      throw new ExTerminated();
    }
    boolean isDirectory = false;
    if( FileUtil.isSymbolicLink( f ) ) {
      if( (this._followSymlinks) && (f.isDirectory()) )
        isDirectory = true;
    }
    else {
      if( f.isDirectory() ) {
        isDirectory = true;
      }
    }
    if( isDirectory ) {
      File[] files = FileUtil.listFiles( f );
      if( ArrayUtil.length( files ) > 0 ) {
        for( int i = 0; i < files.length; i++ ) {
          File cf = files[i];
          if( !sendNoArchiveAndRetry( c, path + FILE_SEPARATOR + cf.getName(), cf, attributes, consumer, ph, abortOnLocalError, abortOnRemoteError ) ) {
            return false;
          }
        }
      }
      else {
        // This entry does not go through initialize, so it carries the shared attributes, or a
        // fresh Attributes object, without per-file values.
        sendFileNow( c, path, f, attributes == null ? new Attributes() : attributes, consumer, ph, abortOnLocalError, abortOnRemoteError );
      }
    }
    else {
      String fpath = FileUtil.convertToUnixPath( f );
      long flength = FileUtil.length( f );
      notifyOfAnalyzing( c, fpath, flength );
      if( c.include( this, f ) ) {
        if( !waitUntilQuiescent( c, f ) ) {
          return false;
        }
        attributes = initialize( attributes, f );
        sendFileNow( c, path, f, attributes, consumer, ph, abortOnLocalError, abortOnRemoteError );
      }
      else {
        notifyOfSkipped( c, fpath, flength );
        if( ph != null )
          ph.completed( 0L, 1L, 0L );
      }
    }
    return true;
  }

  /**
   * Runs inline when there is no worker pool; otherwise it queues a task and returns before the
   * file has been consumed.
   */
  private void sendFileNow( Construct c, String path, File f, Attributes attributes, Consumer consumer, TaskProgressHandler ph, boolean abortOnLocalError, boolean abortOnRemoteError )
    throws Throwable
  {
    if( this._processors == null )
      consumeFileNow( c, path, attributes, f, consumer, ph, abortOnLocalError, abortOnRemoteError );
    else
      this._processors.submit( new ConsumeFileTask( this, c, path, attributes, f, consumer, ph, abortOnLocalError, abortOnRemoteError ) );
  }

  /**
   * Sets the source path, modification time, length and a checksum generator on a new Attributes
   * or on attributes.duplicate(), not on the passed object directly.
   */
  private Attributes initialize( Attributes attributes, File f)
  {
    attributes = attributes == null ? new Attributes() : attributes.duplicate();
    attributes.setSourceFilePath( FileUtil.convertToUnixPath( f ) );
    attributes.setAcquisitionStartTime( new Date( FileUtil.lastModified( f ) ) );
    attributes.setLength( FileUtil.length( f ) );
    attributes.setCheckSum( new FileCheckSumGenerator( f) );
    return attributes;
  }

  /**
   * Gives the consumer a ConsumerInput whose copyTo streams the file. A declined file is reported
   * as skipped. An accepted entry that needs no content copy (empty directory, reference-only or
   * content-less construct) is counted here, while copied content is counted inside copyTo. Each
   * call ends with completed(1, 0, 0) when a handler is present.
   */
  private boolean consumeFileNow( Construct c, final String path, Attributes attributes, final File f, Consumer consumer, TaskProgressHandler ph, boolean abortOnLocalError, boolean abortOnRemoteError )
    throws Throwable
  {
    final String fpath = FileUtil.convertToUnixPath( f );
    final long flength = FileUtil.length( f );
    String rpath = relativePath( path );
    final File root = this._root;
    // A negative attribute length is taken as an empty directory and counted as consumed here
    // rather than in copyTo.
    final boolean isEmptyDir = attributes.length() < 0L;
    final File file = f;
    final TaskProgressHandler fph = ph;
    boolean consumed = consumer.consume( c, rpath, attributes, new ConsumerInput()
    {
      private long _localCsum;

      public File sourceRoot() throws Throwable {
        return root;
      }

      public List<File> sourceFiles() throws Throwable
      {
        return ListUtil.list( new File[] { file } );
      }

      // With checksum validation on, the file is read through a CsumInputStream feeding a CRC32
      // that starts at 0, and the result is kept for csum(). A SocketException becomes a
      // TransientFailure, which the retry loops repeat, but only when either abort flag is set.
      // Other errors are wrapped in a plain Exception, which is not retried. With both flags off,
      // errors return false. The output is closed after the copy and the input in the outer
      // finally, and counting happens only after a full copy.
      public boolean copyTo( OutputStream os, StreamCopy.AbortCheck ac ) throws Throwable {
        FileSystemCompiler.this.notifyOfConsuming( c, fpath, flength );
        InputStream is = null;
        CRC32 csum = null;
        if( FileSystemCompiler.this._validateCsum ) {
          csum = new CRC32();
          csum.setComputedValue( 0 );
          try {
            is = new LongFileInputStream( file );
            is = new CsumInputStream( (LongInputStream)is, csum );
          }
          catch( Throwable t ) {
            if( abortOnLocalError ) {
              throw t;
            }
            return false;
          }
        }
        else {
          is = new FileInputStream( file );
        }
        try {
          try {
            StreamCopy.copy( is, FileSystemCompiler.this.progressOutputStream( os, fph ), flength );
            if( FileSystemCompiler.this._validateCsum )
              this._localCsum = ((CsumInputStream)is).csum();
          }
          finally {
            os.close();
          }
        }
        catch( SocketException se)
        {
          if( (abortOnLocalError) || (abortOnRemoteError) )
          {
            throw new TransientFailure( "Error processing file: " + path + " [construct: " + c.displayName() + "]: " + se.getClass() + ": " + se.getMessage(), se );
          }
          return false;
        }
        catch( Throwable t ) {
          if( (abortOnLocalError) || (abortOnRemoteError) ) {
            throw new Exception( "Error processing file: " + path + " [construct: " + c.displayName() + "]: " + t.getClass() + ": " + t.getMessage(), t );
          }
          return false;
        }
        finally
        {
          is.close();
        }
        FileSystemCompiler.this.incNbConsumed();
        FileSystemCompiler.this.notifyOfConsumption( c, fpath, flength );
        return true;
      }

      // Stays 0 until copyTo has completed with validation on.
      public long csum()
      {
        return this._localCsum;
      }
    });
    if( !consumed ) {
      notifyOfSkipped( c, fpath, flength );
      if( ph != null)
        ph.completed( 0L, 1L, 0L );
    }
    else {
      if( (isEmptyDir) || (c.fileAsReference())  || (!c.consumeContent()) ) {
        incNbConsumed();
        notifyOfConsumption( c, fpath, flength );
      }
    }
    if( ph != null) {
      ph.completed( 1L, 0L, 0L );
    }
    return consumed;
  }

  /**
   * Wraps the single file in a one-element list so that both entry points share the list-based
   * retry.
   */
  private boolean sendAsArchiveAndRetry( Construct c, String path, File file, int level, Attributes attributes, Consumer consumer, TaskProgressHandler ph, boolean abortOnLocalError, boolean abortOnRemoteError )
    throws Throwable
  {
    List files = new ArrayList( 1 );
    files.add( file );
    return sendAsArchiveAndRetry( c, path, files, level, attributes, consumer, ph, abortOnLocalError, abortOnRemoteError );
  }

  /**
   * Same retry rule as the non-archive path: the window starts before the first attempt, and only
   * TransientFailure and TransientIOFailure are retried.
   */
  private boolean sendAsArchiveAndRetry( Construct c, String path, List<File> files, int level, Attributes attributes, Consumer consumer, TaskProgressHandler ph, boolean abortOnLocalError, boolean abortOnRemoteError )
    throws Throwable
  {
    long time = SystemClock.currentTimeMillis();
    boolean consume = true;
    while( consume ) {
      try {
        return sendAsArchive( c, path, files, level, attributes, consumer, ph, abortOnLocalError, abortOnRemoteError );
      }
      catch( TransientFailure tf )
      {
        waitToRetryAfterTransientFailure( c, path, tf, time );
      }
      catch( TransientIOFailure tiof )
      {
        waitToRetryAfterTransientFailure( c, path, tiof, time );
      }
    }
    return false;
  }

  /**
   * The acquisition start time is the newest modification time found anywhere in the files,
   * recursively; with an empty list it stays at -1. Archive attributes come from the construct
   * only if the caller has not set any. It returns true once the work has run or been queued.
   */
  private boolean sendAsArchive( Construct c, String path, List<File> files, int level, Attributes attributes, Consumer consumer, TaskProgressHandler ph, boolean abortOnLocalError, boolean abortOnRemoteError )
    throws Throwable
  {
    if( attributes == null) {
      attributes = new Attributes();
    }
    long lmt = -1L;
    for( int i = 0; i < files.size(); i++ ) {
      lmt = lastModifiedTime( files.get( i ), lmt );
    }

    ArchiveFormat archiveFormat = c.archiveFormat();
    switch( archiveFormat ) {
    // A TAR format with a compression level above zero is labelled as TAR_GZ, and copyTo below
    // builds the output from that label.
    case TAR:
      if( level > 0) {
        archiveFormat = ArchiveFormat.TAR_GZ;
      }
      break;
    default:
      break;
    }
    attributes.setEncapsulationMimeType( archiveFormat.mimeType() );
    attributes.setAcquisitionStartTime( new Date( lmt ) );

    if( (c.archiveAttributes() != null) && (attributes.archiveAttributes() == null) ) {
      attributes.setArchiveAttributes( c.archiveAttributes() );
    }
    if( this._processors == null )
      consumeArchiveNow( c, path, attributes, files, level, consumer, ph, abortOnLocalError, abortOnRemoteError );
    else
      this._processors.submit( new ConsumeArchiveTask( this, c, path, attributes, files, level, consumer, ph, abortOnLocalError, abortOnRemoteError ) );
    return true;
  }

  /**
   * Entry names are relative to the common root of all the files. For example, with common root
   * /d, file /d/x/a.txt gets prefix x and entry x/a.txt, while /d/a.txt gets entry a.txt. The
   * consumer's return value is not used, and csum() is always 0 for archives.
   */
  private void consumeArchiveNow( Construct c, String path, Attributes attributes, final List<File> files, final int level, Consumer consumer, final TaskProgressHandler ph, boolean abortOnLocalError, boolean abortOnRemoteError )
    throws Throwable
  {
    String rpath = relativePath( path );
    final String emt = attributes.encapsulationMimeType();
    final File root = this._root;
    final String commonRoot = FileUtil.convertToUnixPath(FileUtil.commonRoot(files));

    consumer.consume( c, rpath, attributes, new ConsumerInput()
    {
      public File sourceRoot() throws Throwable {
        return root;
      }

      public List<File> sourceFiles() throws Throwable
      {
        return files;
      }

      // Each top-level file is checked with include, and it and all its descendants must be
      // quiescent. A timeout returns false, and the finally block still closes the archive with
      // the entries written so far. The consumed counter goes up once per top-level file, even
      // when a directory adds many entries.
      public boolean copyTo( OutputStream os, StreamCopy.AbortCheck ac ) throws Throwable {
        ArchiveOutput ao = ArchiveRegistry.createOutput( os, emt, level, null);
        try {
          for( int i = 0; i < files.size(); i++ ) {
            File f = files.get( i );
            String fpath = FileUtil.convertToUnixPath(f);
            long flength = f.isFile() ? FileUtil.length( f ) : 0L;
            FileSystemCompiler.this.notifyOfAnalyzing( c, fpath, flength );
            if( c.include( FileSystemCompiler.this, f ) ) {
              if( !FileSystemCompiler.this.waitUntilAllFilesAreQuiescent( c, f)) {
                return false;
              }
              String ppath = FileSystemCompiler.this.relativePathNoLeaf( commonRoot, fpath );
              // Integer.MAX_VALUE means no depth limit. A directory's name is
              // appended to its path in addToArchive, so its prefix is trimmed one level shorter
              // to keep the final entry within the same maximum depth.
              if( c.maxArchivePathDepth() < Integer.MAX_VALUE) {
                if( f.isDirectory()) {
                  ppath = Path.trimToMaxDepth( ppath, "/", c.maxArchivePathDepth() - 1 );
                }
                else {
                  ppath = Path.trimToMaxDepth( ppath, "/", c.maxArchivePathDepth() );
                }
              }
              FileSystemCompiler.this.addToArchive( c, ph, ao, ppath, f, emt );
              FileSystemCompiler.this.incNbConsumed();
            }
          }
          return true;
        } finally {
          ao.close();
        }
      }

      public long csum()
      {
        return 0L;
      }
    });
  }

  /**
   * Returns the greatest modification time among f, previous and every descendant. For example, a
   * directory stamped 100 holding children stamped 150 and 120 gives 150.
   */
  private static long lastModifiedTime( File f, long previous)
  {
    long lmt = FileUtil.lastModified( f );
    if( lmt > previous ) {
      previous = lmt;
    }
    if( f.isDirectory() ) {
      File[] files = FileUtil.listFiles( f );
      if( files != null) {
        for( int i = 0; i < files.length; i++ ) {
          lmt = lastModifiedTime( files[i], previous );
          if( lmt > previous ) {
            previous = lmt;
          }
        }
      }
    }
    return previous;
  }

  /**
   * With ignoreUnreadable set (the default), missing or unreadable entries are reported and
   * skipped before the termination check. A directory's name is appended to the prefix and its
   * children recurse with a null mime type. An empty directory becomes a "prefix/" entry only if
   * the construct imports empty directories, and is otherwise left out. Files are added through a
   * progress-monitored stream, so termination interrupts them part way through.
   */
  private void addToArchive( Construct c, TaskProgressHandler ph, ArchiveOutput ao, String ppath, File f, String mimeType )
    throws Throwable
  {
    if( (ignoreUnreadable()) && ((!FileUtil.exists( f)) || (!f.canRead())) ) {
      notifyOfIgnore( c, FileUtil.convertToUnixPath(f));
      return;
    }
    if( terminated() ) {
      throw new ExTerminated();
    }
    if( f.isDirectory() ) {
      ppath = ppath == null ? f.getName() : ppath + "/" + f.getName();
      File[] files = FileUtil.listFiles( f );
      if( ArrayUtil.length( files ) > 0 ) {
        for( int i = 0; i < files.length; i++ ) {
          addToArchive( c, ph, ao, ppath, files[i], null );
        }
      }
      else if( c.importEmptyDirectories() ) {
        ppath = ppath + "/";
        String fpath = FileUtil.convertToUnixPath( f );
        long flength = f.isFile() ? FileUtil.length( f ) : 0L;
        notifyOfConsuming( c, fpath, flength );
        ao.addDirectory( ppath );
        notifyOfConsumption( c, fpath, flength );
        if( ph != null ) {
          ph.completed( 1L, 0L, 0L );
        }
      }
    }
    else {
      String fp = ppath == null ? f.getName() : ppath + "/" + f.getName();
      String fpath = FileUtil.convertToUnixPath( f );
      long flength = f.isFile() ? FileUtil.length( f ) : 0L;
      notifyOfConsuming( c, fpath, flength );
      LongFileInputStream is = new LongFileInputStream( f );
      try {
        ao.add( mimeType, fp, progressInputStream( is, ph ) );
      }
      finally {
        is.close();
      }

      notifyOfConsumption( c, fpath, flength );
      if( ph != null)
        ph.completed( 1L, 0L, 0L );
    }
  }

  /**
   * Waits for f first, then each descendant depth first. Each wait may take up to the full maximum
   * wait, and the first timeout returns false without checking the rest.
   */
  public boolean waitUntilAllFilesAreQuiescent( Construct c, File f )
    throws Throwable
  {
    if( !waitUntilQuiescent( c, f ) ) {
      return false;
    }
    if( f.isDirectory() ) {
      File[] files = FileUtil.listFiles( f );
      if( files != null ) {
        for( int i = 0; i < files.length; i++ ) {
          if( !waitUntilAllFilesAreQuiescent( c, files[i] ) ) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Succeeds at once when the file's age reaches the threshold. For example, a file modified 12 s
   * ago with the 30 s default is polled once a second and passes about 18 s later if it is not
   * touched again. Waiting time is counted as the number of 1-second sleeps, so the default gives
   * up after 600 polls. A timestamp more than the threshold in the future would keep a negative
   * age until the local clock catches up, so that case switches to watching for changes instead.
   */
  public boolean waitUntilQuiescent( Construct c, File f )
    throws Throwable
  {
    if( (this._maxWaitTime == 0L) || (this._minQuiescentTime == 0L) ) {
      return true;
    }

    long waitTime = 0L;
    long now = SystemClock.currentTimeMillis();
    long delta = now - FileUtil.lastModified( f );
    if( delta >= this._minQuiescentTime ) {
      return true;
    }

    if( FileUtil.lastModified( f ) > now + this._minQuiescentTime) {
      return monitorFileModificationTime( c, f );
    }
    while( waitTime < this._maxWaitTime ) {
      notifyOfWaiting( c, FileUtil.convertToUnixPath( f), FileUtil.length( f ) );
      Thread.sleep( 1000L );
      if( terminated() )
        throw new ExTerminated();
      waitTime += 1000L;
      now = SystemClock.currentTimeMillis();
      delta = now - FileUtil.lastModified( f );
      if( delta >= this._minQuiescentTime ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares modification times across windows of _minQuiescentTime, each slept as 1-second steps,
   * and succeeds when one full window passes with no change. With the defaults that is 30-second
   * windows, at most 20 of them (600000 / 30000) before it returns false.
   */
  private boolean monitorFileModificationTime( Construct c, File f) throws Throwable
  {
    long mt = FileUtil.lastModified( f );
    for( long time = 0L; time < this._maxWaitTime; time += this._minQuiescentTime ) {
      for( long sTime = 0L; sTime < this._minQuiescentTime; sTime += 1000L ) {
        notifyOfWaiting( c, FileUtil.convertToUnixPath( f ), FileUtil.length( f ) );
        Thread.sleep( 1000L );
        if( terminated() ) {
          throw new ExTerminated();
        }
      }
      long ct = FileUtil.lastModified( f );
      if( ct == mt ) {
        return true;
      }
      mt = ct;
    }
    return false;
  }

  /**
   * Zero turns off every quiescence wait, so files are consumed regardless of recent changes.
   */
  public void setMinQuiescentTime( long qtime )
  {
    this._minQuiescentTime = qtime;
  }

  /**
   * Blocks until queued tasks finish and then terminates the pool, even if waiting failed.
   */
  public void waitUntilAllConsumed()
  throws Throwable
{
    if( this._processors == null)
      return;
    try
    {
      this._processors.waitToComplete();
    }
    finally
    {
      this._processors.terminate();
    }
  }

  /**
   * The result of addAllTo is stored back into the field. When the list has reached 5000 pending
   * entries, the oldest 1000 are processed immediately so that it cannot keep growing.
   */
  public void addFileMoveInstructions( List<FileMoveInstruction> instructions )
    throws Throwable
  {
    if( CollectionUtil.isEmpty( instructions ) ) {
      return;
    }

    this._filesToMove = CollectionUtil.addAllTo( this._filesToMove, instructions );

    if( (!this._filesToMove.isEmpty()) && (this._filesToMove.size() >= MAX_FILES_TO_MOVE_MAX)) {
      System.out.println( "FCP: Files awaiting move have reached purge threshold (5000). Moving first 1000 files." );
      moveFiles( MAX_FILES_TO_MOVE_BATCH );
    }
  }

  /**
   * Processes every pending entry, then empties the list even if processing stopped on an error.
   */
  public void moveFiles() throws Throwable {
    try {
      moveFiles( Long.MAX_VALUE );
    }
    finally {
      this._filesToMove.clear();
    }
  }

  /**
   * Entries are taken oldest first and removed whether or not they need work, and null entries
   * still count toward numberToMove. For an instruction that moves and removes empty directories,
   * the source's parent is handed to FileUtil for deletion, bounded by the root, only when it is
   * an empty directory and is not the root itself (the path comparison ignores case).
   */
  public synchronized void moveFiles( long numberToMove )
    throws Throwable
  {
    if( CollectionUtil.isEmpty( this._filesToMove ) ) {
      return;
    }

    long count = 0L;

    Iterator it = this._filesToMove.iterator();

    while( it.hasNext() ) {
      FileMoveInstruction instruction = (FileMoveInstruction)it.next();
      count += 1L;

      if( (instruction != null) && (instruction.moveFile()) && (instruction.removeEmptyDirectory()) ) {
        String parentDirectoryPath = instruction.sourceFile().getParent();
        if( !StringUtil.equalsIgnoreCase( parentDirectoryPath, this._root.getAbsolutePath()) ) {
          File parentDirectory = new File( parentDirectoryPath );

          File[] filesInDirectory = parentDirectory.listFiles();

          if( (parentDirectory.isDirectory()) && (filesInDirectory != null) && (filesInDirectory.length == 0) ) {
            FileUtil.deleteFileAndContentsAndEmptyParentDirectories( this._root, parentDirectory, false, null);
          }
        }
      }
      it.remove();

      if( count >= numberToMove)
        return;
    }
  }

  /**
   * When enabled, file copies compute a CRC32 of the bytes read, exposed through
   * ConsumerInput.csum().
   */
  public void setValidateCsum( boolean validateCsum )
  {
    this._validateCsum = validateCsum;
  }

  /**
   * A unit of consumption that either runs inline or is executed later by a ProcessorSet worker.
   */
  private static abstract interface ConsumeTask
  {
    public abstract void execute()
      throws Throwable;
  }
}
