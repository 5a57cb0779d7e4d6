package arc.network.parallel.channel;

import arc.io.DataIo;
import arc.io.NetworkDataBuffer;
import arc.network.parallel.NetworkConfiguration;
import arc.network.parallel.NetworkConnection;
import arc.network.parallel.buffer.DataBufferPool;
import arc.network.parallel.packet.NetworkPacket;
import arc.network.parallel.packet.NetworkPacketReceiver;
import arc.network.parallel.packet.NetworkPacketSender;
import arc.network.parallel.packet.NetworkPacketTransmitSequence;
import arc.network.parallel.queue.TransmitQueue;
import arc.streams.LongInputStream;
import arc.streams.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Provides a means of transmitting packets asynchronously on a set of
 * network channels. Note that threads blocking on network transmission
 * of a channel will only block the sending thread but no other data
 * will be transmitted until there is further space available. 
 */
public class NetworkChannelAdaptor
    implements NetworkChannelMonitor, NetworkPacketSender,
    NetworkPacketReceiver {
    /**
     * The configuration.
     */
    private NetworkConfiguration _cfg;

    /**
     * Network packet receiver used for ack packets
     */
    private NetworkPacketReceiver _r;

    /**
     * The error that terminated building the transmitters
     */
    private Throwable _error;

    /**
     * The transmit queue used for sending packets to the senders
     */
    private TransmitQueue _tq;

    /**
     * The actual stream used for control data
     */
    private NetworkChannel _cc;

    /**
     * List of transmitters still running. If this ends up
     * empty, it is expected that the application will handle
     * appropriately.
     */
    private LinkedList<NetworkChannelSender> _tss;

    /**
     * The list of receivers that are still running.
     */
    private LinkedList<NetworkChannelReceiver> _trs;

    /**
     * Buffers allocated for receiver threads for actual data packets
     */
    private DataBufferPool _bp;

    /**
     * If set, no more transmitters or receivers can
     * be started
     */
    private boolean _terminated;

    /**
     * Byte buffer for writing data
     */
    private byte[] _data;

    /**
     * Byte buffer for requests
     */
    private byte[] _ndata;

    public NetworkChannelAdaptor(NetworkConfiguration cfg,
        NetworkPacketReceiver r) {
        // _data is used for control request and response headers, _ndata for the payload of close
        // requests. Both are used only under the adaptor lock, through openStream() and close().
        _data = new byte[64];
        _ndata = new byte[64];

        _cfg = cfg;
        _r = r;

        // Construct the needed variables
        _tss = new LinkedList<NetworkChannelSender>();
        _trs = new LinkedList<NetworkChannelReceiver>();
        // One shared queue feeds every sender, so packets go out on whichever channel is free.
        _tq = new TransmitQueue(cfg.maxTransmitQueueLength());
        _bp = new DataBufferPool(cfg.bufferSize(), cfg.maxNbBuffers());
    }

    /**
     * Returns the number of currently open channels
     *
     * @return As above
     */
    public synchronized int numberOfChannels() {
        return _tss.size();
    }

    /**
     * Returns the current size of the transmit queue
     *
     * @return As above
     */
    public int transmitQueueSize() {
        return _tq.size();
    }

    /**
     * Adds a control channel associated with this adaptor.
     * This will be used for stream management functions such
     * as closing connections etc.
     *
     * @param nc The connection to use
     */
    protected synchronized void setControlChannel(NetworkChannel nc)
        throws IOException {
        // Ensure terminated is not set
        if (_terminated) {
            // Once the adaptor has terminated, the channel is silently ignored.
            return;
        }
        _cc = nc;
    }

    /**
     * Adds a network channel to this adaptor. From this point on data
     * can be written on the connection associated with this network 
     * channel.
     *
     * @param nc The connection that is to be used for transmitting data
     */
    protected synchronized void addDataChannel(NetworkChannel nc)
        throws IOException {
        // Ensure terminated is not set
        if (_terminated) {
            // Each data channel gets a sender thread draining the shared queue and a receiver
            // thread for acks. The channel itself acts as the ack sender, and this adaptor as the
            // packet receiver.
            return;
        }

        // Build a sender
        NetworkChannelSender ts = new NetworkChannelSender(this, _tq, nc);
        _tss.add(ts);
        Thread t = new Thread(ts, "Network packet transmitter: sender");
        t.start();

        // Now, the receiver that is bundled with the sender
        NetworkChannelReceiver tr = new NetworkChannelReceiver(this,
            nc, _bp, nc, this);
        // The threads start while the adaptor lock is held, so anything they call back into that
        // is synchronized waits until this method returns.
        _trs.add(tr);
        t = new Thread(tr, "Network packet transmitter: receiver");
        t.start();
    }

    /**
     * Returns a unique stream id
     *
     * @return As above
     */
    private long allocateUniqueStreamId()
        throws IOException {
        // Opens a control connection for management of the stream
        return openStream(null);
    }

    /**
     * Sends the contents of the given stream across the
     * network. The stream will written in chunks across
     * all available channels. This call will block until
     * the stream has been completely rendered and acknowledged
     * by the receiver.
     *
     * A new stream id will be automatically allocated for this
     * data stream.
     *
     * @param is The input stream to render on this connection
     * @return The size of the stream written
     */
    public long send(LongInputStream is)
        throws IOException {
        // Generate a new stream identifier for this
        return send(allocateUniqueStreamId(), is, _cfg.defaultPriority());
    }

    /**
     * Similar to send but uses the given stream identifier
     *
     * @param streamId The stream we are associating with
     * @param is The input stream of data
     */
    public long send(long streamId, LongInputStream is)
        throws IOException {
        // streamId is the caller's choice and is not checked for clashes.
        return send(streamId, is, _cfg.defaultPriority());
    }

    /**
     * Sends the contents of the given stream across the
     * network. The stream will written in chunks across
     * all available channels. This call will block until
     * the stream has been completely rendered and acknowledged
     * by the receiver.
     *
     * A new stream id will be automatically allocated for this
     * data stream.
     *
     * @param is The input stream to render on this connection
     * @param priority The priority to assign to the stream contents.
     * @return The size of the stream written
     */
    public long send(
        LongInputStream is, int priority)
        throws IOException {
        // Generate a new stream identifier for this
        return send(allocateUniqueStreamId(), is, priority);
    }

    /**
     * Similar to the other
     *
     * @param streamId The stream we are associating with
     * @param is The stream object used to track the renders
     * @param priority The priority associated with the stream contents
     */
    public long send(
        long streamId, LongInputStream is, int priority)
        throws IOException {
        // We'll send while we get data
        NetworkPacketTransmitSequence ts = new NetworkPacketTransmitSequence(
            this, _bp);

        // Send until we get no more data.
        long offset = 0;
        // A chunk is at most bufferSize bytes. For example, a 2.5 MiB stream with the 1 MiB
        // default goes out as chunks at offsets 0, 1048576 and 2097152.
        boolean transmitting = true;
        while (transmitting) {
            // Allocate a new buffer
            byte[] data = _bp.allocate();

            // Write it across the stream
            int size = StreamUtil.readToLength(is, data, 0, data.length);

            // Anything at all?
            if (size == -1) {
                // Return to the buffer pool
                _bp.deallocate(data);
                // End of stream: the unused buffer goes back to the pool.
                break;
            }

            // Write the packet now
            ts.transmit(streamId, offset, priority, size, data);

            // Advance the offset pointer
            offset += size;
        }

        // An empty stream is closed at once, without waiting on the sequence, and 0 is returned.
        if (offset == 0) {
            // Close the stream
            close(streamId);

            return offset;
        }

        // OK, we need to now complete this mofo
        long written = ts.waitToComplete(this);

        // Close the stream
        close(streamId);

        return written;
    }

    /**
     * Invoked when a transmitter has finished
     *
     * @param tt The transmitter
     */
    protected void terminated(NetworkChannelSender tt) {
        // _error holds only the latest termination reason. A clean termination sets it back to
        // null.
        terminated(tt, null);
    }

    /**
     * Invoked when a transmitter has finished
     *
     * @param tt The transmitter
     * @param error The error (set if error occurred)
     */
    public synchronized void terminated(
        NetworkChannelSender tt, Throwable error) {
        // Kill this one
        _tss.remove(tt);

        // Track any error that occurred
        _error = error;

        // Notify anybody waiting for this
        notifyAll();
    }

    /**
     * Invoked when a receiver has finished
     *
     * @param tt The receiver that has finished
     */
    protected void terminated(NetworkChannelReceiver tt) {
        terminated(tt, null);
    }

    /**
     * Invoked when a receiver has finished
     *
     * @param tt The receiver that has finished
     * @param error Set if error was set
     */
    public synchronized void terminated(
        NetworkChannelReceiver tt, Throwable error) {
        // Kill this one
        _trs.remove(tt);
        // The error overwrites any earlier one and can be null.
        _error = error;

        // Notify anybody waiting for this
        notifyAll();
    }

    /**
     * Invoked when a packet is received general routing
     *
     * @param streamId The associated stream id
     * @param np The packet
     */
    public void receive(long streamId, NetworkPacket np) throws IOException {
        _r.receive(streamId, np);
    }

    /**
     * Sends a request control packet. A request is sent with the
     * given type and a response is expected with the same type. The
     * data portion of the request is written if the buffer is not
     * null. The data portion of the response is read and returns as
     * the return value.
     *
     * @param type The type
     * @param db The optional data segment in the request
     * @return The data portion of the response packet
     */
    private NetworkDataBuffer sendControlRequest(
        byte type, NetworkDataBuffer db)
        throws IOException {
        // Wait to become open
        boolean remoteError = false;
        // Up to 10 attempts, 100 ms apart. Transport failures reset the control channel and try
        // again; an error response from the remote side is thrown at once.
        int numberRemain = 10;
        while (numberRemain > 0) {
            try {
                NetworkConnection nc = _cc.open();
                InputStream is = nc.input();
                OutputStream os = nc.output();

                // Write out the request control packet
                int bidx = 0;
                // Request header: 1, type, 4-byte data length (0 when there is no data), then the
                // data bytes.
                DataIo.writeByte(_data, bidx, (byte) 1);
                bidx++;
                DataIo.writeByte(_data, bidx, type);
                bidx++;
                if (db == null) {
                    DataIo.writeInt(_data, bidx, 0);
                    bidx += 4;
                } else {
                    DataIo.writeInt(_data, bidx, db.position());
                    bidx += 4;
                }

                // Transmit the data
                os.write(_data, 0, bidx);
                if (db != null) {
                    os.write(db.data(), 0, db.position());
                }
                os.flush();

                // Read in the response
                StreamUtil.readFully(is, _data, 0, 6);

                // Decode the response; 2 marks a response packet
                bidx = 0;
                // Response header is 6 bytes: 2, type, 4-byte length.
                byte crtype = DataIo.readByte(_data, bidx);
                bidx++;
                if (crtype != 2) {
                    throw new IOException("Unexpected data in control stream");
                }

                // Either the request type or 3 for an error response
                byte rtype = DataIo.readByte(_data, bidx);
                bidx++;
                if (rtype != type && rtype != 3) {
                    throw new IOException("Unexpected data in control stream");
                }

                // Is data expected too?
                int rlen = DataIo.readInt(_data, bidx);
                bidx += 4;
                if (rlen == 0) {
                    return null;
                }
                // Response lengths are capped at bufferSize. Anything larger or negative is
                // treated as a corrupt stream and leads to a retry.
                if (rlen < 0 || rlen > _cfg.bufferSize()) {
                    throw new IOException("Unexpected data in control stream");
                }

                // Read the rest of the data
                if (db == null) {
                    db = new NetworkDataBuffer(rlen);
                } else {
                    // A caller's buffer is reused for the response, so its request contents are
                    // overwritten.
                    db.ensure(rlen);
                    db.setPosition(0);
                }
                StreamUtil.readFully(is, db.data(), 0, rlen);

                if (rtype == 3) {
                    // Set before the throw so that the catch passes it on instead of retrying.
                    remoteError = true;
                    String err = db.getString();
                    throw new IOException(err);
                }

                // Here we go
                return db;
            } catch (Throwable t) {
                if (remoteError) {
                    // Error response
                    throw t;
                }

                // Close out this connection
                try {
                    _cc.close();
                } catch (Throwable t2) {
                }

                numberRemain--;
                if (numberRemain > 0) {
                    // Ensure a wait for next connection
                    try {
                        Thread.sleep(100);
                    } catch (Throwable t3) {
                    }
                }
            }
        }

        // Returned when all attempts fail, which callers cannot tell apart from an empty response.
        // openStream turns it into an IOException; close ignores it.
        return null;
    }

    /**
     * Opens an additional stream for data transmission
     *
     * @param db The optional additional data to associate with the open
     * @return The identifier of the stream. Note that this may not be
     * unique. If the identifier clashes with another stream id then
     * no error is generated.
     */
    public synchronized long openStream(NetworkDataBuffer db)
        throws IOException {
        // Write data out; request type 1 opens a stream
        db = sendControlRequest((byte) 1, db);
        // An open must return a stream id. The id is read from the start of the response data.
        if (db == null) {
            throw new IOException("Expected stream ID to be returned");
        }
        return db.getLong();
    }

    /**
     * Invoke to close the given stream. Note that this is relative to
     * the calling object, not the underlying communication channel.
     * Therefore, it is possible for a stream to be closed from one side
     * of the client but data from the server continues to be written
     * to subsequent calls of read.
     *
     * @param id The id as above
     */
    public synchronized void close(long id)
        throws IOException {
        // Simply write out the op code and the stream id
        NetworkDataBuffer db = new NetworkDataBuffer(_ndata);
        // The buffer wraps the shared _ndata array, so this relies on the method lock.
        db.putLong(id);

        // Send the request; request type 2 closes a stream
        sendControlRequest((byte) 2, db);
    }

    /**
     * Invoked when a packet has been sent by a channel
     *
     * @param streamId The associated stream identifier
     * @param offset The start offset
     * @param size The number of bytes sent
     */
    public void sent(long streamId, long offset, int size) {
        // No action required on the sending side.
    }

    /**
     * Send a command onto the transmit queue
     *
     * @param np The packet to transmit
     */
    public void send(NetworkPacket np)
        throws IOException {
        _tq.transmit(np);
    }

    /**
     * Determines if ths has been terminated
     *
     * @return True if terminated
     */
    protected synchronized boolean terminated() {
        return _terminated;
    }

    /**
     * Run down this instance
     */
    public synchronized void terminate() {
        // Immediately stop; everyone else is watching this one
        _terminated = true;

        // Run down the transmitters
        for (NetworkChannelSender s : _tss) {
            // Each sender's terminate() terminates the shared queue, so stopping one sender stops
            // them all.
            s.terminate();
        }

        // Run down the receivers
        for (NetworkChannelReceiver r : _trs) {
            // Receivers close their channel, which makes their blocked read fail and the thread
            // exit.
            r.terminate();
        }
    }
}
