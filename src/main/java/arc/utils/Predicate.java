package arc.utils;

import arc.exception.ThrowableUtil;

/**
 * Used for predicates.
 * 
 * Example:
 * 
 * <pre>
 * <code>
 *      public static void predicateMethod(Predicate predicate, ...) throws Throwable {
 *
 *           // Using doEval to avoid having to declare or catch predicate.eval() throwing Throwable
 *           if (predicate.doEval(object))
 *              ...
 *           }
 *
 *      }
 * </code>
 * </pre>
 */
public abstract class Predicate<I> {

    public abstract boolean eval(I object) throws Throwable;

    /**
     * Lets callers avoid declaring Throwable: anything eval throws is passed to
     * ThrowableUtil.rethrowAsUnchecked and the result is thrown.
     */
    public boolean doEval(I object) {
        try {
            return eval(object);
        } catch (Throwable t) {
            throw ThrowableUtil.rethrowAsUnchecked(t);
        }
    }
}
