/*
 * Callback given an index and the sequence key generated for it.
 */
package arc.mf.client;

public interface ServiceSequenceListener {
    public void generatedSequenceKey(int index, long sequenceKey); 
}
