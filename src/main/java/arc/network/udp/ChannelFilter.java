/*
 * Matches channels against optional criteria. Each unset field is a wildcard, and every set field
 * must match.
 */
package arc.network.udp;

import arc.utils.StringUtil;

import java.net.InetAddress;

public class ChannelFilter {

    private String _name;
    private String _app;
    private String _type;
    private InetAddress _ia;
    private Integer _port;

    public ChannelFilter() {
    }

    public String name() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String application() {
        return _app;
    }

    public void setApplication(String app) {
        _app = app;
    }

    public String type() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public void setAddress(InetAddress address) {
        _ia = address;
    }

    /**
     * Stores a boxed port so that an unset port (null) can be told apart from port 0.
     */
    public void setPort(int port) {
        _port = port;
    }

    /**
     * Tests the set fields in order and fails at the first mismatch. For example, with only type
     * and port 5000 set, a channel of that type on port 5001 fails, while name, application and
     * address are ignored.
     */
    public boolean matches(Channel c) {
        if (_name != null) {
            if (!StringUtil.equals(_name, c.name())) {
                return false;
            }
        }
        if (_app != null) {
            if (!StringUtil.equals(_app, c.application())) {
                return false;
            }
        }
        if (_type != null) {
            if (!StringUtil.equals(_type, c.type())) {
                return false;
            }
        }
        if (_ia != null) {
            if (!_ia.equals(c.address())) {
                return false;
            }
        }
        if (_port != null) {
            if (_port.intValue() != c.port()) {
                return false;
            }
        }
        return true;
    }
}
