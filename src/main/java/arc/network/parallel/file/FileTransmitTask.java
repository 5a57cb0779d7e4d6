/*
 * Runs a worker loop that takes files from a shared blocking queue and sends each through the
 * transmitter until it takes an end marker. Each task owns its own 128-byte buffer, so concurrent
 * workers never share one.
 */
package arc.network.parallel.file;

import arc.io.NetworkDataBuffer;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

public class FileTransmitTask implements Runnable {

	private FileTransmitter _t;
	private BlockingQueue<FileToTransmit> _tq;
	private NetworkDataBuffer _db;
	
	public FileTransmitTask(FileTransmitter t, BlockingQueue<FileToTransmit> tq) {
		_t = t;
		_tq = tq;
		_db = new NetworkDataBuffer(128);
	}
	
	@Override
	public void run() {
		transmitAllFiles();
	}
	
	private void transmitAllFiles() {
		try {
			boolean transmitting = true;
			while (transmitting) {
				FileToTransmit f = _tq.take();
				if (f.isEndOfTransmit()) {
					break;
				}
				try {
					_t.sendNow(_db, f.id(), f.root(), f.file());
					f.transmitted();
				} catch (IOException t) {
					f.failedToTransmit(t);
				} catch (Throwable t) {
					f.failedToTransmit(new IOException(t));
				}
			}
		} catch (Throwable t) {
			// The outer catch is reached mainly when take is interrupted, which ends this worker.
			t.printStackTrace();
		}
	}
}
