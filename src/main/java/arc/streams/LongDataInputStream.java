package arc.streams;

import java.io.DataInputStream;

/**
 * A DataInputStream that keeps the long length and local-source queries of its LongInputStream.
 */
public class LongDataInputStream extends DataInputStream {
  private LongInputStream _in;

  public LongDataInputStream(LongInputStream in) {
    super(in);

    // Kept with its own type so the LongInputStream methods can be used
    _in = in;
  }

  public long           length() {return _in.length();}

  public boolean        isSourcedLocally() {
    return _in.isSourcedLocally();
  }
}
