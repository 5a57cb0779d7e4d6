/*
 * Blocks threads in pass() until the gate is open; open() wakes all waiters, and close() makes
 * later callers block again.
 */
package arc.lock;

public class Gate
{
  public
  Gate() {
    this(false);
  }

  public
  Gate(boolean open) {
    _open = open;
  }

  public synchronized void
  open() {
    _open = true;
    notifyAll();
  }

  public synchronized void
  close() {
    _open = false;
  }

  public synchronized void
  pass() {
    while (!_open) {
      try {
        wait();
      } catch (Throwable tt) {
      }
    }
  }

  private boolean _open;
}
