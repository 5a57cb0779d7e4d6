package arc.utils;

import arc.thread.ThreadExecutionContext;

/**
 * A thread that publishes its execution context stack, so that other threads (for example lock
 * dumps) can read it.
 */
public class Thread extends java.lang.Thread {

	private volatile ThreadExecutionContext.ExecutionStack _es;

	public Thread(Runnable r, String name) {
		super(r, name);
	}

	public void setExecutionStack(ThreadExecutionContext.ExecutionStack es) {
		_es = es;
	}

	/**
	 * Appends the published execution stack.
	 */
	public void getExecutionStack(StringBuffer sb) {
		ThreadExecutionContext.ExecutionStack es = _es;
		if (es == null) {
			sb.append("No execution context");
		} else {
			es.getStackTrace(sb);
		}
	}

}
