package arc.parameter;

import java.util.Map;

/**
 * The ParameterContext class is used to provide contextual (object relevant) information on the
 * ParameterSets that are produced.
 * The type field specifies the type of the context. It is simply a string.
 */
public class ParameterContext extends ParameterSet {
    private String    _type;

    public ParameterContext() {
        // A context with no type and no entries until values are put.
        this(null);
    }

    public ParameterContext( String type){
        _type = type;
    }

    public ParameterContext( String type, Map<String, String> ps) {
        super(ps);
        _type = type;
    }
    
    public ParameterContext duplicate() {
        // The new context shares the same entries map, so later puts on either context are seen by
        // both.
        return new ParameterContext(_type, entries());
    }

    public String type() {
        return _type;
    }
}
