/*
 * Contract producing a list of XmlDoc metadata elements from a source file and a relative file.
 */
package arc.file.matching.metadata.interfaces;

import arc.xml.XmlDoc;

import java.io.File;
import java.util.List;

public interface MetadataGenerator {

    public List<XmlDoc.Element> generate(final File source, final File relative) throws Throwable;

}
