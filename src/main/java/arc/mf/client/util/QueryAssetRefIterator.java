/*
 * Iterates the assets matching a fixed where clause, fetched page by page with asset.query
 * get-meta calls. getAssets stores one page of object references in _batch and the server's next
 * cursor in _next, which is -1 at the end. next walks the batch and fetches the following page
 * when it runs out. peek looks across a page boundary by joining the unread rest to the new page.
 * A connection must be supplied through the constructor or execute before the first fetch; totalNb
 * and totalBytes send one count query and one content-size sum query with the same clause and
 * cache the results.
 */
package arc.mf.client.util;

import arc.export.matching.ObjectRefIterator;
import arc.export.object.AssetSymlink;
import arc.export.object.ContentRef;
import arc.export.object.ObjectRef;
import arc.mf.client.ClientTask;
import arc.mf.client.ServerClient;
import arc.mf.client.ServerRoute;
import arc.mime.MimeType;
import arc.mime.NamedMimeType;
import arc.utils.ListUtil;
import arc.utils.StringUtil;
import arc.utils.Transform;
import arc.utils.Transformer;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class QueryAssetRefIterator implements ObjectRefIterator, Cloneable, ClientTask<Boolean> {

    /**
     * Cursor index sent as idx with the next page query; 1 means the first page.
     */
    private long _qidx = 1;
    /**
     * Cursor the server returned for the following page, or -1 when none remains.
     */
    private long _next;
    /**
     * Taken from the reference and used for every page, count and sum query.
     */
    private String _where;
    private long _totalNb;
    private long _totalBytes;
    /**
     * Position in _batch of the next reference to return.
     */
    private int _idx;
    private List<ObjectRef> _batch;
    private ServerClient.Connection _cxn;
    /**
     * Batch indexes that hasNext passes over; each page fetch clears it.
     */
    private List<Integer> _processed;
    /**
     * Shared with AssetDownloadUtil.getContentRef across every asset of every page.
     */
    private TreeMap<String, String> _csMimeTypes;

    public QueryAssetRefIterator(ObjectRef ref) throws Throwable {

        this(ref, null);
    }

    public QueryAssetRefIterator(ObjectRef ref, ServerClient.Connection cxn) throws Throwable {

        _where = ref.where();
        _totalNb = -1;
        _totalBytes = -1;
        _batch = null;
        _processed = new ArrayList<Integer>();
        _csMimeTypes = new TreeMap<String, String>();
        _cxn = cxn;
        _next = 1;
        _idx = 0;
        // Without a connection, the first fetch waits for execute or reset.
        if (_cxn != null) {
            getAssets();
        }
    }

    public void setConnection(ServerClient.Connection cxn) {

        _cxn = cxn;
    }

    @Override
    public ObjectRef peek(int ahead) throws Throwable {

        // Returns null before the first fetch, or after a reply that held no assets.
        if (ListUtil.isEmpty(_batch)) {

            /*
             * there is nothing to do
             */
            return null;
        }
        // For example, _idx 3 and ahead 2 reads element 5 of the current page.
        int off = _idx + ahead;
        if (off < _batch.size()) {

            /*
             * The object is in the current batch
             */
            return _batch.get(off);
        }

        if (_next == -1) {

            /*
             * there are no more objects to check
             */
            return null;
        }


        // The unconsumed items of the current batch are kept ahead of the new batch.
        List<ObjectRef> rest = new ArrayList<ObjectRef>(_batch.subList(_idx, _batch.size()));

        /*
         * we need to get the next batch
         */
        _qidx = _next;
        // getAssets resets _idx and replaces _batch, so rest keeps the unread tail. For example,
        // _idx 9 on a 10-item page plus a new 10-item page gives 11 items, and the look-ahead is
        // measured again from index 0.
        getAssets();
        if (_batch != null) {
            rest.addAll(_batch);
        }
        _batch = rest;

        /*
         * reset start
         */
        _idx = 0;
        // The same look-ahead is peeked again in the combined batch.
        return peek(ahead);
    }

    @Override
    public boolean hasNext() {

        // Never fetches: it is false when no page is loaded, and true while more pages remain even
        // if the current page is used up.
        if (ListUtil.isEmpty(_batch)) {

            /*
             * nothing to do
             */
            return false;
        }

        for (int i = _idx; i < _batch.size(); i++) {

            // Indexes recorded in _processed do not count as remaining work.
            if (_processed.contains(i)) {

                continue;
            }

            /*
             * there is more to do in the current batch
             */
            return true;
        }

        if (_next == -1) {

            /*
             * there are no more files to get
             */
            return false;
        } else {

            /*
             * there are more files to get
             */
            return true;
        }
    }

    @Override
    public ObjectRef next() throws Throwable {

        // No loaded page, whether before any fetch or after an empty reply, means there is nothing
        // to return.
        if (_batch == null) {

            return null;
        }

        /*
         * while we are in this batch
         */
        while (_idx < _batch.size()) {

            // _idx moves past each reference; hasProcessed is always false here, so the first
            // remaining reference is returned.
            ObjectRef ar = _batch.get(_idx++);
            if (hasProcessed(ar)) {

                /*
                 * we have done this one. consume it.
                 */
                continue;
            }

            /*
             * keep it
             */
            return ar;
        }

        /*
         * out of this batch, is there another?
         */
        if (_next == -1) {

            /*
             * there are no more files to check
             */
            return null;
        } else {

            /*
             * we need to get the next batch
             */
            _qidx = _next;
            // Loads the following page. The recursive call returns its first item, or null when
            // the reply was missing or held no assets, since _batch is then null.
            getAssets();

            /*
             * next
             */
            return next();
        }
    }

    private void getAssets() throws Throwable {

        // Page state is cleared before querying, so a failed or empty reply leaves no earlier page
        // behind.
        _batch = null;
        _idx = 0;
        _processed.clear();
        // A cursor of Long.MAX_VALUE fetches nothing and ends paging instead.
        if (_qidx < Long.MAX_VALUE) {

            XmlStringWriter w = new XmlStringWriter();
            w.add("where", _where);
            w.add("idx", _qidx);
            w.add("action", "get-meta");
            XmlDoc.Element re = _cxn.execute((ServerRoute) null, "asset.query", w.document());
            if (re == null) {

                _next = -1;
                return;
            }

            // A reply without cursor/next reads as -1, which ends paging.
            _next = re.longValue("cursor/next", -1);

            List<XmlDoc.Element> nes = re.elements("asset");
            // A reply without assets leaves _batch null, which hasNext and next both treat as the
            // end.
            if (nes == null) {

                return;
            }

            _batch = Transform.transform(nes, new Transformer<XmlDoc.Element, ObjectRef>(){

                @Override
                public ObjectRef transform(XmlDoc.Element input) throws Throwable {           
                    
                    long id = input.longValue("@id", -1);
                    String name = input.stringValue("name");
                    String path = input.value("path");
                    String ns = input.stringValue("namespace");
                    // A missing type becomes content/unknown, and a missing id becomes -1.
                    MimeType type = new NamedMimeType(input.stringValue("type", "content/unknown"));                        
                    ContentRef cr = AssetDownloadUtil.getContentRef(_cxn, _csMimeTypes, input.element("content"));                        
                    // Nameless assets get a generated name; for example, id 42 becomes
                    // __asset__42.
                    if(StringUtil.isEmptyOrNull(name)){
                        name = "__asset__" + id;
                    }
                    XmlDoc.Element symlinkData = null;
                    AssetSymlink asl = null;
                    // symlink from a link element, or from the content of a posix/symlink asset
                    if(input.element("link")!=null) {
                        symlinkData = input.element("link");
                        asl =  new AssetSymlink(symlinkData, false);                    
                    }else if(input.element("content")!=null) {
                        symlinkData = input.element("content");
                        String atype = input.value("type");
                        // Content counts as a symlink only when the asset type is exactly
                        // posix/symlink; other content leaves asl null.
                        if((atype!=null) && atype.equals("posix/symlink")) {
                            asl =  new AssetSymlink(symlinkData, true);
                        }
                    }
                    // Only symlinks use the constructor that also takes the AssetSymlink.
                    if(asl == null) {
                        return new ObjectRef(id, name, type, ns, path, cr, input);
                    }else {
                        return new ObjectRef(id, name, type, ns, path, cr, input, asl);
                    }
                }
            });
        } else {
            _next = -1;
        }
    }

    @Override
    public boolean hasProcessed(ObjectRef ar) {

        // Always false, so next hands out every reference in each batch.
        return false;
    }

    @Override
    public void processed(ObjectRef ar) {

    }

    @Override
    public void reset() {

        // Restarts the cursor at 1, as the constructor does.
        _qidx = 1;
        _next = 1;
        _idx = 0;
        _batch = null;
        _processed = new ArrayList<Integer>();
        if (_cxn != null) {
            try {
                getAssets();
            } catch (Throwable t) {
                // Fetch failures are rethrown unchecked, because reset declares no checked
                // exceptions.
                throw new RuntimeException(t);
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        // Object.clone copies the fields shallowly: the clone shares the batch, the processed
        // list, the mime map and the connection.
        return super.clone();
    }

    @Override
    public Boolean execute(ServerClient.Connection connection) throws Throwable {

        // Only the first connection takes effect: it starts the first fetch and returns true.
        // Later calls return false and change nothing.
        if (_cxn == null) {

            _cxn = connection;
            getAssets();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public long totalNb() throws Throwable {

        // Computed once and cached; a missing reply stores 0, so the query is not repeated.
        if (_totalNb < 0) {

            XmlStringWriter w = new XmlStringWriter();
            w.add("where", _where);
            w.add("action", "count");
            XmlDoc.Element re = _cxn.execute((ServerRoute) null, "asset.query", w.document());
            if (re == null) {

                _totalNb = 0;
            } else {
                _totalNb = re.longValue("value", 0);
            }
        }

        return _totalNb;
    }

    @Override
    public long totalBytes() throws Throwable {

        // Sums content/size over the same clause; the first result, or 0 on no reply, is cached.
        if (_totalBytes < 0) {

            XmlStringWriter w = new XmlStringWriter();
            w.add("where", _where);
            w.add("action", "sum");
            w.add("xpath", "content/size");
            XmlDoc.Element re = _cxn.execute((ServerRoute) null, "asset.query", w.document());
            if (re == null) {

                _totalBytes = 0;
            } else {
                _totalBytes = re.longValue("value", 0);
            }
        }
        return _totalBytes;
    }
}
