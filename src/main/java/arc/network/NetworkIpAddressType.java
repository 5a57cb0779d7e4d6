/*
 * Describes a data type for IP addresses. Text is checked with NetworkAddress.isValid and turned
 * into a HierarchicalId with NetworkAddress.parseToId, while stored values are printed through
 * their own toString. The type holds no state, so newInstance and singleValueType return this
 * object and DEFAULT can be shared.
 */
package arc.network;

import arc.dtype.DataType;
import arc.dtype.HierarchicalId;
import arc.dtype.StringType;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.util.Collection;

public class NetworkIpAddressType extends DataType {
  public static final NetworkIpAddressType DEFAULT = new NetworkIpAddressType();

  public static final int TYPE =20;
  
  @Override
  public boolean equals(DataType dt) {
    if (!super.equals(dt)) {
      return false;
    }
    return true;
  }

  @Override
  public String[] attributes() {
    return null;
  }

  @Override
  public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults)
      throws Throwable {
  }

  @Override
  public DataType newInstance() {
    return this;
  }

  @Override
  public DataType singleValueType() {
    return this;
  }

  @Override
  public String toString(Object o) throws Throwable {
    return o.toString();
  }

  @Override
  public int type() {
    return TYPE;
  }

  @Override
  public String typeName() {
    return name();
  }
  
  public static String name() {
    return "network-ip-address";
  }

  /**
   * Malformed text gives false here instead of an exception, because isValid catches the parse
   * errors.
   */
  @Override
  public boolean valid(String v) {
    return NetworkAddress.isValid(v);
  }

  @Override
  public String validDefinition() {
    return "An IPv4 address of the form N.N.N.N or an IPv6 address of the form N:N:N:N:N:N:N:N";
  }

  @Override
  public Object value(Object v) throws Throwable {
    if (v instanceof HierarchicalId) {
      return v;
    }
    return NetworkAddress.parseToId(v.toString());
  }

  @Override
  public Collection attributeDefs() {
    return null;
  }
  
  @Override
  public DataType indexValueType() throws Throwable {
    return StringType.DEFAULT;
  }

  @Override
  public Class nativeObjectType() {
    return HierarchicalId.class;
  }

}
