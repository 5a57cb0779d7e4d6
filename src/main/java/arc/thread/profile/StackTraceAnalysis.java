/*
 * Builds a tree of call sites from sampled stacks and writes the busiest paths as XML. create
 * passes each sample's stack to add, which starts at the outermost frame and hands the rest to
 * StackTraceElementSample.add. sort then orders every level by count, which describe relies on
 * when it stops after top entries.
 */
package arc.thread.profile;

import arc.utils.ListUtil;
import arc.xml.XmlWriter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stack trace analysis
 * 
 */
public class StackTraceAnalysis {

    /**
     * One root per distinct outermost call site, ordered from most to fewest samples once sort has
     * run.
     */
    private List<StackTraceElementSample> _samples;
    
    /**
     * Not public. Should be created by {@link #create(List)}
     */
    protected StackTraceAnalysis() {
        super();

        _samples = new ArrayList<StackTraceElementSample>();
    }

    private void add(StackTraceElement[] stack) {
        if (stack == null || stack.length == 0) {
            /*
             * Nothing to add
             */
            return;
        }
        // The array is innermost first, so the last index is the thread's entry frame. For [c, b,
        // a] the root is a, add(stack, 1) walks down through b to c, and each node on that path
        // gains one sample.
        int i = stack.length - 1;
        StackTraceElement ste = stack[i];
        boolean added = false;
        /*
         * ste is the last element of the stack array (i.e. the
         * outermost call of the thread)
         */
        for (StackTraceElementSample ss : this._samples) {
            // Nodes match on class, method and line number, so the same method entered at two
            // lines gives two roots.
            if (ss.locationWithLineNumber()
                    .equals(StackTraceElementSample.locationWithLineNumber(ste))) {
                ss.add(stack, i - 1);
                added = true;
            }
        }
        if (added == false) {
            /*
             * New one
             */
            StackTraceElementSample ss = new StackTraceElementSample(ste);
            ss.add(stack, i - 1);
            _samples.add(ss);
        }
    }

    public static StackTraceAnalysis create(List<ThreadProfileSample> samples) {
        StackTraceAnalysis sta = new StackTraceAnalysis();
        for (ThreadProfileSample s : samples) {
            sta.add(s.stack());
        }
        sta.sort();
        return sta;
    }

    private void sort() {
        /*
         * Sort top samples
         */
        Collections.sort(this._samples,
                new Comparator<StackTraceElementSample>() {
                    @Override
                    public int compare(StackTraceElementSample a,
                            StackTraceElementSample b) {
                        // Descending by count; Collections.sort is stable, so ties keep the order
                        // in which they were first seen.
                        if (a.numberOfSamples() > b.numberOfSamples()) {
                            return -1;
                        }
                        if (a.numberOfSamples() < b.numberOfSamples()) {
                            return 1;
                        }
                        return 0;
                    }
                });
        for (StackTraceElementSample s : this._samples) {
            s.sort();
        }
    }
    
    /**
     *  See {@link StackTraceElementSample#describe(XmlWriter, long, int, double)} 
     */
    public void describe(XmlWriter w, long totalNbSamples, int top, double pmin)
            throws Throwable {

        // pmin is a percentage and p a fraction: with pmin 5, a root with 30 of 200 samples gives
        // p 0.15 and is written, one with 8 gives 0.04 and is skipped.
        double ppmin = pmin / 100.0;
        int i = 0;
        for (StackTraceElementSample s : this._samples) {
            double p = s.fractionOfSamples(totalNbSamples);
            if (!(p >= ppmin)) {
                continue;
            }
            w.push("stack");
            NumberFormat nf = NumberFormat.getPercentInstance();
            w.push("at",new String[]{"pct",nf.format(p)},s.locationWithLineNumber());
            if (ListUtil.isNotEmpty(this._samples)) {
                s.describe(w, totalNbSamples, top, pmin);
            }
            w.pop();
            w.pop();
            i++;
            // Only written roots count toward top, so skipped ones do not use up the limit.
            if (i >= top) {
                break;
            }
        }
    }
}
