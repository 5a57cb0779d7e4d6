/*
 * Tests of platform calls that go through the native library. File attributes and account lookups
 * are compared with what NIO reports. A child JVM checks changing the process's user and group.
 * Path linting is checked under Linux and Windows rules, and an executable shipped as a class-path
 * resource is run.
 */
package arc.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PlatformTest {

	@TempDir
	Path dir;

	@Test
	void fileAttributesAndAccountsThroughTheNativeLibrary() throws Throwable {
		// The native library must be loaded before the calls below.
		assertTrue(Platform.initialize());
		Path f = Files.writeString(dir.resolve("f"), "x");
		// A known modification time in milliseconds, expected back unchanged as the lower bound.
		Files.setLastModifiedTime(f, FileTime.fromMillis(1234567000L));
		FileAttributes fa = FileAttributes.attributes(f.toFile());
		assertEquals(1234567000L, fa.modifyTime().lowerBoundTime());
		// The ids come back as long and are narrowed to int to match NIO's Integer values.
		assertEquals(Files.getAttribute(f, "unix:uid"), ((Long) fa.userId()).intValue());
		assertEquals(Files.getAttribute(f, "unix:gid"), ((Long) fa.groupId()).intValue());

		SystemAccount owner = SystemAccount.account(fa.userId());
		assertEquals(Files.getOwner(f).getName(), owner.accountName());
		assertEquals(SystemAccount.STATUS_ACTIVE, owner.status());
		assertEquals(Files.readAttributes(f, java.nio.file.attribute.PosixFileAttributes.class).group().getName(),
				SystemAccount.group(fa.groupId()).accountName());
		// An id expected to have no account gives null.
		assertNull(SystemAccount.account(Integer.MAX_VALUE - 7));

		// A missing file raises an exception whose message includes the system's error text.
		Throwable t = assertThrows(Exception.class, () -> FileAttributes.attributes(dir.resolve("missing").toFile()));
		assertTrue(t.getMessage().contains("No such file or directory"), t.getMessage());

		// Changing to the ids the process already has always succeeds.
		assertTrue(UID.setUserAndGroup(((Long) fa.userId()).intValue(), ((Long) fa.groupId()).intValue()));
	}

	/**
	 * Run in a child process: changes to nobody, then prints the result and the process's ids.
	 */
	public static class SetUser {
		public static void main(String[] args) throws Throwable {
			System.out.println(UID.setUserAndGroup(65534, 65534));
			for (String l : Files.readAllLines(Path.of("/proc/self/status"))) {
				if (l.startsWith("Uid:") || l.startsWith("Gid:")) {
					System.out.println(l);
				}
			}
		}
	}

	@Test
	void setUserAndGroupChangesRealEffectiveAndSavedIds() throws Throwable {
		// Only root can switch to another user, so the test is skipped otherwise.
		assumeTrue("root".equals(System.getProperty("user.name")));
		// The child JVM gets the same class path and native library path so that SetUser can load
		// the library.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				SetUser.class.getName()).redirectErrorStream(true).start();
		// Every field on the Uid and Gid lines of /proc/self/status (real, effective, saved and
		// filesystem) must be 65534.
		assertEquals("true\nUid:\t65534\t65534\t65534\t65534\nGid:\t65534\t65534\t65534\t65534\n",
				new String(p.getInputStream().readAllBytes()));
	}

	@Test
	void lintRewritesWindowsNamesOnly() {
		// Under Linux rules the reserved name and the "?." are left as they are; only the doubled
		// slash is collapsed.
		assertEquals("/a/b/COM1/x?.", PlatformFileLint.lint("/a//b/COM1/x?.", "/"));
		// The platform setting is global, so it is put back in finally.
		Platform.setPlatform(Platform.OS_WINDOWS);
		try {
			// Under Windows rules, COM1 becomes four underscores, and "?", a trailing dot, ":" and
			// a trailing space each become "_". The second case expects "C:/con" to be left
			// unchanged.
			assertEquals("/a/____/x__/c_d_", PlatformFileLint.lint("/a/COM1/x?./c:d ", "/"));
			assertEquals("C:/con", PlatformFileLint.lint("C:/con", "/"));
		} finally {
			Platform.setPlatform(Platform.OS_LINUX);
		}
	}

	@Test
	void embeddedExecutableRunsItsResource() throws Throwable {
		// The resource sits under arc/platform/ plus the lower-case os.name. It is a shell script
		// that prints its arguments after "hello" and exits with 3.
		Path res = Files.createDirectories(dir.resolve("arc/platform/" + System.getProperty("os.name").toLowerCase()));
		Files.writeString(res.resolve("hello"), "#!/bin/sh\necho hello \"$@\"\nexit 3\n");
		URL classes = EmbeddedExecutable.class.getProtectionDomain().getCodeSource().getLocation();
		// The project's classes are loaded again next to the resource, as from one jar.
		try (URLClassLoader cl = new URLClassLoader(new URL[] { dir.toUri().toURL(), classes },
				ClassLoader.getPlatformClassLoader())) {
			Class<?> ee = cl.loadClass(EmbeddedExecutable.class.getName());
			// The class comes from a different loader, so it is reached by reflection.
			Object r = ee.getMethod("run", String.class, String[].class, long.class).invoke(null, "hello",
					new String[] { "world" }, 0L);
			assertNotNull(r);
			// The result exposes the exit status and the captured output as public fields.
			assertEquals(3, r.getClass().getField("exitStatus").get(r));
			assertEquals("hello world\n", r.getClass().getField("output").get(r));
			// A name with no matching resource gives null.
			assertNull(ee.getMethod("run", String.class, long.class).invoke(null, "nosuch", 0L));
		}
	}
}
