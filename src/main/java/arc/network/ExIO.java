/*
 * IOException subtype that ExEOS extends; it only forwards a message and cause to its parent.
 */
package arc.network;

import java.io.IOException;

public class ExIO extends IOException {

    public ExIO() {
    }

    public ExIO(String reason) {
        super(reason);
    }

    public ExIO(String reason, Throwable cause) {
        super(reason, cause);
    }
}
