/*
 * Polls the server for the state of one background task and hands each result to a
 * ServiceStatusHandler. start gives the monitor to an idle worker thread from a shared static
 * pool, or creates a daemon thread if none is idle. The worker loops over waitToCheck and
 * checkStatusNow until stop or abort, then returns to the pool for reuse.
 */
package arc.mf.client;

import arc.utils.CanAbort;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.util.Stack;

public class ServiceStatusMonitor implements CanAbort {

	private static class MonitorTask implements Runnable {

		private boolean _aborted = false;
		private ServiceStatusMonitor _sm;

		public MonitorTask() {
		}
		
		/**
		 * A new thread may get here before monitor(sm) is called; it then finds _sm null and waits
		 * until monitor notifies it.
		 */
		public synchronized void run() {
			while (!_aborted) {
				if (_sm == null) {
					try {
						wait();
					} catch (Throwable e) {
					}
				} else {
					try {
						_sm.monitor();
					} finally {
						// Clearing the monitor and returning this task to the pool happen even if
						// monitoring throws, so the thread can be reused.
						_sm = null;
						completed(this);
					}
				}
			}
		}

		public synchronized void monitor(ServiceStatusMonitor sm) {
			_sm = sm;
			notifyAll();
		}

	}

	private static Stack<MonitorTask> _monitors = new Stack<MonitorTask>();

	private ServerClient.Connection _cxn;
	private long _generator;
	private long _seq;
	private boolean _stopped;
	private boolean _active;
	private long _wait;
	private ServiceStatusHandler _sh;

	public ServiceStatusMonitor(ServerClient.Connection cxn, long generator,
			long seq, long wait, ServiceStatusHandler sh) {
		_cxn = cxn;
		_generator = generator;
		_seq = seq;
		_stopped = false;
		_active = false;
		_wait = wait;
		_sh = sh;
	}

	public synchronized void start() {
		if (_active) {
			return;
		}
		_active = true;
		_sh.begin();
		submit(this);
	}

	private synchronized boolean waitToCheck() {
		if (_stopped) {
			return false;
		}
		try {
			// Sleeps _wait milliseconds, or less if stop notifies; as with Object.wait, zero means
			// no timeout.
			wait(_wait);
		} catch (Throwable e) {
		}
		if (_stopped) {
			return false;
		}
		return true;
	}

	private void monitor() {
		while (waitToCheck()) {
			checkStatusNow();
		}
	}

	private static void submit(ServiceStatusMonitor sm) {
		MonitorTask mt;
		synchronized (_monitors) {
			if (_monitors.isEmpty()) {
				mt = new MonitorTask();
				Thread t = new Thread(mt, "Service Status Monitor");
				t.setDaemon(true);
				t.start();
			} else {
				mt = _monitors.pop();
			}
			mt.monitor(sm);
		}
	}

	private static void completed(MonitorTask mt) {
		synchronized (_monitors) {
			_monitors.add(mt);
		}
	}

	public synchronized void stop() {
		if (_stopped) {
			return;
		}
		_stopped = true;
		_sh.completed();
		notifyAll();
	}

	private void checkStatusNow() {
		try {
			ServerClient.Connection cxn = _cxn.duplicate(true);
			try {
				XmlStringWriter w = new XmlStringWriter();
				// Asks for task _seq of generator _generator; any failure of a check is swallowed
				// below, so polling simply continues.
				w.add("id", new String[] { "gen", String.valueOf(_generator) },
						_seq);
				w.add("if-possible", true);
				XmlDoc.Element re = cxn.execute("system.session.task.describe",
						w.document());
				XmlDoc.Element te = re.element("task");
				if (te != null) {
					ServiceStatus ss = new ServiceStatus(te);
					_sh.status(ss);
				}
			} finally {
				cxn.close();
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public void abort() throws Throwable {
		stop();
	}

}
