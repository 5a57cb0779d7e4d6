/*
 * File-backed manager fixed to the "jks" store type. Its save writes the whole KeyStore to the
 * backing file, protected by the password when one is set.
 */
package arc.network.secure;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * A KeyStoreManager backed by a Java key store (JKS) file.
 *
 */
public class FileBackedJavaKeyStoreManager extends FileBackedKeyStoreManager {
    private static final String JKS = "jks";

    /**
     * Constructor.
     */
    public FileBackedJavaKeyStoreManager(File file, Password password) {
        super(JKS, file, password);
    }

    /**
     * Flushes the KeyStore to file.
     */
    public void save() {
        // Try-with-resources closes the stream even when store throws. Opening a FileOutputStream
        // replaces the file's existing contents before anything is written.
        try (OutputStream output = openForWrite()) {
            if (password() != null) {
                keyStore().store(output, password().toCharArray());
            } else {
                keyStore().store(output, null);
            }
        } catch (Exception e) {
            throw new ExKeyStoreProblem("Could not save KeyStore. Please check if you have set required permission to access the KeyStore file.", e);
        }
    }

    private OutputStream openForWrite() {
        try {
            return new FileOutputStream(file());
        } catch (FileNotFoundException e) {
            // This ExKeyStoreProblem is thrown while the resource is being opened, so the catch in
            // save wraps it a second time in its own ExKeyStoreProblem.
            throw new ExKeyStoreProblem(String.format("Could not open KeyStore file %s, Please check if you have set required permission to access the file.", file()), e);
        }
    }
}
