/*
 * Lets an operation be told to stop; abort may throw.
 */
package arc.utils;

public interface CanAbort {

    void abort() throws Throwable;
}
