/*
 * Reads a framed packet stream, one type byte followed by a type-specific body, and dispatches
 * control and data packets to a NetworkPacketReceiver and data acks to a NetworkPacketSender.
 * Control opens and closes are answered with a response frame and data packets with an ack frame,
 * both written to the given output stream. Payloads pass through DataBufferPool buffers, and data
 * packets are split into pool-buffer sized pieces before the receiver sees them. The 64-byte _data
 * scratch array is shared by every read and write, so one instance must not run process on two
 * threads at once.
 */
package arc.network.parallel.packet;

import arc.exception.ThrowableUtil;
import arc.io.DataIo;
import arc.io.NetworkDataBuffer;
import arc.network.parallel.buffer.DataBufferPool;
import arc.streams.StreamUtil;
import arc.streams.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NetworkPacketProcessor {
    /**
     * Scratch array for every header read and written; the largest used is 24 bytes.
     */
    private byte[] _data;
    /**
     * Backing array for a reply payload when the request carried none, and for error text.
     */
    private byte[] _ndata;
    private DataBufferPool _bp;
    
    public NetworkPacketProcessor(DataBufferPool bp) {
        _data = new byte[64];        
        _ndata = new byte[64];
        _bp = bp;
    }
    
    /**
     * running is never cleared, so the loop ends only when an exception is thrown out of a read or
     * a handler.
     */
    public void process(InputStream is,OutputStream os,NetworkPacketSender s,NetworkPacketReceiver r) throws Throwable {
        byte type;
        boolean running = true;
        
        while(running) {
            //read packet type
            StreamUtil.readFully(is,_data,0,1);
            type = DataIo.readByte(_data,0);
            
            switch(type) {
                case NetworkPacket.TYPE_CONTROL_PACKET: {
                    this.processControlPacket(is,os,r);
                	break;
                }
                case NetworkPacket.TYPE_DATA_PACKET: {
                    this.processDataPacket(is,os,r);
                	break;
                }
                case NetworkPacket.TYPE_DATA_PACKET_ACK: {
                    this.processACK(is,s);
                	break;
                }
                // Any other type byte, including a control response, is only printed; the next
                // byte is then read as a fresh type.
                default: {
                	System.out.println("Unknown packet type found: " + type);
                }
            }
        }
    }
    
    /**
     * Body layout is a control-type byte, an int payload length, then that many payload bytes.
     * Replies are a six-byte header (response type, control type, int length) followed by the
     * payload: the stream id as a long for open and close, or the error text.
     */
    private void processControlPacket(InputStream is,OutputStream os,NetworkPacketReceiver r) throws Throwable {
        NetworkDataBuffer db;
        int bidx;
        int type,length;
        long sid;
        
        StreamUtil.readFully(is,_data,0,NetworkPacket.SEND_CONTROL_HEADER_SIZE);
        type = DataIo.readByte(_data,0);
        length = DataIo.readInt(_data,1);
        
        try {
            db = null;
            // A zero or negative length leaves db null, so open passes null to the receiver and
            // the reply falls back to _ndata.
            if(length > 0) {
                db = new NetworkDataBuffer(this.readPayload(is,length));
            }
            
            // Control types other than open and close fall through this switch and get no reply.
            switch(type) {
                case NetworkPacket.CONTROL_TYPE_OPEN: {
                	sid = r.openStream(db);
                	
                    bidx = 0;
                	DataIo.writeByte(_data,bidx,NetworkPacket.TYPE_CONTROL_PACKET_RESPONSE);
                	bidx += 1;
                	DataIo.writeByte(_data,bidx,NetworkPacket.CONTROL_TYPE_OPEN);
                	bidx += 1;

                	if(db == null) {
                        //we need an extra buffer to send the sid
                        db = new NetworkDataBuffer(_ndata);
                	}
                	// When the request buffer is reused, rewinding to 0 lets putLong overwrite its
                	// start, and position then gives the 8-byte reply length.
                	db.setPosition(0);
                	db.putLong(sid);

                    DataIo.writeInt(_data,bidx,db.position());
                    bidx += 4;
                	
                	os.write(_data,0,bidx);
                	os.write(db.data(),0,db.position());
                	os.flush();
                    break;
                }
                case NetworkPacket.CONTROL_TYPE_CLOSE: {
                	// The stream id to close is the first long of the request payload.
                	sid = db.getLong();
                	
                	r.close(sid);
                	
                    bidx = 0;
                	DataIo.writeByte(_data,bidx,NetworkPacket.TYPE_CONTROL_PACKET_RESPONSE);
                	bidx += 1;
                	DataIo.writeByte(_data,bidx,NetworkPacket.CONTROL_TYPE_CLOSE);
                	bidx += 1;

                	if(db == null) {
                        //we need an extra buffer to send the sid
                        db = new NetworkDataBuffer(_ndata);
                	}
                	db.setPosition(0);
                	db.putLong(sid);

                    DataIo.writeInt(_data,bidx,db.position());
                    bidx += 4;
                	
                	os.write(_data,0,bidx);
                	os.write(db.data(),0,db.position());
                	os.flush();
                    break;
                }
            }
        }
        catch(Throwable t) {
            String err = ThrowableUtil.stackTrace(t);
            System.out.println(Log.createMessage(1,"packet-processor-control",err));
            
            DataIo.writeByte(_data,0,NetworkPacket.TYPE_CONTROL_PACKET_RESPONSE);
            DataIo.writeByte(_data,1,NetworkPacket.CONTROL_TYPE_ERROR);
            
            //we need an extra buffer to send the error
            db = new NetworkDataBuffer(_ndata);
            db.put(err);
            DataIo.writeInt(_data,2,db.position());
            
            os.write(_data,0,6);
            os.write(db.data(),0,db.position());
            os.flush();
        }
    }
    
    /**
     * Reads exactly length bytes into a fresh array, at most one pool buffer at a time, and
     * returns the pool buffer in finally even if a read fails. With 4096-byte buffers, a length of
     * 10000 is read as 4096, 4096 and 1808.
     */
    private byte[] readPayload(InputStream is,int length) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] chunk = _bp.allocate();
        try {
            int remain = length;
            while(remain > 0) {
                int n = Math.min(remain,chunk.length);
                StreamUtil.readFully(is,chunk,0,n);
                bos.write(chunk,0,n);
                remain -= n;
            }
        }
        finally {
            _bp.deallocate(chunk);
        }
        return bos.toByteArray();
    }
    
    /**
     * The header holds stream id, offset, priority and size. The payload is handed over in pieces,
     * each in its own pool buffer and packet with its own offset, and one ack covering the whole
     * size is sent only after every piece is accepted.
     */
    private void processDataPacket(InputStream is,OutputStream os,NetworkPacketReceiver r) throws Throwable {
        byte[] data;
        int size,remain,chunk;
        long off;
        long id,offset;
        int priority;
        NetworkPacket p;

        //read packet headers
        StreamUtil.readFully(is,_data,0,NetworkPacket.SEND_DATA_HEADER_SIZE);
        id = DataIo.readLong(_data,0);
        offset = DataIo.readLong(_data,8);
        priority = DataIo.readInt(_data,16);
        size = DataIo.readInt(_data,20);
        
        off = offset;
        remain = size;
        while(remain > 0) {
            //grab a buffer
            data = _bp.allocate();
            
            // Pieces are capped at the pool buffer length: size 10000 with 4096-byte buffers gives
            // pieces of 4096, 4096 and 1808 bytes at offset, offset+4096 and offset+8192.
            chunk = remain;
            if(chunk > data.length) chunk = data.length;
            
            //read at most one pool buffer's worth of payload
            StreamUtil.readFully(is,data,0,chunk);
            
            p = new NetworkPacket(id,off,priority,chunk,data,_bp);
            try {
                //get receiver to accept packet
                this.receiveDataPacket(id,p,r);
            }
            finally {
                // discard returns the buffer to the pool unless the receiver has taken it with
                // releaseData, which moves ownership to the receiver.
                p.discard();
            }
            
            remain -= chunk;
            off += chunk;
        }
        
        //send the ack
       this.sendACK(os,id,offset,size);
    }
    
    /**
     * Tries receive up to ten times and prints each failure. error is cleared while tries remain,
     * so only the tenth failure survives the loop and is rethrown, and then the caller sends no
     * ack.
     */
    private void receiveDataPacket(long id,NetworkPacket p,NetworkPacketReceiver r) throws Throwable {
        int receiveTryRemain;
        Throwable error;
    	
        receiveTryRemain = 10;	
    	error = null;
    	
        while(receiveTryRemain > 0) {
        	try {
        		r.receive(id,p);
        		return;
        	}
        	catch(Throwable t) {
        		t.printStackTrace();
        		
        		error = t;
        		receiveTryRemain--;
        		if(receiveTryRemain > 0) {
        			error = null;
        		}
        	}
        }

        if(error != null) throw error;
    }
    
    /**
     * The ack frame is 21 bytes: type byte at 0, stream id at 1, offset at 9 and size at 17. These
     * echo the data header so the sender can match the range.
     */
    private void sendACK(OutputStream os,long id,long offset,int size) throws IOException {
       DataIo.writeByte(_data,0,NetworkPacket.TYPE_DATA_PACKET_ACK);
       DataIo.writeLong(_data,1,id);
       DataIo.writeLong(_data,9,offset);
       DataIo.writeInt(_data,17,size);
       os.write(_data,0,NetworkPacket.DATA_ACK_TYPE_HEADER_SIZE);
       os.flush();
    }
    
    /**
     * Reports the acked range to the sender as sent.
     */
    private void processACK(InputStream is,NetworkPacketSender s) throws IOException {
       //type byte has already been read
       StreamUtil.readFully(is,_data,0,NetworkPacket.DATA_ACK_HEADER_SIZE);

       long id = DataIo.readLong(_data,0);
       long offset = DataIo.readLong(_data,8);
       int size = DataIo.readInt(_data,16);
       
       s.sent(id,offset,size);
    }
}
