/*
 * Holds named variable values for expression evaluation, with one current scope kept per thread.
 * Callers install a scope with setScope, which hands back the previous one so it can be restored
 * later. Functions reach the installed scope through scope() to define or look up names. Scopes
 * can also be merged with addScope, where values already held take priority.
 */
package arc.function;

import arc.function.parser.ExVariableNotFound;
import arc.function.parser.FAQLRuntimeException;
import arc.utils.CollectionUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class VariableScope {
    
    /**
     * Each thread sees its own current scope, and nothing is set until setScope is called, so
     * scope() returns null before then.
     */
    private static ThreadLocal<VariableScope> SCOPE = new ThreadLocal<VariableScope>();
    
    private Map<String,Object> _table = new HashMap<String,Object>();
    
    /**
     * Installs s as the thread's current scope and returns the one it replaces so the caller can
     * put it back; passing null removes the entry instead of storing null.
     */
    public static VariableScope setScope(VariableScope s) throws Throwable {
        VariableScope ps = SCOPE.get();
        if (s==null){
            SCOPE.remove();
        } else {
            SCOPE.set(s);
        }
        return ps;
    }
    
    /**
     * Unlike the single-argument form, s is stored even when null. init runs after s is installed,
     * so any scope() call inside it sees s.
     */
    public static VariableScope setScope(VariableScope s,Function init) throws Throwable {
        VariableScope ps = SCOPE.get();
        SCOPE.set(s);
        init.execute();
        return ps;
    }
    
    public static VariableScope scope() throws FAQLRuntimeException {
        return SCOPE.get();
    }
    
    /**
     * Returns the map's live key view, so it reflects later define and clear calls.
     */
    public Collection<String> names(){
        return _table.keySet();
    }
    
    public boolean exists(String s){
        return _table.containsKey(s);
    }
    
    public Object lookup(String s) throws Throwable{
        return lookup(s,true);
    }
    
    /**
     * When raiseError is true, an absent name throws ExVariableNotFound, but a name defined with a
     * null value returns null without error. The containsKey check runs only when the value is
     * null, so a found value costs one map access.
     */
    public Object lookup(String s,boolean raiseError) throws Throwable{
        Object v = _table.get(s);
        if ((v==null) && raiseError && (!(_table.containsKey(s)))){
            throw new ExVariableNotFound(s);
        }
        return v;
    }
    
    public void clear(){
        _table.clear();
    }
    
    /**
     * Runs f and stores its result, replacing any earlier value for var; if f throws, the table is
     * left unchanged.
     */
    public Object define(String var,Function f) throws Throwable {
        Object o = f.execute();
        _table.put(var, o);
        return o;
    }
    
    public void define(String var,Object v){
        _table.put(var, v);
    }

    /**
     * Copies variables from s that this scope lacks, leaving existing values in place; a null s
     * does nothing.
     */
    public void addScope(VariableScope s) throws Throwable {
        if (s==null){
            return;
        }
        Collection<String> vsns = s.names();
        if (CollectionUtil.isNotEmpty(vsns)){
            for (String vsn : vsns){
                Object obj = s.lookup(vsn,false);
                // A name is copied only when both name and value are non-null and this scope has
                // no non-null value for it, so a name held here as null is overwritten. Example:
                // this {x=1, y=null} merged with s {x=5, y=2, z=3} becomes {x=1, y=2, z=3}.
                if ((vsn!=null) && (obj!=null) && (lookup(vsn,false)==null)){
                        define(vsn,obj);
                }
            }
        }
    }
    
    /**
     * Renders the entries as [k1=v1,k2=v2] in HashMap iteration order, or [] when there are none.
     */
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (CollectionUtil.isNotEmpty(_table)){
            for (Map.Entry<String, Object> s : _table.entrySet()){
                sb.append(s.getKey() + "=" + s.getValue().toString());
                sb.append(",");
            }
            // Drop the trailing separator.
            sb.delete(sb.length()-1, sb.length());
        }
        sb.append("]");
        return sb.toString();
    }
}
