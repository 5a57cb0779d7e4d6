/*
 * Looks up a named variable in the current VariableScope each time it is executed, and throws
 * ExVariableNotFound when no scope is active.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.VariableScope;
import arc.function.parser.ExVariableNotFound;

public class ResolveFunction implements Function {

    private String _var;

    public ResolveFunction(String var) {
        _var = var;
    }

    public Object execute() throws Throwable {
        VariableScope s = VariableScope.scope();
        if (s == null) {
            throw new ExVariableNotFound(_var);
        }
        return s.lookup(_var);
    }

}
