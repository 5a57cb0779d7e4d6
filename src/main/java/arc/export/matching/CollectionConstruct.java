/*
 * Matches a collection and either consumes it whole or descends into its children, handing a
 * CollectionIterator over them back to the compiler.
 */
package arc.export.matching;

import arc.export.object.ObjectRef;

public abstract class CollectionConstruct extends Construct {

    public CollectionConstruct(String name) {

        super(name);
    }

    /**
     * Process the given iterator, setting up an iterator with children of the
     * next element contained in the iterator given.
     */
    public boolean process(ObjectRefCompiler compiler, ObjectRefIterator fit, Consumer consumer, boolean abortOnLocalError,
            boolean abortOnRemoteError) throws Throwable {

        ObjectRef ar = fit.next();
        if (ar == null) {
            return false;
        }

        // When consuming, the collection itself goes to the compiler with fresh Attributes and its
        // children are not visited.
        if (consume()) {
            Attributes attrs = new Attributes();
            compiler.consume(this, ar, consumer, attrs, abortOnLocalError, abortOnRemoteError);
            return true;
        }

        // A non-consuming construct fails on a non-collection object, since there are no children
        // to descend into.
        if (!ar.isCollection()) {
            return false;
        }

        CollectionIterator dit = new CollectionIterator(ar);

        if (!compiler.process(dit, consumer, abortOnLocalError, abortOnRemoteError)) {
            return false;
        }
        return true;
    }
}
