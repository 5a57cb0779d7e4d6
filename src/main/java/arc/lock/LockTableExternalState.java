/*
 * Supplies extra text that LockTable appends to its dumps when non-null.
 */
package arc.lock;

public interface LockTableExternalState {
    String dumpExternalState();
}
