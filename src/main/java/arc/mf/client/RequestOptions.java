/*
 * Mutable bundle of per-request options: background mode with its key, description and retention
 * hours, plus optional abort, status and sequence handlers. A new instance is foreground, retains
 * for 24 hours, has no key, description or handlers, and a status wait time of 1000.
 */
package arc.mf.client;

import arc.utils.AbortableOperationHandler;

public class RequestOptions {
    public static final int DEFAULT_RETAIN_HOURS = 24;
    public static final int DEFAULT_STATUS_WAIT_TIME = 1000;
    private boolean _background;
    private String _key;
    private String _description;
    private int _retainHours;
    private AbortableOperationHandler _ah;
    private ServiceStatusHandler _sh;
    private ServiceSequenceListener _sl;
    private int _statusWaitTime;

    public RequestOptions() {
        _background = false;
        _key = null;
        _description = null;
        _retainHours = DEFAULT_RETAIN_HOURS;
        _ah = null;
        _sh = null;
        _sl = null;
        _statusWaitTime = DEFAULT_STATUS_WAIT_TIME;
    }

    public boolean background() {
        return _background;
    }

    public void setBackground(boolean background) {
        _background = background;
    }

    public String key() {
        return _key;
    }

    public void setKey(String key) {
        _key = key;
    }

    public AbortableOperationHandler abortHandler() {
        return _ah;
    }

    public void setAbortHandler(AbortableOperationHandler ah) {
        _ah = ah;
    }

    public ServiceStatusHandler statusHandler() {
        return _sh;
    }

    public int statusWaitTime() {
        return _statusWaitTime;
    }

    /**
     * The handler and its wait time are always set together, so passing a null handler still
     * overwrites the wait time.
     */
    public void setStatusHandler(ServiceStatusHandler sh, int waitTime) {
        _sh = sh;
        _statusWaitTime = waitTime;
    }
    
    public ServiceSequenceListener sequenceListener() {
        return _sl;
    }

    public void setSequenceListener(ServiceSequenceListener sl) {
        _sl = sl;
    }

    public String description() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public int retainHours() {
        return _retainHours;
    }

    /**
     * No range check is made; zero or negative hours are stored as given and later written into
     * the background request arguments.
     */
    public void setRetainHours(int hours) {
        _retainHours = hours;
    }

    /**
     * Always true, and no setter changes it.
     */
    public boolean determineSupportedFeatures() {
        return true;
    }
}
