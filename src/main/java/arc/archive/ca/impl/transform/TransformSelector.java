package arc.archive.ca.impl.transform;

import arc.archive.ca.impl.Chunk;
import arc.archive.ca.impl.Consumer;
import arc.archive.ca.impl.ConsumerErrorListener;
import arc.archive.ca.impl.Producer;
import arc.mime.MimeType;
import arc.utils.AbortCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TransformSelector as it implies, selects which transformation to put onto the
 * content of an entry based on properties of the entry.
 * 
 * CAUTION: this should be the fist transform in the overall decorator stack
 * 
 * TransformSelector executes selected transforms in separate threads
 * 
 * 
 */
public class TransformSelector implements Consumer, Producer {

  /** the default number of tasks to spin */
  public static final int                 DEFAULT_MAX_TASKS   = 8;

  // the set of transformations
  private Map<MimeType, TransformFactory> _txs                = new HashMap<MimeType, TransformFactory>();

  // the default transformation to apply; regardless of content type
  private TransformFactory                _dt                 = null;

  // the underlying consumer where the transformed output goes to
  private Consumer                        _c                  = null;

  // the current transformation tasks
  private List<TransformTask>             _tasks              = null;

  // number of active tasks
  private int                             _activeTaskCount    = 0;

  // the max number of tasks to spin
  private int                             _maxTasks;

  // set if there's some error
  private volatile Throwable              _error;

  // the inverse
  private boolean                         _inverse;

  // if set, then its terminated
  private boolean                         _terminated;

  // a counter lock
  private Object                          _tcLock             = new Object();

  /**
   * constructor
   */
  public TransformSelector(boolean inverse) {
    // The default task limit is the processor count, capped at 8.
    int mts = Runtime.getRuntime().availableProcessors();
    if( mts > DEFAULT_MAX_TASKS) {
      mts = DEFAULT_MAX_TASKS;
    }
    _maxTasks = mts;
    _error = null;
    _inverse = inverse;
    _terminated = false;
  }

  /**
   * sets a default transform factory to apply if no other transform is
   * selectable for a given mimetype
   */
  public void setDefaultTransform(TransformFactory tf) {
    _dt = tf;
  }

  /**
   * set the max concurrent transformations to use
   */
  public synchronized void setMaxTasks(int nb) {
    _maxTasks = nb;
  }

  /**
   * Producer APIs
   */
  public void setConsumer(Consumer c) {
    _c = c;
  }

  /**
   * throw any error reported by a transform task
   */
  private synchronized void checkIfTerminatedOrThereIsAnError() throws Throwable {
    // Only errors are checked; the terminated flag is handled in addTransformTask.
    if (_error != null) {
      throw _error;
    }
  }

  /**
   * Consumer APIs expects in-order flow; not thread-safe. This means that only
   * one thread should be calling consume at any one time. Within consume, the
   * chunk is marked for execution and added to a task list which is then
   * engaged.
   */
  public void consume(Chunk c, AbortCheck ac) throws Throwable {

    // check if we can continue or how to continue as we have an error
    checkIfTerminatedOrThereIsAnError();

    // based on the type, generate corresponding transform
    Transform t = null;
    if (c.haveData()) {
      if (_inverse) {
        // When reading, the transform is chosen by the type recorded in the chunk, not by its
        // content type.
        t = TransformRegistry.inverseFor(c.transformType(), _c);
      } else {
        t = transformFor(c.entry().type());
        if (t == null && _dt != null) {
          t = _dt.instantiate(_c);
        }
      }
      // A transform that declines the chunk means the chunk is forwarded untransformed.
      if (t != null && !t.sensibleFor(c)) {
        t = null;
      }
    }

    // if there's no transform, just send it on then
    if (t == null) {
      // Untransformed chunks are sent on the calling thread without using a task slot.
      addTransformTask(null, c, ac);
      return;
    }

    // block till number of tasks has dropped below the max
    incNbTasks();

    // hand the chunk off to an engaged rule
    if (!addTransformTask(t, c, ac)) {
      // release a task as there was nothing to execute
      decNbTasks();
    }
  }

  /**
   * find a suitable transform factory based on the content mimetype
   */
  private Transform transformFor(MimeType mt) {
    if (mt == null) return null;
    TransformFactory tx = _txs.get(mt);
    if (tx == null) {
      try {
        // Walks up the content type hierarchy until a registered factory is found; any failure
        // while doing so means no transform.
        MimeType st = mt.superType();
        if (st == null) {
          return null;
        } else {
          return transformFor(st);
        }
      } catch (Throwable t) {
        return null;
      }
    } else {
      return tx.instantiate(_c);
    }
  }

  /**
   * waits until the number of active tasks drops below the max and then
   * increments the task count by one
   * 
   * TODO: make this condition configurable
   * 
   */
  private void incNbTasks() {
    synchronized (_tcLock) {
      // Interruptions are swallowed and the wait continues until a slot is free.
      while (_activeTaskCount >= _maxTasks) {
        try {
          _tcLock.wait();
        } catch (Throwable t) {
        }
      }
      _activeTaskCount++;
    }
  }

  /**
   * decrement the task count
   */
  public void decNbTasks() {
    decNbTasks(1);
  }

  /**
   * decrement the task count by a given amount
   */
  private void decNbTasks(int nb) {
    synchronized (_tcLock) {
      _activeTaskCount -= nb;
      // Wakes the producer blocked in incNbTasks.
      _tcLock.notifyAll();
    }
  }

  /**
   * an initated task should add itself to the active set
   */
  private boolean addTransformTask(Transform t, Chunk c, AbortCheck ac) throws Throwable {

    // if we're terminated, just forget it
    if (_terminated) {
      return false;
    }

    // if there's no transform task just send it on... we don't hold threads for
    // non-
    // transforms
    if (t == null) {
      _c.consume(c, ac);
      return true;
    }

    // add to the set of tasks
    if (_tasks == null) {
      _tasks = new ArrayList<TransformTask>();
    }

    // can we find an idle transform task
    for (TransformTask tt : _tasks) {
      // An idle task accepts the work; otherwise a new thread is started, so the number of threads
      // grows to the peak number of concurrent tasks.
      if (tt.execute(t, c, ac)) {
        return true;
      }
    }

    // we need to create a new transform task
    TransformTask tt = new TransformTask(this, t, c, ac);
    _tasks.add(tt);
    Thread thread = new Thread(tt, "Archive Transform");
    thread.start();
    return true;
  }

  /**
   * A transform task calls back when it completes
   */
  protected void finished(TransformTask task) {
    decNbTasks();
  }

  /**
   * A transform task calls back when it completes
   */
  protected void finished(TransformTask task, Throwable t) {
    // Only the latest error is kept, and later consume calls throw it.
    _error = t;
    decNbTasks();
  }

  /**
   * Consumer method for handling begin... just moves the begin through
   */
  public void begin() throws Throwable {
    // pass on begin
    _c.begin();
  }

  /**
   * return a duplicate of the active task list
   */
  private synchronized List<TransformTask> activeTasks(boolean terminated) {

    // set the terminated flag on demand
    if (terminated) {
      _terminated = true;
    }

    // return a duplicate of the active task list
    return new ArrayList<TransformTask>(_tasks);
  }

  /**
   * wait till all tasks have finished and send data on
   */
  private void flush(boolean terminate) {

    // nothing to wait for
    if (_tasks == null) {
      return;
    }

    // grab a lock and work from a copy of active tasks
    List<TransformTask> tasks = activeTasks(terminate);
    for (TransformTask tt : tasks) {

      // terminate if we're read
      if (terminate) {
        tt.terminate();
      }

      // wait for it to finish if we can
      if (_error == null) {
        // Once an error is set, remaining tasks are not awaited.
        tt.waitToFinish();
      }
    }

    // there's no one else running there... well just the main thread
    decNbTasks(tasks.size());
  }

  /**
   * when the consumer tells us we're done, we wait till the active tasks are
   * done
   */
  public void end() {
    // Ending terminates the selector, so chunks consumed afterwards are dropped.
    flush(true);
  }

  /**
   * return true if this transform has had an error
   */
  public boolean hasError() {
    if (_error == null) {
      return false;
    } else {
      return true;
    }
  }

  // no-op consumer error listener methods
  public void add(ConsumerErrorListener el) {
    // do nothing
  }

  public void remove(ConsumerErrorListener el) {
    // do nothing
  }

  /**
   * discard all chunks associated with the given chunks entry id
   */
  @Override
  public void discardAll(Chunk c) {
    // TODO do we need to terminate any tasks???
    _c.discardAll(c);
  }

}
