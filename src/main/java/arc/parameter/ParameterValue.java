/*
 * Holds a name and its value, both fixed at construction and returned unchanged by the two
 * getters.
 */
package arc.parameter;

/**
 * A parameter's name and its value.
 */
public class ParameterValue {

    private String _name;
    private String _value;

    public ParameterValue(String name, String value) {
        _name = name;
        _value = value;
    }

    public String name() {
        return _name;
    }

    public String value() {
        return _value;
    }
}
