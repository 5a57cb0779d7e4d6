package arc.io.instrumentation;

import arc.io.IoInstrumentation;

/**
 * Per-thread instrumentation holder; io() returns null on a thread where none was set.
 */
public class ThreadLocalIoInstrumentation 
{
    private static ThreadLocal<IoInstrumentation> IO = new ThreadLocal<IoInstrumentation>();
    public static IoInstrumentation io()
    {
        return IO.get();
    }
    /**
       Replace the instrumentation for the current thread.
       
       @param io the new instrumentation, or null
       @return the previous instrumentation, or null. 
     */
    public static IoInstrumentation setIo(IoInstrumentation io)
    {
        IoInstrumentation previous = IO.get();
        // Passing null removes the entry rather than storing null, so the thread keeps no
        // reference to it.
        if (io == null) {
            IO.remove();
        } else {
            IO.set(io);
        }
        return previous;
    }
}
