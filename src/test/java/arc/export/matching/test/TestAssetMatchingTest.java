/*
 * Runs the TestAssetMatching command-line program on a profile file and compares its whole
 * captured standard output. In that profile, the outer docs construct matches the sample object's
 * type and content store and switches to the nested documents profile. The expected output
 * therefore shows the object consumed by the inner doc construct, with its rename, layout and
 * directory settings.
 */
package arc.export.matching.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TestAssetMatchingTest {

    @Test
    public void consumesTheObjectThroughTheNestedProfile(@TempDir Path tmp) throws Throwable {

        // The profile goes into a file because main takes its path as the argument.
        Path profile = tmp.resolve("Sample.ecp");
        Files.writeString(profile, String.join("\n",
                "/* the object is somepdf, of type application/txt, in an archive store */",
                "profile sample \"Sample\" {",
                "  profile documents {",
                "    construct doc {",
                "      match asset name \"SOMEPDF\" ignore case and content type \"application/ntif\"",
                "      consume",
                "      rename separator \"-\" literal \"doc\" xpath \"name\" extension \"pdf\"",
                "      directory path literal \"exports\"",
                "      folder layout collection parents 1",
                "      download metadata",
                "    }",
                "  }",
                "  construct images { match type \"image/jpeg\" \"image/png\" consume }",
                "  construct docs {",
                "    match asset and type is \"application/txt\" and content store archive \"application/cib\"",
                "    switch to profile documents",
                "  }",
                "  construct rest { match any consume }",
                "}"));
        // System.out is swapped for a buffer and restored in finally, so a failing main does not
        // leave later tests writing into the buffer.
        PrintStream stdout = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bos, true));
        try {
            TestAssetMatching.main(new String[] { profile.toString() });
        } finally {
            System.setOut(stdout);
        }
        // The expected settings show two rename values, a literal and an xpath, and one directory
        // path value. Line endings are normalized so the comparison also holds where println
        // writes \r\n.
        assertEquals("Consume: somepdf [construct: doc\n\t\t\t\trenamerules [separator: -, values: 2]"
                + "\n\t\t\t\tdecompress: false\n\t\t\t\tinclude-asset-name: false"
                + "\n\t\t\t\tdirectoryPathRules [values: 1]\n\t\t\t   ]\n", bos.toString().replace("\r\n", "\n"));
    }
}
