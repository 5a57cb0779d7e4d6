/*
 * Builds and runs one service call on its own duplicate connection, with optional inputs, output,
 * route and options. Foreground execution hands everything to executeMultiInput in one call.
 * Background execution first uploads each input with server.io.write, collects the returned
 * tickets, then runs service.execute with the tickets and background settings, closing the
 * connection afterwards. Auxiliary connections reported during execution are tracked so abort()
 * can discard them, including ones registered after the abort began.
 */
package arc.mf.client;

import arc.utils.CollectionUtil;
import arc.utils.ListUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;
import arc.xml.XmlWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ServiceRequest implements AuxiliaryConnectionListener {

    /*
     * Null once the request has been closed, executed via the pre-send path
     * or aborted.
     */
    private ServerClient.Connection _cxn;
    private Collection<ServerClient.Connection> _auxiliaryConnections;
    private boolean _abortNewAuxiliaryConnections;
    private ServerRoute _proute; /* Peripheral route info */
    private String _service;
    private String _args;
    private List<ServerClient.Input> _ins;
    private RequestOptions _ops;

    private String _storeForInputs;

    public ServiceRequest(ServerClient.Connection cxn, String service,
            String args, int nbInputs) throws Throwable {
        this(cxn, null, service, args, nbInputs);
    }

    public ServiceRequest(ServerClient.Connection cxn, ServerRoute route,
            String service, String args) throws Throwable {
        this(cxn, route, service, args, 0);
    }

    public ServiceRequest(ServerClient.Connection cxn, ServerRoute route,
            String service, String args, int nbInputs) throws Throwable {
        this(cxn, route, service, args, nbInputs, null);
    }

    public ServiceRequest(ServerClient.Connection cxn, ServerRoute route,
            String service, String args, int nbInputs, RequestOptions ops) throws Throwable {
        // close() and abort() act on this duplicate, not on the cxn passed in.
        _cxn = cxn.duplicate(true);
        _auxiliaryConnections = null;
        _abortNewAuxiliaryConnections = false;
        _proute = route;
        _service = service;
        _args = args;
        _ops = ops;
        // nbInputs is only a capacity hint; zero leaves the list null until add() creates it.
        _ins = nbInputs == 0 ? null : new ArrayList<ServerClient.Input>(nbInputs);
    }

    public String service() {
        return _service;
    }

    protected ServerClient.Connection connection() {

        return _cxn;
    }

    public Locale locale() {

        return ServerClient.Connection.locale();
    }

    /**
     * Inputs without a store get the current storeForInputs, so setStoreForInputs must be called
     * before add() to affect them; later changes do not reach inputs already added.
     */
    public void add(ServerClient.Input in) {

        if (_ins == null) {
            _ins = new ArrayList<ServerClient.Input>();
        }
        _ins.add(in);
        if (in.store() == null) {
            in.setStore(_storeForInputs);
        }
    }

    /**
     * Closes without discarding and clears the field, so calling it again does nothing.
     */
    public void close() throws Throwable {
        if (_cxn != null) {
            _cxn.close(false);
            _cxn = null;
        }
    }

    /**
     * Auxiliary connections are aborted first; the finally still discards the main connection if
     * that step throws.
     */
    public void abort() throws Throwable {
        try {
            abortAllAuxiliaryConnections();
        } finally {
            if (_cxn != null) {
                _cxn.closeAndDiscard();
                _cxn = null;
            }
        }
    }

    public boolean background() {
        // Null options mean a foreground request.
        if (_ops == null)
            return false;
        return _ops.background();
    }

    /**
     * Deprecated: this returns a fixed 1, and the setters below ignore their arguments.
     */
    @Deprecated
    public static int defaultNumberConcurrentTransmissions() {
        return 1;
    }

    @Deprecated
    public static void setDefaultNumberConcurrentTransmissions(int nb) {
        /* do nothing */
    }

    @Deprecated
    public void setNumberConcurrentTransmissions(long nb) {
        /* do nothing */
    }

    @Deprecated
    public void setConcurrentBufferSize(int bs) {
        /* do nothing */
    }

    /**
     * Counts only inputs added through add(); inputs passed to execute are not included.
     */
    public boolean haveInputs() {
        if (ListUtil.isEmpty(_ins)) {
            return false;
        }
        return true;
    }

    public String storeForInputs() {
        return _storeForInputs;
    }

    public void setStoreForInputs(String store) {
        _storeForInputs = store;
    }

    public XmlDoc.Element execute() throws Throwable {
        return execute(null, null);
    }

    public XmlDoc.Element execute(List<ServerClient.Input> inputs) throws Throwable {
        return execute(inputs, null);
    }

    public XmlDoc.Element execute(List<ServerClient.Input> inputs, ServerClient.Output out) throws Throwable {
        return execute(inputs, out, this);
    }

    public XmlDoc.Element execute(List<ServerClient.Input> inputs, ServerClient.Output out,
            AuxiliaryConnectionListener auxcl) throws Throwable {
        // Inputs passed here are combined with those added through add(). Background mode takes
        // the upload path and does not use auxcl; otherwise auxcl, this request by default, is
        // told about auxiliary connections.
        List<ServerClient.Input> ins = ListUtil.add(inputs, _ins);
        if (background()) {
            return executePreSendInputs(ins, out);
        } else {
            return _cxn.executeMultiInput(_proute, _service, _args, ins, out,
                    _ops, auxcl);
        }
    }

    private XmlDoc.Element executePreSendInputs(List<ServerClient.Input> inputs,
            ServerClient.Output out) throws Throwable {
        /* pre-upload inputs */
        List<Long> tickets = null;
        // Each input is uploaded on its own, and its ticket is appended in order, so the
        // input-ticket elements follow the order of the inputs.
        if (!ListUtil.isEmpty(inputs)) {
            try {
                tickets = new ArrayList<Long>(inputs.size());
                for (ServerClient.Input in : inputs) {
                    XmlStringWriter w = new XmlStringWriter();
                    if (in.type() != null) {
                        w.add("type", in.type());
                    }
                    if (in.typeExt() != null) {
                        w.add("ext", in.typeExt());
                    }
                    if (in.store() != null) {
                        w.add("store", in.store());
                    }
                    w.add("complete", true);
                    XmlDoc.Element re = _cxn.execute(_proute,
                            "server.io.write", w.document(), in, null);
                    // Inputs are closed here and again in the finally block, so Input.close must
                    // tolerate repeated calls.
                    in.close();
                    long ticket = re.longValue("ticket");
                    tickets.add(ticket);
                }
            } finally {
                /* make sure the inputs are closed */
                for (ServerClient.Input in : inputs) {
                    // Runs even if an upload fails, so every input gets closed, whether or not it
                    // was uploaded.
                    in.close();
                }
            }
        }
        // tickets is null when there were no inputs, and no input-ticket elements are then
        // written.
        return executeWithInputs(out, tickets);
    }

    private XmlDoc.Element executeWithInputs(ServerClient.Output out,
            List<Long> tickets) throws Throwable {
        // Guards against reuse: the finally below nulls _cxn, as close() and abort() do.
        if (_cxn == null) {
            throw new Exception("Request has already been executed");
        }
        try {
            XmlStringWriter w = new XmlStringWriter();
            createServiceArguments(w, out, tickets);
            // The arguments still declare out.max() outputs, but in background no output consumer
            // is passed to the call.
            if (background()) {
                out = null;
            }
            XmlDoc.Element re = _cxn.execute(_proute, "service.execute", w.document(),
                    null, out);
            if (background()) {
                // Background callers get the whole service.execute reply rather than the
                // reply/response element.
                return re;
            } else {
                return re.element("reply/response");
            }
        } finally {
            // Runs on success and failure alike, so this path can only be taken once per request.
            _cxn.close(false);
            _cxn = null;
        }
    }

    /**
     * Example: service a.b with one output whose max is 1 and tickets 7 and 8 gives a service
     * element with name a.b and outputs 1 wrapping the args, then input-ticket 7 and input-ticket
     * 8.
     */
    protected void createServiceArguments(XmlWriter w,
            ServerClient.Output out, List<Long> tickets) throws Throwable {
        // A null output declares 0 outputs; otherwise the consumer's maximum is declared.
        String nbOut = out == null ? "0" : String.valueOf(out.max());
        w.push("service", new String[] { "name", _service, "outputs", nbOut });
        if (_args != null) {
            w.appValue(_args);
        }
        w.pop();
        if (!ListUtil.isEmpty(tickets)) {
            for (long ticket : tickets) {
                w.add("input-ticket", ticket);
            }
        }

        // background() is true only when _ops is non-null, so the _ops reads below never see null;
        // the key written may itself be null.
        if (background()) {
            w.add("background", new String[] { "retain",
                    String.valueOf(_ops.retainHours()), "key", _ops.key() },
                    true);
            if (_ops.description() != null) {
                w.add("description", _ops.description());
            }
            w.add("reply", "last");
        }
    }

    @Override
    public synchronized void registerAuxiliaryConnection(
            ServerClient.Connection acxn) throws Throwable {
        if (acxn == null) {
            return;
        }
        if (_auxiliaryConnections == null) {
            _auxiliaryConnections = new ArrayList<ServerClient.Connection>();
        }
        _auxiliaryConnections.add(acxn);
        if (_abortNewAuxiliaryConnections) {
            acxn.closeAndDiscard();
        }
    }

    @Override
    public synchronized void unregisterAuxiliaryConnection(
            ServerClient.Connection acxn) throws Throwable {
        // A null connection, or a list that is null or empty, makes this a no-op.
        if (acxn == null) {
            return;
        }
        if (CollectionUtil.isNotEmpty(_auxiliaryConnections)) {
            _auxiliaryConnections.remove(acxn);
        }
    }

    private synchronized void abortAllAuxiliaryConnections() throws Throwable {
        // The flag is set before the loop so connections registered later are discarded on
        // arrival; the list itself is not cleared.
        _abortNewAuxiliaryConnections = true;
        if (CollectionUtil.isNotEmpty(_auxiliaryConnections)) {
            for (ServerClient.Connection acxn : _auxiliaryConnections) {
                acxn.closeAndDiscard();
            }
        }
    }
}
