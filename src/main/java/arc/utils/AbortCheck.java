/*
 * Lets long operations ask whether they have been aborted.
 */
package arc.utils;

public interface AbortCheck {

    boolean hasBeenAborted();
}
