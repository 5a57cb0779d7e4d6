/*
 * Exposes the I/O size multiple an implementation prefers, as an int.
 */
package arc.streams;

public interface HasPreferredIoMultiple {
  int preferredIoMultiple();
}
