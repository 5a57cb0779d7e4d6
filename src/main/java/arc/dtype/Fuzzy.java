/*
 * A four-valued answer (yes, no, maybe, unknown) with case-insensitive parsing by name and simple
 * predicates.
 */
package arc.dtype;

public enum Fuzzy implements Comparable<Fuzzy> {
    YES, NO, MAYBE, UNKNOWN;

    /**
     * Null maps to null, but an unmatched name throws AssertionError, which is an Error, so catch
     * (Exception) blocks will not stop it.
     */
    public static Fuzzy fuzzy(String s) {
        if (s == null)
            return null;
        Fuzzy[] values = values();
        for (Fuzzy f : values) {
            if (f.name().equalsIgnoreCase(s))
                return f;
        }
        throw new AssertionError("There is no Fuzzy type: " + s);
    }

    public static Fuzzy booleanValue(boolean v) {
        if (v)
            return YES;
        else
            return NO;
    }

    public boolean yes() {
        if (equals(YES))
            return true;
        else
            return false;
    }

    public boolean no() {
        if (equals(NO))
            return true;
        else
            return false;
    }
    
    public boolean maybe() {
        switch (this) {
        case MAYBE:
            return true;
        default:
            return false;
        }
    }

    /**
     * Only the argument is checked for UNKNOWN: YES against NO gives true, YES against UNKNOWN
     * gives false, and UNKNOWN against YES gives true.
     */
    public boolean explicitAndDifferent(Fuzzy o) {
        if (o.equals(UNKNOWN))
            return false;
        if (o.equals(this))
            return false;
        return true;
    }

    public boolean maybeOrUnknown() {
        switch (this) {
        case MAYBE:
        case UNKNOWN:
            return true;
        default:
            return false;
        }
    }
    
}
