/*
 * Walks the assets of a namespace tree on the server as a paged iterator of object references.
 * getAssets fetches one page of the current namespace with asset.query, storing it in _batch and
 * the server's next cursor in _next, which is -1 when the namespace has no more pages. After a
 * namespace's first page it also queues the child namespaces. hasNext moves on to the next queued
 * namespace once the current one is used up, while next and peek page within the current
 * namespace. A connection must be supplied through the constructor or execute before iteration;
 * totalNb and totalBytes each run one cached query over the clause built from the root path.
 */
package arc.mf.client.util;

import arc.export.matching.ObjectRefIterator;
import arc.export.object.ContentRef;
import arc.export.object.ObjectRef;
import arc.mf.client.ClientTask;
import arc.mf.client.ServerClient;
import arc.mf.client.ServerRoute;
import arc.mime.MimeType;
import arc.mime.NamedMimeType;
import arc.utils.ListUtil;
import arc.utils.Transform;
import arc.utils.Transformer;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class NamespaceRefIterator implements ObjectRefIterator, Cloneable, ClientTask<Boolean> {

    /**
     * Cursor index sent as idx with the next page query; 1 means the first page of a namespace.
     */
    private long _qidx = 1;
    /**
     * Cursor the server returned for the following page, or -1 when the current namespace has no
     * further page.
     */
    private long _next;
    /**
     * -1 means not yet computed; the first call to totalNb fills it, and totalBytes works the same
     * way.
     */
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
	/**
	 * Full paths of namespaces still to visit: appended by getSubNamespaces and taken from the
	 * front by hasNext. It stays null until a listing finds children.
	 */
	private List<String> _subNamespaces;
	private String _currentNamespace;
	private String _rootNamespace;
	/**
	 * Fixed at construction from the root path; switching namespaces does not change what the
	 * totals count.
	 */
	private String _where;

	public NamespaceRefIterator(ObjectRef ref) throws Throwable {

        this(ref, null);
    }

    public NamespaceRefIterator(ObjectRef ref, ServerClient.Connection cxn) throws Throwable {

    	_currentNamespace = ref.path();
    	_rootNamespace = _currentNamespace;
    	_where = "namespace>='" + _currentNamespace + "'";
        _totalNb = -1;
        _totalBytes = -1;
        _batch = null;
        _processed = new ArrayList<Integer>();
        _csMimeTypes = new TreeMap<String, String>();
        _cxn = cxn;
        _next = 1;
        _idx = 0;
        // Without a connection nothing is fetched until execute or reset runs with one.
        if (_cxn != null) {
            getAssets();
        }
    }

    public void setConnection(ServerClient.Connection cxn) {

        _cxn = cxn;
    }

    @Override
    public ObjectRef peek(int ahead) throws Throwable {

        // The look-ahead counts from the current position; for example, _idx 3 and ahead 2 reads
        // element 5.
        int off = _idx + ahead;
        if (off < _batch.size()) {

            /*
             * The object is in the current batch
             */
            return _batch.get(off);
        }

        // The wanted item lies beyond this page, and no later page exists in this namespace.
        if (_next == -1) {

            /*
             * there are no more objects to check
             */
            return null;
        }


        // The unconsumed references of the current batch are kept ahead of the new page.
        List<ObjectRef> rest = new ArrayList<ObjectRef>(_batch.subList(_idx, _batch.size()));

        /*
         * we need to get the next batch
         */
        _qidx = _next;
        // getAssets replaces _batch and resets _idx, so rest keeps the unread tail. For example,
        // with _idx 8 on a 10-item page and a new page of 10, the combined batch holds 12 items.
        getAssets();
        if (_batch != null) {
            rest.addAll(_batch);
        }
        _batch = rest;

        /*
         * reset start
         */
        _idx = 0;
        // The look-ahead is relative to the start of the combined batch.
        return peek(ahead);
    }

    @Override
    public boolean hasNext() throws Throwable {

    	// An empty batch switches to the next queued sub-namespace and fetches its first page.
    	if(ListUtil.isEmpty(_batch)){
    		
    		// With no page loaded and no queued namespace, the walk is finished.
    		if(ListUtil.isEmpty(_subNamespaces)){
    			
    			return false;
    		}
    		else{
    			
    			// Switching namespace restarts the cursor at the first page; the recursive call
    			// then judges the newly fetched batch.
    			_currentNamespace = _subNamespaces.remove(0);
    			_qidx = 1;
    			getAssets();
    			return hasNext();
    		}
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

        // The current page has nothing left. If the namespace has no more pages, the walk
        // continues with the next queued namespace; otherwise true is reported and next fetches
        // the page.
        if (_next == -1) {

        	if(ListUtil.isEmpty(_subNamespaces)){
        		
        		return false;
        	}
        	else{
        		
        		_currentNamespace = _subNamespaces.get(0);
        		_subNamespaces.remove(0);
        		
        		_qidx = 1;
        		getAssets();
        		return hasNext();
        	}
        } else {

            /*
             * there are more files to get
             */
            return true;
        }
    }

    @Override
    public ObjectRef next() throws Throwable {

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
            // Loads the page at the server's cursor, and the recursive call reads from it.
            getAssets();

            /*
             * next
             */
            return next();
        }
    }

    private void getAssets() throws Throwable {

        // Page state is cleared before querying, so an empty or missing reply leaves no earlier
        // page behind.
        _batch = null;
        _idx = 0;
        _processed.clear();
        // A cursor of Long.MAX_VALUE fetches nothing and ends paging instead.
        if (_qidx < Long.MAX_VALUE) {

            XmlStringWriter w = new XmlStringWriter();
            // Matches only the current namespace exactly; descendants are reached through the
            // sub-namespace queue, not through this clause.
            w.add("where", "namespace='" + _currentNamespace + "'");
            w.add("idx", _qidx);
            w.add("action", "get-meta");
            XmlDoc.Element re = _cxn.execute((ServerRoute) null, "asset.query", w.document());
            if (re == null) {

                _next = -1;
                return;
            }

            // A reply without cursor/next reads as -1, which ends paging for this namespace.
            _next = re.longValue("cursor/next", -1);

            List<XmlDoc.Element> nes = re.elements("asset");
            /*
             * Empty namespace?
             */
            if (nes == null) {

            	// Create an object-ref based on the path
            	String[] parts = _currentNamespace.split("/");

            	// name of the namespace
            	ObjectRef nsRef = new ObjectRef(parts[parts.length - 1], true);
            	// A namespace without assets still yields one reference for itself; for example,
            	// path /a/b/c gives name c and path /a/b/c.
            	nsRef.setPath(_currentNamespace);
                _batch = ListUtil.addTo(_batch, nsRef);
            } else {

            	// Create object-refs for asset
                _batch = Transform.transform(nes, new Transformer<XmlDoc.Element, ObjectRef>(){

					@Override
					public ObjectRef transform(XmlDoc.Element input) throws Throwable {

						    // A missing id becomes -1 and a missing type becomes content/unknown.
						    long id = input.longValue("@id", -1);
		                    String name = input.stringValue("name");
		                    String path = input.value("path");
		                    String ns = input.stringValue("namespace");
		                    MimeType type = new NamedMimeType(input.stringValue("type", "content/unknown"));		                    
		                    // Content details come from AssetDownloadUtil, using the shared
		                    // mime-type map.
		                    ContentRef cr = AssetDownloadUtil.getContentRef(_cxn, _csMimeTypes, input.element("content"));		                    
		                    return new ObjectRef(id, name, type, ns, path, cr, input);
					}
                });
            }
        } else {
            _next = -1;
        }

        // Runs after the first page fetch only, so a namespace with several pages lists its
        // children once.
        if (_qidx <= 1) {
            getSubNamespaces();
        }
    }
    
    private void getSubNamespaces() throws Throwable{
    	
        
        XmlStringWriter w = new XmlStringWriter();
        w.add("namespace", _currentNamespace);
        // Lists the direct children of the current namespace.
        XmlDoc.Element re = _cxn.execute((ServerRoute) null, "asset.namespace.list", w.document());
    	
        if(re == null){
        	return;
        }
        
        XmlDoc.Element ns = re.element("namespace");
        List<XmlDoc.Element> nes = null;
        // With no reply, or a namespace element without children, the queue is left as it is.
        if(ns != null && ns.hasSubElements()){
        	nes = ns.elements("namespace");
        }
        if (nes == null) {
        	return;
        }
        
        // Children are added to the end as full paths, and hasNext takes paths from the front; for
        // example, child b under /a becomes /a/b. Namespaces are therefore visited level by level.
        _subNamespaces = ListUtil.add(_subNamespaces, Transform.transform(nes, new Transformer<XmlDoc.Element, String>(){

			@Override
			public String transform(XmlDoc.Element input) throws Throwable {
				return _currentNamespace + "/" + input.value();
			}}));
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

        // Resets the cursor to 1 and restarts from the root namespace, as the constructor does.
        _qidx = 1;
        _next = 1;
        _currentNamespace = _rootNamespace;
        _subNamespaces = null;
        _batch = null;
        _idx = 0;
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
        // list, the mime map, the namespace queue and the connection.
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

        // Sums content/size over the same clause as totalNb; the first result, or 0 on no reply,
        // is cached.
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
