/*
 * Static helpers for turning throwables into text and for propagating them. stackTrace renders a
 * local throwable through printStackTrace, or a RemoteException from its reported type, message
 * and stack. It then appends the cause through toStringWithStack, which calls stackTrace again, so
 * the whole cause chain is printed. Other helpers rethrow checked throwables wrapped in
 * WrappedException and walk cause chains looking for a class.
 */
package arc.exception;

import arc.utils.StackTrace;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableUtil {

    public interface RunnableWithError {
        void run() throws Throwable;
    }

    /**
     * This method never returns normally. The declared return type lets callers write "throw
     * rethrowAsUnchecked(t)" so the compiler sees the branch end. Errors and RuntimeExceptions are
     * rethrown as they are; anything else is wrapped.
     */
    public static RuntimeException rethrowAsUnchecked(Throwable throwable) throws Error, RuntimeException {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        throw new WrappedException(throwable);
    }

    /**
     * rethrows the throwable if it is an Error; otherwise does nothing.
     */
    public static void rethrowError(Throwable throwable) throws Error {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
    }

    public static String toStringWithStack(Throwable t) {
        // A RemoteException is described by its reported type, message and remote stack instead of
        // its local class and trace.
        if (t instanceof RemoteException) {
            RemoteException re = (RemoteException) t;
            String s = "remote exception: " + re.type() + ": ";
            if (re.message() != null) {
                s += re.message() + ": ";
            }
            s += "\nStack:\n" + re.stack();
            return s;
        } else {
            String s = t.getClass().getName() + ": ";
            if (t.getMessage() != null) {
                s += t.getMessage() + ": ";
            }
            s += "\nStack:\n" + stackTrace(t);
            return s;
        }
    }

    public static void printStackTrace(Throwable t) {
        System.out.println(stackTrace(t));
    }

    public static void printStackTrace() {
        printStackTrace(System.out);
    }

    public static void printStackTrace(PrintStream os) {
        os.println(stackTrace(StackTrace.current()));
    }

    public static String currentStackTrace() {
        // A fresh Throwable captures the stack at this call, so the trace starts with this method
        // itself.
        return stackTrace(new Throwable());
    }

    public static String stackTrace(Throwable t) {
        String s;
        if (t instanceof RemoteException) {
            RemoteException re = (RemoteException) t;
            s = "remote exception: " + re.type() + ": ";
            if (re.message() != null) {
                s += re.message() + ": ";
            }
            s += "\nStack:\n" + re.stack();
        } else {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            s = sw.toString();
        }
        // The cause is appended through toStringWithStack, which calls back into stackTrace, so
        // every level of the chain follows its own "Cause:" line.
        if (t.getCause() != null) {
            s += "\nCause:\n";
            s += toStringWithStack(t.getCause());
        }
        return s;
    }

    public static String stackTrace(StackTraceElement[] st) {
        return StackTrace.stackTrace(st);
    }

    public static void appendStackTrace(StringBuffer sb, StackTraceElement[] st) {
        StackTrace.appendStackTrace(sb, st);
    }

    /**
     * runs the task and wraps any throwable in a WrappedException with the given context.
     */
    public static void runWithError(String ctx, RunnableWithError e) {
        try {
            e.run();
        } catch (Throwable t) {
            throw new WrappedException(ctx, t);
        }
    }

    @SuppressWarnings("rawtypes")
    public static boolean causeIs(Throwable t, Class cl) {
        // Matches when t's class is cl or a subclass of it. Otherwise it repeats on each cause
        // until one matches or the chain ends. For example, a RuntimeException whose cause is a
        // FileNotFoundException matches IOException.class at the second step.
        if (cl.isAssignableFrom(t.getClass())) {
            return true;
        }
        Throwable cause = t.getCause();
        if (cause == null) {
            return false;
        }
        return causeIs(cause, cl);
    }

    public static boolean causeIs(Throwable t, String cl) {
        // Unlike the Class overload, this compares exact fully qualified class names, so a
        // subclass never matches.
        if (t.getClass().getName().equals(cl)) {
            return true;
        }
        Throwable cause = t.getCause();
        if (cause == null) {
            return false;
        }
        return causeIs(cause, cl);
    }
}
