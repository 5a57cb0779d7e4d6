package arc.thread.profile;

/**
 * <b>ThreadProfileAnalysis</b> are immutable.
 * 
 * Profile analysis of one thread for a given amount a time
 * (N milliseconds).
 * 
 */
public class ThreadProfileAnalysis {

    private long _id;
    private String _name;
    /**
     * -1 when CPU timing is unsupported or disabled, or the thread ended before the last reading.
     * Otherwise an end-minus-start difference in nanoseconds.
     */
    private long _totalCpuTime;
    private long _totalUserTime;
    /**
     * Counts only the polls where the thread was found.
     */
    private long _nbSamples;
    private StateAnalysis _sa;
    private StackTraceAnalysis _sta;

    /**
     * There are no setters. The state and stack analyses are held by reference.
     */
    public ThreadProfileAnalysis(long id, String name, long totalCpuTime,
            long totalUserTime, long nbSamples, StateAnalysis sa,
            StackTraceAnalysis sta) {

        super();

        this._id = id;
        this._name = name;
        this._totalCpuTime = totalCpuTime;
        this._totalUserTime = totalUserTime;
        this._nbSamples = nbSamples;
        this._sa = sa;
        this._sta = sta;
    }

    /**
     * @return the <b>Thread.id</b>
     */
    public long id() {
        return _id;
    }

    /**
     * @return the <b>Thread.name</b>
     */
    public String name() {
        return this._name;
    }
    
    /**
     * @return yes is the OS supports CPU time acquisition
     */
    public boolean haveCpuTime() {
        // -1 is the only marker for "not measured". Any other value, even 0, counts as a
        // measurement.
        if (this._totalCpuTime == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return the total amount of CPU time in nanoseconds allocated to this
     *         thread during the acquisition time.
     */
    public long totalCpuTime() {
        return this._totalCpuTime;
    }

    /**
     * @return the total amount of CPU time in nanoseconds expressed in seconds.
     */
    public double totalCpuTimeInSecs() {
        // E.g. 2,500,000,000 ns gives 2.5. The -1 marker would give -1e-9, so check haveCpuTime()
        // first.
        return this._totalCpuTime / 1.0e9;
    }

    /**
     * @return yes is the OS supports user time time acquisition
     */
    public boolean haveUserTime() {
        if (this._totalUserTime == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return the total amount of CPU (user mode) time in nanoseconds
     *         allocated to this thread during the acquisition time.
     */
    public long totalUserTime() {
        return this._totalUserTime;
    }

    /**
     * @return the total amount of CPU (user mode) time in nanoseconds expressed
     *         in seconds.
     */
    public double totalUserTimeInSecs() {
        // The -1 marker would give -1e-9, so check haveUserTime() first.
        return this._totalUserTime / 1.0e9;
    }

    /**
     * @return the total number of sample acquired during the acquisition time.
     */
    public long numberOfSamples() {
        return this._nbSamples;
    }

    /**
     * @return thread state analysis
     */
    public StateAnalysis states() {
        return this._sa;
    }

    /**
     * @return stack trace analysis (synthetic)
     */
    public StackTraceAnalysis stackTraces() {
        return this._sta;
    }
}
