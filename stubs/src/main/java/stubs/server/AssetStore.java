// Stand-in for the remote data server, which can't be had here: assets and namespaces kept on disk under the folder it is given.
package stubs.server;

import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Layout: FOLDER/namespaces/PATH is one directory per namespace; FOLDER/assets/ID.xml holds an
 * asset's metadata and FOLDER/assets/ID.content its content. The assets are indexed in memory
 * when the store opens.
 */
class AssetStore {

    static final String EX_NOT_FOUND = "stubs.server.AssetStore$ExAssetNotFound";
    static final String EX_NAMESPACE = "stubs.server.AssetStore$ExNamespaceNotFound";
    static final String EX_EXISTS = "stubs.server.AssetStore$ExAssetExists";

    static class Asset {
        long id;
        long version = 1;
        long pid;
        String namespace;
        String name;
        String type;
        boolean collection;
        String ctype;
        long csize = -1;
        String csum;
        long ctime;
        /** The meta element (its children are the documents) as XML text; null when there is none. */
        String meta;

        String path() {
            return name == null ? null : (namespace.equals("/") ? "/" : namespace + "/") + name;
        }

        boolean hasContent() {
            return csize >= 0;
        }
    }

    private final File _assets;
    private final File _namespaces;
    private final Map<Long, Asset> _index = new TreeMap<Long, Asset>();
    private long _nextId = 1;

    AssetStore(File folder) throws Throwable {
        _assets = new File(folder, "assets");
        _namespaces = new File(folder, "namespaces");
        _assets.mkdirs();
        _namespaces.mkdirs();
        File[] fs = _assets.listFiles();
        for (File f : fs) {
            if (f.getName().endsWith(".xml")) {
                Asset a = load(f);
                _index.put(a.id, a);
                _nextId = Math.max(_nextId, a.id + 1);
            }
        }
    }

    static String normalise(String ns) {
        if (ns == null || ns.trim().length() == 0) {
            return "/";
        }
        String n = ns.trim().replaceAll("/+", "/");
        if (!n.startsWith("/")) {
            n = "/" + n;
        }
        if (n.length() > 1 && n.endsWith("/")) {
            n = n.substring(0, n.length() - 1);
        }
        if (n.contains("/../") || n.endsWith("/..") || n.contains("/./")) {
            throw new IllegalArgumentException("Invalid namespace: " + ns);
        }
        return n;
    }

    private File nsDir(String ns) {
        return new File(_namespaces, normalise(ns).substring(1));
    }

    synchronized boolean namespaceExists(String ns) {
        return nsDir(ns).isDirectory();
    }

    synchronized void createNamespace(String ns, boolean parents) throws Throwable {
        File d = nsDir(ns);
        if (d.isDirectory()) {
            throw new Call.Failure(EX_EXISTS, "The namespace '" + normalise(ns) + "' already exists");
        }
        if (!parents && !d.getParentFile().isDirectory()) {
            throw new Call.Failure(EX_NAMESPACE, "The parent of namespace '" + normalise(ns) + "' does not exist");
        }
        if (!d.mkdirs()) {
            throw new Exception("Could not create namespace " + ns);
        }
    }

    synchronized List<String> namespaceChildren(String ns) throws Throwable {
        File d = nsDir(ns);
        if (!d.isDirectory()) {
            throw new Call.Failure(EX_NAMESPACE, "The namespace '" + normalise(ns) + "' does not exist");
        }
        List<String> names = new ArrayList<String>();
        for (File c : d.listFiles()) {
            if (c.isDirectory()) {
                names.add(c.getName());
            }
        }
        names.sort(null);
        return names;
    }

    synchronized Asset create(String ns, boolean createNs, String name, String type, String ctype,
            boolean collection, byte[] content) throws Throwable {
        return create(ns, createNs, name, type, ctype, collection, content, 0);
    }

    /**
     * Creates an asset; a non-zero pid makes it a member of that collection asset.
     */
    synchronized Asset create(String ns, boolean createNs, String name, String type, String ctype,
            boolean collection, byte[] content, long pid) throws Throwable {
        ns = normalise(ns);
        if (!namespaceExists(ns)) {
            if (!createNs) {
                throw new Call.Failure(EX_NAMESPACE, "The namespace '" + ns + "' does not exist");
            }
            nsDir(ns).mkdirs();
        }
        if (name != null) {
            for (Asset a : _index.values()) {
                if (a.namespace.equals(ns) && name.equals(a.name)) {
                    throw new Call.Failure(EX_EXISTS,
                            "An asset named '" + name + "' already exists in namespace '" + ns + "'");
                }
            }
        }
        Asset a = new Asset();
        a.id = _nextId++;
        a.namespace = ns;
        a.name = name;
        a.collection = collection;
        a.pid = pid;
        a.ctime = System.currentTimeMillis();
        if (content != null) {
            setContent(a, ctype, content);
        }
        a.type = type == null ? ctype : type;
        save(a);
        _index.put(a.id, a);
        return a;
    }

    private void setContent(Asset a, String ctype, byte[] content) throws Throwable {
        a.ctype = ctype;
        a.csize = content.length;
        CRC32 crc = new CRC32();
        crc.update(content);
        a.csum = Long.toHexString(crc.getValue());
        Files.write(contentFile(a.id).toPath(), content);
    }

    /**
     * Replaces the type and content of an asset where they differ; returns whether it changed,
     * in which case its version goes up.
     */
    synchronized boolean update(Asset a, String type, String ctype, byte[] content) throws Throwable {
        boolean changed = false;
        if (content != null) {
            CRC32 crc = new CRC32();
            crc.update(content);
            if (!a.hasContent() || a.csize != content.length || !a.csum.equals(Long.toHexString(crc.getValue()))
                    || (ctype != null && !ctype.equals(a.ctype))) {
                setContent(a, ctype == null ? a.ctype : ctype, content);
                changed = true;
            }
        }
        if (type != null && !type.equals(a.type)) {
            a.type = type;
            changed = true;
        }
        if (changed) {
            a.version++;
            save(a);
        }
        return changed;
    }

    synchronized boolean hasMembers(Asset a) {
        for (Asset m : _index.values()) {
            if (m.pid == a.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds an asset by id or by "path=NS/NAME".
     */
    synchronized Asset get(String id) throws Throwable {
        if (id != null && id.startsWith("path=")) {
            String path = id.substring(5);
            for (Asset a : _index.values()) {
                if (path.equals(a.path())) {
                    return a;
                }
            }
        } else if (id != null) {
            try {
                Asset a = _index.get(Long.parseLong(id.trim()));
                if (a != null) {
                    return a;
                }
            } catch (NumberFormatException e) {
                // Reported as not found below.
            }
        }
        throw new Call.Failure(EX_NOT_FOUND, "The asset '" + id + "' does not exist");
    }

    synchronized byte[] content(Asset a) throws Throwable {
        if (!a.hasContent()) {
            throw new Call.Failure(EX_NOT_FOUND, "The asset " + a.id + " has no content");
        }
        return Files.readAllBytes(contentFile(a.id).toPath());
    }

    synchronized void destroy(Asset a) {
        _index.remove(a.id);
        contentFile(a.id).delete();
        metaFile(a.id).delete();
    }

    synchronized List<Asset> query(String where) throws Throwable {
        Where w = new Where(where);
        List<Asset> r = new ArrayList<Asset>();
        for (Asset a : _index.values()) {
            if (w.matches(a)) {
                r.add(a);
            }
        }
        return r;
    }

    /**
     * Sets an asset's documents: those of meta replace the ones of the same name, or all of them
     * when replace is set. Returns whether they changed; if so and newVersion is set, the version
     * goes up.
     */
    synchronized boolean setMeta(Asset a, XmlDoc.Element meta, boolean replace, boolean newVersion)
            throws Throwable {
        XmlStringWriter w = new XmlStringWriter();
        w.push("meta");
        if (!replace && a.meta != null) {
            XmlDoc doc = new XmlDoc();
            doc.parse(new StringReader(a.meta));
            List<XmlDoc.Element> ds = doc.root().elements();
            if (ds != null) {
                for (XmlDoc.Element de : ds) {
                    if (meta.element(de.qname()) == null) {
                        w.add(de, true);
                    }
                }
            }
        }
        w.add(meta, false);
        w.pop();
        String m = w.document();
        if (m.equals(a.meta)) {
            return false;
        }
        a.meta = m;
        if (newVersion) {
            a.version++;
        }
        save(a);
        return true;
    }

    /**
     * Writes the asset's description as get-meta returns it.
     */
    static void describe(XmlStringWriter w, Asset a) throws Throwable {
        describe(w, a, a.meta);
    }

    /**
     * The description with the given meta element (text) in place of the asset's own.
     */
    static void describe(XmlStringWriter w, Asset a, String meta) throws Throwable {
        w.push("asset", new String[] { "id", String.valueOf(a.id), "version", String.valueOf(a.version) });
        if (a.name != null) {
            w.add("name", a.name);
            w.add("path", a.path());
        }
        w.add("namespace", a.namespace);
        if (a.type != null) {
            w.add("type", a.type);
        }
        if (a.collection) {
            w.add("collection", "true");
        }
        if (a.pid != 0) {
            w.add("related", new String[] { "type", "is-member-of" }, String.valueOf(a.pid));
        }
        w.add("ctime", new String[] { "millisec", String.valueOf(a.ctime) }, String.valueOf(a.ctime / 1000));
        if (a.hasContent()) {
            w.push("content");
            w.add("type", a.ctype == null ? "content/unknown" : a.ctype);
            w.add("size", String.valueOf(a.csize));
            w.add("csum", new String[] { "base", "16" }, a.csum);
            w.add("store", new String[] { "type", "file-system" }, "data");
            w.pop();
        }
        if (meta != null) {
            w.appValue(meta);
        }
        w.pop();
    }

    private File metaFile(long id) {
        return new File(_assets, id + ".xml");
    }

    private File contentFile(long id) {
        return new File(_assets, id + ".content");
    }

    private void save(Asset a) throws Throwable {
        XmlStringWriter w = new XmlStringWriter();
        w.push("stored-asset", new String[] { "id", String.valueOf(a.id), "version", String.valueOf(a.version),
                "pid", String.valueOf(a.pid) });
        w.add("namespace", a.namespace);
        if (a.name != null) {
            w.add("name", a.name);
        }
        if (a.type != null) {
            w.add("type", a.type);
        }
        w.add("collection", String.valueOf(a.collection));
        w.add("ctime", String.valueOf(a.ctime));
        if (a.hasContent()) {
            w.push("content");
            if (a.ctype != null) {
                w.add("type", a.ctype);
            }
            w.add("size", String.valueOf(a.csize));
            w.add("csum", a.csum);
            w.pop();
        }
        if (a.meta != null) {
            w.appValue(a.meta);
        }
        w.pop();
        Files.write(metaFile(a.id).toPath(), w.document().getBytes(StandardCharsets.UTF_8));
    }

    private static Asset load(File f) throws Throwable {
        XmlDoc doc = new XmlDoc();
        doc.parse(new StringReader(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        XmlDoc.Element e = doc.root();
        Asset a = new Asset();
        a.id = e.longValue("@id");
        a.version = e.longValue("@version", 1);
        a.pid = e.longValue("@pid", 0);
        a.namespace = e.value("namespace");
        a.name = e.value("name");
        a.type = e.value("type");
        a.collection = e.booleanValue("collection", false);
        a.ctime = e.longValue("ctime", 0);
        if (e.element("content") != null) {
            a.ctype = e.value("content/type");
            a.csize = e.longValue("content/size");
            a.csum = e.value("content/csum");
        }
        XmlDoc.Element me = e.element("meta");
        a.meta = me == null ? null : me.toString();
        return a;
    }

}
