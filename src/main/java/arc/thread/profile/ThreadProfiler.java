/*
 * Samples one live thread through the platform thread bean for a given number of milliseconds.
 * profile reads starting CPU and user times, captures state and full stack again and again, reads
 * the end times, and then builds state counts and a StackTraceAnalysis from the samples.
 */
package arc.thread.profile;

import arc.clock.SystemClock;
import arc.exception.NotFoundException;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ThreadProfiler {

    public static ThreadProfileAnalysis profile(long id, long time)
            throws Throwable {

        ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
        ThreadInfo info = tmb.getThreadInfo(id);
        if (info == null) {
            throw new NotFoundException("Thread not found: " + "id: " + id);
        }

        List<ThreadProfileSample> samples = new ArrayList<ThreadProfileSample>();
        Map<String, Long> states = new TreeMap<String, Long>();

        /*
         * initialise CPU time
         */
        long cpuAtStart = -1;
        // -1 is kept when timing is unsupported or disabled, and ThreadProfileAnalysis reads it as
        // no time.
        long userTimeAtStart = -1;
        long cpuAtEnd = -1;
        long userTimeAtEnd = -1;
        if (tmb.isThreadCpuTimeSupported() && tmb.isThreadCpuTimeEnabled()) {
            cpuAtStart = tmb.getThreadCpuTime(id);
            userTimeAtStart = tmb.getThreadUserTime(id);
            // The bean returns -1 for a thread that is not alive, so this is a second existence
            // check.
            if (cpuAtStart == -1 || userTimeAtStart == -1) {
                throw new NotFoundException("Thread not found: " + "id: " + id);
            }
        }

        String name = info.getThreadName();
        long nbSamples = 0;

        /*
         * Sample the thread stack for the given time (milliseconds)
         */
        long start = SystemClock.relativeTimeMillis();
        boolean sampling = true;
        // Samples back to back with no pause, so the count depends on how fast the bean answers.
        // The loop runs at least once, even when time is zero or less.
        while (sampling) {
            // Integer.MAX_VALUE asks for every frame.
            info = tmb.getThreadInfo(id, Integer.MAX_VALUE);
            if (info == null) {
                // A thread that ends after the first sample is not an error; polling goes on until
                // time runs out.
                if (samples.isEmpty() == true) {
                    throw new NotFoundException("Thread not found: " + "id: "
                            + id);
                }
            } else {
                Thread.State s = info.getThreadState();
                StackTraceElement[] st = info.getStackTrace();
                samples.add(new ThreadProfileSample(s, st));
                nbSamples++;
            }
            if (SystemClock.deltaTimeMillis(start) >= time) {
                break;
            }
        }
        
        if (tmb.isThreadCpuTimeSupported() && tmb.isThreadCpuTimeEnabled()) {
            cpuAtEnd = tmb.getThreadCpuTime(id);
            userTimeAtEnd = tmb.getThreadUserTime(id);
        }
        
        long totalCpuTime = -1;
        long totalUserTime = -1;
        // If the thread ended, the end reading is -1 and the total stays -1; otherwise 12,000,000
        // minus 5,000,000 gives 7,000,000 ns.
        if (cpuAtEnd != -1) {
            totalCpuTime = cpuAtEnd - cpuAtStart;
        }
        if (userTimeAtEnd != -1) {
            totalUserTime = userTimeAtEnd - userTimeAtStart;
        }
        
        updateStateAnalysis(samples, states);

        StackTraceAnalysis sta = StackTraceAnalysis.create(samples);
        return new ThreadProfileAnalysis(id, name, totalCpuTime, totalUserTime,
                nbSamples, new StateAnalysis(nbSamples, states), sta);
    }

    /**
     * The TreeMap keeps state names in alphabetical order.
     */
    private static void updateStateAnalysis(List<ThreadProfileSample> samples,
            Map<String, Long> states) {

        for (ThreadProfileSample s : samples) {
            String state = s.state().name();
            Long nb = states.get(state);
            if (nb == null) {
                states.put(state, 1L);
            } else {
                states.put(state, nb + 1);
            }
        }
    }
}
