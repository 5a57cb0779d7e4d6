/*
 * IO exception for a stream that ended early, with a default or given message.
 */
package arc.network;

public class ExEOS extends ExIO {

    public ExEOS() {
        super("Unexpected end of stream");
    }

    public ExEOS(String reason) {
        super(reason);
    }
}
