/*
 * Writes an XML description of the registered archive factories, in registry order. Each factory
 * gets an "archive" element with its name as the type attribute, then its description and its
 * parameter definitions. A null type collection describes every factory. Otherwise only factories
 * whose name exactly equals one of the given strings are written.
 */
package arc.archive;

import arc.parameter.ParameterSetDefinition;
import arc.xml.XmlWriter;

import java.util.Collection;
import java.util.Iterator;

public class ArchiveRegistryUtil {

    /**
     * Describe the archives supported.
     * 
     * @param w
     *            XML writer
     * @param archiveTypes
     *            Only show archives matching the supplied types
     * @throws Throwable
     */
    public static void describeArchives(XmlWriter w,
            Collection<String> archiveTypes) throws Throwable {
        Collection<ArchiveFactory> fs = ArchiveRegistry.factories();
        if (fs == null) {
            return;
        }
        Iterator<ArchiveFactory> it = fs.iterator();
        while (it.hasNext()) {
            ArchiveFactory factory = it.next();
            ArchiveFactory matchedFactory = null;
            // Matching is case-sensitive, unlike factoryForName. A name listed twice still yields
            // only one element per factory, because the inner loop stops at the first match.
            if (archiveTypes != null) {
                Iterator<String> packageMethodsIt = archiveTypes.iterator();
                while (packageMethodsIt.hasNext()) {
                    String pMethod = packageMethodsIt.next();
                    if (pMethod.equals(factory.name())) {
                        matchedFactory = factory;
                        break;
                    }
                }
            } else {
                matchedFactory = factory;
            }
            if (matchedFactory != null) {
                w.push("archive",
                        new String[] { "type", matchedFactory.name() });
                w.add("description", matchedFactory.description());
                ParameterSetDefinition ps = matchedFactory.parameters();
                // parameters() must not return null here. Its definitions are written inside the
                // archive element before pop closes it.
                ps.describe(w);
                w.pop();
            }
        }
    }

    /**
     * Describe the archive types.
     * 
     * @param w
     *            XML writer
     * @throws Throwable
     */
    public static void describe(XmlWriter w) throws Throwable {
        // Passing null selects every registered factory.
        describeArchives(w, null);
    }
}
