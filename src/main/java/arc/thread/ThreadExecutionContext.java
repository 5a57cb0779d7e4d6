package arc.thread;

import arc.clock.SystemClock;
import arc.exception.ThrowableUtil;
import arc.utils.DateTime;
import arc.utils.Predicate;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Stack;

/**
 *
 * Handles execution contexts attached to threads.
 *
 */
public class
	ThreadExecutionContext
{
	//################################################################
	//# Data
	//################################################################

	/**
	 * Entry kept in the execution stack of a thread.
	 */
	private static class
		ExecutionStackEntry
	{
		//########################################
		//# Data
		//########################################

		/** Type of the context. */
		private String _type;

		/** Context. */
		private Object _ctx;

		/** Context creation time. */
		private long _when;

		//########################################
		//# Constructor
		//########################################

		/**
		 * Constructor.
		 * @param type Type of the context
		 * @param ctx Pushed context
		 */
		public ExecutionStackEntry(String type, Object ctx) {
			_type  = type;
			_ctx   = ctx;
			// Captured at push time; detailsAt reports age relative to this.
			_when  = SystemClock.currentTimeMillis();
		}

		//########################################
		//# Access
		//########################################

		public String type() {
			return _type;
		}

		public Object context() {
			return _ctx;
		}

		public long when() {
			return _when;
		}

		//########################################
		//# String
		//########################################

		@Override
		public String toString() {
			return detailsAt(SystemClock.currentTimeMillis());
		}

		public String detailsAt(long now) {
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMaximumFractionDigits(3);

			// Milliseconds to seconds, e.g. 1500 ms prints as "1.5" (up to three decimals, in the
			// default locale's format).
			double delta = (now - when()) / 1000.0;

			return DateTime.string(new Date(when()), true) + " [" + nf.format(delta) + " sec(s) ago]: " +  type() + ": " + context();
		}

	}

	/**
	 * Execution stack.
	 */
	public static class
		ExecutionStack
	{
		//################################################
		//# Data
		//################################################

		/** The stack of context entries. */
		private Stack<ExecutionStackEntry> _stack;

		//################################################
		//# Constructor
		//################################################

		/**
		 * Constructor.
		 */
		public ExecutionStack() {
			_stack = new Stack<>();
		}

		/**
		 * Constructor.
		 */
		private ExecutionStack(Stack<ExecutionStackEntry> es) {
			_stack = es;
		}

		//################################################
		//# Access
		//################################################

		/**
		 * @return the stack depth.
		 */
		public synchronized int depth() {
			return _stack.size();
		}

		protected synchronized void push(String type, Object ctx) {
			_stack.push(new ExecutionStackEntry(type,ctx));
		}

		protected synchronized void pop() {
			_stack.pop();
		}

		private synchronized Stack<ExecutionStackEntry> copyOfStack() {
			// An empty stack yields null rather than an empty copy, so snapshot() also returns
			// null then.
			if (_stack.isEmpty()) return null;

			Stack<ExecutionStackEntry> ess = new Stack<>();

			// Copies the entry references only; the entries themselves are shared with the live
			// stack.
			for (ExecutionStackEntry se : _stack) ess.push(se);

			return ess;
		}

		/**
		 * @return a stack snapshot.
		 */
		public ExecutionStack snapshot() {
			Stack<ExecutionStackEntry> ess = copyOfStack();
			if (ess == null) return null;
			return new ExecutionStack(ess);
		}

		/**
		 * @return the dump.
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer(512);
			getStackTrace(sb);
			return sb.toString();
		}

		public void getStackTrace(StringBuffer sb) {
			Stack<ExecutionStackEntry> s = copyOfStack();
			if (s == null) return;

			boolean first = true;
			// Prints from the top of the stack down, so the innermost context comes first and each
			// caller follows as "called by".
			for(int i = s.size() - 1; i >= 0; i--) {
				ExecutionStackEntry se = s.get(i);

				if (first) {
					sb.append("            ");
					first = false;
				}
				else {
					sb.append("\n  called by: ");
				}

				sb.append(se.toString());
			}
		}

		/**
		 * @return true if the type is on the stack.
		 */
		public boolean isInside(String type) {
			if (_stack == null) return false;
			// Unlike the dump methods, these lookups read the stack without locking and are meant
			// for the owning thread.
			for (ExecutionStackEntry se : _stack) {
				if (se.type().equals(type)) return true;
			}
			return false;
		}

		/**
		 * @return true if the type is on the stack.
		 */
		public <T> boolean isInside(String type, Predicate<T> p) {
			if (_stack == null) return false;
			for (ExecutionStackEntry se : _stack) {
				if (se.type().equals(type)) {
					try {
						// Unchecked cast; a context of another type fails inside the predicate and
						// is rethrown unchecked.
						T ctx = (T)se.context();
						if (p.eval(ctx)) return true;
					}
					catch (Throwable t) {
						ThrowableUtil.rethrowAsUnchecked(t);
					}
				}
			}
			return false;
		}


		/**
		 * @return the number of occurrences of the type.
		 */
		public int count(String type) {
			int nb = 0;
			if (_stack == null) return nb;
			for (ExecutionStackEntry se : _stack) {
				if (se.type().equals(type)) nb += 1;
			}
			return nb;
		}

		/**
		 * @param type Type of context
		 * @return the first occurrence of the type on the stack starting
		 * from the top.
		 */
		public Object peek(String type, int levels) {
			if (_stack == null) return null;
			int l = 0;
			for (int i = _stack.size() - 1; i >= 0 ; i--) {
				ExecutionStackEntry se = _stack.get(i);
				if (se.type().equals(type)) {
					// levels counts matching entries from the top: 0 gives the innermost match, 1
					// the next one out.
					if (l == levels) return se.context();
					l += 1;
				}
			}

			return null;
		}

	}

	//################################################################
	//# Thread STACK
	//################################################################

	/** Execution stack for the thread */
	private static ThreadLocal<ExecutionStack> STACK = new ThreadLocal<>();

	//################################################################
	//# Stack Mgt.
	//################################################################

	/**
	 * Pushes the context.
	 */
	public static void push(String type, Object ctx) {
		ExecutionStack es = STACK.get();
		if (es == null) {
			es = new ExecutionStack();
			STACK.set(es);
		}

		// The first push on a thread publishes its stack to an arc.utils.Thread, so other threads
		// can read it for dumps.
		if (es.depth() == 0) {
			//
			//# First context to be set
			//

			Thread t = Thread.currentThread();
			if (t instanceof arc.utils.Thread) {
				arc.utils.Thread at = (arc.utils.Thread)t;
				at.setExecutionStack(es);
			}
		}

		es.push(type, ctx);
	}

	/**
	 * @return true if the context type is on the stack.
	 */
	public static boolean isInside(String type) {
		ExecutionStack es = STACK.get();
		if (es == null) return false;

		return es.isInside(type);
	}

	/**
	 * @return the number of occurrences for the context type on the stack.
	 */
	public static int count(String type) {
		ExecutionStack es = STACK.get();
		if (es == null) return 0;

		return es.count(type);
	}

	/**
	 * @return the context with the specified type, starting from the top of the stack.
	 */
	public static Object peek(String type) {
		return peek(type, 0);
	}

	/**
	 * @return the context with the specified type, starting from the top of the stack.
	 * @param levels Number of levels to skip to get the context.
	 */
	public static Object peek(String type, int levels) {
		ExecutionStack es = STACK.get();
		if (es == null) return null;

		return es.peek(type, levels);
	}

	/**
	 * Removes the top context out of the stack.
	 */
	public static void pop() {
		ExecutionStack es = STACK.get();
		// Pop before any push on this thread fails here; an empty existing stack instead throws
		// EmptyStackException.
		if (es == null) throw new AssertionError("Attempt to pop from invalid thread execution context");

		es.pop();
	}

	//################################################################
	//# Stack Access
	//################################################################

	/**
	 * @return a snapshot of the thread context stack.
	 */
	public static ExecutionStack snapshot() {
		ExecutionStack es = STACK.get();
		if (es == null) return null;
		return es.snapshot();
	}

	/**
	 * Gets the full stack.
	 */
	public static void getStackTrace(StringBuffer sb) {
		ExecutionStack es = STACK.get();
		if (es == null) return;

		es.getStackTrace(sb);
	}

	/**
	 * @return the stack as a single string with each context in a separate line.
	 */
	public static String stackAsString() {
		ExecutionStack es = STACK.get();
		if (es == null) return null;

		return es.toString();
	}

	/**
	 * @return true if the type is on the stack.
	 */
	public static <T> boolean isInside(String type, Predicate<T> p) {
		ExecutionStack es = STACK.get();
		if (es == null) return false;
		return es.isInside(type, p);
	}

}
