/*
 * An exception type in arc.io whose constructors only pass the message and cause to
 * NoSpaceException.
 */
package arc.io;

import arc.exception.NoSpaceException;

public class ExNoSpace extends NoSpaceException {

  public ExNoSpace() {
    super();
  }

  public ExNoSpace(String info) {
    super(info);
  }

  public ExNoSpace(String info, Throwable t) {
    super(info, t);
  }

}
