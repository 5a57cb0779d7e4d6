package arc.visit;

/**
 * A probe value for searching a container: it is equal to any value whose string form is the
 * given text, so values of other types can be matched by their text.
 */
public class CastToStringValue {

	private String _s;

	public CastToStringValue(String s) {
		_s = s;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return (_s == null);
		}
		return (o.toString().equals(_s));
	}

	@Override
	public int hashCode() {
		return (_s == null ? 0 : _s.hashCode());
	}
}
