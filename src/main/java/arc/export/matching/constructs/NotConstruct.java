/*
 * Wraps one inner Construct and inverts its match result, so an asset matches only when the inner
 * construct does not. Processing is not inverted here: the inner construct is asked to process,
 * with this wrapper passed along as an extra argument.
 */
package arc.export.matching.constructs;

import arc.export.matching.Construct;
import arc.export.matching.Consumer;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;

/**
 * Negative assertion that evaluates a given Construct for a given asset, returning whether said Construct does not match. 
 */

public class NotConstruct extends Construct {
	
	private Construct _construct;
	
	public NotConstruct(String name,Construct c) {
		super(name);
		_construct = c;
	}
	
	public NotConstruct(Construct c) {
		super(null);
		_construct = c;		
	}
	
	public boolean matches(ObjectRefCompiler compiler, ObjectRefIterator oit)
		throws Throwable {
		
		// Any Throwable from the inner match propagates to the caller rather than counting as a
		// non-match.
		if(_construct.matches(compiler, oit)) return false;

		return true;
	}

	public boolean process(
		ObjectRefCompiler compiler,
		ObjectRefIterator oit,
		Consumer consumer,
		boolean abortOnLocalError,
		boolean abortOnRemoteError)
		throws Throwable {		
		// Uses the inner construct's six-argument process overload, handing it this wrapper; the
		// result comes back unchanged.
		return _construct.process(compiler, oit, consumer, abortOnLocalError, abortOnRemoteError, this);			
	}
	
}
