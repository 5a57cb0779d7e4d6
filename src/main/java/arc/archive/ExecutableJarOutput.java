/*
 * Builds a runnable JAR. A manifest naming the main class is handed to the parent JAR writer, then
 * each entry of the given code JAR is copied across, except names ending in .MF.
 */
package arc.archive;

import arc.streams.StringInputStream;

import java.io.OutputStream;
import java.util.jar.Manifest;

public class ExecutableJarOutput extends ArchiveJarOutput {

    public ExecutableJarOutput(OutputStream out, ArchiveJarInput code,
            String mainClass) throws Throwable {

        super(out, manifestFor(mainClass));
        addExecutor(code);
    }

    private static Manifest manifestFor(String mainClass) throws Throwable {

        String mfs = "Manifest-Version: 1.0\n" + "Created-By: Example Vendor\n"
                + "Main-Class: " + mainClass.replace('.', '/')
                + "\n";
        Manifest mf = new Manifest(new StringInputStream(mfs));
        return mf;
    }

    private void addExecutor(ArchiveJarInput code) throws Throwable {

        for (ArchiveInput.Entry e = code.next(); e != null; e = code.next()) {
            // Keeps the source JAR's manifest from being copied alongside the one built here.
            if (!e.name().endsWith(".MF")) {
                add(null, e.name(), e.stream());
            }
        }
    }

}
