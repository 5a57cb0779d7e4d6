/*
 * Describes a platform user or group account: an identifier whose type is left to native code, a
 * domain name, an account name and one of three status codes. The static account and group methods
 * load the native library and then ask native code to build the instance from an id, so one class
 * serves both users and groups. Fields are set only by the constructor and there are no setters.
 */
package arc.platform;

public class SystemAccount {

  // ------------------------------------------------------------------------
  // Entries
  // ------------------------------------------------------------------------

  public static final int STATUS_ACTIVE   = 1;
  public static final int STATUS_DISABLED = 2;
  public static final int STATUS_DELETED  = 3;

  // ------------------------------------------------------------------------
  // Private Members
  // ------------------------------------------------------------------------

  private Object _id;
  private String _domainName;
  private String _accountName;
  private int    _status;

  // ------------------------------------------------------------------------
  // Constructor
  // ------------------------------------------------------------------------

  public SystemAccount(Object platformId, String domainName, String accountName, int status) {
    _id = platformId;
    _domainName = domainName;
    _accountName = accountName;
    _status = status;
  }

  // ------------------------------------------------------------------------
  // Public Methods
  // ------------------------------------------------------------------------

  public Object id() {
    return _id;
  }

  public String domainName() {
    return _domainName;
  }

  public String accountName() {
    return _accountName;
  }

  public int status() {
    return _status;
  }

  /**
   * Whether the library loaded is not checked, so a failed load surfaces as an
   * UnsatisfiedLinkError from the native lookup rather than a false result.
   */
  public static SystemAccount account(Object id) throws Throwable {
    Platform.initialize();
    return lookupAccountById(id);
  }

  /**
   * Same flow as account, but the native side resolves a group id; the result is still a
   * SystemAccount.
   */
  public static SystemAccount group(Object id) throws Throwable {
    Platform.initialize();
    return lookupGroupById(id);
  }

  // ------------------------------------------------------------------------
  // Private Methods
  // ------------------------------------------------------------------------

  private native static SystemAccount lookupAccountById(Object id);

  private native static SystemAccount lookupGroupById(Object id);

}
