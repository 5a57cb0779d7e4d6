/*
 * Receives files sent over parallel network streams and writes them below a root directory.
 * openStream reads a relative path from the buffer, checks that it resolves inside the root,
 * creates parent directories, opens the file read-write and registers it under a new stream id.
 * receive then writes each packet at its own offset, and close unregisters and closes the file.
 * Concurrent callers share the id-to-file map, so every access synchronizes on it, while the
 * received byte total is kept in an atomic counter.
 */
package arc.network.parallel.file;

import arc.io.NetworkDataBuffer;
import arc.network.parallel.packet.NetworkPacket;
import arc.network.parallel.packet.NetworkPacketReceiver;
import arc.utils.DataSize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class FileNetworkPacketReceiver implements NetworkPacketReceiver {

	/**
	 * Ids start at 1 because incrementAndGet runs before the first use, and they are unique only
	 * within this receiver instance.
	 */
	private AtomicLong STREAM_ID = new AtomicLong(0);
	
	private static class FileToTransfer {
		private File _f;
		private RandomAccessFile _raf;
		
		public FileToTransfer(File f, RandomAccessFile raf) {
			_f = f;
			_raf = raf;
		}
		
		public File file() {
			return _f;
		}
		
		public long length() {
			return _f.length();
		}
		
		public void write(ByteBuffer b, long position) throws IOException {
			_raf.getChannel().write(b, position);
		}
		
		public void close() throws IOException{ 
			_raf.close();
		}
	}
	
	private AtomicLong _received = new AtomicLong(0);
	private Map<Long, FileToTransfer> _files = new HashMap<>();
	private File _root;
	private boolean _info;
	
	public FileNetworkPacketReceiver(File root) {
		_root = root;
	}
	
	public long totalReceived() {
		return _received.get();
	}
	
	private void received(long size) {
		_received.addAndGet(size);
	}
	
	private void add(long streamId, File f, RandomAccessFile raf) {
		synchronized (_files) {
			_files.put(streamId, new FileToTransfer(f, raf));	
		}
	}
	
	private FileToTransfer fileForSteam(long streamId) {
		synchronized (_files) {
			return _files.get(streamId);
		}
	}
	
	private FileToTransfer remove(long streamId) {
		synchronized (_files) {
			return _files.remove(streamId);
		}
	}
	
	public void setDisplayInfo(boolean info) {
		_info = info;
	}
	
	/**
	 * The check compares canonical paths, so ".." and symbolic links are resolved first: with root
	 * "/data", the path "../etc/x" becomes "/etc/x" and is rejected. The added trailing separator
	 * stops "/data2/x" from matching "/data", and it also rejects a path that names the root
	 * itself.
	 */
	private boolean isWithinRoot(File f) throws IOException {
		File base = (_root == null) ? new File("").getAbsoluteFile() : _root;
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return f.getCanonicalPath().startsWith(basePath);
	}
	
	@Override
	public long openStream(NetworkDataBuffer db) throws IOException {
		try {
			if (db == null) {
				throw new IOException("Attempt to open file output stream without specifying the path");
			}
			String path = db.getString();
			File f = new File(_root, path);
			if (!isWithinRoot(f)) {
				throw new IOException("Invalid path: " + path);
			}
			File parent = f.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			if (_info) {
				System.out.println("Open: " + f);
			}
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			long sid = STREAM_ID.incrementAndGet();
			add(sid, f, raf);
			return sid;
		} catch (IOException ioe) {
			throw ioe;
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	@Override
	public void receive(long streamId, NetworkPacket p) throws IOException {
		// Bytes are counted before the stream is looked up, so a packet for an unknown stream
		// still adds to the total.
		received(p.size());
		FileToTransfer raf = fileForSteam(streamId);
		if (raf == null) {
			throw new IOException("Invalid stream: " + streamId);
		}
		// A positional write at the packet's offset leaves the channel position unchanged, so the
		// packets of one stream can be written in any order.
		ByteBuffer b = ByteBuffer.wrap(p.data(), 0, p.size());
		raf.write(b, p.offset());
	}

	@Override
	public void close(long streamId) throws IOException {
		// The entry is removed before the file is closed, so later packets or closes for this id
		// fail as invalid streams.
		FileToTransfer raf = remove(streamId);
		if (raf == null) {
			throw new IOException("Invalid stream: " + streamId);
		}
		raf.close();
		if (_info) {
			long length = raf.length();
			System.out.println("Closed: " + raf.file() + ", transferred " + length + " byte(s) [" + DataSize.bytesToString(length) + "]");
		}
	}
}
