/*
 * Carries the user name, e-mail addresses, free-form string properties and an optional expiry date
 * that describe a login identity. Properties are kept in a map that is created on the first set
 * and sorted by name; the other values are plain references, stored and returned as given.
 */
package arc.identity;

import arc.utils.CollectionUtil;
import arc.utils.MapUtil;
import arc.utils.StringUtil;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * This is a class that encapsulate the properties of a LoginIdentity, and is composed of:
 * <ul>
 * <li><i>unique</i> username</li>
 * <li>optional key/value pairs</li>
 * </ul>
 *
 */

@SuppressWarnings("serial")
public class LoginIdentityProperties {

    /**
     * The identity properties
     */
    private String _username = null;
    private Collection<String> _emails = null;
    private TreeMap<String, String> _properties = null;

    /**
     * set null = no expiry
     */
    private Date _dateOfExpiry;


    public LoginIdentityProperties() {

        _dateOfExpiry = null;
    }

    public boolean equals(Object o) {

        // Equality covers user name, e-mails and properties only; the expiry date takes no part.
        LoginIdentityProperties oa = (LoginIdentityProperties) o;

        /*
         * identity
         */
        if (!StringUtil.equals(_username, oa._username)) {
            return false;
        }
        if (!CollectionUtil.equals(_emails, oa._emails)) {
            return false;
        }
        /*
         * properties
         */
        if (!MapUtil.equals(_properties, oa._properties)) {
            return false;
        }
        return true;
    }

    public String username() {

        return _username;
    }


    public void setUsername(String username) {

        _username = username;
    }


    public Collection<String> email() {

        return _emails;
    }


    /**
     * The collection is kept by reference, not copied, so later changes by the caller show through
     * email().
     */
    public void setEmails(Collection<String> emails) {

        _emails = emails;
    }


    public Map<String, String> properties() {

        return _properties;
    }


    public void setProperty(String name, String value) {

        // Created lazily, so properties() returns null until the first set.
        if (_properties == null) {
            _properties = new TreeMap<String, String>();
        }
        _properties.put(name, value);
    }


    public boolean removeProperty(String name) {

        if (_properties == null) {
            return false;
        }
        // remove also yields null for a key mapped to null, so removing such a key reports false.
        if (_properties.remove(name) == null) {
            return false;
        }
        return true;
    }

    public void setDateOfExpiry(Date d) {

        _dateOfExpiry = d;
    }


    public Date dateOfExpiry() {

        return _dateOfExpiry;
    }
}
