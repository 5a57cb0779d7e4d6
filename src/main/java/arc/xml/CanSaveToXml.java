package arc.xml;

/**
 * An object that writes its state as XML.
 */
public interface CanSaveToXml {

    public void save(XmlWriter w) throws Throwable;
}
