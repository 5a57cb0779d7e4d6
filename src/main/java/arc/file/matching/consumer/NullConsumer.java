/*
 * Counts each consumed path and does nothing else with it; total() exposes the running count, and
 * consume always returns false.
 */
package arc.file.matching.consumer;

import arc.file.matching.Attributes;
import arc.file.matching.Construct;
import arc.file.matching.Consumer;
import arc.file.matching.ConsumerInput;

public class NullConsumer implements Consumer {

	/**
	 * Never reset, so it counts every call since construction.
	 */
	private long _total = 0;
	
    public NullConsumer() {
    }
    
    public long total() {
        return _total;
    }
    
    public boolean consume(Construct c, String path, Attributes attributes, ConsumerInput out) throws Throwable {
        _total++;
        return false;
    }

    public void terminate() {
    }
}
