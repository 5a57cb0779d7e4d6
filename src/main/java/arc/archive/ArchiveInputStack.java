/*
 * Keeps a stack of open archives for each thread so nested code can find the innermost archive
 * through current(). Calls to push and pop must be paired.
 */
package arc.archive;

import java.util.EmptyStackException;
import java.util.Stack;

public class ArchiveInputStack {

    private static ThreadLocal<Stack<ArchiveInput>> ARCHIVE_STACK = new ThreadLocal<Stack<ArchiveInput>>();

    public static ArchiveInput current() {
        Stack<ArchiveInput> s = ARCHIVE_STACK.get();
        if (s == null) {
            return null;
        }
        // pop clears the thread-local once the stack empties, so a stored stack is never empty and
        // peek does not throw.
        ArchiveInput ai = s.peek();
        return ai;
    }

    public static void push(ArchiveInput ai) {
        Stack<ArchiveInput> s = ARCHIVE_STACK.get();
        if (s == null) {
            s = new Stack<ArchiveInput>();
            ARCHIVE_STACK.set(s);
        }
        s.push(ai);
    }

    public static void pop() throws Throwable {
        Stack<ArchiveInput> s = ARCHIVE_STACK.get();
        if (s == null) {
            throw new EmptyStackException();
        }
        s.pop();
        if (s.isEmpty()) {
            // Dropping the empty stack makes current() return null rather than throw.
            ARCHIVE_STACK.set(null);
        }
    }

}
