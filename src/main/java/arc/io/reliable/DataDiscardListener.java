/*
 * Called with a Data piece once it has been discarded, so the owner can release state tied to it.
 */
package arc.io.reliable;

public interface DataDiscardListener {

  void discarded(
    Data d
  );

}
