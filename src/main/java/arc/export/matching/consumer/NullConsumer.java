/*
 * Counts the assets passed to consume and does nothing else, so a caller can learn how many assets
 * a run would consume without producing output.
 */
package arc.export.matching.consumer;

import arc.export.matching.Attributes;
import arc.export.matching.Construct;
import arc.export.matching.Consumer;
import arc.export.matching.ConsumerOutput;
import arc.export.object.ObjectRef;

/**
 * A consumer that does nothing but increment a count of consumed assets
 */

public class NullConsumer implements Consumer {
	
	private long _total = 0L;

	public long total() {
		return _total;
	}
	
	public boolean consume(Construct c,ObjectRef ar,Attributes attributes, ConsumerOutput out) throws Throwable {
		// The long counter grows by one per call; total() reads it back, and nothing resets it.
		_total += 1;
		// Returns false on every call, even though the asset was counted.
		return false;
	}

	public void terminate() {
	}
	
	/**
	 * Reports that no named meta profile exists, whatever the name.
	 */
	public boolean transformMetaProfileExists(String name) {
		return false;
	}
}
