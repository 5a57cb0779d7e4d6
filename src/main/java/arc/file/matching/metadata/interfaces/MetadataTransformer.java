/*
 * Contract that tests an XmlDoc element, transforms it using a source file, and exposes the
 * resulting metadata and a flag for removing the original.
 */
package arc.file.matching.metadata.interfaces;

import arc.xml.XmlDoc;

import java.io.File;
import java.util.List;

public interface MetadataTransformer {

    boolean matches(XmlDoc.Element meta) throws Throwable;

    void transform(XmlDoc.Element meta, File source) throws Throwable;

    List<XmlDoc.Element> metadata();

    boolean removeOriginal();

}
