/*
 * Runs a manual check that compiles the profile file given as the first argument, then feeds one
 * sample object reference through an ObjectRefCompiler whose results a display consumer prints. A
 * missing argument or profile file is raised as an exception, and every failure ends in a printed
 * stack trace inside main.
 */
package arc.export.matching.test;

import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.Profile;
import arc.export.matching.consumer.DisplayConsumer;
import arc.export.object.ContentRef;
import arc.export.object.ObjectRef;
import arc.mime.NamedMimeType;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Manual harness: compiles the profile named by the first argument, builds one object reference
 * with nested content, and prints the matching result to standard output.
 */
public class TestAssetMatching {

    public static void main(String[] args) {
        try {
            if (args.length < 1) {
                throw new Exception("Usage: TestAssetMatching <profile>");
            }
            Path x = Paths.get("/aaaa/bbbb/CB01/NI42/0G/CB01NI420G4/RPF/NI420G4/03R5A16B.I42/../../A.TOC").normalize();
            Path y = x.getFileName();
            String xx = x.toString();
            String yy = y.toString();
            File pfile = new File(args[0]);
            // The file is checked before Profile.compile so that a wrong path fails with a message
            // naming the file.
            if (!pfile.exists()) {
                throw new Exception("Profile not found: " + pfile);
            }
            Profile p = Profile.compile(pfile);
            // The sample content is itself a typed reference, which gives the compiler a nested
            // level to match as well as the outer object.
            ContentRef content = new ContentRef(new NamedMimeType("application/ntif"), 100L,3, new NamedMimeType("application/cib"));
            ObjectRef ar = new ObjectRef(10L, "somepdf", new NamedMimeType("application/txt"), "aaaa", "/aaaa/somepdf.txt", content ,null );
            ObjectRefCompiler cc = new ObjectRefCompiler(ar,p,1);
            DisplayConsumer dc = new DisplayConsumer(System.out);
            cc.process(dc);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
