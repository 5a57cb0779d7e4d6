/*
 * Contract for naming an intermediate-results type and writing those results through an XmlWriter.
 */
package arc.utils;

import arc.xml.XmlWriter;

public interface TaskIntermediateResultsGenerator {

    public String intermediateResultsType();

    public void describeIntermediateResults(XmlWriter w) throws Throwable;
}
