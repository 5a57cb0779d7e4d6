package arc.network.secure;

import arc.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

/**
 * A key store manager that is backed by a file.
 */
public class FileBackedKeyStoreManager extends AbstractKeyStoreManager {

    private final String _type;
    private final File _file;
    private final Password _password;
    private KeyStore _keyStore;

    /**
     * Construct a new key store manager.
     *
     * @param type A KeyStore type.
     * @param file A file to which to save the key store. Can be null for an in-memory key store.
     * @param password The key store password. Can be null.
     */
    public FileBackedKeyStoreManager(String type, File file, Password password) {
        _type = type;
        _file = file;
        _password = password;
    }

    /**
     * The KeyStore is created on first use. This method is synchronized, so concurrent first calls
     * still create and load only one instance.
     */
    @Override
    protected synchronized KeyStore keyStore() {
        if (_keyStore == null)
            _keyStore = createKeyStore();
        return _keyStore;
    }

    @Override
    protected Password password() {
        return _password;
    }

    /**
     * The file to which the KeyStore is saved. Can be null.
     *
     * @return the file
     */
    protected File file() {
        return _file;
    }

    @Override
    public void save() {
        try {
            final KeyStore keyStore = keyStore();
            // Try-with-resources closes the stream even when store() fails. Any failure while
            // opening or writing is rethrown as ExKeyStoreProblem.
            try (OutputStream out = openForWrite()) {
                if (password() != null)
                    keyStore.store(out, password().toCharArray());
                else
                    keyStore.store(out, null);
            }
        }
        catch (Exception ex) {
            throw new ExKeyStoreProblem("Could not save KeyStore", ex);
        }
    }

    /**
     * An existing file is loaded from disk. A missing file gives an empty store, and the file is
     * created by the first save(). A null file gives an empty in-memory store.
     */
    private KeyStore createKeyStore() {

        try {
            final KeyStore keyStore = KeyStore.getInstance(_type);

            // memory-only new keystore.
            if (_file == null) {
                // load(null) initializes an empty KeyStore. Without a load call, every other
                // KeyStore operation is rejected as uninitialized.
                keyStore.load(null);
                return keyStore;
            }

            // If the file exists, load the file.
            if (FileUtil.exists(_file)) {
                try (InputStream in = openForRead()) {
                    // A null password loads the store without checking its integrity.
                    if (password() == null)
                        keyStore.load(in, null);
                    else
                        keyStore.load(in, password().toCharArray());
                }
            }
            else {
                // if the file doesn't exist, ensure the parents exist.
                // the call to save() will create the file.
                FileUtil.makeParentDirectories(_file);
                keyStore.load(null);
            }

            return keyStore;
        }
        catch (Exception ex) {
            throw new ExKeyStoreProblem("Could not load KeyStore", ex);
        }
    }

    private InputStream openForRead() {
        try {
            return new FileInputStream(_file);
        }
        catch (FileNotFoundException e) {
            throw new ExKeyStoreProblem(String.format("Could not open KeyStore file %s", _file), e);
        }
    }

    private OutputStream openForWrite() {
        try {
            return new FileOutputStream(_file);
        }
        catch (FileNotFoundException e) {
            throw new ExKeyStoreProblem(String.format("Could not open KeyStore file %s", _file), e);
        }
    }
}
