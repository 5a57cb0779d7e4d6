/*
 * Collects bytes written by a caller into pooled buffers and passes each full or flushed chunk to
 * a Channel as one piece of a message. All chunks of a message share one message id, which is
 * allocated on the first send. Each chunk also carries its byte offset within the message.
 * writeEndOfData, which close also runs, sends any remaining bytes and reports the total length to
 * the channel. It then resets the offset and id, so the next write starts a new message.
 */
package arc.io.reliable;

import arc.utils.BufferPool;

import java.io.IOException;
import java.io.OutputStream;

public class ChannelOutputStream
  extends OutputStream {
  private Channel _c;
  private BufferPool _bp;
  private BufferPool.Buffer _b;
  /**
   * -1 means no message id has been allocated yet for the current message.
   */
  private long _message = -1;
  /**
   * Running byte count of the current message; it becomes the offset of the next chunk sent.
   */
  private long _offset;
  /**
   * Fill position in _b; bytes before it are waiting to be sent.
   */
  private int _off;

  public ChannelOutputStream(
    Channel c
  ) {
    _c = c;
    _bp = c.bufferPool();
    _b = _bp.get(0);
  }

  public void write(
    int b
  ) throws IOException {
    _b.array()[_off++] = (byte) b;
    consumeIfBufferIsFull();
  }

  public void write(
    byte[] b,
    int    off,
    int    len
  ) throws IOException {
    int nb;
    for (int l = len;l > 0;l -= nb) {
      // Check what can be transfered into the current buffer.
      if ((nb = _b.capacity()-_off) > l) {
        nb = l;
      }
      // This branch is reached only when _b is empty and at least a full capacity is left, so the
      // copy is skipped. Example: capacity 8, _off 0, len 20 gives two direct sends of 8, then 4
      // bytes copied into _b.
      if (nb == _b.capacity()) {
        // Send a whole buffer's worth straight from the caller's array.
        consume(BufferPool.wrap(b),off,nb);
        off += nb;
      } else {
        // Copy the data into the intermediate buffer.
        System.arraycopy(b,off,_b.array(),_off,nb);
        off += nb;
        _off += nb;
      consumeIfBufferIsFull();
      }
    }
  }

  private void consumeIfBufferIsFull(
  ) throws IOException {
    if (_off == _b.length()) {
      consume(_b,0,_off);
      _b = _bp.get(0);
      _off = 0;
    }
  }

  public void flush(
  ) throws IOException {
    // This runs even when _off is 0, so flushing with nothing buffered still sends a zero-length
    // piece and allocates a message id if there is none.
    consume(_b,0,_off);
    _b = _bp.get(0);
    _off = 0;
    _c.flush();
  }

  private void consume(
    final BufferPool.Buffer b,
    int                     off,
    int                     len
  ) throws IOException {
    // The id is fixed on the first chunk and reused until writeEndOfData clears it.
    if (_message == -1) {
      _message = _c.allocateMessageId();
    }
    // The anonymous Data returns the pooled buffer to its pool when the channel discards the
    // piece.
    _c.send(
      new Data(
        _c.id(),_message,_offset,b.array(),off,len
      ) {
        public void discard(
        ) {
          b.discard();
        }
      }
    );
    // The offset is advanced only after send returns, so a send that throws leaves it unchanged.
    _offset += len;
  }

  public void writeEndOfData(
  ) throws IOException {
    if (_off > 0) {
      consume(_b,0,_off);
      _b = _bp.get(0);
      _off = 0;
    }
    // The end marker is sent only if bytes were counted for this message; with nothing sent, the
    // id and offset stay as they are.
    if (_offset > 0) {
      _c.writeEndOfData(_message,_offset);
      _offset = 0;
      _message = -1;
    }
  }

  public void close(
  ) throws IOException {
    writeEndOfData();
  }

}
