/*
 * Destination side of a consumer: exposes the source root and source objects, copies a content
 * stream into a local file together with a metadata element, optionally inside a transaction, and
 * creates symlinks for asset symlink objects.
 */
package arc.export.matching;

import arc.export.object.AssetSymlink;
import arc.export.object.ObjectRef;
import arc.streams.LongInputStream;
import arc.xml.XmlDoc;

import java.io.File;
import java.util.List;

public interface ConsumerOutput {

    public ObjectRef sourceRoot() throws Throwable;

    public List<ObjectRef> sourceObjects() throws Throwable;

    public boolean copyFrom(LongInputStream source, File output, XmlDoc.Element metaOutput)
            throws Throwable;

    public boolean copyFrom(LongInputStream source, File output, XmlDoc.Element metaOutput, boolean inTransaction)
            throws Throwable;

    public boolean symlinkFrom(File output, AssetSymlink symlink) throws Throwable;
}
