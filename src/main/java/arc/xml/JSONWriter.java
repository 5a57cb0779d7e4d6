/*
 * Builds a JSON string from the same push/add/setValue/pop calls used to write XML. Each push
 * creates an Element and adds it to the one on top of the _current stack, so the stack mirrors the
 * open path and its bottom entry is the root. Nothing is written until document() calls save on
 * that root, which walks the tree recursively. Children are grouped by name in a sorted map, and
 * each group becomes a JSON array of objects unless it is a lone attribute or can be simplified to
 * a plain string. Names are prefixed and conformed when pushed or added, so those setters must be
 * called first.
 */
package arc.xml;

import arc.utils.ListUtil;
import arc.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

public class JSONWriter extends XmlWriter {
    /**
     * Common base for tree nodes: a name plus an optional string value, where null means no value
     * and makes saveValue write nothing.
     */
    private abstract static class Field {
        private String _name;
        private String _value;
        
        protected Field(String name) {
            this._name = name;
        }
        
        protected Field(String name, String value) {
            this._name = name;
            this._value = value;
        }
        
        public String name() {
            return this._name;
        }
        
        public boolean haveValue() {
            if (this._value == null) {
                return false;
            } else {
                return true;
            }
        }
        
        public String value() {
            return this._value;
        }
        
        public void setValue(String value) {
            this._value = value;
        }

        /**
         * Only attributes answer true; Element relies on this to tell attributes from elements
         * when it chooses how to write a group of same-named fields.
         */
        public boolean isSingleValue() {
            return false;
        }

        public abstract void save(StringBuffer sb, boolean self, int level, boolean addCR, boolean simplify);

        /**
         * By default, writing a field without its own name wrapper is the same as save with self
         * set; Element overrides this to write just its members.
         */
        protected void saveWithoutName(StringBuffer sb, int level, boolean addCR, boolean simplify) {
            save(sb, true, level, addCR, simplify);
        }

        /**
         * Writes "name": "value" with double quotes in the value escaped; the caller supplies the
         * name so an element's own text can be written under the key "value".
         */
        protected void saveValue(StringBuffer sb, String name) {
            if (this._value == null) {
                return;
            }
            sb.append("\""); sb.append(name); sb.append("\": ");
            sb.append("\""); sb.append(StringUtil.escapeDoubleQuotes(this._value)); sb.append("\"");
        }
        
        /**
         * Indents by two spaces per level, but only in nicely formatted mode; compact output gets
         * no indentation.
         */
        protected static void addLeadingWhiteSpace(StringBuffer sb, int level, boolean addCR) {
            if (!addCR) {
                return;
            }
            for (int i=0; i<level; i++) {
                sb.append("  ");
            }
        }
        
        /**
         * Ends a line with a newline when formatting, otherwise with a single space, so compact
         * output is one line with spaces between tokens.
         */
        protected static void addTrailingWhiteSpace(StringBuffer sb, int level, boolean addCR) {
            if (!addCR) {
                sb.append(" ");
                return;
            }
            sb.append("\n");
        }
        
        @Override
        public String toString() {
            return this._name;
        }
    }
    
    /**
     * An XML attribute, held as a named field with a value and never any children.
     */
    private static class Attribute extends Field {
        public Attribute(String name, String value) {
            super(name, value);
        }
        
        @Override
        public void save(StringBuffer sb, boolean self, int level, boolean addCR, boolean simplify) {
            addLeadingWhiteSpace(sb, level, addCR);
            super.saveValue(sb, name());
        }

        @Override
        public boolean isSingleValue() {
            return true;
        }
    }

    /**
     * An XML element whose children, attributes and elements alike, are held by name.
     */
    private static class Element extends Field {
        /**
         * A TreeMap keyed by field name, so JSON keys come out in sorted order and all same-named
         * children share one list in the order they were added; null until the first add.
         */
        private Map<String, List<Field>> _fields;
        
        public Element(String name) {
            super(name);
        }
        
        /**
         * Creates the map and each list on demand, so no list in the map is ever empty.
         */
        public void add(Field f) {
            if (this._fields == null) {
                this._fields = new TreeMap<String, List<Field>>();
            }
            
            List<Field> fs = this._fields.get(f.name());
            if (fs == null) {
                fs = new ArrayList<Field>();
                this._fields.put(f.name(), fs);
            }
            fs.add(f);
        }
        
        public boolean hasSubFields() {
            if (this._fields == null) {
                return false;
            } else {
                return true;
            }
        }
        
        /**
         * True only for a group holding exactly one attribute, which is then written as a bare
         * pair rather than an array.
         */
        private boolean isSingleValue(List<Field> fs) {
            if (ListUtil.isEmpty(fs)) {
                return false;
            }
            if (fs.size() > 1) {
                return false;
            }
            Field f = fs.get(0);
            return f.isSingleValue();
        }
        
        /**
         * Allows a group to be written as "name": "value" when simplifying is on and the group has
         * one field that is either an attribute or an element without children. The cast is
         * reached only for non-attributes, which here are always Element.
         */
        private boolean canSimplify(List<Field> fs, boolean simplify) {
            if (!simplify) {
                return false;
            }
            if (fs.size() > 1) {
                return false;
            }
            Field f = fs.get(0);
            if (f.isSingleValue()) {
                return true;
            }
            Element e = (Element)f;
            if (e.hasSubFields()) {
                return false;
            }
            return true;
        }

        @Override
        public void save(StringBuffer sb, boolean self, int level, boolean addCR, boolean simplify) {
            sb.append("{");
            addTrailingWhiteSpace(sb, level, addCR);
            if (self) {
                addLeadingWhiteSpace(sb, level+1, addCR);
                sb.append("\""); sb.append(name()); sb.append("\": {");
                addTrailingWhiteSpace(sb, level+1, addCR);
            }
            this.saveWithoutName(sb, level+2, addCR, simplify);
            if (self) {
                addLeadingWhiteSpace(sb, level+1, addCR);
                sb.append("}");
                addTrailingWhiteSpace(sb, level+1, addCR);
            }
            sb.append("}");
        }

        @Override
        protected void saveWithoutName(StringBuffer sb, int level, boolean addCR, boolean simplify) {
            boolean needComma = false;
            if (this._fields != null) {
                boolean firstField = true;
                for (Map.Entry<String, List<Field>> me : this._fields.entrySet()) {
                    List<Field> fs = me.getValue();
                    if (fs.isEmpty()) {
                        continue;
                    }
                    
                    // Commas go before every group but the first, so no trailing comma is written.
                    if (firstField) {
                        firstField = false;
                    } else {
                        sb.append(",");
                        addTrailingWhiteSpace(sb, level, addCR);
                    }
                    
                    // With simplifying on, the example under save becomes { "r": { "e_x": "1" } },
                    // because e_x has no children.
                    if (this.canSimplify(fs, simplify)) {
                        Field f = fs.get(0);
                        addLeadingWhiteSpace(sb, level, addCR);
                        sb.append("\""); sb.append(me.getKey()); 
                        sb.append("\": \""); sb.append(StringUtil.escapeDoubleQuotes(f.value())); sb.append("\"");
                        continue;
                    }
                    
                    boolean singleValue = this.isSingleValue(fs);
                    
                    // Groups with several fields, and any element group, become "key": [ {...},
                    // ... ], with each element's members written one level deeper inside its own
                    // braces.
                    if (!singleValue) {
                        addLeadingWhiteSpace(sb, level, addCR);
                        sb.append("\""); sb.append(me.getKey()); sb.append("\":");
                        addTrailingWhiteSpace(sb, level, addCR);
                        addLeadingWhiteSpace(sb, level, addCR);
                        sb.append("[");
                        addTrailingWhiteSpace(sb, level, addCR);
                    }
                    boolean first = true;
                    for (Field f : fs) {
                        if (first) {
                            first = false;
                        } else {
                            sb.append(",");
                            addTrailingWhiteSpace(sb, level, addCR);
                        }
                        if (!singleValue) {
                            addLeadingWhiteSpace(sb, level, addCR);
                            sb.append("{");
                            addTrailingWhiteSpace(sb, level, addCR);
                        }
                        // An attribute is written at the current level as a plain pair, while an
                        // element's content is indented one level more.
                        f.saveWithoutName(sb, f.isSingleValue() ? level : level+1, addCR, simplify);
                        if (!singleValue) {
                            addLeadingWhiteSpace(sb, level, addCR);
                            sb.append("}");
                        }
                    }
                    if (!singleValue) {
                        addTrailingWhiteSpace(sb, level, addCR);
                        addLeadingWhiteSpace(sb, level, addCR);
                        sb.append("]");
                    }
                }
                // Set whenever the map exists; add never leaves a list empty, so at least one
                // group has been written and the value needs a leading comma.
                needComma = true;
            }
            if (this.haveValue()) {
                if (needComma) {
                    sb.append(",");
                    addTrailingWhiteSpace(sb, level, addCR);
                }
                addLeadingWhiteSpace(sb, level, addCR);
                this.saveValue(sb, "value");
            }
            addTrailingWhiteSpace(sb, level, addCR);
        }
    }
    
    /**
     * Same literals that push and add prepend to element and attribute names when attributes are
     * included, which keeps the two kinds from sharing a key.
     */
    public static final String ELEMENT_PREFIX = "e_";
    public static final String ATTRIBUTE_PREFIX = "a_";

    /**
     * Output buffer, filled only by document().
     */
    private StringBuffer _sb;
    private boolean _addCR;
    private boolean _simplifySingleElements;
    private boolean _includeAttributes;
    private boolean _includeRootElement;
    private boolean _conformNamesToUseUndercores;

    /**
     * Open elements; the bottom entry is the root, and pop and popAll keep it so that document()
     * can still reach it.
     */
    private Stack<Element> _current;

    public JSONWriter() {
        this._sb = new StringBuffer();
        this._addCR = false;
        this._simplifySingleElements = false;
        this._includeAttributes = true;
        this._includeRootElement = true;
        this._conformNamesToUseUndercores = false;
        this._current = new Stack<Element>();
    }
    
    /**
     * Turns on newlines and two-space indentation; off by default.
     */
    public void setToNicelyFormatted(boolean nice) {
        this._addCR = nice;
    }

    /**
     * When on, a group with one attribute or one childless element is written as "name": "value"
     * instead of an array of objects.
     */
    public void setSimplifyElementsWithoutSubNodes(boolean simplify) {
        this._simplifySingleElements = simplify;
    }
    
    public void setIncludeAttributes(boolean include) {
        this._includeAttributes = include;
    }
    
    /**
     * When off, the root's name is not written and its members appear directly in the outer
     * object.
     */
    public void setIncludeRootElement(boolean include) {
        this._includeRootElement = include;
    }
    
    public void setConformNamesToUseUnderscores(boolean conform) {
        this._conformNamesToUseUndercores = conform;
    }

    /**
     * Returns the innermost open element, or null before the first push.
     */
    public Element current() {
        if (this._current.isEmpty()) {
            return null;
        }
        
        return this._current.peek();
    }
    
    /**
     * Example with conforming on: "e_my-item.v2" becomes "e_my_item_v2".
     */
    private String conformName(String name) {
        if (!this._conformNamesToUseUndercores) {
            return name;
        }
        
        return name.replace('-', '_').replace('.', '_');
    }

    @Override
    public void push(String element, String[] attributes) throws Throwable {
        // The root is never prefixed; later elements get "e_" only while attributes are included,
        // so with attributes off names are written as given.
        String ename = (this.current() != null && this._includeAttributes) ? "e_" + element : element;
        Element f = new Element(this.conformName(ename));
        // Attributes come as alternating name and value entries, so the array must have even
        // length or attributes[i+1] goes out of bounds; an array of length 4 gives two attributes.
        // With attributes excluded they are dropped entirely.
        if (attributes != null && this._includeAttributes) {
            for (int i=0; i<attributes.length; i+=2) {
                f.add(new Attribute(this.conformName("a_" + attributes[i]), attributes[i+1]));
            }
        }
        Element c = this.current();
        if (c != null) {
            c.add(f);
        }
        // The new element becomes current, so later adds and setValue calls go to it until pop.
        this._current.push(f);
    }

    @Override
    public void add(String element) throws Throwable {
        // With nothing pushed yet, an implicit root named "r" is created so the leaf has a parent.
        Element c = this.current();
        if (c == null) {
            this.push("r", null);
            c = this.current();
        }
        
        // Unlike push, the prefix here does not depend on a parent existing, and the element is
        // not pushed, so it stays a childless leaf with no value.
        String ename = this._includeAttributes ? "e_" + element : element;
        c.add(new Element(this.conformName(ename)));
    }

    @Override
    public void setValue(String value, boolean removeUnsafe) throws Throwable {
        // Needs a pushed or implicit root element; with an empty stack current() is null and this
        // throws NullPointerException. It replaces any earlier value.
        this.current().setValue(value);
    }

    @Override
    public void appValue(String value) throws Throwable {
        throw new AssertionError("Not implemented");
    }

    @Override
    public void pop() {
        // The last remaining element is never removed, so extra pops leave the root in place.
        if (this._current.size() > 1) {
            this._current.pop();
        }
    }
    
    @Override
    public void popAll() {
        while (this._current.size() > 1) {
            this.pop();
        }
    }

    @Override
    public String streamMimeType() {
        return "application/json";
    }
    
    public String document() {
        // Closing every open element first leaves only the root on the stack; an empty stack means
        // nothing was ever pushed, and the result is null.
        popAll();
        if (this._current.isEmpty()) {
            return null;
        }
        // Level 0 starts the indentation; the setters' current values choose root wrapping,
        // formatting and simplification.
        this._current.peek().save(this._sb, this._includeRootElement, 0, this._addCR, this._simplifySingleElements);
        return this._sb.toString();
    }
}
