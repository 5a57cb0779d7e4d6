/*
 * Builds a test tree from a list of names. run reads the list file line by line and hands each
 * non-blank line to process. For names beginning with cb in any letter case, process creates a
 * directory under the root and fills it with copies of a sample TOC file and a raw data file. The
 * letter case of the created names follows the case of the cb prefix.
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

public class TestGenerateCIBFolders {
    private final static String folder = "/Users/user/Documents/Dev/Vendor/Dev/Client/FCP/cib-test/root-small";
    private final static String sourceData = "/Users/user/Documents/Dev/Vendor/Dev/Client/FCP/cib-test/cib-folders-small.txt";
    private final static String sourceRaw = "/Users/user/Documents/Dev/Vendor/Dev/Client/FCP/cib-test/test.dat";
    private final static String sourceToc = "/Users/user/Documents/Dev/Vendor/Dev/Client/FCP/cib-test/A.TOC";

    private File _root;
    private File _data;
    private File _raw;
    private File _toc;

    public static void main(String[] args) {
        TestGenerateCIBFolders test = new TestGenerateCIBFolders(sourceData,
                folder,
                sourceRaw,
                sourceToc);
        test.run();
    }

    public TestGenerateCIBFolders(String data, String root, String raw, String toc) {
        _data = new File(data);
        _root = new File(root);
        _raw = new File(raw);
        _toc = new File(toc);
    }

    public void run() {
        try {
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
                    // count includes blank lines, so the progress line appears after every 500
                    // lines read, not after every 500 processed.
                    int count = 0;
                    while ((line = br.readLine()) != null) {
                        count++;
                        if (line.trim().length() > 0) {
                            process(line);
                        }

                        if ((count % 500) == 0) {
                            System.out.println("Processing: " + count);
                        }
                    }
                } finally {
                    if (dis != null) {
                        dis.close();
                    }
                }
            } catch (Exception e) {
                // An Exception from reading or from process, such as a cb line shorter than four
                // characters, is printed here and stops the loop; other Throwables reach the outer
                // catch after the stream is closed.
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

    private void process(String filename) throws Throwable {
        boolean isLowerCase = false;
        // Only the exact prefix cb selects lower-case names; CB, Cb or cB all give upper-case RPF
        // and A.TOC.
        if (filename.toLowerCase().startsWith("cb")) {
            if (filename.startsWith("cb")) {
                isLowerCase = true;
            }

            // Drops the first four characters and lower-cases the rest, so CB01ABCD gives abcd,
            // and the copies become abcdg.ovr and abcdi.ovr under root/CB01ABCD/RPF.
            String subFilename = filename.substring("cbXY".length()).toLowerCase();

            File rpf = new File(_root, filename + "/" + (isLowerCase ? "rpf" : "RPF"));
            // The directory and any missing parents are created only when the directory is absent.
            if (!rpf.exists()) {
                rpf.mkdirs();
            }

            FileUtil.copy(_toc, new File(rpf, isLowerCase ? "a.toc" : "A.TOC"));
            FileUtil.copy(_raw, new File(rpf, subFilename + "g.ovr"));
            FileUtil.copy(_raw, new File(rpf, subFilename + "i.ovr"));
        }
    }

    /**
     * Reads the whole file with the platform default charset in 1024-character chunks, appending
     * only the characters actually read each time.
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
     * Writes content as UTF-8, replacing any existing file, and closes the stream even when
     * writing fails.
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
