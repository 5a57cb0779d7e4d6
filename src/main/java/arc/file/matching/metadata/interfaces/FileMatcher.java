/*
 * Contract for matching a file against a relative file, listing its matches, reporting known type,
 * enabling debugging and exposing non-XML metadata conversion.
 */
package arc.file.matching.metadata.interfaces;

import java.io.File;
import java.util.List;

public interface FileMatcher {

    public boolean matches(File file, File relativeFile) throws Throwable;

    public List<File> getMatches(File file, File relativeFile) throws Throwable;

    public boolean knownType();

    public void enableDebugging();

    NonXmlFileMetadata nonXmlFileMetadata();
}
