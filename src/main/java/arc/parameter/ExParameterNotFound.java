/*
 * Signals that a required parameter has no value in a set.
 */
package arc.parameter;

import arc.exception.NotFoundException;

public class ExParameterNotFound extends NotFoundException {
    public ExParameterNotFound(String name) {
        super("The parameter '" + name + "' not found");
    }
}
