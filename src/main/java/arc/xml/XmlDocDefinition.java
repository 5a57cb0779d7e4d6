package arc.xml;

import arc.dtype.BooleanType;
import arc.dtype.DataType;
import arc.dtype.DataTypeFactory;
import arc.dtype.EnumerationType;
import arc.dtype.IdentifierType;
import arc.dtype.IntegerType;
import arc.dtype.NullType;
import arc.dtype.StringType;
import arc.dtype.XmlDocType;
import arc.utils.BitUtil;
import arc.utils.CollectionUtil;
import arc.utils.Concat;
import arc.utils.ListUtil;
import arc.utils.ObjectUtil;
import arc.utils.StringUtil;
import arc.utils.Transformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
   A definition (schema) for an XML document.

   <p>Particular attribute types are:

   <ul>
   <li>active - used to specify whether the element is still in use for data entry.
   <li>encrypt - used to specify that the value should be stored in encrypted form.
   </ul>
*/

public class XmlDocDefinition {

    public static final String NODE_ELEMENT = "element";
    public static final String NODE_ATTRIBUTE = "attribute";
    public static final String NODE_DESCRIPTION = "description";
    public static final String NODE_REFERENCE = "reference";
    public static final String NODE_SCOPE = "scope";
    public static final int MAX_COMPARABLE_LENGTH = 128;
    public static final int GENERATED_BY_USER = 1;
    public static final int GENERATED_BY_APPLICATION = 2;
    public static final int GENERATED_BY_SYSTEM = 3;
    public static final int GENERATED_BY_ANALYSIS = 4;

	/**
	   An exception thrown when a null data type is detected during
	   an operation that constructs the XML definition of an element
	   or attribute.
	 */

    @SuppressWarnings("serial")
    public static class ExNullTypeNotAllowed extends Exception {
        public ExNullTypeNotAllowed(String nodeType, String nodeName) {
            super("Null data types are not allowed: detected for XML definition of " +
                  nodeType + " '" + nodeName + "'");
        }
    } 

	/**
	   An exception thrown when an XPath is invalid at a particular node.
	   
	   @see Element#validate
	 */

    @SuppressWarnings("serial")
    public static class ExInvalidXpath extends Exception {
        public ExInvalidXpath(String xpath,String msg) {
            super(message(xpath, msg));
        }

        public static String message(String xpath,String msg) {
            return "XPath " + xpath + " is invalid: " + msg;
        }
    } 

	/**
	   An exception thrown when an attempt is made to lookup a definition where
	   the library is not available.
	 */

	@SuppressWarnings("serial")
    public static class ExNoLibrary extends Throwable {
		public ExNoLibrary() {
			super("No XML library has been configured, so cannot lookup definitions.");
		}
	}

	/**
	   An exception thrown when an XML document definition is not found
	   with the given name.
	   
	 */

	@SuppressWarnings("serial")
    public static class ExNotFound extends Throwable {
		public ExNotFound(String name) {
			super("The document definition '" + name + "' could not be found");
		}
	}

	/**
	   An exception thrown when an XML element definition is not found
	   at the given XPath.
	   
	 */

	@SuppressWarnings("serial")
    public static class ExReferencedElementNotFound extends Throwable {
		public ExReferencedElementNotFound(String xpath) {
			super("Referenced element not found at '" + xpath + "'");
		}
	}

	/**
	   An exception thrown when an XML document definition is not found
	   with the given name.
	   
	 */

	@SuppressWarnings("serial")
    public static class ExReferencedDocumentNotFound extends Throwable {
		public ExReferencedDocumentNotFound(String edoc) {
			super("The referenced document definition '" + edoc + "' could not be found");
		}
	}

    /**
       Parsing defaults. Instantiate this, set your preferences and use it.
    */

    public static class Defaults {
	/**
	   Shared default used in most cases.
        */

	private static final Defaults DEFAULT;
		
	static {
	    DEFAULT = new Defaults();
	}

	/** Index? Default is <b>false</b> */

	public boolean index;

	/**
	   Name of the dictionary used for automatic linking. Default is <b>null</b>
	*/

	public String dictionaryAuto;
	
	/** Empty constructor */

	public Defaults() {
	    index = false;
	    dictionaryAuto = null;
	}
    }

    /**
       A Value represents an input binding. Bindings can be <em>constant</em>
       or <em>default</em> or <em>set</em> values, or dynamically computed.
    */

    public static class Value {
        /**
           Value is a default.
        */

        public static final int BINDING_DEFAULT = 1;
        public static final int BINDING_CONSTANT = 2;
        /**
           Value represents a pre-set value
        */
        public static final int BINDING_VALUE = 3;

        /**
           Value is dynamically computed when the definition is being
           created.
        */

        public static final int BINDING_DYNAMIC_CREATE = 4;

        /**
           Value is dynamically computed when the definition is being
           updated.
        */

        public static final int BINDING_DYNAMIC_UPDATE = 5;

        private String _value;
        private int _binding;

        /**
           Construct a new Value. The string value is <b>not</b>
           validated or stored in escaped form here.
           
           @param          value Value to be stored
           @param          binding Binding type
        */
        
        public Value(String value,int binding) {
            _value = value;
            _binding = binding;
        }

        /**
           Obtain the value for this constant or default. In the case of
           a constant, return it's one and only choice.
           
           @return         Value of the binding. If dynamic, the value is resolved
           at that instant, or null if it cannot be generated.
        */
        
        public String value() {
            switch (binding()) {
                case BINDING_DYNAMIC_CREATE:
                case BINDING_DYNAMIC_UPDATE:
                    // Any failure, including an unregistered producer, gives null rather than an
                    // exception.
                    try {
                        DynamicValue.Producer p = DynamicValue.producer(_value);
                        return p.generateValue();
                    }
                    catch (Throwable t) {
                        return null;
                    }

                default:
                    return _value;
            }
        }

        /**
           Obtain the <em>static</em> or <em>unevaluated</em> value for this constant or default,
           that is the literal value. In the case of a dynamic or constant binding, return it's 
           one and only choice.
           
           @return         Value of the binding without evaluation
        */
        
        public final String staticValue() {
            return _value;
        }

        /**
           Obtain the binding type for this value
           
           @return         Binding
        */
        
        public int binding() {
            return _binding;
        }

        /**
           Set a new binding for the value.

           @param          binding New binding
        */
        
        public void setBinding(int binding) {
            _binding = binding;
        }

        /**
           Check to see if this binding is the same as the one supplied.
           
           @param obj Object supposed to be a Value
           @return    True if equal in binding and value
        */
        
        public boolean equals(Object obj) {
            // Comparing with anything that is not a Value throws ClassCastException, and comparing
            // with null throws NullPointerException.
            Value ov = (Value)obj;
            if (binding()!=ov.binding()) return false;
            return StringUtil.equals(_value,ov._value);
        }

        /**
           Dynamic binding check.

           @return  True if either dynamic creation or dynamic update.
         */

        public boolean isDynamic() {
            switch (binding()) {
                case BINDING_DYNAMIC_CREATE:
                case BINDING_DYNAMIC_UPDATE: return true;
                default: return false;
            }
        }

    }

    /**
       In the case of a dynamic binding, the value is evaluated 
       via a dynamic value producer specified by name.

       <p>The producer is registered under a unique name.
       All dynamic value producers must be registered before
       use.

       <p>Dynamic Value Producers implement the Producer interface
    */

    public static class DynamicValue {
        /**
           A Producer interface.
        */

        public interface Producer {

            /**
               Unique name of the producer.
            */

            public String producerName();

            /**
               Generate the value.
            */

           public String generateValue();

        }

        // Internal

        private Producer _producer;
        /**
         * This is a static registry shared by all definitions, and it is not synchronized.
         */
        private static Map<String,Producer> _producers = new HashMap<String,Producer>();

        // API

        /** 
            Register a <b>Producer</b> under it's <b>producerName()</b>. An exception is
            thrown if the name has already been registered.

            @param    p Producer
        */

        public static void register(Producer p) throws Throwable {
            // Names are unique, and registering a second producer under a name that is already
            // taken fails.
            if (_producers.containsKey(p.producerName())) {
                throw new Exception("DynamicValue.Producer '" + p.producerName() + "' already registered");
            }
            _producers.put(p.producerName(),p);
        }

        /** 
            Obtain the Producer with the given name 

            @param   name Producer name
            @return  Producer
        */

        public static Producer producer(String name) throws Throwable {
            Producer p = _producers.get(name);
            if (p==null) {
                throw new Exception("DynamicValue.Producer '" + name + "' has not been registered");
            }
            return p;
        }
              
    }
    
    /**
     * The binding of -1 matches no binding constant. describe and toXML check for this value and
     * skip writing a value for it.
     */
    public final static Value NULL_VALUE = new Value(null,-1);

	/**
	   An abstract base node for XML definitions.

	   This should not be used publicly - use an <em>Element</em> or
	   an <em>Attribute</em> instead (but this is not enforced).

	   <p>A node can be assigned a default value or a constant
	   value. If the value is set this value can be retrieved
	   later.
	   
	   @see Element
	   @see Attribute
	*/
	
	public abstract static class Node {
	    // Constants
	    
	    public final static byte FLAG_INDEX = (byte)0x01;
	    public final static byte FLAG_COMPARABLE = (byte)0x02;
	    public final static byte FLAG_VISIBLE = (byte)0x04;
	    public final static byte FLAG_ACTIVE = (byte)0x08;
	    public final static byte FLAG_VALID_TYPE = (byte)0x10;
	    public final static byte FLAG_ENCRYPTED = (byte)0x20;
	    
	    // Internal
	    
	    private Node _parent;
	    private String _name;
	    private DataType _type;
	    private String _description;
	    private String _label;
	    private String _labelPlural;
	    private int _minOccurs;
	    private int _maxOccurs;
	    private boolean _validateType;
	    private Value _value;
            private Value _prevValue;
            private boolean _valid;
            private String _instructions;
            private List<XmlSpecialValueDefinition> _special;
	    
	    private byte _flags;
	    
	    /**
	       Create an abstract definition node
	       
	       @param     name Node name without namespace prefix
	       @param     type Type of node
	       @param     description Node description
	       @param     minOccurs Minimum number of occurrences
	       @param     maxOccurs Maximum number of occurrences
	    */
	    
	    public Node(String name,DataType type,String description,
			int minOccurs,int maxOccurs) {
		// 12 is FLAG_VISIBLE (0x04) plus FLAG_ACTIVE (0x08), so a new node starts visible and
		// active, and it is not indexed, comparable or encrypted.
		_flags = 12;  // Visible and active
		_parent = null;
		_name = name;
		_type = type;
		_description = description;
		_label = null;
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
		_validateType = true;
		_value = null;
                _prevValue = null;
                _valid = true;
	    }
	    
	    public Node copyOf() {
		Set<Node> ss = new HashSet<Node>();
		return copyOf(ss);
	    }

	    protected abstract Node copyOf(Set<Node> ss);

	    public boolean isEqualTo(Node on) {
		if (!getClass().equals(on.getClass())) return false;
		if (!name().equals(on.name())) return false;
		if (!type().equals(on.type())) return false;
		if (!StringUtil.equals(description(),on.description())) return false;
		if (_flags!=on._flags) return false;
		if (!StringUtil.equals(_label,on._label)) return false;
                if (!StringUtil.equals(_labelPlural,on._labelPlural)) return false;
		if (_minOccurs!=on._minOccurs) return false;
		if (_maxOccurs!=on._maxOccurs) return false;
		if (_value!=null) {
		    if (on._value==null) return false;
		    if (!_value.equals(on._value)) return false;
		}
		else if (on._value!=null) return false;
		if (!StringUtil.equals(_instructions,on._instructions)) return false;
		if (!ListUtil.equals(_special,on._special)) return false;
		return true;
	    }

	    public boolean isPathEqualTo(Node on) {
		if (!name().equals(on.name())) return false;
		return true;
	    }

	    /**
	       Obtain the node name for this node
	       
	       @return Node name
	    */
	    
	    public String name() {
		return _name;
	    }
	    
	    /**
	       Set the name of this node. Does not adjust any tag references.
	       
	       @see XmlDocDefinition#rename
	       
	       @param    name New name
	    */
	    
	    public void setName(String name) {
		_name = name;
            }

	    /**
	       Get the parent for this node
	       
	       @return Parent
	    */
	    
	    public Node parent() {
		return _parent;
	    }

	    /**
	       Get the type of this node
	       
	       @return type The type of this node
	    */

	    public DataType type() {
		return _type;
	    }
	    
	    /**
	       Set the type for this node.
	       <b>NOTE: use with caution - this should not be re-setting the type to a different scope</b>

	       @param type Type of the node
	    */
	    
	    protected void setType(DataType type) {
	    	_type = type;
	    }

            /**
               Obtain a list of any special values (as XmlSpecialValueDefinition's) defined
               for this element, or null if not defined.

               @return       List of special values

             */

            public List<XmlSpecialValueDefinition> specialValues() { return _special; }
	    
	    /**
               Check whether <em>value</em> matches one of the special values of this node.
               
               @param   value Subject value
	       @return  True if matched
	    */

            public boolean isSpecialValue(String value) {
                if (_special==null) return false;
                for (XmlSpecialValueDefinition s : _special) {
                    if (s.matches(value)) return true;
                }
                return false;
            }

            /**
               Set the special values (as XmlSpecialValueDefinition's) for this node.

               @param     values List of special value definitions
             */

            protected void setSpecialValues(List<XmlSpecialValueDefinition> values) {
                _special = values;
            }

	    /**
	       Convert to an xpath expression.
	       
	       @return  An XPath expression (e.g. alpha/bravo/charlie/@nameOfAttribute)
	    */
	    
	    public abstract String xpath();
	    
	    /**
	       Convert to an xpath expression made of the node labels.
	       
	       @return  A labelled XPath expression
	    */

	    public abstract String labelledXpath();
	    
	    /**
	       Obtain the description for this node
	       
	       @return Description
	    */
	    
	    public String description() {
		return _description;
	    }
	    
	    /**
	       Set the description for this node
	       
	       @param     description New description
	    */
	    
	    public void setDescription(String description) {
		_description = description;
	    }

	    /**
	       Obtain any end-user instructions
	       
	       @return  Instructions
	    */
	    
	    public String instructions() {
		return _instructions;
	    }
	    
	    /**
	       Set end-user instructions for this node
	       
	       @param     instructions Instructions
	    */
	    
	    public void setInstructions(String instructions) { 
	    	_instructions = instructions; 
	    }
	    
	    /**
	       Get the minimum occurrence expected for elements of this
	       type.
	       
	       @return Minimum occurrence
	    */
	    
	    public int minOccurs() {
		return _minOccurs;
	    }
	    
	    /**
	       Set the minimum occurrence expected for elements of this
	       type.
	       
	       @throws     IllegalArgumentException Thrown if value is less than zero
	       @param      min Min occurrence
	    */
	    
	    public void setMinOccurs(int min) {
		if (min<0) throw new IllegalArgumentException("Min occurs must be in the range [0,Integer.MAX_VALUE]");
		_minOccurs = min;
	    }
	    
	    /**
	       Get the maximum occurrence expected for elements of this type.
	       
	       @return Max occurrence
	    */
	    
	    public int maxOccurs() {
		return _maxOccurs;
	    }
	    
	    /**
	       Set the maximum occurrence expected for elements of this type.
	       
	       @param     max Max occurence
	    */
	    
	    public void setMaxOccurs(int max) {
		if (max<0) throw new IllegalArgumentException("Max occurs must be in the range [0,Integer.MAX_VALUE]");
		_maxOccurs = max;
	    }

	    /**
	       Is this an indexed field? This appears to the user as an <b>index</b>
	       type in the XML description. By default fields are not indexed.

	       @return         True if indexed
	    */
	    
	    public boolean indexed() {
		return BitUtil.isSet(_flags,FLAG_INDEX);
	    }

	    /**
	       Set if this field should be indexed. 

	       @param          to Set to true to index
	    */
	    
	    public void setIndexed(boolean to) {
		_flags = BitUtil.setOrUnset(_flags,FLAG_INDEX,to);
	    }

	    /**
	       Is this a comparable string? That is, if true then any matching
	       is based on whole strings only. If false, then the string should
	       be parsed into tokens (for indexing).
	    */

	    @Deprecated
	    public boolean comparable() {
		return BitUtil.isSet(_flags,FLAG_COMPARABLE);
	    }

	    /**
	       Set whether this node contains a comparable value only.

	       @see #comparable
	    */
	    
	    @Deprecated
	    public void setComparable(boolean to) {
		_flags = BitUtil.setOrUnset(_flags,FLAG_COMPARABLE,to);
	    }

	    /**
	       Add another node to this node. This throws an exception for leaf-nodes.

	       @param         n Node to add
	       @throws        Throwable Thrown if the element does not accept sub-nodes
	     */
	    
	    public abstract void add(Node n) throws Throwable;

	    /** 
	       Add a default value for this element or attribute.
               This should only be stored <b>in escaped form</b> in the XML document for the element,
               <em>not</em> in it's definition, which should be unescaped where possible.
               This avoids confusion about escaping and unescaping.
               
	       @param        def Default value (escaped)
	       @throws       IllegalArgumentException Thrown if bad value
	    */

	    public void setDefaultValue(String def) throws IllegalArgumentException {
               try {
                  setValue(new Value(def,Value.BINDING_DEFAULT));
               }
               catch (Throwable t) {
                  throw new IllegalArgumentException(t.getMessage(),t);
               }
	    }

	    /** 
	       Clear the value (default or constant) for this element or
	       attribute.
	    */

	    public void resetValue() {
               _value = null;
	    }

	    /** 
	       Set the value for this element or attribute. Throws an
	       exception if it does not <a href="#valid">validate</a>. A null value can
	       be set to 'forget' the current constant or default.
               
	       @throws       ExInvalidXpath Thrown if bad value
	    */

	    public void setValue(Value value) throws Throwable {
               setValue(value,true);
	    }

	    /** 
	       Set the value for this element or attribute, with flag
	       to notify if error. Throws an exception if it does not 
               <a href="#valid">validate</a> and if throwExceptionIfInvalid is true. A null value can
	       be set to 'forget' the current constant or default.
               
               @param            value Parsed value 
	       @param            throwExceptionIfInvalid Notify if invalid
	       @throws           ExInvalidXpath Thrown if bad value
	    */

	    public void setValue(Value value,boolean throwExceptionIfInvalid) throws Throwable {
               boolean valid=true;

               // Null and dynamic values are not checked

               if (value!=null && !value.isDynamic()) {

                  // Ensure constants are bound accordingly

                  if (type().isConstant() && value.binding()!=Value.BINDING_CONSTANT)
                     value.setBinding(Value.BINDING_CONSTANT);
            
                  // Validate the value

                  if (!valid(value.value())) {
                     // When not throwing, the value is still stored but marked invalid. describe
                     // then writes valid="false" for it.
                     if (throwExceptionIfInvalid)
                        throw new ExInvalidXpath(xpath(),"invalid default or constant value '" + value.value() + "' for node '" + name() +
                                                 "': expected " + validDefinition() +": found '" + value.value() + "'");
                     valid = false;                 
                  }

               }
               setValueNe(value,valid);
	    }

            /**
               Set the value non validating the value (<b>internal - use with caution!!!</b>).
               No binding checks are performed. The type of binding will not be set.
            */

            protected void setValueNe(Value value,boolean valid) {
               // Only one previous value is kept, and each set overwrites it.
               _prevValue = _value;
               _value = value;
               _valid = valid;
            }

	    /**
	       Get the current value for this element or attribute. This should
	       <b>not be modified</b> externally.

	       @return  Default or constant value
	    */

	    public Value value() {
               return _value;
	    }

            /**
               Is the current value for this element or attribute valid?
	       
               @return  True if valid
            */
            
            public boolean valueIsValid() {
               return _valid;
            }
            
            /**
               Compute the object value for this value.

               @param  value Value-space string
               @return Object
             */

            public Object computeValue(String value) throws Throwable {
               if (isSpecialValue(value)) {
                  return new XmlSpecialValue(value);
               }
               else return _type.computeValue(value);
            }

            /**
               Format the value for this element type.

               @param       obj Object to be formatted
               @return      String in Value-space
             */

            public Object formatValue(Object obj) throws Throwable {
               return _type.formatValue(obj);
            }

	    /**
	       Get the label as given, or the name if not available.
	       
	       @return  Label
	    */
	    
	    public String label() {
		if (_label!=null) return _label;
		return name();
	    }

	    /**
	       Get the singular label as given, or <b>null</b> if not available.
	       
	       @return  Label
	    */
	    
	    public String labelSingular() {
		return _label;
	    }
	    
	    /**
	       Get the plural label as given, or <b>null</b> if not available.
	       
	       @return  Label
	    */
	    
	    public String labelPlural() {
		return _labelPlural;
	    }
	    
	    /**
	       Set the label for this node
	       
	       @param    label Label
	    */
	    
	    public void setLabel(String label) {
		_label = label;
	    }
	    
	    /**
	       Set the singular label for this node 
	       
	       @param    label Label
	    */
	    
	    public void setLabelSingular(String label) {
		_label = label;
	    }
	    
	    /**
	       Set the plural label for this node

	       @param    label Label
	    */
	    
	    public void setLabelPlural(String label) {
		_labelPlural = label;
	    }
	    
	    /**
	       Return the name for this node (without namespace) as a string.
	       
	       @return  Name
	    */
	    
	    public String toString() {
		return name();
	    }
	    
	    /**
	       Convert this node (Element, Attribute etc) into a node 
	       suitable for inclusion in an XML document. Namespace information
	       is ignored.
	       
	       @return  An XML document node representing this node.
	    */
	    
	    public abstract XmlDoc.Node toXML();

	    /**
	       Is this value valid for this node? The value must match the
	       type and, if a constant is bound, equal the constant.

	       @param     value Subject value
	       @return    True if valid
	    */

	    public boolean valid(String value) {
		if (validateType()) {
                    // A special value passes even when the type would reject it.
                    if (isSpecialValue(value)) return true;
                    if (!_type.valid(value)) return false;

                    // Special case - constants MUST be equal too
                    
                    if (value()!=null && value().binding()==Value.BINDING_CONSTANT) {
                        try {
                            Object a = _type.value(value);
                            Object b = _type.value(value().value());
                            if (ObjectUtil.equals(a,b)) return true;
                        }
                        catch (Throwable t) {
                            return false;
                        }
                        return false;
                    }
                }
		return true;
	    }

	    /**
	       Get a sane definition of what would be valid for this node.

	       @return  A definition of valid values
	    */

	    public String validDefinition() {
                if (_type==null) return "no value";
		String vd = _type.validDefinition();
                if (value()!=null && value().binding()==Value.BINDING_CONSTANT) vd = vd + ": constrained to a constant value of: " + value().value();
                if (ListUtil.isNotEmpty(_special)) vd = vd + ", or a special value: " + StringUtil.toString(_special);
		return vd;
	    }
	    
	    /**
	       Are two nodes equal. This compares the xpath expressions.
	       
	       @return True if objects can be considered equal
	    */
	    
	    public boolean equals(Object obj) {
		// Equality is by xpath, so two nodes at the same path are equal even in different
		// definitions. Nodes used in HashSets (copy, describe, visit) also rely on this together
		// with the identity hashCode.
		Node on = (Node)obj;
		return xpath().equals(on.xpath());
	    }
	    
	    /**
	       Set whether the field will be displayed to the end user in the XML
	       representation. This is an optional XML attribute. If not specified
	       it will default to true.
	       
	       @param     visible True if visible
	    */
	    
	    public void setVisible(boolean visible) {
		_flags = BitUtil.setOrUnset(_flags,FLAG_VISIBLE,visible);
	    }
	    
	    /**
	       Query the visibility flag for this element, which typically
	       controls whether the element is shown to a user.
	       
	       @return Visible (defaults to true)
	    */
	    
	    public boolean visible() {
		return BitUtil.isSet(_flags,FLAG_VISIBLE);
	    }

	    /**
	       Query the active flag for this element, which notifies 
	       whether the element is in active use.
	       
	       @return Active (defaults to true)
	    */
	    
	    public boolean active() {
		return BitUtil.isSet(_flags,FLAG_ACTIVE);
	    }
	    
	    /**
	       Set whether the field is active or inactive. If not specified
	       it will defaults to true.
	       
	       @param     active Active
	    */
	    
	    public void setActive(boolean active) {
		_flags = BitUtil.setOrUnset(_flags,FLAG_ACTIVE,active);
	    }
	    
	    /**
	       Set this node to validate or not validate the string value
	       

	       @param vt Set true to validate
	     */
	    
	    public void setValidateType(boolean vt) {
		_validateType = vt;
	    }

	    /**
	       Set this node and continue to validate all interior types

	       @param vt Set true to validate
	     */
	    
	    public void setValidateAllTypes(boolean vt) {
		setValidateType(vt); 
	    }
	    
	    /** 
	       Control encryption.

	       @return        True if encrypted
	    */

	    public boolean encrypt() {
		return BitUtil.isSet(_flags,FLAG_ENCRYPTED);
	    }
	    
	    /** 
	       Set the encryption flag.

	       @param          encrypted True to encrypt this node
	    */

	    public void setEncrypted(boolean encrypted) {
		_flags = BitUtil.setOrUnset(_flags,FLAG_ENCRYPTED,encrypted);
	    }
	    
	    /** 
	       Obtain a description of this node, calling the writer interface
	       with it's current context.

	       @param     w Writer interface
	       @throws    Throwable Can be thrown during write operations
	    */

	    public abstract void describe(XmlWriter w) throws Throwable;
	    
	    /**
	       Set the parent node for this node
	       
	       @param          n Parent node
	    */
	    
	    protected void setParent(Node n) {
	    	_parent = n;
	    }
	    
	    /**
	       Destroy tree cruft on destruction of node
	    */
	    
	    protected abstract void destroyed();
	    
	    /**
	       Check whether the type associated with this node
	       should be validated.
	       
	       @return        True to validate
	    */
	    
	    protected boolean validateType() {
		return _validateType;
	    }
	}

    /**
       An XML attribute definition.
       
       <p>An attribute defintion can only have one value for
       each element that it's contained inside.

       <p>An attribute cannot contain other nodes - just the value
       itself which must be of <tt>type</tt>.
    */

    public static class Attribute extends Node {
		    
	/**
	   Construct a new Attibute definition.
	   
	   <p>The <b>minOccurs</b> parameter denotes whether this
	   attribute instance is optional. It cannot be greater than
	   one because an attribute instance is always defined at an
	   element instance by it's <b>qualified name (QName)</b> which
	   allows for at most one attribute instance of a given name.
	   
	   @param     name Identifying local name for this attribute
	   @param     type Type of data to store at each node
	   @param     description Description of attribute
	   @param     minOccurs Minimum number of occurrences
	*/
 	
 	public Attribute(String name,DataType type,String description,
 			 int minOccurs) {
 	    // maxOccurs is fixed at 1 because an element instance can hold only one attribute of a
 	    // given name.
 	    super(name,type,description,minOccurs,1);
 	    // The check runs after the super call, so the node is built before the exception is
 	    // thrown.
 	    if (minOccurs<0 || minOccurs>1) throw new IllegalArgumentException("Min occurs must be in the range [0,1]");
	}
 	
	public Attribute copyOf() {
		// A null set is allowed because an attribute never recurses into the set.
		return copyOf(null);
	}

	/**
	 * Only some properties are copied. Plural label, comparable, encrypt and special values are
	 * not carried over.
	 */
	protected Attribute copyOf(Set<Node> ss) {
		Attribute a = new Attribute(name(),type(),description(),minOccurs());
                a.setLabel(labelSingular());
		a.setVisible(visible());
		a.setActive(active());
                // The Value object is shared with the copy, not duplicated, so setBinding on one
                // affects both.
                a.setValueNe(value(),valueIsValid());
		a.setIndexed(indexed());
		a.setInstructions(instructions());
		return a;
	}

        public void add(Node n) throws Throwable {
            throw new Exception("Attributes cannot contain other nodes.");
        }

	public String xpath() {
	    return parent().xpath() + "/@" + name();
	}

	public String labelledXpath() {
	    return parent().labelledXpath() + "/@" + label();
	}

	public void describe(XmlWriter w) throws Throwable {
	    describe(w,false);
	}
	
	public void describe(XmlWriter w,boolean visibleOnly) throws Throwable {
	    describe(w,visibleOnly,false);
	}
	
	public void describe(XmlWriter w,boolean visibleOnly,boolean includeDynamic) throws Throwable {
	    if (visibleOnly && !visible()) return;

	    if (type()==null) throw new ExNullTypeNotAllowed("attribute",name());
	    
	    // Type
	    
	    String[] attrs = new String[] 
	    { 
		"name", name(), 
		"type", type().typeName(), 
	    };
	    
	    if (indexed())
		attrs = Concat.concat(attrs,new String[] { "index", String.valueOf(indexed()) });
	    if (comparable())
		attrs = Concat.concat(attrs,new String[] { "comparable", String.valueOf(comparable()) });
	    if (minOccurs()!=1)
		attrs = Concat.concat(attrs,new String[] { "min-occurs", IntegerType.toString(minOccurs()) });
	    String ls = labelSingular();
	    if (ls!=null)
		attrs = Concat.concat(attrs,new String[] { "label", ls });
	    if (!visible())
		attrs = Concat.concat(attrs,new String[] { "visible", "false" });
	    if (!active())
		attrs = Concat.concat(attrs,new String[] { "active", "false" });
	    attrs = Concat.concat(attrs,type().attributes());
	    w.push("attribute",attrs);
	    
	    if (description()!=null)
		w.add("description",description());

	    // Restrictions and dependencies
	    
	    type().saveRestrictions(w);
	    if (includeDynamic) type().saveDynamic(w);

	    // Value
	    
	    if (value()!=null && !value().equals(NULL_VALUE)) {
                String binding;
                switch (value().binding()) {
                    case Value.BINDING_CONSTANT:
                        binding = "constant";
                        break;

                    case Value.BINDING_VALUE:
                        binding = "value";                        
                        break;

                    default:
                        binding = "default";
                        break;
                }
                String valid = valueIsValid() ? null : "false";

                // Dynamic values are written in their unevaluated form, so that reading the
                // definition back yields the producer name and not a generated value.
                if (value().isDynamic()) { // The dynamic value is stored via the static value
                    w.add("value",new String[] { "as", binding, "mode","dynamic", "valid", valid },value().staticValue());
                }
                else {
                    w.add("value",new String[] { "as", binding, "valid", valid },value().value());
                }
            }

	    w.pop();
	}
	
	protected void destroyed() {
	    type().destroyed();
	}
	
	public XmlDoc.Attribute toXML() {
		String aval = null;
		Value value = value();
		if (value!=null && !value.equals(NULL_VALUE)) {
                    if (value.isDynamic())
                        aval = value.staticValue();
                    else
                        aval = value.value();
                }
		return new XmlDoc.Attribute(name(),aval);
	}
    }

    /**
       An XML element definition. This is a relatively complex node.  <P>
       The element can contain any number of <b>Attributes</b> and will
       always contain a list of sub-elements (even if this list is empty).
    */
    
    public static class Element extends Node {
	private List<Attribute> _attrs;
	private List<Element> _eles;
	private boolean _descend;

	private boolean _allowMultiples;
        private boolean _sorted; // True if collections have been sorted

	/**
	   Construct a new Element definition.
	   
	   @param      name Identifying local name for this element
	   @param      type Type of data to store at each node
	   @param      description Description of element
	   @param      minOccurs Minimum number of occurrences
	   @param      maxOccurs Maximum number of occurrences
	   @throws     IllegalArgumentException Thrown if minOccurs and maxOccurs are not valid
	*/
	
	public Element(String name,DataType type,
		       String description,int minOccurs,int maxOccurs) {
	    // The Node constructor has no range checks, so the checks follow here.
	    super(name,type,description,minOccurs,maxOccurs);
	    if (minOccurs<0) throw new IllegalArgumentException("Min occurs must be in the range [0,Integer.MAX_VALUE]");
	    if (maxOccurs<minOccurs) throw new IllegalArgumentException("Max occurs must be in the range [min occurs,Integer.MAX_VALUE]");
	    _attrs = new ArrayList<Attribute>(2);
	    _eles = new ArrayList<Element>(2);
	    _descend = true;
	    _allowMultiples = false;
            _sorted = false;
	}
	
	public Element copyOf() {
            Set<Node> ss = new HashSet<Node>();
            return copyOf(ss);
	}

	public Element copyOf(Set<Node> ss) {
            ss.add(this);
            Element e = new Element(name(),type(),description(),minOccurs(),maxOccurs());
            e._attrs = new ArrayList<Attribute>(_attrs.size());
            for (int i=0;i<_attrs.size();i++) {
                Attribute a = _attrs.get(i);
                Attribute ac = a.copyOf(ss);
                ac.setParent(e);
                e._attrs.add(ac);
            }
            e._eles = new ArrayList<Element>(_eles.size());
            for (int i=0;i<_eles.size();i++) {
                Element se = _eles.get(i);
                // The set holds every element already copied on this path. An element that
                // recurses is not copied again, which would loop for ever. The copy gets its
                // self-reference back only through setRecurse further down.
                if (!ss.contains(se)) { // Do not duplicate recursive elements
                    Element ec = se.copyOf(ss);
                    ec.setParent(e);
                    e._eles.add(ec);
                }
            }
            e.setLabel(labelSingular());
            e.setLabelPlural(labelPlural());
            e.setVisible(visible());
            e.setActive(active());
            // setRecurse(true) adds the copy to its own _eles, which rebuilds the self-link that
            // the loop above skipped.
            e.setRecurse(recurse());
            e.setIgnoreDescendants(ignoreDescendants());
            e.setValueNe(value(),valueIsValid());
            e.setIndexed(indexed());
            e.setEncrypted(encrypt());
            e._sorted = _sorted;
            e.setInstructions(instructions());
            e.setSpecialValues(ListUtil.copyOf(super.specialValues()));
            return e;
	}
	
	public boolean isPathEqualTo(Node on) {
		if (!super.isPathEqualTo(on)) return false;
		if (!(on instanceof Element)) return false;
		Element oe = (Element)on;
		if (_attrs.size()!=oe._attrs.size()) return false;
		for (int i=0;i<_attrs.size();i++) {
			Attribute a = _attrs.get(i);
			Attribute b = oe._attrs.get(i);
			if (!a.isEqualTo(b)) return false;
		}
		return true;
	}
	
	public boolean isEqualTo(Node on) {
		if (!super.isEqualTo(on)) return false;
		if (!(on instanceof Element)) return false;
		Element oe = (Element)on;
		if (_descend!=oe._descend) return false;
		if (_attrs.size()!=oe._attrs.size()) return false;
		if (_eles.size()!=oe._eles.size()) return false;
		for (int i=0;i<_attrs.size();i++) {
			Attribute a = _attrs.get(i);
			Attribute b = oe._attrs.get(i);
			if (!a.isEqualTo(b)) return false;
		}
		for (int i=0;i<_eles.size();i++) {
			Element a = _eles.get(i);
			Element b = oe._eles.get(i);
			if (a==this || b==oe) {
				if (a!=this || b!=oe) return false;
				continue;
			}
			if (!a.isEqualTo(b)) return false;
		}
		return true;
	}
	
	// This is *NOT* particularly efficient
	
	public Node definition(List<XmlDoc.Node> path) {
		if (path.isEmpty()) return null;
		XmlDoc.Node n = path.get(0);
		if (n instanceof XmlDoc.Attribute)
			return attribute(n.name());
		Element ed = elementByName(n.name());
		if (ed==null) return null;
		if (path.size()==1) return ed;
		return ed.definition(path.subList(1,path.size()));
	}
	
    /**
        Set to true to specify that the field should be indexed for
        searching by user. If not set, defaults to no indexing.
    */
    
    public void setIndexedAll(boolean to) {
        // The root is never flagged as indexed. Only its descendants are.
        if (parent()!=null) setIndexed(to); // Don't set the index flag for the root
        if (_eles!=null) {
            for (int i=0;i<_eles.size();i++) {
                Element e = _eles.get(i);
                if (e!=this) e.setIndexedAll(to);
            }
        }
        if (_attrs!=null) {
            for (int i=0;i<_attrs.size();i++) {
                Attribute a = _attrs.get(i);
                a.setIndexed(to);
            }
        }
    }
	
	/**
	    Obtain the ignore descendants flag for this element. Useful
	    for shared schemas where the attribution node will not validate
	    against the schema. Defaults to false.
	*/
	
	public boolean ignoreDescendants() {
            if (_descend) return false;
            else return true;
	}
	
	/**
	    Set the ignore descendants flag for this element. Useful
	    for shared schemas where the attribution node will not validate
	    against the schema.
	*/
	
	public void setIgnoreDescendants(boolean to) {
            if (to) _descend = false;
            else _descend = true;
	}
	
	/**
	   Does this element allow multiple double-declarations of element
	   names? The default is <b>false</b>, that is, double-declaration of 
	   elements is prohibited.
	   
	   @see #setAllowMultiples
	   @return     True if multiples allowed
	*/

	public boolean allowMultiples() {
	    return _allowMultiples;
	}

	/**
	   Set whether this element and all of it's descendants allow
	   multiple double-declarations of elements with the same name. Default 
	   is <b>false</b>.

	   <p>This is a heavyweight operation.	   

	   @see #allowMultiples()
	   @param       allow True to allow multiples
	*/

	public void setAllowMultiples(boolean allow) {
	    // This early exit assumes the whole subtree already matches whenever this node does.
	    if (_allowMultiples==allow) return; // Yes, the object is already set
	    HashSet<Element> es = new HashSet<Element>();
	    setAllowMultiples(es,allow);
	}

	/**
	   Set whether this element and all of it's descendants allow
	   multiple double-declarations of elements with the same name. Default
	   is <b>false</b>.

	   <p>This is a heavyweight operation.
	   
	   @param       es Set of traversed elements
	   @param       allow True to allow multiples
	*/

	private void setAllowMultiples(Set<Element> es,boolean allow) {
	    // Stopping where the flag already matches means a subtree that differs below such a node
	    // is left as it is.
	    if (_allowMultiples==allow) return; // Yes, the object is already set
	    _allowMultiples = allow;
	    if (_eles!=null) {
		for (int i=0;i<_eles.size();i++) {
		    Element se = _eles.get(i);
		    // The set stops endless descent through recursive (self-containing) elements.
		    if (!es.contains(se)) {
			es.add(se);
			se.setAllowMultiples(es,allow);
		    }
		}
	    }
	}

	public boolean recurse() {
	    if (_eles==null) return false;
	    return _eles.contains(this);
	}

	public void setRecurse(boolean recurse) {
	    if (recurse) {
		if (recurse()) return;
		// Add(Element) runs checkForMultiples. If multiples are not allowed and this element is
		// path-equal to itself, this throws.
		Node p = parent();
		add(this);
		setParent(p);
	    }
	    else if (_eles!=null) {
		_eles.remove(this);
	    }
	}

	/**
	   Convert this element definition to an xpath expression.
	   
	   @return     An XPath expression (e.g. alpha/bravo/charlie)
	*/

	public String xpath() {
	    if (parent()!=null) return parent().xpath() + "/" + name();
	    else return name();
	}
	
	/**
	   Convert this element definition to an xpath expression
	   made of the element labels.
	   
	   @return     A labelled XPath expression
	*/

	public String labelledXpath() {
	    if (parent()!=null) return parent().labelledXpath() + "/" + label();
	    else return label();
	}
	
	/**
	   Obtain whether this element has any sub-elements.
	   
	   @return True if has some sub-elements
	*/
	
	public boolean hasSubElements() {
	    if (CollectionUtil.isEmpty(_eles)) return false;
	    return true;
	}

	/**
	   Obtain the list of sub-element definitions.

	   @return The sub-element definitions.
	*/

	public List<Element> elements() {	
	    return _eles;
	}
	
	/**
	   Obtain the definition (<b>Element</b>) by name for this element.
	   
	   @param     name Element name to fetch (not namespace prefixed)
	   @return    Element definition or null if not found
	*/
	
	public Element elementByName(String name) {
	    if (_eles==null) return null;
	    for (int i=0;i<_eles.size();i++) {
		Element se = _eles.get(i);
		if (se.name().equals(name)) return se;
	    }
	    return null;
	}

	/**
	   Obtain the element definition for the given xpath.
	   
	   @param    xpath Xpath expression without document id (alpha/bravo/charlie)
	   @return   Element definition or null if not found
	*/
	
	public Element element(String xpath) {
	    return element(xpath,null);
	}

	/**
	   Obtain the element definition for the given xpath, with
	   optional qualification. This matches the first one with the
	   qualification (if any) that matches.
	   
	   @param    xpath Xpath expression without document id (alpha/bravo/charlie)
	   @param    attr Attribute name for qualified element (forms part of xpath)
	   @return   Element definition or null if not found
	*/
	
	public Element element(String xpath,String attr) {
	    int idx = xpath.indexOf('/');
	    String name;
	    if (idx==-1) {
		name = xpath;
		xpath = null;
	    }
	    else {
		name = xpath.substring(0,idx);
		xpath = xpath.substring(idx+1);
	    }
	    String attrValue = null;
	    idx = name.indexOf("[");
	    if (idx!=-1) {
		// This assumes the qualifier ends with ']'. For example, "item[@type='x']" gives qual
		// "@type='x'" and attrValue "x", because the first and last characters (the quotes) are
		// stripped.
		String qual = name.substring(idx+1,name.length()-1);
		name = name.substring(0,idx);
		idx = qual.indexOf('=');
		if (idx!=-1) {
		    String key = qual.substring(0,idx);
		    String value = qual.substring(idx+1);
		    if (key.startsWith("@")) {
			attr = key.substring(1);
			// The value must be quoted with one character on each side. An unquoted value loses
			// its first and last characters.
			attrValue = value.substring(1,value.length()-1);
		    }
		}
	    }
	    Element ed = null;
	    if (name.equals(".")) ed = this;
	    else if (name.equals("..")) ed = (Element)parent();
	    else {
		if (CollectionUtil.isNotEmpty(_eles)) {
		    Iterator<Element> it = _eles.iterator();
		    while (it.hasNext()) {
			Element ce = it.next();
			// Element names are matched here without regard to case. getAllNodes, used during
			// validation, compares names exactly.
			if (ce.name().equalsIgnoreCase(name)) {
			    ed = ce;
			    // With no attribute qualifier the loop keeps going, so the last element with a
			    // matching name wins. With a qualifier, the first one whose attribute matches
			    // wins, or else the last one with a matching name.
			    if (attr==null) continue;
			    Attribute a = ce.attribute(attr);
			    if (a!=null) {
				if (attrValue==null || 
				    (a.value()!=null && a.value().value()!=null && a.value().value().equals(attrValue)))
				    break;
			    }
			}
		    }
		}
	    }
	    // Only the first path step is resolved with the qualifier. The rest of the path is
	    // searched without any attribute qualification.
	    if (ed!=null && xpath!=null) {
		ed = ed.element(xpath);
	    }
	    return ed;
	}
	
	/**
	   Obtain a list of the attribute definitions.
	   
	   @return The attribute definitions.
	*/
	
	public List<Attribute> attributes() {
	    return _attrs;
	}
	
	/**
	   Obtain the definition for a particular attribute in this tree.
	   
	   @param     name Attribute name without namespace prefix
	   @return    The attribute or null if not found.
	*/
	
	public Attribute attribute(String name) {
	    if (CollectionUtil.isNotEmpty(_attrs)) {
		Iterator<Attribute> it = _attrs.iterator();
		while (it.hasNext()) {
		    Attribute a = it.next();
		    if (a.name().equalsIgnoreCase(name)) 
			    return a;
		}
	    }
	    return null;
	}
	
	/**
	   Add another node (<b>Attribute</b> or <b>Element</b>) to this node.
	   
	   @param     n Node to add
	   @throws    Throwable Thrown if the node is of an unsupported type
	*/
    
	public void add(Node n) throws Throwable {
	    if (n instanceof Element) 
		add((Element)n);
	    else if (n instanceof Attribute) 
		add((Attribute)n);
	    else throw new Exception("Cannot add node of type '" + n.getClass().getCanonicalName()+  "' to an Element");
	}
    
        /**
           Add an attribute.
           
           @throws IllegalArgumentException if attribute already exists
           @param a Attribute
           @return The newly added attribute
        */
        
        public Attribute add(Attribute a) {
            if (attribute(a.name())!=null) {
                throw new IllegalArgumentException("The element " + xpath() + " already has a definition for attribute " + a.name());
            }
            a.setParent(this);
            _attrs.add(a);
            _sorted = false;
            return a;
        }
    
        /**
           Remove an attribute

           @param a Attribute to remove
           @return Success flag (success means that the attribute was removed)
         */
        
        public boolean remove(Attribute a) {
            if (_attrs.remove(a)) {
                a.setParent(null);
                return true;
            }
            return false;
        }

        /**
           Add an attribute if it does not exist.

           @param    a Attribute
         */
        
        public void addIfNotExists(Attribute a) {
            if (CollectionUtil.isNotEmpty(_attrs)) {
                Iterator<Attribute> it = _attrs.iterator();
                while (it.hasNext()) {
		    Attribute oa = it.next();
                    if (a.name().equals(oa.name())) return;
                }
            }
            add(a);
        }

        /**
           Add a collection of attributes
           
           @param attrs Attributes
        */
        
        public void addAttributes(Collection<Attribute> attrs) {
            if (CollectionUtil.isNotEmpty(attrs)) {
                Iterator<Attribute> it = attrs.iterator();
                while (it.hasNext()) {
                    Attribute a = it.next();
                    add(a);
                }
            }
        }

	private void checkForMultiples(Element e) {
	    if (allowMultiples()) return;
	    if (CollectionUtil.isNotEmpty(_eles)) {
		Iterator<Element> it = _eles.iterator();
		while (it.hasNext()) {
		    Element oe = it.next();
		    // Sub-elements with the same name are allowed as long as their attribute lists differ.
		    // Such attributes usually carry constants, which getAllNodes uses to tell the elements
		    // apart.
		    if (e.isPathEqualTo(oe)) {
			throw new IllegalArgumentException("The element " + xpath() + 
							   " already has a definition for element (named) '" + e.name() + "'");
		    }
		}
	    }
	}

	/**
	   Add a sub-element.
	   
	   @param e Element
	   @return Element added
	*/
	
	public Element add(Element e) {
	    checkForMultiples(e);
	    e.setParent(this);
	    // The new subtree takes this element's allowMultiples setting.
	    e.setAllowMultiples(allowMultiples()); // Set all subtrees as per the tree root 
	    _eles.add(e);
            _sorted = false;
            return e;
	}

	/**
	   Remove a sub-element.

	   @param         e Element
	   @return        Success flag (success means that the element was removed)
	 */
    
	public boolean remove(Element e) {
	    if (_eles.remove(e)) {
		e.setParent(null);
		return true;
	    }
	    return false;
	}

	/**
	   Add a sub-element before the given element.

	   @param      before Where to position the element in relation to
	                      this
	   @param      e Element to add
	   @return     Element added

	   @throws     AssertionError Throw if 'before' does not exist in this list
	*/
    
	public Element addBefore(Element before,Element e) {
	    checkForMultiples(e);
	    e.setParent(this);
	    e.setAllowMultiples(allowMultiples());
	    for (int i=0;i<_eles.size();i++) {
		if (_eles.get(i)==before) {
		    _eles.add(i,e);
                    _sorted = false;
		    return e;
		}
	    }
	    // If the anchor is not found, the element's parent is already set to this but the element
	    // is not added.
	    throw new AssertionError("The element " + before + " was not found in the definition");
	}
    
	/**
	   Add a sub-element after the given element.

	   @param      after Where to position the element in relation to
	   this
	   @param      e Element to add
	   @return     Element added

	   @throws     AssertionError Thrown if the element does not exist
	*/
    
	public Element addAfter(Element after,Element e) {
	    checkForMultiples(e);
	    e.setParent(this);
	    e.setAllowMultiples(allowMultiples());
	    for (int i=0;i<_eles.size();i++) {
		if (_eles.get(i)==after) {
		    _eles.add(i+1,e);
                    _sorted = false;
		    return e;
		}
	    }
	    throw new AssertionError("The element " + after + " was not found in the definition");
	}

	/**
	   Add a sub-element at the given index.

	   @param      idx Index to add at
	   @param      e Element to add
	   @return     Element added
	*/
    
	public Element addAt(int idx,Element e) {
	    checkForMultiples(e);
	    e.setParent(this);
	    e.setAllowMultiples(allowMultiples());
	    _eles.add(idx,e);
            _sorted = false;
	    return e;
	}

	/**
	   Add the top-level elements of a definition.

	   @param     defn Definition
	*/
	
	public void add(XmlDocDefinition defn) {
            if (defn==null) return;
	    Element root = defn.root();
            if (root==null) return;
            List<Element> elements = root.elements();
            if (CollectionUtil.isNotEmpty(elements)) {
                Iterator<Element> it = elements.iterator();
                while (it.hasNext()) {
                    Element de = it.next();
                    // These elements are shared with the other definition, not copied. Their
                    // parents are not reset, and no duplicate check is made.
                    _eles.add(de);
                    _sorted = false;
                }
            }
        }

	/**
	   Is this value valid for this element?
	   
	   @param         value Subject value
	   @return        True if valid
	*/

	public boolean valid(String value) {
	    if (!validateType()) return true; // Type checks disabled
	    if (type()!=null) {
		if (!super.valid(value)) return false;
		// If this is an instance of the catch-all <em>document</em> 
		// type, and we also do not have any subelements, then
		// instance must be a valid xml document.
		if (type().equals(XmlDocType.DEFAULT)) {
		    // A document-typed leaf must hold a well-formed XML document. One with sub-element
		    // definitions holds only whitespace.
		    if (!hasSubElements()) {
			XmlDocType dt = (XmlDocType)type();
			if (!dt.isValidXmlDocument(value)) return false;
		    }
		}
	    }
	    else {
		// With no type, only an absent or empty value is valid.
		if (value!=null && value.length()!=0) return false;
	    }
	    return true;
	}
    
	
	/**
	   Set this node to validate or not validate the string value
	   of root and it's children
	   
	   @param vt Set true to validate
	*/

	public void setValidateAllTypes(boolean vt) {
	    setValidateType(vt);
	    if (CollectionUtil.isNotEmpty(_eles)) {
		Iterator<Element> it = _eles.iterator();
		while (it.hasNext()) {
		    Node n = it.next();
		    if (n!=this) n.setValidateAllTypes(vt);
		}
	    }
	}
    
	
	/**
	   Validate the XML document. This follows a recursive algorithm
	   that ensures that each attribute and element in the document 
	   is valid according to it's type.  This throws a
	   <b>ExInvalidXpath</b> exception containing a better reason for invalidity.

	   @param         context The current context
	   @param         root XMLDoc node to validate
	   @param         allowIncomplete Allow incomplete checking? If true
	                  no cardinality checks are made - ie all mandatory
			  elements may be missing.
	   @param         expandComputedValues Populate values for elements that
	                  have defaults or are constant (assumes a non-readonly
			  tree)
	   @throws        Throwable An exception is thrown containing the invalid XPath
	                  if the document is not valid.
	*/

	public void validate(String context,XmlDoc.Element root,boolean allowIncomplete,boolean expandComputedValues) throws Throwable {
	    validate(context,root,false,allowIncomplete,expandComputedValues);
	}

	/**
	   Validate the XML document. This follows a recursive algorithm
	   that ensures that each attribute and element in the document 
	   is valid according to it's type.  Any validation errors are added to
           the list provided.

	   @param         context The current context
	   @param         root XMLDoc node to validate
	   @param         allowIncomplete Allow incomplete checking? If true
	                  no cardinality checks are made - ie all mandatory
			  elements may be missing.
	   @param         expandComputedValues Populate values for elements that
	                  have defaults or are constant (assumes a non-readonly
			  tree)
	   @param         errors Errors list
	*/

	public void validate(String context,XmlDoc.Element root,boolean allowIncomplete,boolean expandComputedValues,List<String> errors) throws Throwable {
	    validate(context,root,false,allowIncomplete,expandComputedValues,errors);
	}

	// Reset all sub values

	public void resetSubValues() {
	    if (CollectionUtil.isNotEmpty(_attrs)) {
		Iterator<Attribute> it = _attrs.iterator();
		while (it.hasNext()) {
		    Attribute a = it.next();
		    a.resetValue();
		}
	    }
	    if (CollectionUtil.isNotEmpty(_eles)) {
		Iterator<Element> it = _eles.iterator();
		while (it.hasNext()) {
		    Element e = it.next();
		    if (e==this) continue;
		    e.resetValue();
		    e.resetSubValues();
		}
	    }
	}

	public void describe(XmlWriter w) throws Throwable {
	    describe(w,true,false);
	}
	
	public void describe(XmlWriter w,boolean self) throws Throwable {
	    describe(w,self,true,new HashSet());
	}
	
	public void describe(XmlWriter w,boolean self,boolean visibleOnly) throws Throwable {
	    describe(w,self,visibleOnly,new HashSet());
	}
	
	public void describe(XmlWriter w,boolean self,boolean visibleOnly,Set<Element> ds) throws Throwable {
	    describe(w,self,visibleOnly,false,ds);
	}

	public void describe(XmlWriter w,boolean self,boolean visibleOnly,boolean includeDynamic,Set<Element> ds) throws Throwable {
	    if (visibleOnly && !visible()) return;
	    
	    // The set records elements already written, so a recursive element is written only once.
	    ds.add(this);
	    if (self) {
		if (type()==null) throw new ExNullTypeNotAllowed("element",name());
		
		// Type
		
		String[] attrs = new String[] 
		{ 
		    "name", name(), 
		    "type", type().typeName(), 
		};
		
		if (indexed()) 
		    attrs = Concat.concat(attrs,new String[] { "index", String.valueOf(indexed()) });
		if (comparable()) 
		    attrs = Concat.concat(attrs,new String[] { "comparable", String.valueOf(comparable()) });
		if (minOccurs()!=1)
		    attrs = Concat.concat(attrs,new String[] { "min-occurs", IntegerType.toString(minOccurs()) });
		if (maxOccurs()!=Integer.MAX_VALUE)
		    attrs = Concat.concat(attrs,new String[] { "max-occurs", IntegerType.toString(maxOccurs()) });
		String ls = labelSingular();
		if (ls!=null) 
		    attrs = Concat.concat(attrs,new String[] { "label", ls });
		String lp = labelPlural();
		if (lp!=null) 
		    attrs = Concat.concat(attrs,new String[] { "label-plural", lp });
		if (!visible())
		    attrs = Concat.concat(attrs,new String[] { "visible", "false" });
		if (!active())
		    attrs = Concat.concat(attrs,new String[] { "active", "false" });
		if (ignoreDescendants()) 
		    attrs = Concat.concat(attrs,new String[] { "ignore-descendants", "true" });
		if (recurse()) 
		    attrs = Concat.concat(attrs,new String[] { "recurse", "true" });
		if (encrypt()) 
		    attrs = Concat.concat(attrs,new String[] { "encrypt", "true" });
		attrs = Concat.concat(attrs,type().attributesForDefinition());
		w.push("element",attrs);
		
		if (description()!=null) 
		    w.add("description",description());

		if (instructions()!=null) 
		    w.add("instructions",instructions());

		// Restrictions and dependencies
		
		type().saveRestrictions(w);

                // Special values

                List<XmlSpecialValueDefinition> special = specialValues();
                if (special!=null) {
                    for (XmlSpecialValueDefinition sd : special) {
                        w.push("special-value");
                        w.add("value",sd.value());
                        if (sd.description()!=null) w.add("description",sd.description());
                        w.pop();
                    }
                }

		// Value

		if (value()!=null && !value().equals(NULL_VALUE)) {
                String binding;
                switch (value().binding()) {
                    case Value.BINDING_CONSTANT:
                        binding = "constant";
                        break;

                    case Value.BINDING_VALUE:
                        binding = "value";
                        break;

                    case Value.BINDING_DYNAMIC_CREATE:
                        binding = "dynamic-create";
                        break;
                            
                    case Value.BINDING_DYNAMIC_UPDATE:
                        binding = "dynamic-update";
                        break;

                    default:
                        binding = "default";
                        break;
                }
                String valid = valueIsValid() ? null : "false";
                // As in Attribute.describe, a dynamic value is written in its unevaluated form.
                w.add("value",new String[] { "as", binding, "valid", valid },
                      value().isDynamic() ? value().staticValue() : value().value());
		}

		if (includeDynamic) type().saveDynamic(w);
	    }
	    // Attributes are written even when self is false, so a root written without a header still
	    // lists its attributes.
	    if (CollectionUtil.isNotEmpty(_attrs)) {
		Iterator<Attribute> it = _attrs.iterator();
		while (it.hasNext()) {
		    Attribute at = it.next();
		    at.describe(w,visibleOnly,includeDynamic);
		}
	    }
	    if (CollectionUtil.isNotEmpty(_eles)) {
		Iterator<Element> it = _eles.iterator();
		while (it.hasNext()) {
		    Element se = it.next();
		    if (!ds.contains(se)) {
                        if (se instanceof ReferenceElement) se.describe(w,true,visibleOnly,ds);
                        else se.describe(w,true,visibleOnly,includeDynamic,ds);
                    }
		}
	    }
	    if (self) w.pop();
	}
	
	// Constructs the definition from an XmlDoc that describes us
	
	public void constructFrom(XmlDoc.Element e) throws Throwable {
	    constructFrom(e,Defaults.DEFAULT);
	}

	public void constructFrom(XmlDoc.Element e,Defaults defaults) throws Throwable {
	    // Construction replaces any attributes and sub-elements already present.
	    _attrs.clear();
	    _eles.clear();
	    List<XmlDoc.Element> nodes = e.elements();
	    if (CollectionUtil.isNotEmpty(nodes)) {
		Iterator<XmlDoc.Element> it = nodes.iterator();
		while (it.hasNext()) {
		    XmlDoc.Element se = it.next();
		    if (se.name().equalsIgnoreCase("element"))
			constructElement(se,defaults);
		    else if (se.name().equalsIgnoreCase("reference"))
			constructReferenceElement(se,defaults);
		    else if (se.name().equalsIgnoreCase("attribute"))
			constructAttribute(se,defaults);
		}
	    }
	}
	
	private void constructElement(XmlDoc.Element se,Defaults defaults) throws Throwable {
	    add(buildElement(se,defaults));
	}

	public Element buildElement(XmlDoc.Element se,Defaults defaults) throws Throwable {
	    String name = se.attribute("name").value();
	    String desc = se.stringValue("description");
	    XmlDoc.Attribute type = se.attribute("type");
	    String minOccurs = se.value("@min-occurs");
	    String maxOccurs = se.value("@max-occurs");
	    XmlDoc.Attribute index = se.attribute("index");
	    XmlDoc.Attribute comparable = se.attribute("comparable");
	    XmlDoc.Attribute defVal = se.attribute("default");
            XmlDoc.Attribute label = se.attribute("label");
            XmlDoc.Attribute labelPlural = se.attribute("label-plural");
            XmlDoc.Attribute id = se.attribute("ignore-descendants");
            XmlDoc.Attribute recurse = se.attribute("recurse");
            XmlDoc.Element ve = se.element("value");
	    // buildElement requires the "name" and "type" attributes. A missing one throws
	    // NullPointerException.
	    DataType dtype = DataTypeFactory.newInstance(type.value(),se,defaults);
	    int min = IntegerType.intValue(minOccurs, 1);
	    int max = IntegerType.intValue(maxOccurs,Integer.MAX_VALUE);
	    Element ee = new Element(name,dtype,desc,min,max);
            ee.setInstructions(se.value("instructions"));
	    ee.setVisible(se.booleanValue("@visible",true));
	    ee.setActive(se.booleanValue("@active",true));
            ee.setEncrypted(se.booleanValue("@encrypt",false));
            // When the document gives no index flag, encrypted nodes are never indexed. An
            // explicit index="true" on an encrypted node is rejected.
            if (index==null) {
                if (ee.encrypt()) ee.setIndexed(false);
                else ee.setIndexed(defaults.index);
            }
            else {
                ee.setIndexed(BooleanType.booleanValue(index.value()));
                if (ee.encrypt() && ee.indexed())
                    throw new Exception("Encrypted elements cannot be indexed. Attempting to index encrypted element: " + name);
            }
            if (comparable!=null) ee.setComparable(BooleanType.booleanValue(comparable.value()));
            Value value = null;
            // The "default" attribute takes priority over a nested value element.
            if (defVal!=null) {
                value = new Value(defVal.value(),Value.BINDING_DEFAULT);
            }
            else if (ve!=null) {
                String as = ve.stringValue("@as","default");
                int binding;
                if (as.equalsIgnoreCase("default")) binding = Value.BINDING_DEFAULT;
                else if (as.equalsIgnoreCase("constant")) binding = Value.BINDING_CONSTANT;
                else if (as.equalsIgnoreCase("dynamic-create")) binding = Value.BINDING_DYNAMIC_CREATE;
                else if (as.equalsIgnoreCase("dynamic-update")) binding = Value.BINDING_DYNAMIC_UPDATE;
                else binding = Value.BINDING_DEFAULT;
                value = new Value(ve.value(),binding);
            }
            if (value!=null) {
                // setValue validates against the type, so an invalid default makes construction
                // throw ExInvalidXpath.
                ee.setValue(value);
            }
	    if (label!=null) {
		ee.setLabel(label.value());
	    }
            if (labelPlural!=null) ee.setLabelPlural(labelPlural.value());
            if (id!=null) ee.setIgnoreDescendants(BooleanType.booleanValue(id.value()));

            // Special values

            List<XmlSpecialValueDefinition> special = se.elements("special-value",new Transformer<XmlDoc.Element,XmlSpecialValueDefinition>() {
                    public XmlSpecialValueDefinition transform(XmlDoc.Element se) throws Throwable {
                        String value = se.value("value");
                        String desc = se.value("description");
                        return new XmlSpecialValueDefinition(value,desc);
                    }
                });
            if (special!=null) ee.setSpecialValues(special);

            // Attrs and elements

            ee.constructFrom(se,defaults);
	    if (recurse!=null) {
                ee.setRecurse(BooleanType.booleanValue(recurse.value()));
            }
            return ee;
	}
	
	private void constructReferenceElement(XmlDoc.Element se,Defaults defaults) throws Throwable {
	    add(buildReferenceElement(se,defaults));
	}

	public ReferenceElement buildReferenceElement(XmlDoc.Element se,Defaults defaults) throws Throwable {
	    String name = se.attribute("name").value();
	    String desc = se.value("description");
	    int min = se.intValue("@min-occurs",1);
	    int max = se.intValue("@max-occurs",Integer.MAX_VALUE);
	    XmlDoc.Attribute ta = se.attribute("type");
            XmlDoc.Attribute label = se.attribute("label");
            XmlDoc.Attribute labelPlural = se.attribute("label-plural");
	    String path = se.value("value");
	    int type;
	    if (ta.value().equalsIgnoreCase("document")) type = ReferenceElement.TYPE_DOCUMENT;
	    else type = ReferenceElement.TYPE_ELEMENT;
	    ReferenceElement re = new ReferenceElement(type,name,path,desc,min,max);
            re.setInstructions(se.value("instructions"));
            if (label!=null) re.setLabel(label.value());
            if (labelPlural!=null) re.setLabelPlural(labelPlural.value());
	    return re;
	}
	
	private void constructAttribute(XmlDoc.Element se,Defaults defaults) throws Throwable {
	    add(buildAttribute(se,defaults));
	}

	public Attribute buildAttribute(XmlDoc.Element se,Defaults defaults) throws Throwable {
	    String name = se.attribute("name").value();
	    String desc = se.stringValue("description");
	    XmlDoc.Attribute type = se.attribute("type");
	    String minOccurs = se.value("@min-occurs");
	    XmlDoc.Attribute index = se.attribute("index");
	    XmlDoc.Attribute comparable = se.attribute("comparable");
	    XmlDoc.Attribute defVal = se.attribute("default");
            XmlDoc.Attribute label = se.attribute("label");
            XmlDoc.Attribute labelPlural = se.attribute("label-plural");
            XmlDoc.Element ve = se.element("value");
	    DataType dtype = DataTypeFactory.newInstance(type.value(),se,defaults);
	    int min = IntegerType.intValue(minOccurs, 1);
	    Attribute aa = new Attribute(name,dtype,desc,min);
            aa.setInstructions(se.value("instructions"));
	    aa.setVisible(se.booleanValue("@visible",true));
	    aa.setActive(se.booleanValue("@active",true));
            aa.setEncrypted(se.booleanValue("@encrypt",false));
            if (index==null) {
                if (aa.encrypt()) aa.setIndexed(false);
                else aa.setIndexed(defaults.index);
            }
            else {
                aa.setIndexed(BooleanType.booleanValue(index.value()));
                if (aa.encrypt() && aa.indexed())
                    throw new Exception("Encrypted attrbutes cannot be indexed. Attempting to index encrypted attribute: " + name);
            }
            if (comparable!=null) aa.setComparable(BooleanType.booleanValue(comparable.value()));
            aa.setEncrypted(se.booleanValue("@encrypt",false));
            Value value = null;
            if (defVal!=null) {
                value = new Value(defVal.value(),Value.BINDING_DEFAULT);
            }
            else if (ve!=null) {
                String as = ve.stringValue("@as","default");
                // For attributes, any binding other than "default" becomes constant, so dynamic
                // bindings are not supported.
                int binding = as.equalsIgnoreCase("default") ? Value.BINDING_DEFAULT : Value.BINDING_CONSTANT;
                value = new Value(ve.value(),binding);
            }
            if (value!=null) {
                aa.setValue(value);
            }
	    if (label!=null) aa.setLabel(label.value());
	    if (labelPlural!=null) aa.setLabelPlural(labelPlural.value());
	    // The type parses its own restrictions from the same element.
	    aa.type().constructFrom(se,defaults);
            return aa;
	}
	
	/**
	   Construct a definition of the definition language itself.
	*/
	
	public static XmlDocDefinition.Element constructDefinition() {
	    Element e = new Element("element",XmlDocType.DEFAULT,"Document element.",0,Integer.MAX_VALUE);
	    e.add(new Attribute("name",IdentifierType.DEFAULT,"Name of the element.",1));
	    e.add(new Attribute("min-occurs",IntegerType.POSITIVE,"Defines minimum number of occurences of the element. If not specified, defaults to one.",0));
	    e.add(new Attribute("max-occurs",IntegerType.POSITIVE,"Defines the maximum number of occurences of the element. If not specified, defaults to infinity.",0));
	    e.add(new Attribute("index",BooleanType.DEFAULT,"Set to true if the element should be indexed for searching. If not set, defaults to no indexing.",0));
	    e.add(new Attribute("encrypt",BooleanType.DEFAULT,
                                "Set to true if the element value should be stored in encrypted form. If not set, defaults to no encryption. Encrypted " +
                                "elements cannot be indexed.",0));
	    e.add(new Attribute("active",BooleanType.DEFAULT,"Set to false if the element is no longer in active use.",0));
	    e.add(new Attribute("comparable",BooleanType.DEFAULT,
                                "Set to true if type is a string and it is intended to perform comparisons or sorting on that string. " +
                                "If not set, a string is tokenized during indexing (if set), but two values cannot be compared. " +
                                "The first 128 characters (at most) will be comparable.",
                                0));
	    e.add(new Attribute("default",StringType.DEFAULT,"Default value for the element.",0));
	    e.add(new Attribute("label",StringType.DEFAULT,"Alternate (display) name for the element.",0));
	    e.add(new Attribute("label-plural",StringType.DEFAULT,"Alternate (display) name for plural form of the the element.",0));
	    e.add(new Attribute("ignore-descendants",BooleanType.DEFAULT,
                                "Should any arbitrary descendants of this node be ignored when validating? If 'true' then don't include sub-elements. Defaults to false.",0));
	    e.add(new Attribute("recurse",BooleanType.DEFAULT,
                                "Can this element be a sub-element of self? Defaults to false.",0));
	    e.add(new Element("description",StringType.DEFAULT,"Description of the element.",0,1));
	    e.add(new Element("instructions",StringType.DEFAULT,"End user instructions for populating this element.",0,1));
	    Element sve = new Element("special-value",XmlDocType.DEFAULT,"The definition of a special (out of band) value.",0,Integer.MAX_VALUE);
            sve.add(new Element("value",StringType.DEFAULT,"The special value (e.g. \"missing\")",1,1));
            sve.add(new Element("description",StringType.DEFAULT,"An arbitrary description for the special value.",0,1));
            e.add(sve);
	    Collection<Attribute> tattrs = DataTypeFactory.attributeDefinitions();
	    e.addAttributes(tattrs);
	    DataTypeFactory.addRestrictionDefs(e);
	    Element ve = new Element("value",StringType.DEFAULT,"Specified value for the attribute",0,1);
	    ve.add(new Attribute("as",new EnumerationType(new String[] { "constant", "default" }),
                                 "Binding. Defaults to 'default'. Constants cannot be changed.",0));
	    e.add(ve);
	    // Attribute
	    Element a = new Element("attribute",NullType.DEFAULT,"Element attribute.",0,Integer.MAX_VALUE);
	    a.add(new Attribute("name",IdentifierType.DEFAULT,"Name of the attribute.",1));
	    a.add(new Attribute("min-occurs",IntegerType.POSITIVE,"Defines the minimum number of occurences of the attribute (max is always 1). If not specified, defaults to one.",0));
	    a.add(new Attribute("index",BooleanType.DEFAULT,"Set to true if the attribute should be indexed for searching. If not set, defaults to no indexing.",0));
            a.add(new Attribute("encrypt",BooleanType.DEFAULT,
                                "Set to true if the attribute value should be stored in encrypted form. If not set, defaults to no encryption. Encrypted " + "attributes " +
                                "cannot be indexed.",0));
	    a.add(new Attribute("active",BooleanType.DEFAULT,"Set to false if the attribute is no longer in active use.",0));
	    a.add(new Attribute("comparable",BooleanType.DEFAULT,
                                "Set to true if type is a string and it is intended to perform comparisons or sorting on that string. If not set, a string is tokenized during indexing (if set), but two values cannot be compared. The first 128 characters (at most) will be comparable.",
                                0));
	    a.add(new Attribute("default",StringType.DEFAULT,"Default value for the element.",0));
	    a.add(new Attribute("label",StringType.DEFAULT,"Alternate (display) name for the attribute.",0));
	    a.add(new Element("description",StringType.DEFAULT,"Description of the attribute.",0,1));
	    a.add(new Element("instructions",StringType.DEFAULT,"End user instructions for populating this attribute.",0,1));
	    a.addAttributes(tattrs);
	    DataTypeFactory.addRestrictionDefs(a);
	    a.add(ve);
	    e.add(a);
	    e.add(constructReferenceDefinition());
	    // The definition language is recursive, so an element definition may contain element
	    // definitions.
	    e.add(e); // Elements may contain elements
	    return e;
	}
	
	public static XmlDocDefinition.Element constructReferenceDefinition() {
	    Element re = new Element("reference",XmlDocType.DEFAULT,
                                     "Reference to another element or attribute. Specifies the relative or absolute path for an 'element' or a document name.",
                                     0,Integer.MAX_VALUE);
	    re.add(new Attribute("type",new EnumerationType(new String[] { "element", "document" }),
                                 "The type of reference. An element must occur within this definition.",1));
	    re.add(new Attribute("name",IdentifierType.DEFAULT,"The name of the reference element.",1));
	    re.add(new Attribute("label",StringType.DEFAULT,"Alternate (display) name for the element.",0));
	    re.add(new Attribute("label-plural",StringType.DEFAULT,"Alternate (display) name for plural form of the the element.",0));
	    re.add(new Attribute("min-occurs",IntegerType.POSITIVE,
                                 "Defines minimum number of occurences of the element. If not specified, defaults to one.",
                                 0));
	    re.add(new Attribute("max-occurs",IntegerType.POSITIVE,
                                 "Defines the maximum number of occurences of the element. If not specified, defaults to infinity.",
                                 0));
	    re.add(new Element("value",StringType.DEFAULT,
                               "XPath to element within document or document name. The referent must exist at the time this reference is made.",
                               1,1));
	    re.add(new Element("description",StringType.DEFAULT,"Description of the element.",0,1));
	    re.add(new Element("instructions",StringType.DEFAULT,"End user instructions for the element.",0,1));
	    return re;
	}
	
	public void getIndexed(Collection<Node> v) {
	    if (CollectionUtil.isNotEmpty(_attrs)) {
		Iterator<Attribute> it = _attrs.iterator();
		while (it.hasNext()) {
		    Attribute a = it.next();
		    if (a.indexed()) v.add(a);
		}
	    }
	    if (CollectionUtil.isNotEmpty(_eles)) {
		Iterator<Element> it = _eles.iterator();
		while (it.hasNext()) {
		    Element e = it.next();
		    // The check against this skips a direct self-reference.
		    if (e!=this) {
			if (e.indexed()) v.add(e);
			e.getIndexed(v);
		    }
		}
	    }
	}

	public void getTextNodes(Collection<Node> tns) {
	    if (CollectionUtil.isNotEmpty(_attrs)) {
		Iterator<Attribute> it = _attrs.iterator();
		while (it.hasNext()) {
		    Attribute a = it.next();
		    if (a.type()!=null && a.type().isTextType()) tns.add(a);
		}
	    }
	    if (CollectionUtil.isNotEmpty(_eles)) {
		Iterator<Element> it = _eles.iterator();
		while (it.hasNext()) {
		    Element e = it.next();
		    // As in getIndexed, a direct self-reference is skipped.
		    if (e==this) continue;
		    if (e.type()!=null && e.type().isTextType()) tns.add(e);
		    e.getTextNodes(tns);
		}
	    }
	}

	public final void validate(String context,XmlDoc.Element root,boolean checkAttrs,boolean allowIncomplete,boolean expandComputedValues) throws Throwable {
	    validate(context,root,checkAttrs,allowIncomplete,expandComputedValues,null);
	}

	private static void validationError(String context,List<String> errors,String error) throws Throwable {
            // With no list, the first error throws and stops validation. With a list, errors pile
            // up and validation carries on.
            if (errors==null) throw new ExInvalidXpath(context,error);
            errors.add(ExInvalidXpath.message(context,error));
        }

	public void validate(String context,XmlDoc.Element root,boolean checkAttrs,boolean allowIncomplete,boolean expandComputedValues,List<String> errors) throws Throwable {
	    XmlDoc.Element e = root;
	    LinkedList<XmlDoc.Attribute> attrs = null;
	    if (checkAttrs) {
		attrs = new LinkedList<XmlDoc.Attribute>();
		if (e.attributes()!=null) attrs.addAll(e.attributes());
	    }
	    if (checkAttrs) {
		for (Attribute ad : _attrs) {
		    // Attributes are found without constant-attribute matching, since attrs is null for
		    // them.
		    Collection<XmlDoc.Node> found = getAllNodes(ad.name(),null,attrs);
		    if (found==null) {
			if (ad.minOccurs()>0 && ad.active()) validationError(context,errors,"missing attribute '" + ad.name() + "'");
			if (expandComputedValues && !e.readOnly()) {
			    if (ad.value()!=null) {
                                XmlDoc.Attribute aa = new XmlDoc.Attribute(ad.name(),ad.computeValue(ad.value().value()));
                                e.add(aa);
                            }
			}
		    }
		    else {
			if (!e.incomplete()) {
		    	    if (!allowIncomplete) {
		    		if (found.size()<ad.minOccurs()) 
		    		    validationError(context,errors,"not enough attributes '" + ad.name() + "': expected at least " + ad.minOccurs());
		    	    }
			}
			// An attribute's maxOccurs is always 1, so this fires only if the document holds the
			// same name twice.
			if (found.size()>ad.maxOccurs()) validationError(context,errors,"too many attributes '" + ad.name() + "': expected at most " + ad.maxOccurs());
			for (Iterator ait=found.iterator();ait.hasNext();) {
			    XmlDoc.Attribute ea = (XmlDoc.Attribute)ait.next();
                            if (!ad.valid(ea.value())) {
                                validationError(context,errors,
                                                "invalid value '" + ea.value() + "' for attribute '" + ad.name() + "': " +
                                                "expected " + ad.validDefinition() + ": found '" + ea.value() + "'");
                            }
			    if (expandComputedValues) {
                                // The document value is replaced by its computed form. It must be
                                // validated before this point, because afterwards it is no longer
                                // the raw string.
                                if (!ea.readOnly()) ea.setValue(ad.computeValue(ea.value()));
                            }
			}
		    }
		}
		// Any attribute not claimed by a definition is an error, except xmlns: namespace
		// declarations.
		if (attrs.size()>0) {
		    for (XmlDoc.Attribute a : attrs) {
                        if (!a.qname().startsWith("xmlns:")) {
                            validationError(context,errors,"unexpected attribute '" + a.qname() + "'");
                        }
                    }
		}
	    }
	    // When descendants are ignored, the attributes of this element are still checked, but its
	    // sub-elements are not checked at all.
	    if (!_descend) return;
	    if (type().equals(XmlDocType.DEFAULT)) {
		// A document-typed element with no sub-element definitions accepts any content.
		if (_eles.isEmpty()) return;
		if (e.hasValue()) {
		    if (!StringUtil.isAllWhiteSpace(e.value())) {
                        validationError(context,errors,
                                        "element '" + name() + "' " +
                                        "is a document which contains sub-elements. Found value: " + e.value());
                    }
		}
	    }

	    LinkedList<XmlDoc.Element> eles = new LinkedList<XmlDoc.Element>();
	    if (e.elements()!=null) eles.addAll(e.elements());
	    for (Iterator<Element> it=_eles.iterator();it.hasNext();) {
		Element ed = it.next();
		boolean checkMinForThis = !allowIncomplete;
		// A recursive element lists itself among its own sub-elements. Its minimum count is
		// skipped, so a self-reference does not force endless nesting in the document.
		if (ed==this) checkMinForThis = false;
		Collection<XmlDoc.Node> found = getAllNodes(ed.name(),ed.attributes(),eles);
		if (found==null) {
		    if (!e.incomplete()) {
		    	if (checkMinForThis && ed.minOccurs()>0 && ed.active()) validationError(context,errors,"missing element '" + ed.name() + "'");
		    }
		    if (expandComputedValues && !e.readOnly()) {
			if (ed.value()!=null) {
                            // The missing element is filled in from the definition's value. It is
                            // created only when it is absent and the parent can be written.
                            XmlDoc.Element ee = new XmlDoc.Element(ed.name(),ed.computeValue(ed.value().value()));
                            e.add(ee);
                        }
		    }
		}
		else {
		    if (!e.incomplete()) {
			if (!allowIncomplete) {
                            if (found.size()<ed.minOccurs()) validationError(context,errors,"not enough elements '" + ed.name() + "': expected at least " + ed.minOccurs());
                        }
		    }
		    if (found.size()>ed.maxOccurs()) validationError(context,errors,
                                                                     "too many elements '" + ed.name() + "': expected at most " + ed.maxOccurs());
		    for (Iterator eit=found.iterator();eit.hasNext();) {
			XmlDoc.Element xe = (XmlDoc.Element)eit.next();
			if (xe.value()==null) {
			    // Leaf elements must have a value unless incomplete documents are allowed
			    if (!allowIncomplete) {
				if (ed.type().isLeafType()) {
				    if (ed.minOccurs()>0) {
                                        validationError(context + "/" + xe.attributedName(),errors,"missing value : expected " + ed.validDefinition());
                                    }
				    else {
					// The numbers 13 and 16 are type codes from DataType. When an optional leaf of
					// either type is present with no value, no error is raised.
					if (ed.type()!=null && ed.type().type()!=13 && ed.type().type()!=16) 
					    validationError(context + "/" + xe.attributedName(),errors,
							    "has been supplied, but without a value: expected " + ed.validDefinition());
				    }
				}
			    }
			}
			else {
			    if (!ed.valid(xe.value())) 
				validationError(context + "/" + xe.attributedName(),errors,"invalid value '" + 
                                xe.value() + "': expected " + ed.validDefinition() + ": found '" + xe.value() + "'");
			}
			if (expandComputedValues) {
			    if (!xe.readOnly()) xe.setValue(ed.computeValue(xe.value()));
			}
			// Child validation always passes checkAttrs true, so only the top-level call can skip
			// the attribute checks.
			ed.validate(context + "/" + xe.attributedQName(),xe,true,allowIncomplete,expandComputedValues,errors);
		    }
		}
	    }
	    // Only the first unexpected sub-element is reported, even when an errors list is
	    // collecting results.
	    if (eles.size()>0) {
		XmlDoc.Element ue = eles.getFirst();
		validationError(context,errors,"unexpected sub-element '" + ue.name() + "'");
	    }
	}

	    /**
	       Propagate model values based on defaults to a revised or live document.
	       
	       @param     root Root node to propagate to
	       @param   ignoreExceptions Ignore all exceptions
	       @throws  Throwable Exception occurred during operation
	       @see #validate(String, arc.xml.XmlDoc.Element, boolean, boolean)
	    */
	    
	public void generateComputedValues(XmlDoc.Element root,boolean ignoreExceptions) throws Throwable {
	    XmlDoc.Element e = root;
	    LinkedList<XmlDoc.Attribute> attrs = new LinkedList<XmlDoc.Attribute>();
	    if (e.attributes()!=null) attrs.addAll(e.attributes());
	    for (Attribute ad : _attrs) {
		Collection<XmlDoc.Node> found = getAllNodes(ad.name(),null,attrs);
		if (found==null) {
                    if (!e.readOnly() && ad.value()!=null) {
                        XmlDoc.Attribute aa = new XmlDoc.Attribute(ad.name(),ad.computeValue(ad.value().value()));
                        e.add(aa);
                    } 
		}
		else {
		    for (Iterator ait=found.iterator();ait.hasNext();) {
			XmlDoc.Attribute ea = (XmlDoc.Attribute)ait.next();
                        if (!ea.readOnly()) {
                            try {
                                ea.setValue(ad.computeValue(ea.value()));
                            }
                            catch (Throwable t) {
                                if (!ignoreExceptions) throw t;
                            }
                        }
		    }
		}
	    }

	    if (!_descend) return;
	    if (type().equals(XmlDocType.DEFAULT)) {
		if (_eles.isEmpty()) return; // Allow anything
	    }
	    LinkedList<XmlDoc.Element> eles = new LinkedList<XmlDoc.Element>();
	    if (e.elements()!=null) eles.addAll(e.elements());
	    for (Iterator<Element> it=_eles.iterator();it.hasNext();) {
		Element ed = it.next();
		Collection<XmlDoc.Node> found = getAllNodes(ed.name(),ed.attributes(),eles);
		if (found==null) {
                    if (!e.readOnly() && ed.value()!=null) {
                        try {
                            XmlDoc.Element ee = new XmlDoc.Element(ed.name(),ed.computeValue(ed.value().value()));
                            e.add(ee);
                        }
                        catch (Throwable t) {
                            if (!ignoreExceptions) throw t;
                        }                    
                    }
		}
		else {
		    for (Iterator eit=found.iterator();eit.hasNext();) {
			XmlDoc.Element xe = (XmlDoc.Element)eit.next();
			if (!xe.readOnly()) {
                            try {
                                xe.setValue(ed.computeValue(xe.value()));
                            }
                            catch (Throwable t) {
                                if (!ignoreExceptions) throw t;
                            }
                        }
			ed.generateComputedValues(xe,ignoreExceptions);
		    }
		}
	    }
	}
	
	// Removes from 'nodes' and returns the nodes with the given name whose constant
	// attributes (if any) match; returns null if none match.
	
	private Collection<XmlDoc.Node> getAllNodes(String name,Collection attrs,Collection nodes) {
	    if (nodes==null) return null;
	    Collection<XmlDoc.Node> found = null;
	    for (Iterator it=nodes.iterator();it.hasNext();) {
		XmlDoc.Node n = (XmlDoc.Node)it.next();
		if (n.name().equals(name)) {
		    boolean match = true;
		    if (attrs!=null && n instanceof XmlDoc.Element) {
			XmlDoc.Element xe = (XmlDoc.Element)n;
			for (Iterator ait=attrs.iterator();ait.hasNext();) {
			    Attribute a = (Attribute)ait.next();
			    // Only attributes with a constant type take part in matching. Two definitions of
			    // the same element name can be told apart by the constant value the instance
			    // carries.
			    if (a.type().isConstant()) {
				XmlDoc.Attribute xa = xe.attribute(a.name());
				if (xa==null) 
				    match = false;
				else if (!a.valid(xa.value())) match = false;
			    }
			}
		    }
		    if (match) {
			// Each matched node is taken out of the caller's list. After every definition has
			// claimed its nodes, whatever is left is reported as unexpected.
			it.remove();
			if (found==null) found = new ArrayList<XmlDoc.Node>();
			found.add(n);
		    }
		}
	    }
	    return found;
	}

	protected void destroyed() {
	    type().destroyed();
	    if (_attrs!=null) {
		for (int i=0;i<_attrs.size();i++) {
		    Attribute a = _attrs.get(i);
		    a.destroyed();
		}
	    }
	    if (_eles!=null) {
		for (int i=0;i<_eles.size();i++) {
		    Element e = _eles.get(i);
		    if (e!=this) e.destroyed();
		}
	    }
	}
	
	protected void establishLinkage() throws Throwable {
	    if (_eles!=null) {
		for (int i=0;i<_eles.size();i++) {
		    Element e = _eles.get(i);
		    if (e!=this) e.establishLinkage();
		}
	    }
	}
	
	public XmlDoc.Element toXML() {
		XmlDoc.Element xe;
		if (hasSubElements()) {
			xe = new XmlDoc.Element(name());
			Collection<Element> es = elements();
			if (es!=null) {
				for (Element e : es) {
					if (e!=this) xe.add(e.toXML());
				}
			}
		}
		else {
			String eval = null;
			Value value = value();
			if (value!=null && !value.equals(NULL_VALUE)) {
                            if (value.isDynamic())
                                eval = value.staticValue();
                            else
                                eval = value.value();
                        }
			xe = new XmlDoc.Element(name(),eval);
		}
		Collection<Attribute> as = attributes();
		if (as!=null) {
			for (Attribute a : as) {
				xe.add(a.toXML());
			}
		}
		return xe;
	}
	
        /**
           Recursively sort all sub collections of this element in place.
           
           @see #sort(boolean)
        */
        
        public void sort() {
            sort(true);
        }

        /**
           Sort all sub collections of this element in place. Do this for all
           contained collections only if deep is true.
           
           @param deep Recursive flag
        */
        
        public void sort(boolean deep) {
            // A node that is already sorted returns straight away, even if deep is set and
            // descendants were changed later.
            if (_sorted) return;
            Stack<Element> ctx = deep ? new Stack<Element>() : null;
            sort(ctx,deep);
        }

        private void sort(Stack<Element> ctx,boolean deep) {
            if (_attrs!=null) {
                Collections.sort(_attrs,new Comparator<Attribute>() {
                        public int compare(Attribute a,Attribute b) {
                            return a.name().compareTo(b.name());
                        }
                    });
            }
            if (_eles!=null) {
                Collections.sort(_eles,new Comparator<Element>() {
                        public int compare(Element a,Element b) {
                            return a.name().compareTo(b.name());
                        }
                    });
                if (deep) {
                    ctx.push(this);
                    for (Iterator<Element> it=_eles.iterator();it.hasNext();) {
                        Element e = it.next();
                        // The stack holds only the elements on the current path, so an element
                        // reached twice along different paths is sorted each time.
                        if (!ctx.contains(e)) e.sort(ctx,deep);
                    }
                    ctx.pop();
                }
            }
            _sorted = true;
        }

        /**
         * A direct self-reference is skipped, so a recursive element does not loop.
         */
        private boolean haveSomeValue(boolean includeDefaults) {
            Value v = value();
            if (v!=null) {
                switch (v.binding()) {
                    case Value.BINDING_DEFAULT: if (includeDefaults) return true; break;
                    case Value.BINDING_CONSTANT:
                    case Value.BINDING_VALUE:
                         return true;
                }
            }
            if (_eles==null) return false;
            for (Iterator<Element> it=_eles.iterator();it.hasNext();) {
                Element e = it.next();
                if (e!=this && e.haveSomeValue(includeDefaults)) return true;
            }
            return false;
        }

        /**
           Generate a sample XML document for inspection purposes. This
           includes all nodes that have some value (at the very least
           a constant) somewhere in their sub-documents. If includeDefaults
           is set to true, then default values will also be
           included.

           @param  includeDefaults Flag to notify to include defaults
                                   for all elements and attributes
           @return       Null if no values found to populate 
        */
        
        public XmlDoc.Element generateSampleXML(boolean includeDefaults) {
            if (!haveSomeValue(includeDefaults)) return null;
            XmlDoc.Element xe = new XmlDoc.Element(name());
            if (_attrs!=null) {
                for (Iterator<Attribute> it=_attrs.iterator();it.hasNext();) {
                    Attribute a = it.next();
                    Value v = a.value();
                    if (v!=null) {
                        switch (v.binding()) {
                            case Value.BINDING_DEFAULT: if (includeDefaults) xe.add(new XmlDoc.Attribute(a.name(),v.value())); break;
                            case Value.BINDING_CONSTANT:
                            case Value.BINDING_VALUE:
                                 xe.add(new XmlDoc.Attribute(a.name(),v.value())); break;
                        }
                    }
                }
            }
            Value v = value();
            if (v!=null) xe.setValue(v.value());
            if (_eles!=null) {
                for (Iterator<Element> it=_eles.iterator();it.hasNext();) {
                    Element e = it.next();
                    if (e==this) continue;
                    XmlDoc.Element sxe = e.generateSampleXML(includeDefaults);
                    if (sxe!=null) xe.add(sxe);
                }
            }
            return xe;
        }

        /**
           Visit each element, attribute or reference element in the document.
           Elements already visited are skipped.

           @param     nv Node visitor
           @param     visited Set of visited elements
           @return    True to continue visiting
         */
        
        public boolean visit(XmlDocDefinitionNodeVisitor nv,Set<Node> visited) {
            if (visited.contains(this)) return true;
            visited.add(this);
            if (!nv.visit(this)) return false;
            if (_attrs!=null) {
                for (Iterator<Attribute> it=_attrs.iterator();it.hasNext();) {
                    Attribute a = it.next();
                    if (!nv.visit(a)) return false;
                }
            }
            if (_eles!=null) {
                for (Iterator<Element> it=_eles.iterator();it.hasNext();) {
                    Element e = it.next();
                    if (!e.visit(nv,visited)) return false;
                }
            }
            return true;
        }

    /**
       Is there a node in this tree (including self) that contains all of the strings specified?
       Matches are case-insensitive.
       
       @param text Text to find.
       @return True if matched
    */
        
    public boolean containsAllText(Collection<String> text) {
	Set<String> found = new HashSet<String>();
	return containsAllText(text,found);
    }
        
    private boolean containsAllText(Collection<String> text,Set<String> found) {
        // The found set is shared across the whole tree, so the terms may be spread over different
        // nodes.
        if (containsAllText(name(),text,found)) return true;
        if (containsAllText(description(),text,found)) return true;
        if (containsAllText(instructions(),text,found)) return true;
        if (_attrs!=null) {
            for (Iterator<Attribute> it=_attrs.iterator();it.hasNext();) {
                Attribute a = it.next();
                if (containsAllText(a.name(),text,found)) return true;
		if (containsAllText(a.description(),text,found)) return true;
		if (containsAllText(a.instructions(),text,found)) return true;
            }
        }
        if (_eles!=null) {
            for (Iterator<Element> it=_eles.iterator();it.hasNext();) {
                Element e = it.next();
                if (e!=this && e.containsAllText(text,found)) return true;
            }
        }
	return false;
    }

    private boolean containsAllText(String s,Collection<String> text,Set<String> found) {
	if (s==null) return false;
        
	for (Iterator<String> it=text.iterator();it.hasNext();) {
            String t = it.next();
            // Matching ignores case. Every term met anywhere counts toward the total.
            if (s.toLowerCase().contains(t.toLowerCase())) {
                found.add(t);
                // Duplicate terms in text collapse in the set, and then the size check can never
                // be met.
                if (found.size()==text.size()) return true;
            }
        }
	return false;
    }

    }
	
    /**
       A ReferenceElement is a special element definition that
       refers to another element in this definition, or to another
       document definition.

       @see Element
    */

    public static class ReferenceElement extends Element {
	public static final int TYPE_DOCUMENT = 1;
	public static final int TYPE_ELEMENT = 2;

	private int _type;
	private String _path;
	private Element _ed;

	/**
	   Construct a new reference Element definition.
	   
	   @param      type Type of reference
	   @param      name Name of the element
	   @param      path Path to the reference
	   @param      description Description of element
	   @param      minOccurs Minimum number of occurrences
	   @param      maxOccurs Maximum number of occurrences
	   @throws     IllegalArgumentException Thrown if minOccurs and maxOccurs are not valid
	*/
		
	public ReferenceElement(int type,String name,String path,String description,int minOccurs,int maxOccurs) {
	    // The type starts as the document type, and establishLinkage replaces it for element
	    // references.
	    super(name,XmlDocType.DEFAULT,description,minOccurs,maxOccurs);
	    _type = type;
	    _path = path;
	    _ed = null;
	}

	public int referenceType() {
	    return _type;
	}

	public String referenceValue() {
	    return _path;
	}

	protected void establishLinkage() throws Throwable {
	    if (referenceType()==TYPE_ELEMENT) {
		// The path is resolved against this reference node itself. While _ed is still null,
		// element() goes to the super lookup over its own children.
		_ed = element(_path);
		if (_ed==null) throw new ExReferencedElementNotFound(_path);
		super.setType(_ed.type());
	    }
	    else {
		// Document references need a library to be configured, or lookup throws.
		XmlDocDefinition xd = XmlDocDefinition.lookup(_path);
		if (xd==null) throw new ExReferencedDocumentNotFound(_path);
		_ed = xd.root();
	    }
	}

	public void validate(String context,XmlDoc.Element root,boolean checkAttrs,boolean allowIncomplete,boolean expandComputedValues,List<String> errors) throws Throwable {
	    // This throws NullPointerException if establishLinkage has not run.
	    _ed.validate(context,root,checkAttrs,allowIncomplete,expandComputedValues,errors);
	}

	public Element element(String xpath) {
	    return element(xpath,null);
	}

	public Element element(String xpath,String attr) {
	    if (_ed==null) return super.element(xpath,attr);
	    else return _ed.element(xpath,attr);
	}
	
	public boolean isEqualTo(Node on) {
	    if (!super.isEqualTo(on)) return false;
	    ReferenceElement ore = (ReferenceElement)on;
	    if (referenceType()!=ore.referenceType()) return false;
	    if (!referenceValue().equals(ore.referenceValue())) return false;
	    return true;
	}
				
	/**
	 * This signature has no includeDynamic parameter, so Element recursion calls it directly
	 * for reference elements.
	 */
	public void describe(XmlWriter w,boolean self,boolean visibleOnly,Set ds) throws Throwable {
	    if (visibleOnly && !visible()) return;
	    
	    ds.add(this);
	    String typeName = (referenceType()==TYPE_DOCUMENT) ? "document" : "element";
	    String[] attrs = new String[] 
	    { 
		"name", name(), 
		"type", typeName, 
	    };
	    
	    if (indexed()) 
		attrs = Concat.concat(attrs,new String[] { "index", String.valueOf(indexed()) });
	    if (minOccurs()!=1)
		attrs = Concat.concat(attrs,new String[] { "min-occurs", IntegerType.toString(minOccurs()) });
	    if (maxOccurs()!=Integer.MAX_VALUE)
		attrs = Concat.concat(attrs,new String[] { "max-occurs", IntegerType.toString(maxOccurs()) });
	    String ls = labelSingular();
	    String lp = labelPlural();
	    if (ls!=null) 
		attrs = Concat.concat(attrs,new String[] { "label", ls });
	    if (lp!=null) 
		attrs = Concat.concat(attrs,new String[] { "label-plural", lp });
	    if (!visible())
		attrs = Concat.concat(attrs,new String[] { "visible", "false" });
	    if (!active())
		attrs = Concat.concat(attrs,new String[] { "active", "false" });
	    // This uses attributes() where Element.describe uses attributesForDefinition().
	    attrs = Concat.concat(attrs,type().attributes());
	    w.push("reference",attrs);	    
	    w.add("value",referenceValue());
	    if (description()!=null)
		w.add("description",description());
	    w.pop();
	}
    }

    private List _tags = null;
    private Element _root = null;
    private Collection<Node> _indexed = null;
    private Collection<Node> _textNodes = null;
    private int _generatedBy = 1;

    private static XmlDocDefinitionLibrary _lib = null;

    /**
       Build a simple (empty) document definition. The root element
       occurs exactly once. This defaults to specifying that it is
       user generated.
       
       @param elementName Name of root element
    */
    
    public XmlDocDefinition(String elementName) {
	_root = new Element(elementName,XmlDocType.DEFAULT,"root node",1,1);
    }
    
    /**
       Build a simple (empty) document definition. The root element is
       called <em>root</em>, and occurs exactly once. This defaults to
       specifying that it is user generated.
    */

    public XmlDocDefinition() {
	this("root");
    }
    
    protected XmlDocDefinition(Element root) {
	_root = root;
    }

    /**
       Is this generated by the system (<em>schema</em>, <em>type</em> etc) or user-defined?
       Default is <b>false</b>
    */
    
    public boolean systemGenerated() {
	if (_generatedBy==GENERATED_BY_SYSTEM) return true;
	return false;
    }

    public void setSystemGenerated() {
	_generatedBy = GENERATED_BY_SYSTEM;
    }

    /**
       Is this generated by analysis of document content? Default is <b>false</b>
    */
    
    public boolean analysisGenerated() {
	if (_generatedBy==GENERATED_BY_ANALYSIS) return true;
	return false;
    }

    public void setAnalysisGenerated() {
	_generatedBy = GENERATED_BY_ANALYSIS;
    }

    public int generatedBy() {
	return _generatedBy;
    }
	
    public void setGeneratedBy(int by) {
	_generatedBy = by;
    }
    
    public String name() {
	return root().name();
    }
    
    public synchronized void rename(String name) {
	root().setName(name);
	// The index cache holds nodes whose xpaths depend on the root name, so it is dropped here. The
	// text-node cache is not dropped.
	_indexed = null;
    }
    
    public XmlDocDefinition copyOf() {
	XmlDocDefinition cd = new XmlDocDefinition(_root.copyOf());
	cd.setGeneratedBy(generatedBy());
	return cd;
    }
    
    public boolean isEqualTo(XmlDocDefinition od) {
	if (generatedBy()!=od.generatedBy()) return false;
	return root().isEqualTo(od.root());
    }
    
    public void setLabel(String label) {
	root().setLabel(label);
    }
    
    public void setDescription(String desc) {
	root().setDescription(desc);
    }
    
    /**
       Returns the tags that are associated with this definition as an
       unmodifiable List.

       @return List of tags
    */

    public List tags() {
	if (_tags==null) return null;
	return Collections.unmodifiableList(_tags);
    }
    
    /**
       Add a tag to this definition.
       
       @param     tag Tag to add
       @throws    Throwable Thrown if operation fails
    */
    
    public void addTag(String tag) throws Throwable {
	if (_tags==null) 
	    _tags = new Vector();
	_tags.add(tag);
    }

    /**
       Remove a tag.
       
       @param     tag Tag to remove
       @return    True if tag removed
       @throws    Throwable Thrown if operation fails
    */
    
    public boolean removeTag(String tag) throws Throwable {
	if (_tags==null) return false;
	return _tags.remove(tag);
    }
    
    /**
       Sets the tags for this definition.
       
       @param         tags Tags
       @throws        Throwable Thrown if operation fails
    */
    
    public void setTags(Collection tags) throws Throwable {
	// The list is copied, so later changes to the argument have no effect here.
	_tags = new ArrayList(tags);
    }

	
	/**
	   Describe this definition using the (non-dynamic) writer
	   interface provided.
	   
	   @param     w Writer to describe with.
	   @throws    Throwable Thrown during writing
	*/

	public void describe(XmlWriter w) throws Throwable {
	    describe(w,false,true);
	}

	/**
	   Describe this definition using the writer
	   interface provided, including dynamic information.
	   
	   @param     w Writer to describe with.
	   @throws    Throwable Thrown during writing
	*/

	public void describeIncludeDynamic(XmlWriter w) throws Throwable {
	    describe(w,false,true,true);
	}

	/**
	   Describe this definition using the writer interface
	   provided.
	   
	   @param     w Writer to describe with.
	   @param     self Show definition header.
	   @param     visibleOnly Show visible elements only.
	   @throws    Throwable Thrown during writing
	*/
	
	public void describe(XmlWriter w,boolean self,boolean visibleOnly) throws Throwable {
	    describe(w,self,visibleOnly,false);
	}
	
	/**
	   Describe this definition using the writer interface
	   provided. If includeDynamic is true, then
	   all dynamic behaviour associated with the types is
	   supplied too.
	   
	   @param     w Writer to describe with.
	   @param     self Show definition header.
	   @param     visibleOnly Show visible elements only.
	   @param     includeDynamic Include dynamic behavior.
	   @throws    Throwable Thrown during writing
	*/
	
	public void describe(XmlWriter w,boolean self,boolean visibleOnly,boolean includeDynamic) throws Throwable {
	    Set ds = new HashSet();
	    _root.describe(w,self,visibleOnly,includeDynamic,ds);
	}

    /**
       Create an XML document that describes this definition.
    */

    public XmlDoc.Element definitionAsXML() throws Throwable {
	XmlDocMaker dm = new XmlDocMaker();
        XmlDocWriter w = new XmlDocWriter(dm);
        describe(w,true,false);
	return dm.root();
    }
    
    /**
       Create a definition from a collection of elements and attributes
       that are a descriptive map sufficing for creation of the definition.

       @param   e Element to construct from
       @throws   Throwable Exception occurred 
       @see Element#constructFrom
    */
	
	public void constructFrom(XmlDoc.Element e) throws Throwable {
	    constructFrom(e,Defaults.DEFAULT);
	}

    /**
       Create a definition from a collection of elements and attributes
       that are a descriptive map sufficing for creation of the definition.

       @param   e Element to construct from
       @param   defaults Defaults for parsing
       @throws   Throwable Exception occurred 
       @see Element#constructFrom
    */
	
	public void constructFrom(XmlDoc.Element e,Defaults defaults) throws Throwable {
	    _root.constructFrom(e,defaults);
	    // The definition's root name is taken from @name only when the root has none.
	    if (_root.name()==null) {
		String name = e.value("@name");
		_root.setName(name);
	    }
	    String desc = e.stringValue("description");
	    String label = e.value("@label");
	    String labelPlural = e.value("@label-plural");
	    String scope = e.value("@scope");
		
	    // An unknown scope value falls back to user. A missing scope leaves generatedBy unchanged.
	    if (scope!=null) {
		if (scope.equalsIgnoreCase("system")) {
		    _generatedBy = GENERATED_BY_SYSTEM;
		}
		else if (scope.equalsIgnoreCase("application")) {
		    _generatedBy = GENERATED_BY_APPLICATION;
		}
		else {
		    _generatedBy = GENERATED_BY_USER;
		}
	    }
	    _root.setDescription(desc);
	    if (label!=null) _root.setLabel(label);
	    if (labelPlural!=null) _root.setLabelPlural(labelPlural);
	    // Linkage runs last, after the whole tree exists, so element references can point forward
	    // to nodes defined later.
	    _root.establishLinkage();
	}
    
	/**
	   Add a definition for the definition language to an existing element.
	   
	   @param    pe  Parent element to add to
	   @return   The parent element
	*/
	
	public static Element addDefDefinition(Element pe) {
	    pe.add(Element.constructDefinition());
	    pe.add(Element.constructReferenceDefinition());
	    return pe;
	}
	
	/**
	   Add an element definition to this tree.
	   
	   @param     e The definition
	*/

	public Element add(Element e) {
	    _root.add(e);
	    return e;
	}
	
	/**
	   Add the top-level elements of a definition to this tree.
	   
	   @param     defn Definition
	*/

	public void add(XmlDocDefinition defn) {
            if (defn==null) return;
	    Element root = defn.root();
            if (root==null) return;
            List<Element> elements = root.elements();
            if (CollectionUtil.isNotEmpty(elements)) {
                Iterator<Element> it = elements.iterator();
                while (it.hasNext()) {
                    Element de = it.next();
                    _root.add(de);
                }
            }
        }

        /**
           Validate the XML document. This follows a recursive algorithm
           that ensures that each attribute and element in the document 
           is valid according to it's type with full cardinality checking.
           This throws a <b>ExInvalidXpath</b> exception containing a better reason for 
           invalidity.
           
           @param         root XMLDoc node to validate
           @throws ExInvalidXpath An exception is thrown containing the invalid XPath.
                          if the document is not valid.
        */
        
        public void validate(XmlDoc.Element root) throws Throwable {
	    // This calls the four-argument form, so false is allowIncomplete and true is
	    // expandComputedValues. Full cardinality checks run and computed values are filled in.
	    _root.validate(root.attributedQName(),root,false,true);
	}

	/**
	   Validate the XML document. This follows an
	   algorithm that ensures that each attribute and element in the 
	   document is valid according to it's type.  This throws a
	   <b>ExInvalidXpath</b> exception containing a better reason for invalidity.
	   
	   @param    root XMLDoc node to validate
	   @param    allowIncomplete Allow incomplete checking?
	   @throws   ExInvalidXpath An exception is thrown containing the invalid XPath
	   if the document is not valid.
	*/

	public void validate(XmlDoc.Element root,boolean allowIncomplete) throws Throwable {
	    _root.validate(root.qname(),root,allowIncomplete,true);
	}

        /**
           Validate the XML document. This follows an
           algorithm that ensures that each attribute and element in the 
           document is valid according to it's type. Errors are added to
           the list provided.
           
           @param    root XMLDoc node to validate
           @param    allowIncomplete Allow incomplete checking?
           @param    errors Error list
        */
        
        public void validate(XmlDoc.Element root,boolean allowIncomplete,List<String> errors) throws Throwable {
           _root.validate(root.qname(),root,allowIncomplete,true,errors);
        }
        
        /**
           Validate the XML document. This follows an
           algorithm that ensures that each attribute and element in the 
           document is valid according to it's type.  This throws a
           <b>ExInvalidXpath</b> exception containing a better reason for invalidity.
           
           @param    root XMLDoc node to validate
           @param    allowIncomplete Allow incomplete checking?
           @param    expandComputedValues Populate values for nodes that have defaults or a constant binding (assumes children to be writeable)
           @throws   ExInvalidXpath An exception is thrown containing the invalid XPath
           if the document is not valid.
        */
        
        public void validate(XmlDoc.Element root,boolean allowIncomplete,boolean expandComputedValues) throws Throwable {
           _root.validate(root.qname(),root,allowIncomplete,expandComputedValues);
        }
        
	/**
	   Validate the XML document using this definition. This throws a
	   <b>ExInvalidXpath</b> exception containing a better reason for 
	   invalidity.
	   
	   @param     context The context of elements
	   @param     root XMLDoc node to validate
	   @throws    ExInvalidXpath An exception is thrown containing the invalid XPath
	   if the document is not valid.
	*/

	public void validate(String context,XmlDoc.Element root) throws Throwable {
	    // This goes to the four-argument validate, so allowIncomplete is true and no minimum-count
	    // checks are made.
	    _root.validate(context,root,true,true);
	}

	/**
	   Validate the XML document using this definition. This throws a
	   <b>ExInvalidXpath</b> exception containing a better reason for 
	   invalidity.
	   
	   @param     context The context of elements
	   @param     root XMLDoc node to validate
	   @param     allowIncomplete Passed as the allow-incomplete flag of the validation
	   @throws    ExInvalidXpath An exception is thrown containing the invalid XPath
	   if the document is not valid.
	*/

	public void validate(String context,XmlDoc.Element root,boolean allowIncomplete) throws Throwable {
	    _root.validate(context,root,allowIncomplete,true);
	}

	/**
	   Validate the XML document using this definition. This throws a
	   <b>ExInvalidXpath</b> exception containing a better reason for 
	   invalidity.
	   
	   @param     context The context of elements
	   @param     root XMLDoc node to validate
	   @param     allowIncomplete Passed as the allow-incomplete flag of the validation
	   @throws    ExInvalidXpath An exception is thrown containing the invalid XPath
	   if the document is not valid.
	*/

	public void validate(String context,XmlDoc.Element root,boolean allowIncomplete,boolean expandComputedValues) throws Throwable {
	    _root.validate(context,root,allowIncomplete,expandComputedValues);
	}

	/**
	   Validate the XML document using this definition. Errors are
	   added to the list provided.
	   
	   @param     context The context of elements
	   @param     root XMLDoc node to validate
	   @param     allowIncomplete Passed as the allow-incomplete flag of the validation
	   @param     errors List to add errors to
	*/

	public void validate(String context,XmlDoc.Element root,boolean allowIncomplete,boolean expandComputedValues,List<String> errors) throws Throwable {
	    // checkAttrs is false here, so the root element's own attributes are not validated.
	    _root.validate(context,root,false,allowIncomplete,expandComputedValues,errors);
	}

	/**
	   Validate the XML document using this definition. This throws a
	   <b>ExInvalidXpath</b> exception containing a better reason for 
	   invalidity.
	   
	   @param     context The context of elements
	   @param     ename Element name of the root context node
	   @param     root XMLDoc node to validate
	   @throws    ExInvalidXpath An exception is thrown containing the invalid XPath
	   if the document is not valid.
	*/

	public void validate(String context,String ename,XmlDoc.Element root) throws Throwable {
	    _root.element(ename).validate(context,root,true,true);
	}

	/**
	   Propagate model values based on defaults to a revised
	   document. Any exceptions are <b><em>ignored</em></b>
	   
	   @param    root Root node to propagate to
	   @throws   Throwable Exception occurred during operation
	   @see #validate(XmlDoc.Element, boolean)
	*/

	public void generateComputedValues(XmlDoc.Element root) throws Throwable {
	    generateComputedValues(root,true);
	}

	/**
	   Propagate model values based on defaults to a revised document.
	   
	   @param    root Root node to propagate to
	   @param    ignoreExceptions Ignore all exceptions
	   @throws   Throwable Exception occurred during operation
	*/

	public void generateComputedValues(XmlDoc.Element root,boolean ignoreExceptions) throws Throwable {
	    _root.generateComputedValues(root,ignoreExceptions);
	}

	/**
	  Get all indexed fields. All of the elements and attributes
	  that are indicated as being indexed.
	  
	  @return  All element/attribute definitions that are 
	           available for searching.
	*/
	
	public synchronized Collection<Node> indexed() {
	    // The cache is filled lazily and is not refreshed when flags change. Call reindex after
	    // changing index flags.
	    if (_indexed==null) {
		_indexed = new ArrayList();
		_root.getIndexed(_indexed);
	    }
	    return _indexed;
	}
	    
	/**
	  Set all indexable flags according to the setting. This forces a
	  re-cache of the index flags.
	  
	  @return  All element/attribute definitions that are 
	           available for searching.
	*/
	    
	public synchronized Collection<Node> setIndexedAll(boolean index) {
	    _root.setIndexedAll(index);
	    reindex();
	    return _indexed;
	}
	
	/**
	  Re-establish a list of all indexed fields.
	*/
	    
	public synchronized void reindex() {
	    if (_indexed==null) _indexed = new ArrayList();
	    _indexed.clear();
	    _root.getIndexed(_indexed);
	}

	/**
	  Get all text nodes. All of the elements and attributes
	  whose type is a text type.
	  
	  @return  Text node collection of all element/attribute definitions
	*/
	
	public synchronized Collection<Node> allTextNodes() {
	    if (_textNodes==null) {
		_textNodes = new ArrayList();
		_root.getTextNodes(_textNodes);
	    }
	    return _textNodes;
	}
	
	/**
	   Get the root node for this definition
	   
	   @return Root node definition
	*/
	
	public Element root() {
	    return _root;
	}
	
	/**
	   Get the element definition for the given xpath.
	   
	   @param    xpath Xpath expression (alpha/bravo/charlie)
	   @return   Element definition or null if not found
	   @see #element(String, String)
	*/
	
	public Element element(String xpath) {
	    return _root.element(xpath,null);
	}
	
	/**
	   Get the element definition for the given xpath, with optional
	   attribute qualification.
	   
	   @param    xpath Xpath expression (alpha/bravo/charlie)
	   @param    attr Attribute name if the element is mapped by an attribute's value
	   @return   Element definition or null if not found
	*/
	
	public Element element(String xpath,String attr) {
	    return _root.element(xpath,attr);
	}
	
	/**
	   Get the node definition (which is either an <em>Element</em>
	   or an <em>Attribute</em>) for the given xpath.
	   
	   @param         xpath Xpath expression without qualification (alpha/bravo/charlie) - don't mix
	   @return        Node definition or null if not found
	   @see           #element
	*/
	
	public Node definition(String xpath) {
	    if (xpath==null) return _root;
	    String epath;
	    String apath;
	    // Only the first "/@" splits the path, and the attribute part must be a single name.
	    int idx = xpath.indexOf("/@");
	    if (idx!=-1) {
		epath = xpath.substring(0,idx);
		apath = xpath.substring(idx+2);
	    } else {
		epath = xpath;
		apath = null;
	    }
	    if (epath==null) return null;
	    Element e = element(epath);
	    if (e==null) return null;
	    if (apath!=null) return e.attribute(apath);
	    return e;
	}
	
	/**
	   Get the node definition (which is either an <em>Element</em>
	   or an <em>Attribute</em>) for the given XMLDoc.Node.
	   
	   @param         n XMLDoc.Node
	   @param         depth Where to start searching in the path (0-highest)
	   @return        Node definition or null if not found
	   @see           #definition(String)
	*/
	
	public Node definition(XmlDoc.Node n,int depth) {
	    Stack<XmlDoc.Node> xpath = new Stack<XmlDoc.Node>();
	    xpath.push(n);
	    for (n=n.parent();n!=null;n=n.parent())
		xpath.push(n);
	    // The stack is filled from leaf to root and then reversed into document order. depth 0
	    // starts at the document root.
	    Collections.reverse(xpath);
	    return _root.definition(xpath.subList(depth,xpath.size()));
	}

	/**
	   Destroy any outstanding circular references in the structure.
	   This structure is no longer valid after this operation.
	*/

	public void destroyed() {
	    _root.destroyed();
	}
	
        /**
           Sort this definition.
          
           @see Element#sort(boolean)
        */
        
        public synchronized void sort() {
            _root.sort();
        }
	
	/**
	   Set the reference library used to lookup XML definitions used for
	   XML document references.
	   
	   @param     lib Library
	*/
	
	public static void setLibrary(XmlDocDefinitionLibrary lib) {
	    _lib = lib;
	}
	
	/**
	   Lookup an XML document reference. If the document definition is
	   not found, or no library is specified then an exception is thrown.
	   
	   @param    name Name of definition
	   @return   The found XML document definition
	   @throws   ExNoLibrary No library set
	   @throws   ExNotFound The document could not be found
	*/
	
	public static XmlDocDefinition lookup(String name) throws Throwable {
	    if (_lib==null) throw new ExNoLibrary();
	    XmlDocDefinition defn = _lib.definition(name);
	    if (defn==null) throw new ExNotFound(name);
	    return defn;
	}

	/**
	   Set whether multiple double-declarations of elements with the same name is
	   allowed. Default is <b>false</b>.
	   
	   @see Element#allowMultiples
	   @see Element#setAllowMultiples
	   @param       am True if allow multiples
	*/
	
	public void setAllowMultiples(boolean am) {
	    if (_root!=null) _root.setAllowMultiples(am);
	}

        /**
           Generate a sample XML document for inspection purposes. This
           includes all nodes that have some value (at the very least
           a constant) somewhere in their sub-documents. If includeDefaults
           is set to true, then default values will also be
           included.

           @param  includeDefaults Flag to notify to include defaults
                                   for all elements and attributes
           @return       Null if no values found to populate 
        */
        
        public XmlDoc.Element generateSampleXML(boolean includeDefaults) {
            return _root.generateSampleXML(includeDefaults);
        }

        /**
           Visit each element, attribute or reference element in the definition.

           @param     nv Node visitor
         */
        
        public void visit(XmlDocDefinitionNodeVisitor nv) {
            if (_root!=null) {
                Set<Node> visited = new HashSet<Node>();
                _root.visit(nv,visited);
            }
        }
           
    /**
       Apply a translation to the descriptions, labels and instructions
       of the nodes in this definition.
       
       @param     translation Translation
    */
        
    public void translate(final DocumentTranslation translation) {
        final String rn = _root.name() + "/";
        // The length includes the trailing slash. For root "doc" this gives 4, so "doc/a/@b"
        // becomes "a/@b".
        final int rnl = _root.name().length()+1;
        visit(new XmlDocDefinitionNodeVisitor() {
                public boolean visit(Node n) {
                    String xps = null;
                    String xp = n.xpath();
                    if (xp.startsWith(rn)) {
                        xps = xp.substring(rnl,xp.length());
                    }
                    // The root itself has no trailing slash, so it is never translated.
                    if (xps==null) {
                        return true;
                    }

                    DocumentTranslation.ElementTranslation et = translation.translation(xps);
                    if (et!=null) {
                        n.setDescription(et.description());
                        n.setLabel(et.label());
                        n.setLabelPlural(et.labelPlural());
                        n.setInstructions(et.instructions());
                    }
                    return true;
                }
            });
    }

    /**
       Is there a node in this tree that contains all of the strings specified?
       
       @param text Text to find.
       @return True if matched
    */
        
    public boolean containsAllText(Collection<String> text) {
	if (_root==null) return false;
	return _root.containsAllText(text);
    }

}
