// Stand-in for the remote data server, which can't be had here: its sessions, event channels and the services it offers.
package stubs.server;

import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * The service catalogue and the state shared by all connections: sessions, event channels,
 * running requests, named tasks and the asset store.
 */
class Services {

    static final String EX_SESSION_INVALID = "arc.mf.server.Session$ExSessionInvalid";
    static final String EX_AUTHENTICATION = "arc.mf.authentication.Authentication$ExFailure";
    static final String EX_PASSWORD_EXPIRED = "arc.mf.authentication.Authentication$ExPasswordExpired";
    static final String EX_SERVICE_NOT_FOUND = "stubs.server.Services$ExServiceNotFound";
    static final String EX_INVALID_ARGUMENT = "stubs.server.Services$ExInvalidArgument";

    /** The type of the XSLT assets that are the metadata transform profiles of asset.get. */
    static final String TRANSFORM_PROFILE_TYPE = "application/arc-acp-xslt";

    static class Session {
        final long id;
        final String key;
        final String domain;
        final String user;
        volatile long lastUsed = System.currentTimeMillis();

        Session(long id, String key, String domain, String user) {
            this.id = id;
            this.key = key;
            this.domain = domain;
            this.user = user;
        }
    }

    private interface Handler {
        void run(Call c) throws Throwable;
    }

    private static class Service {
        final String name;
        final String description;
        final int inMin, inMax, outMin, outMax;
        final boolean needsSession;
        final boolean canAbort;
        final Handler handler;

        Service(String name, String description, int inMin, int inMax, int outMin, int outMax,
                boolean needsSession, boolean canAbort, Handler handler) {
            this.name = name;
            this.description = description;
            this.inMin = inMin;
            this.inMax = inMax;
            this.outMin = outMin;
            this.outMax = outMax;
            this.needsSession = needsSession;
            this.canAbort = canAbort;
            this.handler = handler;
        }
    }

    private static class Subscription {
        final Session session;
        final String type;

        Subscription(Session session, String type) {
            this.session = session;
            this.type = type;
        }
    }

    private final Settings _settings;
    private final AssetStore _assets;
    private final Tasks _tasks = new Tasks();
    private final Transmits _transmits;
    private final Map<String, Service> _catalogue = new LinkedHashMap<String, Service>();
    private final Map<String, Session> _sessions = new HashMap<String, Session>();
    private final Map<String, Session> _tokenSessions = new HashMap<String, Session>();
    /** channel -> subscriptions, in order. */
    private final Map<String, List<Subscription>> _channels = new HashMap<String, List<Subscription>>();
    /** channel + ":" + session key -> events waiting. */
    private final Map<String, Deque<String>> _queues = new HashMap<String, Deque<String>>();
    private final SecureRandom _random = new SecureRandom();
    private long _nextSessionId = 1;
    /** Tokens and tickets handed out for cluster jobs. */
    private final Map<String, Session> _jobTokens = new HashMap<String, Session>();
    private final Set<Long> _tickets = new HashSet<Long>();
    private long _nextTicket = 1;
    private String _nodeHost;
    private int _nodePort = -1;
    private boolean _nodeHttp;
    private volatile boolean _stopped;

    Services(Settings settings, AssetStore assets) {
        _settings = settings;
        _assets = assets;
        _transmits = new Transmits(assets);
        int any = Integer.MAX_VALUE;
        add("system.logon", "Logs on and starts a session.", 0, 0, 0, 0, false, false, this::logon);
        add("authentication.domain.password.check", "Checks a new password against the rules.", 0, 0, 0, 0, false,
                false, this::passwordCheck);
        add("authentication.user.password.expired.set", "Replaces an expired password.", 0, 0, 0, 0, false, false,
                this::passwordExpiredSet);
        add("system.logoff", "Ends the session.", 0, 0, 0, 0, true, false, this::logoff);
        add("server.ping", "Answers at once; reports the bytes received.", 0, 1, 0, 0, true, false, this::ping);
        add("service.execute", "Executes another service and wraps its result in reply/response.", 0, any, 0, any,
                false, true, this::serviceExecute);
        add("cluster.min.io.size", "No cluster here: answers nothing.", 0, 0, 0, 0, false, false, c -> {
        });
        add("cluster.service.job.create", "Names the node, this server itself, that runs a service.", 0, 0, 0, 0,
                false, false, this::jobCreate);
        add("system.service.describe", "Describes the services.", 0, 0, 0, 0, true, false, this::serviceDescribe);
        add("system.service.list", "Lists the services.", 0, 0, 0, 0, true, false, this::serviceList);
        add("system.session.task.describe", "Describes a running request of the session.", 0, 0, 0, 0, true, false,
                this::taskDescribe);
        add("system.session.task.abort", "Aborts a running request of the session.", 0, 0, 0, 0, true, false,
                this::taskAbort);
        add("server.task.named.begin", "Starts a named server task.", 0, 0, 0, 0, true, false, this::namedBegin);
        add("server.task.named.complete", "Records progress of a named server task.", 0, 0, 0, 0, true, false,
                this::namedComplete);
        add("server.task.named.end", "Ends a named server task.", 0, 0, 0, 0, true, false, this::namedEnd);
        add("event.subscribe", "Subscribes the session to a channel.", 0, 0, 0, 0, true, false, this::subscribe);
        add("event.unsubscribe", "Unsubscribes the session from a channel.", 0, 0, 0, 0, true, false,
                this::unsubscribe);
        add("event.publish", "Publishes an event to the subscribers of a channel.", 0, 0, 0, 0, true, false,
                this::publish);
        add("event.next", "Waits for the next event of a channel.", 0, 0, 0, 0, true, true, this::nextEvent);
        add("event.channel.describe", "Lists the subscribers of a channel.", 0, 0, 0, 0, true, false,
                this::channelDescribe);
        add("asset.create", "Creates an asset, with content if one input is given.", 0, 1, 0, 0, true, false,
                this::assetCreate);
        add("asset.set", "Changes an asset's type and content, creating it if asked.", 0, 1, 0, 0, true, false,
                this::assetSet);
        add("asset.get", "Describes an asset, and returns its content as an output.", 0, 0, 0, 1, true, false,
                this::assetGet);
        add("asset.content.get", "Returns the content of an asset.", 0, 0, 1, 1, true, false, this::assetContentGet);
        add("asset.query", "Finds assets.", 0, 0, 0, 0, true, false, this::assetQuery);
        add("asset.exists", "Tells whether an asset exists.", 0, 0, 0, 0, true, false, this::assetExists);
        add("asset.destroy", "Destroys an asset.", 0, 0, 0, 0, true, false, this::assetDestroy);
        add("asset.check.sum.get", "Returns the checksum of an asset's content.", 0, 0, 0, 0, true, false,
                this::assetCsum);
        add("asset.namespace.create", "Creates a namespace.", 0, 0, 0, 0, true, false, this::namespaceCreate);
        add("asset.namespace.exists", "Tells whether a namespace exists.", 0, 0, 0, 0, true, false,
                this::namespaceExists);
        add("asset.namespace.list", "Lists the child namespaces.", 0, 0, 0, 0, true, false, this::namespaceList);
        add("asset.meta.transform.provider.describe", "Lists the metadata transform profiles.", 0, 0, 0, 0, true,
                false, this::transformProviderDescribe);
        add("data.transmit.receive.session.create", "Starts receiving a transmission into a namespace.", 0, 0, 0, 0,
                true, false, this::transmitCreate);
        add("data.transmit.receive.session.wait.to.complete", "Waits for a transmission to complete.", 0, 0, 0, 0,
                true, false, this::transmitWait);
        add("data.transmit.receive.session.destroy", "Forgets a transmission.", 0, 0, 0, 0, true, false,
                this::transmitDestroy);
        add("network.protocol.connect", "Runs the data.transmit protocol on the connection.", 0, 0, 0, 0, true,
                false, this::protocolConnect);
    }

    private void add(String name, String description, int inMin, int inMax, int outMin, int outMax,
            boolean needsSession, boolean canAbort, Handler h) {
        _catalogue.put(name, new Service(name, description, inMin, inMax, outMin, outMax, needsSession, canAbort, h));
    }

    /**
     * The address under which this server names itself as the node of a one-node cluster.
     */
    void setNode(String host, int port, boolean http) {
        _nodeHost = host;
        _nodePort = port;
        _nodeHttp = http;
    }

    void stop() {
        _stopped = true;
        synchronized (_queues) {
            _queues.notifyAll();
        }
    }

    /**
     * Runs one request and returns the call holding the reply.
     */
    Call execute(String request, List<Call.Input> inputs, java.io.InputStream rawIn, java.io.OutputStream rawOut) {
        Call c = new Call(null, null, inputs, 0);
        c.rawIn = rawIn;
        c.rawOut = rawOut;
        try {
            String xml = request.trim();
            if (xml.startsWith("<?xml")) {
                xml = xml.substring(xml.indexOf("?>") + 2);
            }
            XmlDoc doc = new XmlDoc();
            doc.parse(new StringReader(xml));
            XmlDoc.Element se = doc.root().element("service");
            c.service = se.value("@name");
            c.args = se.element("args");
            c.outMax = se.intValue("@data-out-max", 0);
            run(c, se.value("@session"), se.value("@token"), se.longValue("@seq", 0));
        } catch (Throwable t) {
            c.fail(t);
        }
        return c;
    }

    private void run(Call c, String session, String token, long seq) throws Throwable {
        Service s = _catalogue.get(c.service);
        if (s == null) {
            throw new Call.Failure(EX_SERVICE_NOT_FOUND, "The service '" + c.service + "' does not exist");
        }
        if (c.session == null && (s.needsSession || session != null || token != null)) {
            c.session = session(session, token);
        }
        int nb = c.inputs.size();
        if (nb < s.inMin || nb > s.inMax) {
            throw new Call.Failure(EX_INVALID_ARGUMENT, "The service '" + c.service + "' takes between " + s.inMin
                    + " and " + s.inMax + " inputs; " + nb + " were given");
        }
        if (c.task != null || c.session == null || seq <= 0) {
            s.handler.run(c);
            return;
        }
        c.task = _tasks.begin(c.session.key, seq, c.service);
        try {
            s.handler.run(c);
            c.task.state = "complete";
        } finally {
            _tasks.end(c.session.key, c.task);
        }
    }

    private Session session(String key, String token) throws Throwable {
        synchronized (_sessions) {
            if (token != null) {
                if (_jobTokens.containsKey(token)) {
                    return _jobTokens.get(token);
                }
                Settings.Identity id = _settings.token(token);
                if (id == null) {
                    throw new Call.Failure(EX_AUTHENTICATION, "Authentication failure: unknown token");
                }
                Session s = _tokenSessions.get(token);
                if (s == null) {
                    s = newSession(id.domain, id.user);
                    _tokenSessions.put(token, s);
                }
                return s;
            }
            Session s = key == null ? null : _sessions.get(key);
            if (s != null && expired(s)) {
                _sessions.remove(key);
                s = null;
            }
            if (s == null) {
                throw new Call.Failure(EX_SESSION_INVALID, "The session is not valid");
            }
            s.lastUsed = System.currentTimeMillis();
            return s;
        }
    }

    private boolean expired(Session s) {
        int timeout = _settings.sessionTimeout();
        return timeout > 0 && System.currentTimeMillis() - s.lastUsed > timeout * 1000L;
    }

    private Session newSession(String domain, String user) {
        return new Session(_nextSessionId++, randomKey(), domain, user);
    }

    private String randomKey() {
        byte[] b = new byte[16];
        _random.nextBytes(b);
        return java.util.HexFormat.of().formatHex(b);
    }

    // ---------------------------------------------------------------- core

    private void logon(Call c) throws Throwable {
        String domain;
        String user;
        String token = c.arg("token");
        if (token != null) {
            Settings.Identity id = _settings.token(token);
            if (id == null) {
                throw new Call.Failure(EX_AUTHENTICATION, "Authentication failure: unknown token");
            }
            domain = id.domain;
            user = id.user;
        } else {
            domain = c.arg("domain");
            user = c.arg("user");
            if (!_settings.authenticate(domain, user, c.arg("password"))) {
                throw new Call.Failure(EX_AUTHENTICATION, "Authentication failure for " + domain + ":" + user);
            }
            if (_settings.passwordExpired(domain, user)) {
                throw new Call.Failure(EX_PASSWORD_EXPIRED, "The password of " + domain + ":" + user + " has expired");
            }
        }
        Session s;
        synchronized (_sessions) {
            String sid = c.arg("sid");
            s = sid == null ? null : _sessions.get(sid);
            if (s == null || expired(s) || !Objects.equals(domain, s.domain) || !Objects.equals(user, s.user)) {
                s = newSession(domain, user);
                _sessions.put(s.key, s);
            }
            s.lastUsed = System.currentTimeMillis();
        }
        int timeout = _settings.sessionTimeout();
        if (timeout > 0) {
            c.w.add("session", new String[] { "id", String.valueOf(s.id), "timeout", String.valueOf(timeout) }, s.key);
        } else {
            c.w.add("session", new String[] { "id", String.valueOf(s.id) }, s.key);
        }
        c.w.add("locale", "en-US");
    }

    /**
     * The rules: the old password must be right, and the new one must differ from it and have at
     * least 8 characters. The strength grows with the length and the kinds of character used.
     */
    private void passwordCheck(Call c) throws Throwable {
        String pw = c.arg("password", "");
        List<String> reasons = new ArrayList<String>();
        if (!_settings.authenticate(c.arg("domain"), c.arg("user"), c.arg("old-password"))) {
            reasons.add("The old password is not correct");
        }
        if (pw.equals(c.arg("old-password"))) {
            reasons.add("The new password must differ from the old one");
        }
        if (pw.length() < 8) {
            reasons.add("The password must have at least 8 characters");
        }
        int kinds = 0;
        for (String re : new String[] { ".*[a-z].*", ".*[A-Z].*", ".*[0-9].*", ".*[^a-zA-Z0-9].*" }) {
            kinds += pw.matches(re) ? 1 : 0;
        }
        int score = Math.min(100, pw.length() * 4 + kinds * 10);
        c.w.add("valid", String.valueOf(reasons.isEmpty()));
        for (String r : reasons) {
            c.w.add("reason", r);
        }
        c.w.add("strength", new String[] { "score", String.valueOf(score) },
                score < 40 ? "weak" : score < 70 ? "medium" : "strong");
    }

    private void passwordExpiredSet(Call c) throws Throwable {
        String domain = c.arg("domain");
        String user = c.arg("user");
        if (!_settings.authenticate(domain, user, c.arg("old-password"))) {
            throw new Call.Failure(EX_AUTHENTICATION, "Authentication failure for " + domain + ":" + user);
        }
        String pw = c.arg("password", "");
        if (pw.length() < 8 || pw.equals(c.arg("old-password"))) {
            throw new Call.Failure(EX_INVALID_ARGUMENT, "The new password does not meet the rules");
        }
        _settings.setPassword(domain, user, pw);
    }

    private void logoff(Call c) throws Throwable {
        synchronized (_sessions) {
            _sessions.remove(c.session.key);
        }
        synchronized (_queues) {
            for (List<Subscription> subs : _channels.values()) {
                subs.removeIf(s -> s.session == c.session);
            }
            _queues.keySet().removeIf(k -> k.endsWith(":" + c.session.key));
            _queues.notifyAll();
        }
    }

    private void ping(Call c) throws Throwable {
        long n = c.inputs.isEmpty() ? 0 : c.inputs.get(0).data.length;
        c.w.add("size", new String[] { "bytes", String.valueOf(n) });
    }

    private void serviceExecute(Call c) throws Throwable {
        XmlDoc.Element se = c.args == null ? null : c.args.element("service");
        if (se == null) {
            throw new Call.Failure(EX_INVALID_ARGUMENT, "Missing argument: service");
        }
        String name = se.value("@name");
        String ticket = c.arg("cluster-ticket");
        if (ticket != null) {
            synchronized (_sessions) {
                if (!_tickets.remove(Long.parseLong(ticket))) {
                    throw new Call.Failure(EX_INVALID_ARGUMENT, "Unknown cluster ticket " + ticket);
                }
            }
        }
        XmlStringWriter aw = new XmlStringWriter();
        aw.push("args");
        aw.add(se, false);
        aw.pop();
        XmlDoc doc = new XmlDoc();
        doc.parse(new StringReader(aw.document()));
        Call inner = new Call(name, doc.root(), c.inputs, se.intValue("@outputs", c.outMax));
        inner.session = c.session;
        inner.task = c.task;
        c.w.push("reply");
        c.w.push("response");
        if (_catalogue.containsKey(name) || !"ignore".equals(se.value("@if-not-exists"))) {
            run(inner, null, null, 0);
            c.w.appValue(inner.w.document());
            for (Call.Output o : inner.outputs()) {
                c.output(o.type, o.data);
            }
        }
        c.w.pop();
        c.w.pop();
    }

    /**
     * Hands out a ticket and a token for running a service on the node, which is this server.
     * Without a session or a node address there is no job, and the caller runs the service here.
     */
    private void jobCreate(Call c) throws Throwable {
        if (c.session == null || _nodePort < 0) {
            return;
        }
        long ticket;
        String token;
        synchronized (_sessions) {
            ticket = _nextTicket++;
            _tickets.add(ticket);
            token = randomKey();
            _jobTokens.put(token, c.session);
        }
        c.w.push("node", new String[] { "uuid", "1" });
        c.w.add("host", _nodeHost);
        c.w.add("port", String.valueOf(_nodePort));
        c.w.add("http", String.valueOf(_nodeHttp));
        c.w.add("encrypt", "false");
        c.w.add("token", token);
        c.w.add("ticket", String.valueOf(ticket));
        c.w.pop();
    }

    private void serviceDescribe(Call c) throws Throwable {
        String only = c.arg("service");
        if (only != null && !_catalogue.containsKey(only)) {
            throw new Call.Failure(EX_SERVICE_NOT_FOUND, "The service '" + only + "' does not exist");
        }
        for (Service s : _catalogue.values()) {
            if (only != null && !only.equals(s.name)) {
                continue;
            }
            c.w.push("service", new String[] { "name", s.name });
            c.w.add("description", s.description);
            c.w.add("access", s.needsSession ? "ACCESS" : "PUBLIC");
            c.w.push("data");
            c.w.add("in-min", String.valueOf(s.inMin));
            c.w.add("in-max", String.valueOf(s.inMax));
            c.w.add("out-min", String.valueOf(s.outMin));
            c.w.add("out-max", String.valueOf(s.outMax));
            c.w.pop();
            c.w.add("execute", "local");
            c.w.add("can-abort", String.valueOf(s.canAbort));
            c.w.pop();
        }
    }

    private void serviceList(Call c) throws Throwable {
        for (String name : _catalogue.keySet()) {
            c.w.add("service", name);
        }
    }

    private void taskDescribe(Call c) throws Throwable {
        long seq = c.longArg("id");
        Tasks.Task t = _tasks.running(c.session.key, seq);
        if (t == null) {
            if (c.booleanArg("if-possible", false)) {
                return;
            }
            throw new Call.Failure(EX_INVALID_ARGUMENT, "No running request " + seq + " in this session");
        }
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
        c.w.push("task", new String[] { "id", String.valueOf(seq), "type", t.service });
        c.w.add("start-time", df.format(new Date(t.start)));
        c.w.add("state", t.state);
        c.w.add("exec-time", String.valueOf((System.currentTimeMillis() - t.start) / 1000.0));
        if (t.activity != null) {
            c.w.add("activity", t.activity);
        }
        c.w.pop();
    }

    private void taskAbort(Call c) throws Throwable {
        long seq = c.longArg("id");
        if (!_tasks.abort(c.session.key, seq) && !c.booleanArg("if-possible", false)) {
            throw new Call.Failure(EX_INVALID_ARGUMENT, "No running request " + seq + " in this session");
        }
        synchronized (_queues) {
            _queues.notifyAll();
        }
    }

    private void namedBegin(Call c) throws Throwable {
        c.w.add("task", String.valueOf(_tasks.beginNamed()));
    }

    private void namedComplete(Call c) throws Throwable {
        _tasks.named(c.longArg("id"));
    }

    private void namedEnd(Call c) throws Throwable {
        _tasks.endNamed(c.longArg("id"));
    }

    // ---------------------------------------------------------------- events

    private void subscribe(Call c) throws Throwable {
        String channel = channel(c);
        synchronized (_queues) {
            _channels.computeIfAbsent(channel, k -> new ArrayList<Subscription>())
                    .add(new Subscription(c.session, c.arg("type", "ec:primary")));
            _queues.computeIfAbsent(channel + ":" + c.session.key, k -> new ArrayDeque<String>());
        }
    }

    private void unsubscribe(Call c) throws Throwable {
        String channel = channel(c);
        synchronized (_queues) {
            List<Subscription> subs = _channels.get(channel);
            if (subs != null) {
                subs.removeIf(s -> s.session == c.session);
            }
            _queues.remove(channel + ":" + c.session.key);
            _queues.notifyAll();
        }
    }

    /**
     * Queues the event once for every session subscribed to the channel.
     */
    private void publish(Call c) throws Throwable {
        String channel = channel(c);
        XmlStringWriter ew = new XmlStringWriter();
        ew.push("event");
        ew.add("type", c.arg("type"));
        ew.add("channel", channel);
        ew.push("from");
        ew.add("session", String.valueOf(c.session.id));
        ew.add("domain", c.session.domain);
        ew.add("user", c.session.user);
        ew.pop();
        ew.add("payload", c.arg("payload", ""));
        ew.pop();
        String event = ew.document();
        synchronized (_queues) {
            List<Subscription> subs = _channels.get(channel);
            Set<String> keys = new LinkedHashSet<String>();
            if (subs != null) {
                for (Subscription s : subs) {
                    keys.add(channel + ":" + s.session.key);
                }
            }
            for (String k : keys) {
                _queues.get(k).add(event);
            }
            _queues.notifyAll();
        }
    }

    /**
     * Waits for an event for the session, up to the wait of the settings; the wait can be aborted
     * and ends when the session unsubscribes. A session that is not subscribed gets no event.
     */
    private void nextEvent(Call c) throws Throwable {
        String key = channel(c) + ":" + c.session.key;
        long until = System.currentTimeMillis() + _settings.eventWait();
        String event = null;
        synchronized (_queues) {
            boolean subscribed = _queues.containsKey(key);
            while (!_stopped) {
                if (c.task != null) {
                    c.task.activity = "waiting for an event";
                    c.task.checkAborted();
                }
                Deque<String> q = _queues.get(key);
                event = q == null ? null : q.poll();
                long left = until - System.currentTimeMillis();
                if (event != null || left <= 0 || (subscribed && q == null)) {
                    break;
                }
                _queues.wait(Math.min(left, 200));
            }
        }
        if (event != null) {
            c.w.appValue(event);
        }
    }

    private void channelDescribe(Call c) throws Throwable {
        String channel = channel(c);
        c.w.push("channel", new String[] { "name", channel });
        synchronized (_queues) {
            List<Subscription> subs = _channels.get(channel);
            if (subs != null) {
                for (Subscription s : subs) {
                    c.w.push("subscriber");
                    c.w.add("type", s.type);
                    c.w.add("session", String.valueOf(s.session.id));
                    c.w.add("domain", s.session.domain);
                    c.w.add("user", s.session.user);
                    c.w.pop();
                }
            }
        }
        c.w.pop();
    }

    private static String channel(Call c) throws Throwable {
        String channel = c.arg("channel");
        if (channel == null) {
            throw new Call.Failure(EX_INVALID_ARGUMENT, "Missing argument: channel");
        }
        return channel;
    }

    // ---------------------------------------------------------------- transmit

    private void transmitCreate(Call c) throws Throwable {
        Transmits.Receive r = _transmits.create(c.arg("dst"), c.booleanArg("gen-csum", false));
        int max = (int) Math.max(1, Math.min(Transmits.MAX_CONNECTIONS, c.args.longValue("max-nb-connections", 1)));
        c.w.add("tid", r.tid);
        c.w.add("recommended-part-size", String.valueOf(Transmits.PART_SIZE));
        c.w.add("max-nb-connections", String.valueOf(max));
    }

    private void transmitWait(Call c) throws Throwable {
        _transmits.waitToComplete(c, _transmits.get(c.arg("tid")), c.args.longValue("max-wait-time", 10000),
                c.booleanArg("destroy-if-completed", false));
    }

    private void transmitDestroy(Call c) throws Throwable {
        if (!_transmits.destroy(c.arg("tid")) && c.booleanArg("error-if-not-found", true)) {
            throw new Call.Failure(EX_INVALID_ARGUMENT, "No transmit session " + c.arg("tid"));
        }
    }

    private void protocolConnect(Call c) throws Throwable {
        if (!"data.transmit".equals(c.arg("protocol"))) {
            throw new Call.Failure(EX_INVALID_ARGUMENT, "Unsupported protocol: " + c.arg("protocol"));
        }
        _transmits.receive(c.rawIn, c.rawOut);
    }

    // ---------------------------------------------------------------- assets

    private void assetCreate(Call c) throws Throwable {
        Call.Input in = c.inputs.isEmpty() ? null : c.inputs.get(0);
        String ctype = c.arg("ctype");
        if (ctype == null && in != null && in.type != null && !in.type.equals("content/unknown")) {
            ctype = in.type;
        }
        boolean createNs = c.args != null && c.args.booleanValue("namespace/@create", false);
        String ns = c.arg("namespace");
        long pid = 0;
        if (c.arg("pid") != null) {
            AssetStore.Asset p = _assets.get(c.arg("pid"));
            pid = p.id;
            if (ns == null) {
                ns = p.namespace;
            }
        }
        AssetStore.Asset a = _assets.create(ns, createNs, c.arg("name"), c.arg("type"), ctype,
                c.booleanArg("collection", false), in == null ? null : in.data, pid);
        if (c.args.element("meta") != null) {
            _assets.setMeta(a, c.args.element("meta"), true, false);
        }
        c.w.add("id", new String[] { "version", String.valueOf(a.version) }, String.valueOf(a.id));
    }

    /**
     * Updates the asset named by id (or "path=NS/NAME"); with create, a missing asset is made
     * from the namespace and name arguments, or else from the path.
     */
    private void assetSet(Call c) throws Throwable {
        Call.Input in = c.inputs.isEmpty() ? null : c.inputs.get(0);
        String ctype = c.arg("ctype");
        if (ctype == null && in != null && in.type != null && !in.type.equals("content/unknown")) {
            ctype = in.type;
        }
        String id = c.arg("id");
        AssetStore.Asset a;
        try {
            a = _assets.get(id);
        } catch (Call.Failure e) {
            if (!c.booleanArg("create", false)) {
                throw e;
            }
            String ns = c.arg("namespace");
            String name = c.arg("name");
            if (id != null && id.startsWith("path=") && (ns == null || name == null)) {
                String path = AssetStore.normalise(id.substring(5));
                int idx = path.lastIndexOf('/');
                ns = idx == 0 ? "/" : path.substring(0, idx);
                name = path.substring(idx + 1);
            }
            a = _assets.create(ns, true, name, c.arg("type"), ctype, false, in == null ? null : in.data);
            if (c.args.element("meta") != null) {
                _assets.setMeta(a, c.args.element("meta"), true, false);
            }
            c.w.add("version", new String[] { "id", String.valueOf(a.id), "created", "true", "changed", "true" },
                    String.valueOf(a.version));
            return;
        }
        boolean changed = _assets.update(a, c.arg("type"), ctype, in == null ? null : in.data);
        XmlDoc.Element meta = c.args.element("meta");
        if (meta != null && _assets.setMeta(a, meta, "replace".equals(meta.value("@action")), !changed)) {
            changed = true;
        }
        c.w.add("version", new String[] { "id", String.valueOf(a.id), "created", "false", "changed",
                String.valueOf(changed) }, String.valueOf(a.version));
    }

    private void assetGet(Call c) throws Throwable {
        AssetStore.Asset a = _assets.get(c.arg("id"));
        String profile = c.arg("transform/profile");
        AssetStore.describe(c.w, a, profile == null ? a.meta : transformMeta(a, profile));
        if (c.outMax > 0 && a.hasContent()) {
            c.output(a.ctype == null ? "content/unknown" : a.ctype, _assets.content(a));
        }
    }

    /**
     * The asset's meta element run through the XSLT asset named after the profile.
     */
    private String transformMeta(AssetStore.Asset a, String profile) throws Throwable {
        List<AssetStore.Asset> ts = _assets
                .query("type='" + TRANSFORM_PROFILE_TYPE + "' and name='" + profile.replace("'", "''") + "'");
        if (ts.isEmpty() || !ts.get(0).hasContent()) {
            throw new Call.Failure(EX_INVALID_ARGUMENT, "No metadata transform profile '" + profile + "'");
        }
        Transformer t = TransformerFactory.newInstance()
                .newTransformer(new StreamSource(new ByteArrayInputStream(_assets.content(ts.get(0)))));
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sw = new StringWriter();
        t.transform(new StreamSource(new StringReader(a.meta == null ? "<meta/>" : a.meta)), new StreamResult(sw));
        return sw.toString();
    }

    /**
     * The profiles of the XSLT provider: the names of the XSLT assets of the profile type.
     */
    private void transformProviderDescribe(Call c) throws Throwable {
        String provider = c.arg("provider", "XSLT");
        if (!provider.equals("XSLT")) {
            throw new Call.Failure(EX_INVALID_ARGUMENT, "Unknown metadata transform provider: " + provider);
        }
        c.w.push("provider", new String[] { "name", provider });
        for (AssetStore.Asset a : _assets.query("type='" + TRANSFORM_PROFILE_TYPE + "'")) {
            if (a.name != null) {
                c.w.add("profile", new String[] { "name", a.name });
            }
        }
        c.w.pop();
    }

    private void assetContentGet(Call c) throws Throwable {
        AssetStore.Asset a = _assets.get(c.arg("id"));
        byte[] content = _assets.content(a);
        c.w.add("id", String.valueOf(a.id));
        c.output(a.ctype == null ? "content/unknown" : a.ctype, content);
    }

    /**
     * Actions: get-id (default), get-meta (paged from idx, size per page), count, sum of an
     * xpath, get-value of xpaths.
     */
    private void assetQuery(Call c) throws Throwable {
        List<AssetStore.Asset> as = _assets.query(c.arg("where"));
        String action = c.arg("action", "get-id");
        if (action.equals("count")) {
            c.w.add("value", String.valueOf(as.size()));
            return;
        }
        if (action.equals("sum")) {
            String xpath = c.arg("xpath", "content/size");
            if (!xpath.equals("content/size")) {
                throw new Call.Failure(EX_INVALID_ARGUMENT, "Only content/size can be summed");
            }
            long sum = 0;
            for (AssetStore.Asset a : as) {
                sum += Math.max(a.csize, 0);
            }
            c.w.add("value", String.valueOf(sum));
            return;
        }
        int idx = (int) Math.max(1, c.args.longValue("idx", 1));
        int size = (int) c.args.longValue("size", 100);
        int end = Math.min(as.size(), idx - 1 + size);
        for (int i = idx - 1; i < end; i++) {
            AssetStore.Asset a = as.get(i);
            switch (action) {
            case "get-id":
                c.w.add("id", String.valueOf(a.id));
                break;
            case "get-meta":
                AssetStore.describe(c.w, a);
                break;
            case "get-value":
                c.w.push("asset", new String[] { "id", String.valueOf(a.id) });
                Collection<XmlDoc.Element> xes = c.args.elements("xpath");
                if (xes != null) {
                    for (XmlDoc.Element xe : xes) {
                        String v = value(a, xe.value());
                        if (v != null) {
                            c.w.add(xe.stringValue("@ename", xe.value()), v);
                        }
                    }
                }
                c.w.pop();
                break;
            default:
                throw new Call.Failure(EX_INVALID_ARGUMENT, "Unsupported action: " + action);
            }
        }
        c.w.push("cursor");
        c.w.add("count", String.valueOf(end - (idx - 1)));
        c.w.add("total", String.valueOf(as.size()));
        if (end < as.size()) {
            c.w.add("next", String.valueOf(end + 1));
        }
        c.w.pop();
    }

    private static String value(AssetStore.Asset a, String xpath) throws Throwable {
        switch (xpath) {
        case "id":
            return String.valueOf(a.id);
        case "name":
            return a.name;
        case "namespace":
            return a.namespace;
        case "type":
            return a.type;
        case "content/type":
            return a.ctype;
        case "content/size":
            return a.hasContent() ? String.valueOf(a.csize) : null;
        default:
            throw new Call.Failure(EX_INVALID_ARGUMENT, "Unsupported xpath: " + xpath);
        }
    }

    private void assetExists(Call c) throws Throwable {
        boolean exists;
        try {
            _assets.get(c.arg("id"));
            exists = true;
        } catch (Call.Failure e) {
            exists = false;
        }
        c.w.add("exists", new String[] { "id", c.arg("id") }, String.valueOf(exists));
    }

    /**
     * With only-if-no-members, a collection that still has members is kept.
     */
    private void assetDestroy(Call c) throws Throwable {
        AssetStore.Asset a = _assets.get(c.arg("id"));
        if (c.booleanArg("only-if-no-members", false) && _assets.hasMembers(a)) {
            return;
        }
        _assets.destroy(a);
    }

    private void assetCsum(Call c) throws Throwable {
        AssetStore.Asset a = _assets.get(c.arg("id"));
        if (!a.hasContent()) {
            throw new Call.Failure(EX_INVALID_ARGUMENT, "The asset " + a.id + " has no content");
        }
        c.w.add("id", String.valueOf(a.id));
        c.w.add("csum", new String[] { "base", "16" }, a.csum);
    }

    private void namespaceCreate(Call c) throws Throwable {
        _assets.createNamespace(c.arg("namespace"), c.booleanArg("all", false));
    }

    private void namespaceExists(Call c) throws Throwable {
        String ns = c.arg("namespace");
        c.w.add("exists", new String[] { "namespace", ns }, String.valueOf(_assets.namespaceExists(ns)));
    }

    private void namespaceList(Call c) throws Throwable {
        String ns = AssetStore.normalise(c.arg("namespace"));
        c.w.push("namespace", new String[] { "path", ns });
        for (String n : _assets.namespaceChildren(ns)) {
            c.w.add("namespace", n);
        }
        c.w.pop();
    }

}
