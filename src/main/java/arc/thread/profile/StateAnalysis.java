package arc.thread.profile;

import java.util.Map;
import java.util.Set;

/**
 * Thread state analysis of a thread sampled for N milliseconds.
 * 
 */
public class StateAnalysis {

    private long _nbSamples;
    /**
     * Maps a Thread.State name to its sample count. It is stored as given, not copied.
     */
    private Map<String, Long> _states;
    
    public StateAnalysis(long nbSamples, Map<String, Long> states) {
        super();

        this._nbSamples = nbSamples;
        this._states = states;
    }

    /**
     * @return the total number of samples in all states
     */
    public long numberOfSamples() {
        return this._nbSamples;
    }

    /**
     * @return a list of all the states encountered by the thread
     */
    public Set<String> states() {
        return this._states.keySet();
    }

    /**
     * @return the number of samples taken in a state
     */
    public long numberOfSamples(String s) {
        // A state never seen reports 0 instead of failing.
        Long nb = this._states.get(s);
        if (nb == null) {
            return 0;
        } else {
            return nb.longValue();
        }
    }

    /**
     * @return a percentage value for the samples taken in a state
     */
    public double percentageOfSamples(String s) {
        long nb = numberOfSamples(s);
        // E.g. 15 of 60 samples gives 25.0. A zero total with no samples gives NaN.
        return (((double) nb) / this._nbSamples) * 100.0;
    }
}
