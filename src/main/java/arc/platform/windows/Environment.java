/*
 * Static native hooks that set or append to a named environment variable.
 */
package arc.platform.windows;

public class Environment {
    public static native void set(String name, String value);
    public static native void append(String name, String value);
}
