/*
 * Fills a target folder with sample files named by a list. run first splits an XML template on a
 * name marker, then reads the list line by line and passes each non-blank line to process. Names
 * ending in .xml get a generated XML file with the name inserted into the template. Other names
 * get a copy of a sample TIFF, JPEG, PDF or raw file, chosen by extension. breakXml must run
 * before process, because process reads the template parts it stores.
 */
package arc.file.matching.test;

import arc.utils.FileUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class TestGenerateDigoFolder {

    private final static String NAME_FIELD = "#@NAME@#";
    private final static String folder = "/Users/user/Documents/Dev/Vendor/Dev/Client/FCP/folderb";
    private final static String sourceData = "/Users/user/Documents/Dev/Vendor/Dev/Client/FCP/media7020.txt";
    private final static String sourceRaw = "/Users/user/Documents/Dev/Vendor/Dev/Client/FCP/test.dat";
    private final static String sourceTif = "/Users/user/Documents/Dev/Vendor/Dev/Client/FCP/test.tif";
    private final static String sourceJpg = "/Users/user/Documents/Dev/Vendor/Dev/Client/FCP/test.jpg";
    private final static String sourcePdf = "/Users/user/Documents/Dev/Vendor/Dev/Client/FCP/test.pdf";
    private final static String sourceXml = "/Users/user/Documents/Dev/Vendor/Dev/Client/FCP/gac.xml";
    private File _root;
    private File _data;
    private File _raw;
    private File _tif;
    private File _jpg;
    private File _pdf;
    private File _xml;
    /**
     * The template text before and after the name marker, set by breakXml.
     */
    private String[] _xmlParts;

    public static void main(String[] args) {
        TestGenerateDigoFolder test = new TestGenerateDigoFolder(sourceData,
                folder,
                sourceRaw,
                sourceTif,
                sourceJpg,
                sourcePdf, sourceXml);
        test.run();
    }

    public TestGenerateDigoFolder(String data, String root, String raw, String tif, String jpg, String pdf, String xml) {
        _data = new File(data);
        _root = new File(root);
        _raw = new File(raw);
        _tif = new File(tif);
        _jpg = new File(jpg);
        _pdf = new File(pdf);
        _xml = new File(xml);
    }

    public void run() {
        try {
            // If the template cannot be split into exactly two parts, this throws and the outer
            // catch prints it, so no file is generated.
            breakXml();

            // Get a handle to the source data file
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(_data);
                DataInputStream dis = null;
                try {
                    // Get a data input stream
                    dis = new DataInputStream(fis);
                    BufferedReader br = new BufferedReader(new InputStreamReader(dis));

                    // Now iterate through them
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (line.trim().length() > 0) {
                            process(line);
                        }
                    }
                } finally {
                    if (dis != null) {
                        dis.close();
                    }
                }
            } catch (Exception e) {
                System.err.println("Error: " + e.getMessage());
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void breakXml() throws Throwable {
        String xml = readFileAsString(_xml);
        // The marker has no regex metacharacters, so split treats it literally. Trailing empty
        // strings are dropped, so a template whose marker sits at its very end yields one part and
        // fails the check below.
        _xmlParts = xml.split(NAME_FIELD);

        if (_xmlParts.length != 2) {
            throw new Exception("Incorrect parts");
        }
    }

    private void process(String filename) throws Throwable {
        boolean isXml = false;
        // Extension tests are case-sensitive, so a name like A.TIF or B.XML gets the raw-data
        // copy.
        if (filename.endsWith(".xml")) {
            isXml = true;
        }
        if (!isXml) {
            // The name is resolved under the root, so a line with directory parts such as a/b.tif
            // targets root/a/b.tif.
            File target = new File(_root, filename);
            if (filename.endsWith(".tif") || filename.endsWith(".tiff")) {
                FileUtil.copy(_tif, target);
            } else if (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".jp2")) {
                FileUtil.copy(_jpg, target);
            } else if (filename.endsWith(".pdf")) {
                FileUtil.copy(_pdf, target);
            } else {
                FileUtil.copy(_raw, target);
            }
        } else {
            // Only & is escaped before insertion; for example, a&b.xml yields part0 + a&amp;b.xml
            // + part1.
            String content = _xmlParts[0] + filename.replace("&", "&amp;") + _xmlParts[1];
            File target = new File(_root, filename);
            // FileOutputStream needs the parent directory to exist; otherwise the IOException
            // reaches run's catch and ends the loop.
            writeFileFromString(target, content);
        }
    }

    /**
     * Reads the whole file with the platform default charset, 1024 characters at a time, so the
     * template is decoded that way while generated files are written as UTF-8.
     */
    private static String readFileAsString(File file) throws IOException {
        final int BUFFER_SIZE = 1024;
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(file));
        int numRead = 0;
        char[] buf = new char[BUFFER_SIZE];
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
            buf = new char[BUFFER_SIZE];
        }
        reader.close();
        return fileData.toString();
    }

    /**
     * Writes content as UTF-8, replacing any existing file, and closes the writer in finally.
     */
    private static void writeFileFromString(File file, String content) throws IOException {
        Writer out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            out.write(content);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
