/*
 * Tests named locks in a global table, MROWLock, ThreadSafeLock, Gate, and LockFile held across
 * two JVMs. Helper threads come from start and report any Throwable through array slots, since a
 * lambda cannot assign a local; the main thread joins them before it checks. For the lock files,
 * Holder runs in a child JVM that prints its lock result and keeps the lock until its standard
 * input closes, or until it reads a 'u'.
 */
package arc.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Named locks, MROW locks, gates and lock files.
 */
class LocksTest {

	@TempDir
	File tmp;

	/**
	 * The thread is returned still running; callers join it or synchronise by other means.
	 */
	private static Thread start(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		return t;
	}

	@Test
	void globalNamedLocks() throws Throwable {
		NamedLock a = GlobalLockTable.find("locks-test").lock(NamedLock.SHARED, 1000);
		Throwable[] other = new Throwable[2];
		Thread t = start(() -> {
			try {
				// A second shared holder is let in; an exclusive request times out.
				GlobalLockTable.find("locks-test").lock(NamedLock.SHARED, 1000).unlock();
				// While the outer shared lock is held, this exclusive request must end in
				// ExTimeout.
				GlobalLockTable.find("locks-test").lock(NamedLock.EXCLUSIVE, 200);
			} catch (Throwable e) {
				other[0] = e;
			}
		});
		t.join();
		assertTrue(other[0] instanceof NamedLock.ExTimeout, String.valueOf(other[0]));
		a.unlock();
		// Once the last holder unlocks, the name is dropped from the table.
		assertFalse(GlobalLockTable.exists("locks-test"));

		NamedLock x = GlobalLockTable.lock("locks-test");
		assertTrue(x.isLocked());
		// lockIfNotFound returns null because the name already has an entry.
		assertEquals(null, GlobalLockTable.lockIfNotFound("locks-test"));
		t = start(() -> {
			try {
				GlobalLockTable.find("locks-test").lock(NamedLock.EXCLUSIVE, 5000).unlock();
			} catch (Throwable e) {
				other[1] = e;
			}
		});
		Thread.sleep(100);
		// After 100 ms, the helper is still blocked waiting for the exclusive lock.
		assertTrue(t.isAlive());
		x.unlock();
		t.join();
		// The helper got the lock within its 5000 timeout after x was released.
		assertEquals(null, other[1]);
		assertFalse(GlobalLockTable.exists("locks-test"));
	}

	@Test
	void mrowLock() throws Throwable {
		// The constructor argument bounds how long a waiter waits; the late reader further down
		// fails with ExLockTimeout.
		MROWLock l = new MROWLock(300);
		List<String> events = new CopyOnWriteArrayList<>();
		l.beginShared();
		// Another reader enters while this one holds the lock.
		Thread r = start(() -> {
			l.beginShared();
			events.add("reader");
			l.endShared();
		});
		r.join();
		Thread w = start(() -> {
			l.beginExclusive();
			events.add("writer");
			l.endExclusive();
		});
		Thread.sleep(100);
		// The writer is still blocked, because a reader holds the lock.
		assertEquals(List.of("reader"), events);
		l.endShared();
		w.join();
		assertEquals(List.of("reader", "writer"), events);

		l.beginExclusive();
		Throwable[] err = new Throwable[1];
		Thread late = start(() -> {
			try {
				l.beginShared();
			} catch (Throwable e) {
				err[0] = e;
			}
		});
		late.join();
		assertTrue(err[0] instanceof ExLockTimeout, String.valueOf(err[0]));
		// The reader that timed out has left the queue.
		assertEquals(0, l.queueLength());
		l.endExclusive();
		// executeShared runs the supplier under the shared lock and returns its result.
		assertEquals("done", l.executeShared(() -> "done"));
	}

	@Test
	void mrowWriterQueuedBehindReaderWaitsForIt() throws Throwable {
		MROWLock l = new MROWLock();
		List<String> events = new CopyOnWriteArrayList<>();
		l.beginExclusive();
		Thread r = start(() -> {
			l.beginShared();
			events.add("read");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			events.add("read end");
			l.endShared();
		});
		while (l.queueLength() < 1) Thread.sleep(10);
		Thread w = start(() -> {
			l.beginExclusive();
			events.add("write");
			l.endExclusive();
		});
		while (l.queueLength() < 2) Thread.sleep(10);
		l.endExclusive();
		r.join();
		w.join();
		// The writer queued behind the reader is not let in until that reader has ended.
		assertEquals(List.of("read", "read end", "write"), events);
	}

	@Test
	void writerWaitingPastItsPollGetsTheLockWhenTheReaderLeaves() throws Throwable {
		ThreadSafeLock l = new ThreadSafeLock();
		l.lock(ThreadSafeLock.SHARED);
		Throwable[] err = new Throwable[1];
		Thread w = start(() -> {
			try {
				l.lock(ThreadSafeLock.EXCLUSIVE, null, 3000, -1);
				l.unlock();
			} catch (Throwable e) {
				err[0] = e;
			}
		});
		// The writer polls for readers every 200 ms.
		Thread.sleep(500);
		l.unlock();
		w.join();
		// The writer got the lock within its 3000 wait and threw nothing.
		assertEquals(null, err[0]);
	}

	@Test
	void gate() throws Exception {
		// A new gate starts closed: all three threads block in pass until open is called.
		Gate g = new Gate();
		CountDownLatch passed = new CountDownLatch(3);
		for (int i = 0; i < 3; i++) {
			start(() -> {
				g.pass();
				passed.countDown();
			});
		}
		// The count does not reach zero within 100 ms, so no thread has passed the closed gate.
		assertFalse(passed.await(100, TimeUnit.MILLISECONDS));
		g.open();
		assertTrue(passed.await(5, TimeUnit.SECONDS));
	}

	/**
	 * Holds a lock file in another process until its standard input closes.
	 */
	public static class Holder {
		public static void main(String[] args) throws Throwable {
			LockFile lf = new LockFile(new File(args[0]));
			// The flush lets the parent's readLine see the result at once.
			System.out.println(lf.lock() ? "locked" : "busy");
			System.out.flush();
			// A 'u' unlocks early; the process then waits on until its input closes.
			int c;
			// Reading runs until end of input, which comes when the parent closes the child's
			// stdin.
			while ((c = System.in.read()) != -1) {
				if (c == 'u') {
					lf.unlock();
					System.out.println("unlocked");
					System.out.flush();
				}
			}
			// This unlock also runs when the lock was refused or was already released by 'u'.
			lf.unlock();
		}
	}

	@Test
	void lockFileAcrossTwoProcesses() throws Throwable {
		File f = new File(tmp, "test.lock");
		// The child JVM uses the same java.home and classpath as the test, so it can load Holder.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Holder.class.getName(), f.getPath()).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		assertEquals("locked", out.readLine());

		LockFile lf = new LockFile(f);
		// While the child holds the file, a lock here returns false rather than blocking.
		assertFalse(lf.lock());
		p.getOutputStream().close();
		assertEquals(0, p.waitFor());
		// The child's unlock on exit removed the lock file.
		assertFalse(f.exists());

		assertTrue(lf.lock());
		// Locking again through the same LockFile throws ExAlreadyLocked.
		assertThrows(LockFile.ExAlreadyLocked.class, () -> lf.lock());
		Process q = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Holder.class.getName(), f.getPath()).start();
		assertEquals("busy", new BufferedReader(new InputStreamReader(q.getInputStream())).readLine());
		q.getOutputStream().close();
		q.waitFor();
		lf.unlock();
		assertFalse(f.exists());
	}

	@Test
	void anExitAfterUnlockLeavesTheNextHoldersFile() throws Throwable {
		File f = new File(tmp, "exit.lock");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Holder.class.getName(), f.getPath()).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		assertEquals("locked", out.readLine());
		// After the child unlocks early and the parent takes the lock, the child runs its final
		// unlock on exit.
		p.getOutputStream().write('u');
		p.getOutputStream().flush();
		assertEquals("unlocked", out.readLine());

		LockFile lf = new LockFile(f);
		assertTrue(lf.lock());
		p.getOutputStream().close();
		assertEquals(0, p.waitFor());
		// The child's last unlock must not delete a file that now belongs to the parent.
		assertTrue(f.exists());
		lf.unlock();
	}
}
