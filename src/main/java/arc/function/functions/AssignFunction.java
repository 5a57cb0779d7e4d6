/*
 * Evaluates a function and stores its result under a fixed name in the calling thread's current
 * VariableScope, returning the stored value.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.VariableScope;
import arc.function.parser.ExNoScope;

public class AssignFunction implements Function {

    private String _var;
    private Function _f;
    
    public AssignFunction(String var,Function f){
        _var = var;
        _f = f;
    }
    
    @Override
    public Object execute() throws Throwable {
        VariableScope s = VariableScope.scope();
        // A scope must already be installed with VariableScope.setScope; without one, ExNoScope is
        // thrown before the function is evaluated.
        if (s==null){
            throw new ExNoScope();
        }
        return s.define(_var,_f);
    }

}
