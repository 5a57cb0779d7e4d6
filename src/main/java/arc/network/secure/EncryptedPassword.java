package arc.network.secure;

import arc.encrypt.CharArrayObfuscator;

/**
 * Provides a mechanism for obfuscating passwords.
 */
public class EncryptedPassword implements Password {
    private final char[] _data;

    /**
     * Constructor.
     *
     * @param password The password to obfuscate
     */
    public EncryptedPassword(char[] password) {
        _data = CharArrayObfuscator.obfuscate(password);
    }

    public char[] toCharArray() {
        return CharArrayObfuscator.deobfuscate(_data);
    }
}
