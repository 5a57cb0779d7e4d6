/*
 * Throwable whose message names the value that could not be converted.
 */
package arc.dtype;

public class ExCast extends Throwable {

    public ExCast(String value) {
        super("Cannot cast value to boolean: " + value);
    }
}
