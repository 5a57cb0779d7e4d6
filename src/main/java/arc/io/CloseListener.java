/*
 * Callback invoked when something closes; the handler may throw any Throwable.
 */
package arc.io;

public interface CloseListener {

    public void closed() throws Throwable;
}
