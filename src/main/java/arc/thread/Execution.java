package arc.thread;

import arc.utils.CollectionUtil;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 *
 * Holds the execution constant per one pass.
 *
 */
public class
	Execution
{
	//################################################################
	//# Data
	//################################################################

	/**
	 * Key/values associated with the execution.
	 */
	private Map<Object,Object> _map;

	/**
	 * Tasks to be executed at the end of the pass in the thread.
	 */
	private List<Runnable> _tasks;

	//################################################################
	//# Constructor
	//################################################################

	private Execution() {
		// Both are created lazily on first put or executeAtEnd, so an execution that stores
		// nothing allocates nothing.
		_map = null;
		_tasks = null;
	}

	//################################################################
	//# Internals
	//################################################################

	/**
	 * Statics for the execution state in the thread.
	 */
	private static ThreadLocal<Stack<Execution>> _exec;
	static {
		_exec = new ThreadLocal<>();
	}

	//################################################################
	//# All Access
	//################################################################

	public static void push() {
		// One stack per thread, so nested push calls give nested executions, each with its own map
		// and end tasks.
		Stack<Execution> es = _exec.get();
		if (es == null) {
			es = new Stack<>();
			_exec.set(es);
		}
		Execution e = new Execution();
		es.push(e);
	}

	/**
	 * @return the current execution (null if not within context).
	 */
	public static Execution current() {
		Stack<Execution> es = _exec.get();
		// Null when push was never called on this thread or every pushed execution has been
		// popped.
		if (CollectionUtil.isEmpty(es)) return null;
		return es.peek();
	}

	/**
	 *
	 * @param key Any key
	 * @return the value associated with the key in the current execution context.
	 */
	public Object get(Object key) {
		if (_map == null) return null;
		return _map.get(key);
	}

	/**
	 * Adds the key/value mapping in the current execution context.
	 */
	public Object put(Object key, Object value) {
		if (_map == null) _map = new HashMap<>(8);
		return _map.put(key,value);
	}

	/**
	 * Ensures to execute the task at the end of the pass in the execution.
	 * @param task A non-null task
	 */
	public void executeAtEnd(Runnable task) {
		if (_tasks == null) _tasks = new ArrayList<>(4);
		_tasks.add(task);
	}

	/**
	 * Popping with no pushed execution is silently ignored rather than reported.
	 */
	public static void pop() throws Throwable {
		Stack<Execution> es = _exec.get();
		if (ListUtil.isEmpty(es)) return;
		// The entry leaves the stack before its tasks run, so a task that calls current() sees the
		// enclosing execution.
		Execution e = es.pop();
		e.executeTasks();
	}

	private void executeTasks() {
		if (ListUtil.isNotEmpty(_tasks)) {
			// Indexed loop: a task that adds another task to this same execution gets it run in
			// the same pass; a throwing task stops the rest and skips the clear.
			for (int i = 0; i < _tasks.size(); i++) {
				Runnable task = _tasks.get(i);
				task.run();
			}
			_tasks.clear();
			_tasks = null;
		}
	}

}
