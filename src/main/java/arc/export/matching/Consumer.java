/*
 * Receives each matched object with its construct and attributes, writing results through a
 * ConsumerOutput; terminate() ends it.
 */
package arc.export.matching;

import arc.export.object.ObjectRef;

public interface Consumer {

    public boolean consume(Construct c, ObjectRef asset, Attributes attrs, ConsumerOutput output) throws Throwable;

    public void terminate();

    public boolean transformMetaProfileExists(String profile) throws Throwable;
}
