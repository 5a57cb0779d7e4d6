/*
 * Keeps the shared state of a UDP channel: its descriptor, the local socket it owns while started,
 * and a process-wide registry of channels grouped by name. Subclasses supply the direction and
 * implement start and stop on top of createLocalSocket and closeSocket, which together define the
 * started state and the start time. The static lookups read the registry while holding a lock on
 * the map and build their results inside that lock. The subclasses' create methods register each
 * new channel, and destroy stops a channel and unregisters it.
 */
package arc.network.udp;

import arc.clock.SystemClock;
import arc.utils.CollectionUtil;
import arc.utils.ListUtil;
import arc.utils.ObjectUtil;
import arc.utils.Predicate;
import arc.utils.StringUtil;
import arc.utils.Transform;
import arc.xml.XmlDoc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class Channel {
    public static enum Direction {
        INPUT, OUTPUT;
    }

    private ChannelDescriptor _cd;
    private DatagramSocket _socket;
    private Long _startTime;
    private ChannelStatusListener _statusListener;

    /**
     * Registry keyed by channel name. Several channels may share a name, so each key maps to a
     * list, and a list that becomes empty is removed rather than kept. Every access synchronizes
     * on this map.
     */
    private static Map<String, List<Channel>> _channels = new TreeMap<String, List<Channel>>();

    public Channel(ChannelDescriptor cd) {
        _cd = cd;
    }

    public abstract Direction direction();

    public String type() {
        return _cd.type();
    }

    public String name() {
        return _cd.name();
    }

    public String application() {
        return _cd.application();
    }

    public InetAddress address() {
        return _cd.address();
    }

    public int port() {
        return _cd.port();
    }

    public long packetTotalTime() {
        return _cd.timePerPacket();
    }

    public ChannelDescriptor descriptor() {
        return _cd;
    }

    public boolean isMulticast() {
        return _cd.isMulticastAddress();
    }

    public ChannelStatistics statistics() {
        return null;
    }

    public void setChannelStatusListener(ChannelStatusListener listener) {
        _statusListener = listener;
    }

    /**
     * Returns null until a listener is set; otherwise the listener builds the element on each
     * call.
     */
    public XmlDoc.Element status() {
        if (_statusListener == null) {
            return null;
        }
        return _statusListener.status();
    }

    /**
     * Compares the descriptors, which compare name, type, address, port and time per packet;
     * application and description do not count.
     */
    public boolean equals(Object o) {
        if (o instanceof Channel) {
            return ObjectUtil.equals(_cd, ((Channel) o)._cd);
        }
        return false;
    }

    /**
     * A channel counts as started exactly while it holds a socket, that is, between
     * createLocalSocket and closeSocket.
     */
    public synchronized boolean started() {
        if (_socket == null) {
            return false;
        }
        return true;
    }

    public Long startTime() {
        return _startTime;
    }

    public abstract boolean start() throws Throwable;

    public abstract boolean stop();

    /**
     * Opens the channel's socket with the given read timeout in milliseconds, where 0 waits
     * without limit, and records the start time. Calling it again before closeSocket raises
     * AssertionError.
     */
    protected synchronized DatagramSocket createLocalSocket(final InetAddress address, final int port, final int timeout) throws Throwable {
        if (_socket != null) {
            throw new AssertionError("Network (UDP) channel (name=" + name() + ") already started");
        }

        if (address.isMulticastAddress()) {
            // if it is multicast, then create a multicast socket
            MulticastSocket ms = new MulticastSocket(port);
            ms.setReuseAddress(true);
            ms.joinGroup(address);
            _socket = ms;
        } else {
            InetSocketAddress sa = new InetSocketAddress(address, port);
            // The socket is created unbound so that address reuse can be enabled before bind,
            // which DatagramSocket requires.
            _socket = new DatagramSocket(null);
            _socket.setReuseAddress(true);
            _socket.bind(sa);
        }
        _socket.setSoTimeout(timeout);
        _startTime = SystemClock.currentTimeMillis();
        return _socket;
    }

    /**
     * Returns false when no socket is held; otherwise closes it and clears the start time, so
     * started() is false again.
     */
    protected synchronized boolean closeSocket() {
        if (_socket == null) {
            return false;
        }
        _socket.close();
        _socket = null;
        _startTime = null;
        return true;
    }

    public static boolean exists(String name) {
        return exists(null, name);
    }

    public static boolean exists(String type, String name) {
        synchronized (_channels) {
            List<Channel> cs = _channels.get(name);
            if (cs == null) {
                return false;
            }
            if (type == null) {
                return true;
            }
            for (Channel c : cs) {
                if (StringUtil.equals(type, c.type())) {
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean exists(ChannelFilter f) {
        synchronized (_channels) {
            for (List<Channel> cs : _channels.values()) {
                for (Channel c : cs) {
                    if (f.matches(c)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * True when the four-way lookup returns a non-empty list; each null argument places no
     * constraint.
     */
    public static boolean exists(final String type, final String name, final InetAddress ia, final Integer port) {
        boolean exists = false;
        List<Channel> channels = channels(type, name, ia, port);
        if (!CollectionUtil.isEmpty(channels)) {
            exists = true;
        }
        return exists;
    }

    public static List<Channel> channels() {
        return channels(null, null);
    }

    public static List<Channel> channels(String name) {
        return channels(null, name);
    }

    /**
     * Narrows the type/name lookup by address and port. For example, with port 5000 and no
     * address, channels on port 5000 stay and all others are dropped. Returns null when the
     * type/name lookup found nothing.
     */
    public static List<Channel> channels(final String type, final String name, final InetAddress ia, final Integer port) {
        List<Channel> cs = channels(type, name);
        if (cs == null)
            return cs;
        if (ia == null && port == null) {
            return cs;
        }
        List<Channel> channels = Transform.filter(cs, new Predicate<Channel>() {
            public boolean eval(Channel c) throws Throwable {
                if (ia != null) {
                    if (!c.descriptor().address().equals(ia)) {
                        return false;
                    }
                }
                if (port != null) {
                    if (c.descriptor().port() != port.intValue()) {
                        return false;
                    }
                }
                return true;
            }
        });
        return channels;
    }

    /**
     * Stops the channel first, then removes this instance from the registry.
     */
    public void destroy() throws Throwable {
        stop();
        removeFromChannels(this);
    }

    /**
     * Null type and name gather every registered channel. A name alone copies that name's list.
     * Type and name together select the matching channels from that name's list and give null when
     * none match. A type without a name matches no branch and yields null.
     */
    public static List<Channel> channels(String type, String name) {
        synchronized (_channels) {
            List<Channel> ccs = null;
            if (type == null && name == null) {
                // Return all the channels
                ccs = new ArrayList<Channel>(_channels.size());
                for (List<Channel> cs : _channels.values()) {
                    ccs.addAll(cs);
                }
            } else if (type == null) {
                List<Channel> cs = _channels.get(name);
                ccs = ListUtil.copyOf(cs);
            } else if (name != null) {
                List<Channel> cs = _channels.get(name);
                if (cs != null) {
                    for (Channel c : cs) {
                        if (StringUtil.equals(type, c.type())) {
                            ccs = ListUtil.addTo(ccs, c);
                        }
                    }
                }
            }
            return ccs;
        }
    }

    /**
     * Scans every registered channel and returns null rather than an empty list when nothing
     * matches.
     */
    public static List<Channel> channels(ChannelFilter f) {
        synchronized (_channels) {
            List<Channel> ccs = null;
            for (List<Channel> cs : _channels.values()) {
                for (Channel c : cs) {
                    if (f.matches(c)) {
                        ccs = ListUtil.addTo(ccs, c);
                    }
                }
            }
            return ccs;
        }
    }

    /**
     * Channels without a name are never registered, so lookups never find them.
     */
    protected static void addToChannels(Channel c) {
        String name = c.name();
        if (name == null) {
            return;
        }
        synchronized (_channels) {
            List<Channel> cs = _channels.get(name);
            if (cs == null) {
                cs = new ArrayList<Channel>(1);
                _channels.put(name, cs);
            }
            cs.add(c);
        }
    }

    /**
     * Removes by identity rather than equals, and only the first occurrence, so another channel
     * with an equal descriptor stays registered.
     */
    protected static void removeFromChannels(Channel c) {
        String name = c.name();
        if (name == null) {
            return;
        }
        synchronized (_channels) {
            List<Channel> cs = _channels.get(name);
            if (cs != null) {
                for (int i = 0; i < cs.size(); i++) {
                    if (cs.get(i) == c) {
                        cs.remove(i);
                        break;
                    }
                }
                if (cs.isEmpty()) {
                    _channels.remove(name);
                }
            }
        }
    }
}
