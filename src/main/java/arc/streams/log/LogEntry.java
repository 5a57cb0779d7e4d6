/*
 * Mutable holder for the fields of one structured log record. It is filled through setters and
 * read by Log.createMessage, which writes each non-null field as a comma-separated column. The
 * type is one of Log's TYPE_ codes and defaults to 0, the authentication code, if never set.
 */
package arc.streams.log;

import java.util.Date;

public class LogEntry {

    public int getType() { return _type; }

    public void setType(int type) { _type = type; }

    public String getException() { return _exception; }

    public void setException(String exception) { _exception = exception; }

    /**
     * Origin, context, schema, user, user id, service name and exec time are written unquoted, so
     * a comma inside any of them splits the column. Request, args, server response and exception
     * are quoted.
     */
    public String getOrigin() { return _origin; }

    public void setOrigin(String origin) { _origin = origin; }

    public String context() { return _context; }

    public void setContext(String context) { _context = context; }

    public String getUser() { return _user; }

    public void setUser(String user) { _user = user; }

    public String getUserId() { return _userId; }

    public void setUserId(String userId) { _userId = userId; }

    public String getServiceName() { return _serviceName; }

    public void setServiceName(String serviceName) { _serviceName = serviceName; }

    public String getArgs() { return _args; }

    public void setArgs(String args) { _args = args; }

    public String getServerResponse() { return _serverResponse; }

    public void setServerResponse(String serverResponse) { _serverResponse = serverResponse; }

    public String getExecTime() { return _execTime; }

    public void setExecTime(String execTime) { _execTime = execTime; }

    public String getMessage() { return _message; }

    public void setMessage(String message) { _message = message; }

    public String getSchema() { return _schema; }

    public void setSchema(String schema) { _schema = schema; }

    public String getRequest() { return _request; }

    public void setRequest(String request) { _request = request; }

    /**
     * These two fields have no accessors. Log stamps the current thread and time when it formats
     * the record.
     */
    private String _thread;
    private Date _timestamp;
    private int _type;
    private String _exception;
    private String _origin;
    private String _context;
    private String _user;
    private String _userId;
    private String _serviceName;
    private String _args;
    private String _serverResponse;
    private String _execTime;
    private String _schema;
    private String _message;
    private String _request;
}
