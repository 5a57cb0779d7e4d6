/*
 * Reports that an object cannot be changed because it is locked. It keeps the object type, object,
 * holder, scope, lock type and expiry for callers and for XML output. The constructor builds the
 * message from these values before storing them. save writes them as object, who and scope
 * elements, then a lock element holding type and, when set, expiry.
 */
package arc.exception;

import arc.xml.CanSaveToXml;
import arc.xml.XmlWriter;

import java.util.Date;

public class LockedException extends Throwable implements CanSaveToXml {

    private String _objectType;

    private String _object;

    private String _who;

    private String _scope;

    private String _lockType;

    private Date _expiry;

    public LockedException(String objectType, String object, String who, String scope, String lockType,
            Date expiry) {

        super(message(objectType, object, who, scope, lockType, expiry));
        _objectType = objectType;
        _object = object;
        _who = who;
        _scope = scope;
        _lockType = lockType;
        _expiry = expiry;
    }

    private static String message(String objectType, String object, String who, String scope, String lockType,
            Date expiry) {

        String msg = "Not able to update/edit because " + objectType + " " + object + " is locked (" + lockType
                + ") by " + who;
        // Scope is appended after a comma only when it is non-null. Expiry never appears in the
        // message text.
        if (scope != null) {
            msg += ", " + scope;
        }
        return msg;
    }

    public String objectType() {
        return _objectType;
    }

    public String object() {
        return _object;
    }

    public String who() {
        return _who;
    }

    public String scope() {
        return _scope;
    }

    public String lockType() {
        return _lockType;
    }

    public Date expiry() {
        return _expiry;
    }

    @Override
    public void save(XmlWriter w) throws Throwable {
        w.add("object", new String[] { "type", _objectType }, _object);
        w.add("who", _who);
        w.add("scope", _scope);
        w.push("lock");
        w.add("type", _lockType);
        if (_expiry != null) {
            w.add("expiry", _expiry);
        }
        w.pop();
    }
}
