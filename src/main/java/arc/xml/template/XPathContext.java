/*
 * Builds slash-joined XPath prefixes from a stack of path segments, so that a relative path can be
 * resolved against every segment pushed so far. Calls to push and pop are expected to pair up. pop
 * on an empty or never-used stack does nothing.
 */
package arc.xml.template;

import java.util.Stack;

public class XPathContext {
    private Stack<String> _nodes;

    public XPathContext() {
        
    }
    
    public void push(String path) {
        if (_nodes == null) {
            _nodes = new Stack<String>();
        }
        _nodes.push(path);
    }
    
    public String nestedPath(String xpath) {
        if (_nodes == null || _nodes.isEmpty()) {
            return xpath;
        }

        String xp = null;
        // Stack iterates from the first segment pushed to the last. For example, push("doc"),
        // push("a/b") and then nestedPath("c") gives "doc/a/b/c".
        for (String n : _nodes) {
            if (xp == null) {
                xp = n;
            } else {
                xp += ("/" + n);
            }
        }
        return xp + "/" + xpath;
    }
    
    public void pop() {
        if (_nodes == null || _nodes.isEmpty()) {
            return;
        }
        _nodes.pop();
    }
}
