/*
 * Static native hooks that set the real or effective user and group IDs.
 */
package arc.platform.unix;

public class Unix {
    public static native boolean setuid(int uid);
    public static native boolean seteuid(int euid);
    public static native boolean setgid(int gid);
    public static native boolean setegid(int egid);
}
