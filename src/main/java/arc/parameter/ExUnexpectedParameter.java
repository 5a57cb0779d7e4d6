/*
 * Signals a supplied parameter name absent from the applicable definitions.
 */
package arc.parameter;

public class ExUnexpectedParameter extends Throwable {
    public ExUnexpectedParameter(String name) {
        super("Parameter not expected: " + name);
    }
}
