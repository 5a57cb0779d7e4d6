/*
 * Builds asset metadata by compiling a one-construct profile around a given metadata block,
 * running Construct.setMetadataAttributes on a real file in a JUnit temp directory, and inspecting
 * the Attributes it fills. The metadata helper splices the block into the profile text. The xml
 * helper flattens each metadata element to a compact string so expected lists compare exactly. The
 * cases cover capture groups from the file name or path, sidecar files found by extension or name,
 * literal XML, and a transform that cannot find its template.
 */
package arc.file.matching.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import arc.file.matching.Attributes;
import arc.file.matching.Construct;
import arc.file.matching.ConstructMetadata;
import arc.file.matching.Profile;
import arc.xml.XmlDoc;

/**
 * Metadata from names, sidecar files and literals, as a profile's metadata block builds it.
 */
public class MetadataTest {

    private static Attributes metadata(File file, String block) throws Throwable {
        // The block is placed inside metadata { }, so any quotes it contains must already be
        // escaped for the profile language.
        Profile p = Profile.compile("profile p { construct c { match file consume metadata { " + block + " } } }");
        Attributes attrs = new Attributes();
        Construct.setMetadataAttributes(p.construct("c"), file, attrs);
        return attrs;
    }

    private static List<String> xml(Attributes attrs) throws Throwable {
        List<String> r = new ArrayList<String>();
        // metadata() is null when nothing was produced; the helper then returns an empty list.
        if (attrs.metadata() != null) {
            for (XmlDoc.Element e : attrs.metadata()) {
                // Removing whitespace between tags makes pretty-printed output equal the compact
                // strings in the assertions.
                r.add(e.toString().replaceAll(">\\s+<", "><").trim());
            }
        }
        return r;
    }

    private static File write(File dir, String name, String content) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    @Test
    public void fromFileNameSetsWorkingElements(@TempDir File dir) throws Throwable {
        File f = write(dir, "CB01abcd_20111104.dat", "x");
        // On "CB01abcd_20111104.dat", group 1 is "01", group 2 is "abcd" and group 3 is
        // "20111104". {2:upper} gives "ABCD" for the name element and {1} fills scale.
        Attributes a = metadata(f, "from filename regex \"CB(\\d{2})([a-z]+)_(\\d+)\\.dat\""
                + " separation \"<name>{2:upper}</name><tile><scale>{1}</scale></tile>\" known type");
        // The name element becomes the asset name and is absent from the metadata list that
        // follows.
        assertEquals("ABCD", a.assetName());
        assertEquals(List.of("<tile><scale>01</scale></tile>"), xml(a));
        // Unknown types are wrapped, and a name that does not match gives nothing.
        a = metadata(f, "from filename pattern \"CB(\\d{2}).*\" separation \"<s>{1}</s>\"");
        // Without "known type", the separated XML is wrapped in a raw-xml element.
        assertEquals(List.of("<raw-xml><s>01</s></raw-xml>"), xml(a));
        a = metadata(f, "from path pattern \"nomatch\" separation \"<s>{1}</s>\"");
        // When the pattern does not match, no metadata element is set at all (null, not empty).
        assertNull(a.metadata());
    }

    @Test
    public void markupInTheFileNameStaysText(@TempDir File dir) throws Throwable {
        File f = write(dir, "a&b <c>.dat", "x");
        // The same group feeds both elements: upper-cased for the name, as-is for s.
        Attributes a = metadata(f, "from filename pattern \"(.+)\\.dat\""
                + " separation \"<name>{1:upper}</name><s>{1}</s>\" known type");
        // The substituted '&' and '<' stay as text instead of being parsed as markup.
        assertEquals("A&B <C>", a.assetName());
        assertEquals("a&b <c>", a.metadata().iterator().next().value());
    }

    @Test
    public void dateWithDashesFromFileName(@TempDir File dir) throws Throwable {
        File f = write(dir, "scan_2011-11-04.dat", "x");
        Attributes a = metadata(f, "from filename pattern \"scan_(.+)\\.dat\""
                + " separation \"<d>{1:date(yyyy-MM-dd)}</d>\" known type");
        // date(yyyy-MM-dd) parses "2011-11-04". The month is matched by .+, so the assertion only
        // fixes the day, year and zero time.
        assertTrue(xml(a).get(0).matches("<d>04-.+-2011 00:00:00</d>"), xml(a).toString());
    }

    @Test
    public void sidecarTextJsonAndLiteral(@TempDir File dir) throws Throwable {
        File f = write(dir, "scan.dat", "data");
        write(dir, "scan.txt", "first\n\nthird\nfourth\n");
        write(dir, "scan.json", "{\"study\":{\"id\":7}}");
        write(dir, "meta.xml", "<study><id>8</id></study>");
        Attributes a = metadata(f, "find extension \"txt\" text element \"notes\" maximum 3 lines known type"
                + " find extension \"json\" json element \"j\" known type"
                + " find filename \"META.XML\" ignore case known type"
                + " literal \"<project>p1</project>\" known type");
        assertEquals(List.of("<notes><Line nb=\"1\">first</Line><Line nb=\"3\">third</Line></notes>",
                "<j><study><id>7</id></study></j>", "<study><id>8</id></study>", "<project>p1</project>"), xml(a));
        // A file that is not JSON gives no element.
        write(dir, "scan.json", "not json");
        // Unparseable JSON adds nothing instead of failing the whole block.
        assertEquals(List.of(), xml(metadata(f, "find extension \"json\" json known type merge")));
    }

    @Test
    public void transformWithoutResolverFails(@TempDir File dir) throws Throwable {
        File f = write(dir, "a.xml", "<a><b>1</b></a>");
        Throwable t = assertThrows(ConstructMetadata.ConstructMetadataException.class,
                () -> metadata(f, "find self known type transform \"a/b\" use template \"tpl\" keep original"));
        assertTrue(t.getCause() instanceof ExTransformerNotFound);
        assertTrue(t.getMessage().contains("XSL Template not found 'tpl'"), t.getMessage());
    }
}
