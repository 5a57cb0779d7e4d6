/*
 * An IOException with a message and an optional cause, used to signal a failure that cannot be
 * recovered from.
 */
package arc.io.reliable;

import java.io.IOException;

public class ExNonRecoverableFailure
  extends IOException
{

  public ExNonRecoverableFailure(
    String msg
  ) {
    super(msg);
  }

  public ExNonRecoverableFailure(
    String    msg,
    Throwable t
  ) {
    super(msg,t);
  }

}
