/*
 * Callback contract for reporting progress over numbered parts with running totals, plus an abort
 * query.
 */
package arc.utils;

public interface ProgressMonitor {

    public void beginMultiPart(int nparts, long total);

    public void begin(int part, long total);

    public boolean abort();

    public void update(long increment) throws Throwable;

    public void end(int part);

    public void endMultiPart(int part);
}
