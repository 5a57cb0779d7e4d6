/*
 * Callback that OutMessage runs after its discard() has processed its packets.
 */
package arc.message;

public interface OutputDiscardListener {
    
    public void discarded();
    
}
