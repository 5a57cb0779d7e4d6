/*
 * One part of a generated name: an XPath, a literal string or a naming function, chosen by the
 * type code stored beside the value.
 */
package arc.export.matching;

public class NameComponent {

    public static final int TYPE_XPATH = 1;

    public static final int TYPE_LITERAL = 2;

    // The value is a naming function.
    public static final int TYPE_FUNCTION = 3;

    private String _value;

    private int _type;

    public NameComponent(String value, int type) {

        _value = value;

        _type = type;

    }

    public String value() {

        return _value;
    }

    public int type() {

        return _type;
    }

}
