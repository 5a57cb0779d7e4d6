// Stand-in for the remote data server, which can't be had here: one service call, with its arguments, data in and out, and reply.
package stubs.server;

import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * One service call as the stand-in runs it: the request, the caller's session, the data that came
 * with it, and the result or error that goes back.
 */
class Call {

    static class Input {
        final String type;
        final byte[] data;

        Input(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    static class Output {
        final String type;
        final byte[] data;

        Output(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * A failure reported to the client as an error reply of the given type.
     */
    static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final String type;

        Failure(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    String service;
    XmlDoc.Element args;
    List<Input> inputs;
    int outMax;
    Services.Session session;
    Tasks.Task task;
    /** The connection's own streams, for a protocol that runs before the reply. */
    java.io.InputStream rawIn;
    java.io.OutputStream rawOut;
    final XmlStringWriter w = new XmlStringWriter();
    private final List<Output> _outputs = new ArrayList<Output>();
    private Throwable _error;

    Call(String service, XmlDoc.Element args, List<Input> inputs, int outMax) {
        this.service = service;
        this.args = args;
        this.inputs = inputs;
        this.outMax = outMax;
    }

    String arg(String path) throws Throwable {
        return args == null ? null : args.value(path);
    }

    String arg(String path, String dflt) throws Throwable {
        String v = arg(path);
        return v == null ? dflt : v;
    }

    long longArg(String path) throws Throwable {
        String v = arg(path);
        if (v == null) {
            throw new Failure(Services.EX_INVALID_ARGUMENT, "Missing argument: " + path);
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw new Failure(Services.EX_INVALID_ARGUMENT, "Not a number for " + path + ": " + v);
        }
    }

    boolean booleanArg(String path, boolean dflt) throws Throwable {
        String v = arg(path);
        return v == null ? dflt : Boolean.parseBoolean(v.trim());
    }

    /**
     * Sends data back, if the caller accepts data.
     */
    void output(String type, byte[] data) {
        if (_outputs.size() < outMax) {
            _outputs.add(new Output(type, data));
        }
    }

    List<Output> outputs() {
        return _outputs;
    }

    void fail(Throwable t) {
        _error = t;
        _outputs.clear();
    }

    String replyDocument() throws Throwable {
        XmlStringWriter r = new XmlStringWriter();
        r.push("response");
        if (_error == null) {
            r.push("reply", new String[] { "type", "result" });
            r.push("result");
            r.appValue(w.document());
            r.pop();
        } else {
            r.push("reply", new String[] { "type", "error" });
            String type = _error instanceof Failure ? ((Failure) _error).type : _error.getClass().getName();
            r.add("error", type);
            r.add("message", String.valueOf(_error.getMessage()));
        }
        r.pop();
        r.pop();
        return r.document();
    }

}
