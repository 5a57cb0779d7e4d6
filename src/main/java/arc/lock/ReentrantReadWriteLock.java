/*
 * Exposes the JDK lock's protected getOwner(), returning the write-lock holder or null.
 */
package arc.lock;

public class ReentrantReadWriteLock extends java.util.concurrent.locks.ReentrantReadWriteLock {

    public ReentrantReadWriteLock(boolean fair) {
        super(fair);
    }

    public Thread ownerThread() {
        return super.getOwner();
    }

}
