/*
 * Matches when every construct in its list accepts the current asset. Processing switches the
 * compiler to another named profile and then runs the compiler's own processing over the remaining
 * input under that profile. It reports itself as a consumer that consumes, so evaluation treats it
 * as a terminal step.
 */
package arc.export.matching.constructs;

import arc.export.matching.Construct;
import arc.export.matching.Consumer;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;
import arc.export.matching.SingleAssetRefIterator;
import arc.export.object.ObjectRef;

import java.util.List;
import java.util.Vector;

/**
 * Switch to profile construct
 */

public class SwitchToProfileConstruct extends Construct {
	
	/**
	 * Every entry must match for this construct to match; an empty list matches any asset.
	 */
	private List<Construct> _constructs; 
	private String _profile;
	
	public SwitchToProfileConstruct(String name,List<Construct> constructs,String profile) {
		super(name);
		_constructs = constructs;
		_profile = profile;
	}
	
	/** 
	 * Overwrite rules underlying this construct 
	 */
	
	public void setMatchConstruct(Construct c) {
		// Replaces the list given to the constructor with a new one-element list, so only c is
		// checked afterwards.
		_constructs = new Vector<Construct>(1);
		_constructs.add(c);
	}
	
	public boolean matches(ObjectRefCompiler compiler, ObjectRefIterator oit)
		throws Throwable {
		
		// Only the object at offset 0 of the iterator is examined.
		ObjectRef ar = oit.peek(0);
				
		for (int i = 0; i < _constructs.size(); i++) {
			Construct cc = _constructs.get(i);
			// Each check gets a fresh single-asset iterator over the same object, so one construct
			// cannot move the position seen by the next. The loop stops at the first construct
			// that fails.
			if(!cc.matches(compiler,new SingleAssetRefIterator(ar))) return false;
		}
			
		return true;
	}

	public boolean process(
		ObjectRefCompiler compiler,
		ObjectRefIterator fit,
		Consumer consumer,
		boolean abortOnLocalError,
		boolean abortOnRemoteError)
		throws Throwable {
				
		// The switch must happen before compiler.process, which then evaluates the iterator under
		// the new profile; the final true is passed through to that call.
		compiler.switchToProfile(_profile);
		
		return compiler.process(fit,consumer,abortOnLocalError,abortOnRemoteError,true);	
			
	}

    @Override
    public boolean isConsumer() {
        // Considered a consumer for evaluation
        return true;
    }

    @Override
    public boolean consume() {
        return true;
    }
}
