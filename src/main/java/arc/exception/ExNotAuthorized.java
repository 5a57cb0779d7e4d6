/*
 * A NotPermittedException subtype for denied authorization that passes its message through
 * unchanged.
 */
package arc.exception;

public class ExNotAuthorized extends NotPermittedException {

    public ExNotAuthorized(String msg) {
        super(msg);
    }

}
