/*
 * Signals a parameter value that failed parsing or validation, quoting the expected form.
 */
package arc.parameter;

public class ExInvalidParameterValue extends Throwable {
    public ExInvalidParameterValue(String name, String value, String validDefn) {
        super("The parameter '" + name + "' is invalid. Found '" + value
                + "', expected: " + validDefn);
    }
}
