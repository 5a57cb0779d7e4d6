package arc.pc;

/**
 * Processes one work item submitted to a ProcessorSet.
 */
public interface Processor<T> {

	/**
	 * The first throw across items is rethrown by ProcessorSet.waitToComplete.
	 */
	public void process(T item) throws Throwable;
}
