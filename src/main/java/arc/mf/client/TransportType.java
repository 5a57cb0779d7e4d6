/*
 * Lists the three ways a client can reach the server, each with a display name, a numeric id,
 * whether it goes over HTTP and whether it is encrypted.
 */
package arc.mf.client;

public enum TransportType {

    HTTP("http", 1, true, false), HTTPS("https", 2, true, true), TCPIP("tcp/ip", 3, false, false);

    private final String _transportName;
    private final int _id;
    private final boolean _useHttp;
    private final boolean _encrypted;

    TransportType(String transportName, int id, boolean useHttp, boolean encrypted) {
        _transportName = transportName;
        _id = id;
        _useHttp = useHttp;
        _encrypted = encrypted;
    }

    public String transportName() {
        return _transportName;
    }

    public int id() {
        return _id;
    }

    public boolean useHttp() {
        return _useHttp;
    }

    public boolean encrypted() {
        return _encrypted;
    }

    /**
     * Searches the three values in turn; an unknown id, such as 0, throws rather than returning
     * null.
     */
    public static TransportType fromId(int id) throws Throwable {
        for (TransportType t : TransportType.values()) {
            if (t.id() == id) {
                return t;
            }
        }
        throw new Exception("No TransportType for id " + id);
    }

    /**
     * Prints the transport name, for example "tcp/ip", not the constant name.
     */
    public String toString() {

        return _transportName;
    }

}
