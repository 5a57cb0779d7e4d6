/*
 * Stands in for another construct that is looked up by name through the compiler the first time it
 * is needed. After that lookup, every match and process call is forwarded unchanged to the
 * resolved construct.
 */
package arc.export.matching.constructs;

import arc.export.matching.Construct;
import arc.export.matching.Consumer;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;

/**
 * Construct for a Construct reference == Proxy for a named construct
 */

public class ReferenceConstruct extends Construct {
	
	/**
	 * Name of the target construct to resolve, separate from this reference's own name passed to
	 * the superclass.
	 */
	private String _name;
	private Construct _c;
	
	public ReferenceConstruct(String name, String constructName) {
		super(name);
		_name = constructName;
		_c = null;
	}

    /**
     * Synchronized so that concurrent first callers trigger a single lookup. If compiler.construct
     * throws, _c stays null and the next call tries the lookup again.
     */
    private synchronized Construct construct(ObjectRefCompiler compiler) throws Throwable {
        if(_c == null) {
            _c = compiler.construct(_name);
        }
        return _c;
    }

	public boolean matches(ObjectRefCompiler compiler, ObjectRefIterator oit)
		throws Throwable {
		
		return construct(compiler).matches(compiler, oit);

	}

	public boolean process(
		ObjectRefCompiler compiler,
		ObjectRefIterator oit,
		Consumer consumer,
		boolean abortOnLocalError,
		boolean abortOnRemoteError)
		throws Throwable {		
		
		return construct(compiler).process(compiler, oit, consumer, abortOnLocalError, abortOnRemoteError);	
			
	}
}
