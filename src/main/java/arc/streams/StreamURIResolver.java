/*
 * Declares lookups turning a string key or long address into a LongInputStream, plus scheme
 * push/pop.
 */
package arc.streams;

public interface StreamURIResolver {
    public void push(String scheme) throws Throwable;
    public void pop() throws Throwable;
    public String url(String key) throws Throwable;
    public LongInputStream resolve(String key) throws Throwable;
    public LongInputStream resolve(long addr) throws Throwable;
}
