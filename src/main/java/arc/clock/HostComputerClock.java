/*
 * A Clock that reports System.currentTimeMillis(); start and stop do nothing, so it needs no setup
 * or teardown.
 */
package arc.clock;

public class HostComputerClock implements Clock {

    public HostComputerClock() {
        
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public void start() {        
    }

    @Override
    public void stop() {        
    }
}
