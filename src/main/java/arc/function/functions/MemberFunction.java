/*
 * Picks an element from a collection by zero-based position, or with no arguments returns the
 * value held in the innermost MemberContext of the current thread. Contexts live on a per-thread
 * stack: a caller pushes one with pushContext, updates it through set, and must call popContext on
 * the same thread afterwards; execute only reads the top entry.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class MemberFunction extends NamedFunction
{
	public static class MemberContext
	{
		/**
		 * Value returned by a zero-argument member call while this context is on top of the stack.
		 */
		private Object _m;

		public void set(Object m)
		{
			_m = m;
		}
	}

	public static final String NAME = "member";

	public static final FunctionFactory FACTORY = new FunctionFactory()
	{
		public Function create(List<Function> args) throws Throwable
		{
			return new MemberFunction(args);
		}
		public String name() { return NAME; }
		public String description(){ return "Returns a member of a collection by index (ordinal), with index 0 the first entry. If the index is out of range, returns null. Example: member(collection,6). Can also be used with no arguments to refer to the current members of an enclosing 'any', 'filter' or 'all' function."; }
	};

	/**
	 * Per-thread stack, so nested contexts on one thread stack up and threads never see each
	 * other's values.
	 */
	private static ThreadLocal<Stack<MemberContext>> MEMBER = new ThreadLocal<Stack<MemberContext>>();

	public MemberFunction(List<Function> args) throws Throwable
	{
		super(FACTORY, args);
		// Only zero or two arguments are accepted, so a one-argument call is rejected here; a null
		// list is reported as zero arguments.
		if ((numberOfArgs()!=0)&&(numberOfArgs()!=2)) throw new InvalidNumberOfArguments(name(), args==null?0:args.size(),0,2);
	}

	public MemberFunction(Function a, Function b)
	{
		super(FACTORY, ListUtil.list(a,b));
	}

	public static MemberContext pushContext()
	{
		Stack<MemberContext> ms = MEMBER.get();
		if (ms == null)
		{
			ms = new Stack<MemberContext>();
			MEMBER.set(ms);
		}
		MemberContext mc = new MemberContext();
		ms.push(mc);
		return mc;
	}

	public static void popContext()
	{
		Stack<MemberContext> ms = MEMBER.get();
		if (ms == null) return;
		ms.pop();
		// Removing the thread-local once the stack empties frees the per-thread entry, and a later
		// pushContext creates a fresh stack; popping with nothing pushed just returns.
		if (ms.isEmpty()) MEMBER.remove();
	}

	private static Object contextMember()
	{
		Stack<MemberContext> ms = MEMBER.get();
		if (ms == null) return null;
		if (ms.isEmpty()) return null;
		// Only the newest context is consulted, so an inner push hides outer ones until it is
		// popped.
		return ms.peek()._m;
	}

	@Override
	public Object execute() throws Throwable
	{
		if (numberOfArgs()==0)
		{
			//
			// Return the contextual members
			//
			Object cm = contextMember();
			return cm;
		}

		Object source = argument(0);
		Object value = argument(1);
		if (source == null) return null;
		if (value == null) return null;
		//
		// Find the source
		//
		int idx = -1;
		if (value instanceof Number)
		{
			// Non-integral numbers truncate, so an index of 2.7 selects position 2; a non-numeric
			// index leaves idx at -1 and yields null.
			idx = ((Number) value).intValue();
		}
		if (idx < 0) return null;
		// Lists use direct get; other collections are walked in iterator order, which for sets
		// need not be stable.
		if (!(source instanceof Collection)) return null;
		//
		// If it is potentially random access, then use this
		//
		if (source instanceof List)
		{
			List l = (List) source;
			// For example, a three-element list with index 3 returns null rather than throwing.
			if (idx >= l.size()) return null;
			return l.get(idx);
		}
		//
		// Find the first candidate
		//
		int nb = 0;
		for (Iterator it = ((Collection) source).iterator(); it.hasNext(); )
		{
			Object m = it.next();
			if (idx == nb) return m;
			nb++;
            if (nb > idx) return null;
		}
		//
		// None
		//
		return null;
	}
}
