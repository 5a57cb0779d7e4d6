package arc.identity;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

/**
 * Login method provider capabilities.
 * 
 */
public interface LoginMethod {

    /**
     * Kind of LoginIdentity this method checks; pairs with instantiateIdentity.
     */
    public LoginIdentity.Type identityType();

    public String name();

    public String label();

    public void setLabel(String label);

    public String description();

    /**
     * Validate the identity and return its properties.
     * 
     * @param identity
     * @param credentials
     * @return
     */
    public LoginIdentityProperties validate(LoginIdentity identity, XmlDoc.Element credentials) throws Throwable;

    public XmlDocDefinition configurationDefinition();

    public XmlDocDefinition identityDefinition();

    public String identityDescription();

    /**
     * Builds an identity of this method's type from saved XML.
     */
    public LoginIdentity instantiateIdentity(XmlDoc.Element e) throws Throwable;

    public boolean requiresDomain();
}
