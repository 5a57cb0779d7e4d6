package arc.dtype;

import arc.xml.XmlDocDefinition;

import java.util.Collection;

/**
 * Identical to StringType, but toString returns "******". In otherwords, any attempt 
 * to log or print the contents of a password variable will result in only a '******' 
 * value being returned, unless explicitly overriden.
 */
public class PasswordType extends StringType {

    //The default instance.
    public static final PasswordType DEFAULT = new PasswordType();
    
    /**
     * Same as DEFAULT except for the line count, which the static block sets to effectively
     * unlimited.
     */
    public static final PasswordType MULTI_LINE_PASSWORD = new PasswordType();
    static {
        MULTI_LINE_PASSWORD.setLines(Integer.MAX_VALUE);
    }

    public String typeName() {
        return name();
    }

    public static String name() {
        return "password";
    }

    /** Returns "******" unless passwords are to be shown. */
    public String toString(Object o) {
        // Only when showPasswords() is true is the real value shown, and then a null o throws.
        if (showPasswords())
            return o.toString();
        else
            return "******";
    }

    public Class nativeObjectType() {
        return null;
    }
    
    @Override
    public Collection<XmlDocDefinition.Attribute> attributeDefs() {
        return null;
    }
    
    /**
     * Lets callers spot sensitive values whatever the type name.
     */
    @Override
    public boolean isPasswordOrOtherSensitiveType() {
        return true;
    }

    public DataType newInstance() {
        return new PasswordType();
    }
}
