/*
 * Checked exception for a corrupt input message, with the detail appended to a fixed prefix.
 */
package arc.network;

public class ExCorrupt extends Exception {

    public ExCorrupt(String info) {
        super("Input message is corrupt: " + info);
    }
}
