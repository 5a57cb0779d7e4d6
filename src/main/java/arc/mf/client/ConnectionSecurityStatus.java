/*
 * Maps encryption and trust flags to a status; unencrypted is OPEN whatever the trust flag, and
 * status() never returns UNKNOWN.
 */
package arc.mf.client;

public enum ConnectionSecurityStatus {
    UNKNOWN, OPEN, UNTRUSTED, TRUSTED;

    public static ConnectionSecurityStatus status(boolean encrypted, boolean trusted) {
        ConnectionSecurityStatus status;
        if (encrypted) {
            status = trusted ? TRUSTED : UNTRUSTED;
        }
        else {
            status = OPEN;
        }
        return status;
    }
}
