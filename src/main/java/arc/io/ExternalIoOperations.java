package arc.io;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents external I/O operations.
 *
 */
public class ExternalIoOperations {
	
	/**
	 * A plain HashMap that is guarded by synchronizing on the map itself. Every access must hold
	 * that lock.
	 */
	private Map<String, ExternalIoOperation> _ops;
	
	/**
	 * Creates a new set of I/O operations.
	 */
	public ExternalIoOperations() {
		_ops = new HashMap<String, ExternalIoOperation>();
	}
	
	
	/**
	 * Declares a named external I/O operation. If an operation with
	 * the same name has already been declared, that operation is returned.
	 * 
	 * @param name Case sensitive name.
	 * @return The I/O Operation. Never <code>null</code>.
	 */
	public ExternalIoOperation declareIoOperation(String name) {
		// The lookup and the insert happen under one lock, so two threads declaring the same name
		// get the same instance.
		synchronized (_ops) {
			ExternalIoOperation op = _ops.get(name);
			if (op == null) {
				op = new ExternalIoOperation(name);
				_ops.put(name, op);
			}
			return op;
		}
	}
	
}
