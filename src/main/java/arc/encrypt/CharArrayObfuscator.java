/*
 * Each static method forwards its arguments unchanged to the matching overload on d and returns
 * that call's result.
 */
package arc.encrypt;

import arc.s_.d;

import java.io.PrintStream;

public class CharArrayObfuscator {
    public static char[] obfuscate(char[] chars) {
        return d.a(chars);
    }

    public static char[] deobfuscate(char[] chars) {
        return d.b(chars);
    }

    public static void display(char[] chars, PrintStream stream) {
        d.a(chars, stream);
    }

}
