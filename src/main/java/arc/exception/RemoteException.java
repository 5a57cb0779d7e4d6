package arc.exception;

import arc.xml.XmlDoc;

import java.util.Collection;

/**
 * Describes an exception from another process. ThrowableUtil checks Throwables for it and prints
 * stack() instead of local frames.
 */
public interface RemoteException {
    /**
     * The fully-qualified java class name for the remote exception.
     */
    public String type();

    /** The super types of the remote exception */
    public Collection<String> superTypes();

    /**
     * A human-friendly message. May be null.
     */
    public String message();

    /**
     * The entire state of the exception.
     */
    public XmlDoc.Element state();

    /**
     * The remote stack trace.
     */
    public String stack();

    /**
     * The cause exception.
     */
    public RemoteException cause();

}
