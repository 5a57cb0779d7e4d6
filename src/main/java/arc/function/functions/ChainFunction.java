/*
 * Runs a sequence of functions in order and returns only the last one's result. Results of earlier
 * entries are discarded, so those entries matter only for their side effects.
 */
package arc.function.functions;

import arc.function.Function;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.List;

public class ChainFunction implements Function {
    /**
     * Sets the execution order: first inserts at the front and add appends at the end.
     */
    private List<Function> _chain = new ArrayList<Function>();

    public ChainFunction() {
        super();
    }
    
    public ChainFunction(Function a, Function b) {
        super();
        _chain.add(a);
        _chain.add(b);
    }
    
    public void add(Function f){
        _chain.add(f);
    }
    
    public void first(Function f){
        _chain.add(0, f);
    }

    @Override
    public Object execute() throws Throwable {
        // An empty chain yields null instead of reaching get(-1).
        if(ListUtil.isEmpty(_chain)) return null;
        for(int i=0; i<_chain.size()-1; i++)
            _chain.get(i).execute();
        return _chain.get(_chain.size()-1).execute();
    }

}
