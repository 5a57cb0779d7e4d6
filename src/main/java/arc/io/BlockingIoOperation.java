/*
 * Contract for operations tracked by BlockingIo: they report their blocking time, or null when not
 * blocked, and cancel themselves on timeout.
 */
package arc.io;

public interface BlockingIoOperation {

    public String   operationType();
    public String   operationId();
    public long     operationTimeout();
    public Long     blockingOperationTime();
    public Thread   blockedThread();
    public void     cancelBlockingOperationIfTimedOut();
    public boolean  hasBeenCancelled();
}
