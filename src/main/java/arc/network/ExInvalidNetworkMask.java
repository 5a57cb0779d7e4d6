/*
 * Checked exception for a malformed network mask; its message quotes the rejected text and
 * describes the four-octet form expected.
 */
package arc.network;

public class ExInvalidNetworkMask extends Exception {

	private static final long serialVersionUID = 2091182823742794808L;

	public ExInvalidNetworkMask() {
    }
    
    public ExInvalidNetworkMask(String mask) {
        super("Invalid network mask presented '" + mask + "'. Expected a 4 octet network mask address, e.g. '255.255.255.255'.");
    }
}
