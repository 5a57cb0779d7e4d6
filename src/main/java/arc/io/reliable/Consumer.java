/*
 * Sending half of a transport. Pieces go out through send, end-of-message markers through
 * writeEndOfData, and acknowledgements come back through the handler set here. The outstanding
 * methods report pieces that have been sent but not yet acknowledged.
 */
package arc.io.reliable;

import java.io.IOException;
import java.util.List;

public interface Consumer {

  boolean connected(
  );

  void setDataAcknowledgeHandler(
    DataAcknowledgeHandler ah
  );

  int numberOutstanding(
  );

  List<Data> outstanding(
  );

  long maxSentOffset(
    long m
  );

  boolean send(
    Log  log,
    Data d
  ) throws IOException;

  void waitToDrain(
    Log  log,
    long c,
    long m,
    long o
  ) throws IOException;

  void writeEndOfData(
    Log  log,
    long channel,
    long message,
    long offset
  ) throws IOException;

  void writeError(
    Throwable t
  );

  void flush(
  ) throws IOException;

  void disconnect(
    Log log
  ) throws IOException;

}
