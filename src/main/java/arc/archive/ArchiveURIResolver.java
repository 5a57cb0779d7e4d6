/*
 * Resolves relative URIs against a stack of base directories. push stores a path's parent
 * directory, url joins the top base with a URI and compresses the result with '.' and '..' as the
 * segment markers, and pop restores the previous base. Streams come from ArchiveInputHandler.
 */
package arc.archive;

import arc.streams.LongInputStream;
import arc.streams.StreamURIResolver;
import arc.utils.Path;

import java.util.Stack;

public class ArchiveURIResolver implements StreamURIResolver {

    public ArchiveURIResolver() {
    }

    public void push(String path) throws Throwable {
        // For example, "docs/a/index.xml" pushes "docs/a"; a path with no slash is pushed
        // unchanged.
        int idx = path.lastIndexOf('/');
        if(idx != -1) {
            path = path.substring(0, idx);
        }
        _paths.push(path);
    }

    public void pop() throws Throwable {
        _paths.pop();
    }

    public String url(String uri) throws Throwable {
        if(_paths.isEmpty()) {
            return uri;
        }
        String url = Path.combine(_paths.peek(), uri, "/");
        url = Path.compress(url, "/", ".", "..");
        return url;
    }

    public LongInputStream resolve(String uri) throws Throwable {
        return new ArchiveInputHandler().stream(uri);
    }

    public LongInputStream resolve(long id) throws Throwable {
        throw new Exception("Not implemented");
    }

    private Stack<String> _paths = new Stack<String>();
}
