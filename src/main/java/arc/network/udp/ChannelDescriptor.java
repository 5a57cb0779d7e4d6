package arc.network.udp;

import arc.utils.ObjectUtil;
import arc.utils.StringUtil;

import java.net.InetAddress;

/**
 * Describes a channel's identity and pacing. equals compares name, type, address, port and time
 * per packet, but not the application or the description.
 */
public class ChannelDescriptor {
    private String _name;
    private String _app;
    private String _type;
    private String _description;
    private InetAddress _address;
    private int _port;

    private long _packetTotalTime;

    public ChannelDescriptor(String name, InetAddress address, int port) {
        _name = name;
        _address = address;
        _port = port;
    }

    public String name() {
        return _name;
    }

    /**
     * The name of the application provides the channel.
     *
     * @return the application name
     */
    public String application() {
        return _app;
    }

    public void setApplication(String app) {
        _app = app;
    }

    /**
     * The source channel type
     *
     * @return the channel type
     */
    public String type() {
        return _type;
    }

    public ChannelDescriptor setType(String type) {
        _type = type;
        return this;
    }

    /**
     * A long human readable description of the channel
     *
     * @return the description
     */
    public String description() {
        return _description;
    }

    /**
     * Set the channel description. A long human readable description of the channel
     *
     * @param description The description to set
     */
    public ChannelDescriptor setDescription(String description) {
        _description = description;
        return this;
    }

    public InetAddress address() {
        return _address;
    }

    /**
     * Throws if the address was constructed as null.
     */
    public boolean isMulticastAddress() {
        return _address.isMulticastAddress();
    }

    public int port() {
        return _port;
    }

    /**
     * OutputChannel treats this value as nanoseconds between packets. A value of 0 turns pacing
     * off.
     */
    public long timePerPacket() {
        return _packetTotalTime;
    }

    public void setTimePerPacket(long time) {
        _packetTotalTime = time;
    }

    public boolean equals(Object o) {
        if (o instanceof ChannelDescriptor) {
            return equals((ChannelDescriptor) o);
        }
        return false;
    }

    public boolean equals(ChannelDescriptor o) {
        if (!StringUtil.equals(_name, o._name)) {
            return false;
        }
        if (!StringUtil.equals(_type, o._type)) {
            return false;
        }
        if (!ObjectUtil.equals(_address, o._address)) {
            return false;
        }
        if (_port != o._port) {
            return false;
        }
        if (_packetTotalTime != o._packetTotalTime) {
            return false;
        }
        return true;
    }
}
