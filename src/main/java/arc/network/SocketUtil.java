package arc.network;

import java.io.InputStream;
import java.net.Socket;

public class SocketUtil {

  /**
   * Consumes any data still available on the socket and then closes it.
   */
  public static void consumeAnyDataAndClose(Socket s) throws Throwable {
    // Nothing to do for sockets that were never connected
    if (!s.isConnected()) {
      return;
    }

    // The TCP socket may already be closed, in which
    // case we are fine
    if (s.isClosed()) {
      return;
    }

    try {
      // Can't do anything with an input stream that
      // is already shutdown
      if (!s.isInputShutdown()) {
        // Otherwise, see if we actually have data availability
        InputStream is = null;
        try {
          is = s.getInputStream();
          // Only bytes already reported by available() are read, so the drain never waits for the
          // peer to send more.
          int available = is.available();
          if (available > 0) {
            // Consume the data
            byte[] data = new byte[4096];
            // Read until no more data is available, or a read fails
            while (available > 0) {
              if (skip(is, data, available)) {
                // Next available length check
                available = is.available();
              }
              else {
                // Input stream has ended or failed, stop reading
                break;
              }
            }
          }
        }
        catch (Throwable e) {
          // In the case that we are closing the socket in a way
          // that may cause an exception to be thrown
          // just ignore all of that, since all we want is the
          // socket closed for any immediate writing
          // *and* cleanup of any data that has been written so
          // we don't have any hanging data
        }
      }
    }
    finally {
      // Always close the socket
      s.close();
    }
  }

  /**
   * Reads and discards the given amount of bytes.
   * 
   * @return false if the stream ended or a read failed
   */
  private static boolean skip(InputStream is, byte[] data, int amount) {
    try {
      int nr;
      // Each read takes at most data.length bytes and may return fewer. Example: 10000 bytes with
      // 4096 take reads of up to 4096, 4096 and then 1808.
      for (int remain = amount; remain > 0; remain -= nr) {
        int skip = remain;
        if (skip > data.length) {
          skip = data.length;
        }
        nr = is.read(data, 0, skip);
        // If we read a negative value, then it means the socket has
        // been already shutdown externally
        if (nr < 0) {
          return false;
        }
      }
    }
    catch (Throwable t) {
      // immediately quit
      return false;
    }
    return true;
  }

}
