package arc.network.udp;

import arc.utils.BufferPool;

import java.io.OutputStream;

/**
 * Writes each packet's payload to a stream and closes that stream on termination.
 */
public class ChannelOutputConsumer implements ChannelConsumer {

    private OutputStream _os;

    public ChannelOutputConsumer(OutputStream os) {
        _os = os;
    }

    public void consume(BufferPool.Buffer b) throws Throwable {
        try {
            // Write the data to the stream
            _os.write(b.array(), 0, b.length());
        } finally {
            // No matter what happens release the
            // buffer
            b.discard();
        }
    }

    public void terminated() throws Throwable {
        if (_os != null) {
            _os.close();
            _os = null;
        }
    }
}
