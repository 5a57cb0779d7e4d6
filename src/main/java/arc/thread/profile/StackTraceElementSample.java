/*
 * One node of the call tree built from sampled stacks: it wraps one frame, counts the samples that
 * passed through it and holds nodes for the frames it called. add walks down the stack array
 * recursively and creates children on first sight. sort orders every level by count. describe
 * writes the children above a percentage threshold as nested XML and recurses into each.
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
 * A node of the sampled stack trace tree
 * 
 */
public class StackTraceElementSample {

    private StackTraceElement _e;
    /**
     * Raised by one on every add call, including the call for the innermost frame.
     */
    private long _nb;
    /**
     * Stays null until a deeper frame arrives, so null marks a leaf.
     */
    private List<StackTraceElementSample> _samples;

    public StackTraceElementSample(StackTraceElement ste) {
        super();

        this._e = ste;
    }

    public long numberOfSamples() {
        return this._nb;
    }

    public StackTraceElement element() {
        return this._e;
    }

    public String locationWithLineNumber() {
        return locationWithLineNumber(this._e);
    }

    public boolean isLeaf() {
        if (this._samples == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Key used to merge frames, such as a.B.run:42; the file name is not part of it.
     */
    protected static String locationWithLineNumber(StackTraceElement e) {
        return e.getClassName() + "." + e.getMethodName() + ":"
                + e.getLineNumber();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof StackTraceElementSample) {
            return equals((StackTraceElementSample) o);
        } else {
            return false;
        }
    }

    /**
     * Compares only the wrapped StackTraceElement, not the count or the children.
     */
    public boolean equals(StackTraceElementSample e) {
        return (this._e.equals(e.element()));
    }

    public void add(StackTraceElement[] stack, int i) {
        this._nb++;

        // Index -1 means this frame was the innermost one: it is counted but gets no child list.
        if (i < 0) {
            /*
             * No more element
             */
            return;
        }
        if (this._samples == null) {
            this._samples = new ArrayList<StackTraceElementSample>();
        }
        // Lower indices hold the callees, so the child is stack[i] and its own child comes from i
        // - 1.
        StackTraceElement ste = stack[i];
        boolean added = false;
        for (StackTraceElementSample ss : this._samples) {
            if (ss.locationWithLineNumber().equals(locationWithLineNumber(ste))) {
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
            this._samples.add(ss);
        }
    }

    public void sort() {
        if (this._samples == null) {
            return;
        }
        /*
         * Sort top samples
         */
        Collections.sort(this._samples,
                new Comparator<StackTraceElementSample>() {
                    @Override
                    public int compare(StackTraceElementSample a,
                            StackTraceElementSample b) {
                        if (a.numberOfSamples() > b.numberOfSamples()) {
                            return -1;
                        }
                        if (a.numberOfSamples() < b.numberOfSamples()) {
                            return 1;
                        }
                        return 0;
                    }
                });
        /*
         * Sort sub samples
         */
        for (StackTraceElementSample s : this._samples) {
            s.sort();
        }
    }

    public double fractionOfSamples(long totalNbSamples) {
        // Both values become double, so 30 of 200 gives 0.15; a zero total does not throw but
        // follows floating-point division.
        return ((double) this._nb) / totalNbSamples;
    }

    public double percentageOfSamples(long totalNbSamples) {
        return ((double) this._nb) / totalNbSamples * 100.0;
    }

    /**
     * @param pmin, percentage min for printing an entry 
     */
    public void describe(XmlWriter w, long totalNbSamples, int top, double pmin)
            throws Throwable {

        if (this._samples == null) {
            return;
        }

        double ppmin = pmin / 100.0;

        /*
         * Top entries
         */
        int i = 0;
        for (StackTraceElementSample s : this._samples) {
            double p = s.fractionOfSamples(totalNbSamples);
            if (!(p >= ppmin)) {
                continue;
            }
            NumberFormat nf = NumberFormat.getPercentInstance();
            // Two fraction digits make 0.1534 print as 15.34% in an English locale, where the
            // default would give 15%.
            nf.setMinimumFractionDigits(2);
            if (ListUtil.isNotEmpty(this._samples)) {
                w.push("at", new String[]{"pct",nf.format(p)},s.locationWithLineNumber());
                // top and pmin pass down unchanged and p is always measured against the overall
                // total, so deeper levels are cut by the same absolute share and not by a share of
                // this node.
                s.describe(w, totalNbSamples, top, pmin);
                w.pop();
            } else {
                w.add("at", new String[]{"pct",nf.format(p)},s.locationWithLineNumber());
            }
            i++;
            if (i >= top) {
                break;
            }
        }
    }
}
