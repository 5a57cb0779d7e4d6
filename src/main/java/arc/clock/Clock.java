package arc.clock;

/**
 * An interface for retrieving the current time. An implementation of this
 * interface can be installed with {@link SystemClock#setClock(Clock)} to
 * replace the host computer's clock.
 * 
 */

public interface Clock {

    /**
     * Called by SystemClock.setClock when this clock is installed.
     */
    public void start();

    /**
     * Default implementation should return {@link System#currentTimeMillis()}.
     * 
     * @return The current time.
     */
    public long currentTimeMillis();

    /**
     * Called by SystemClock.setClock when this clock is replaced.
     */
    public void stop();

}
