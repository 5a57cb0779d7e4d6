/*
 * Validates and parses latitude/longitude rectangles written as text such as
 * rectangle[(-33.9,151.1),(-33.8,151.3)]. The static value method extracts the four coordinates
 * with a regular expression, and valid adds range checks on them. Values stay stored as the
 * original String, so toString and nativeObjectType just pass it through. No restriction or
 * attribute is read from XML, and newInstance and singleValueType hand back the shared DEFAULT.
 */
package arc.dtype;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoRectType extends DataType {

    // Capturing groups -->       1) Lat1 2) Lon1         3) Lat2 4) Lon2 
    public static final Pattern _pattern= Pattern.compile
    		("rectangle\\[\\((-?\\d+\\.\\d+),(-?\\d+\\.\\d+)\\),\\((-?\\d+\\.\\d+),(-?\\d+\\.\\d+)\\)\\]");
    
    //Parsed GeoRect length (Lat1,Lon1) and (Lat2,Long2), or lower-left and upper-right vertices respectively.
    //Units are degrees, and floating point.
    
    @Override
    public String[] attributes() {
        return null;
    }

    @Override
    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
    }

    @Override
    public DataType indexValueType() throws Throwable {
        return this;
    }
    
    @Override
    public Class nativeObjectType() {
        return String.class;
    }
    
    @Override
    public DataType newInstance() {
        return DEFAULT;
    }

    @Override
    public DataType singleValueType() {
        return DEFAULT;
    }
    
    @Override
    public String toString(Object o) throws Throwable {
        return (String) o;
    }

    @Override
    public int type() {
        return TYPE;
    }

    @Override
    public String typeName() {
        return "geo-rectangle";
    }

    @Override
    public boolean valid(String v) {
    	try {
			// Any parse failure, including null input, makes the value invalid. Latitudes must lie
			// in [-90, 90] and longitudes in [-180, 180], inclusive, but the two corners are not
			// compared with each other.
			double[] bb = value(v);
			return ((bb[0] >= -90.0) && (bb[0] <= 90.0) && (bb[1] >= -180.0) && (bb[1] <= 180.0) &&
					(bb[2] >= -90.0) && (bb[2] <= 90.0) && (bb[3] >= -180.0) && (bb[3] <= 180.0));
		} catch (Throwable t) {
			return false;
		}
    }

    @Override
    public String validDefinition() {
        return "String in the form: 'rectangle[(lat1,lon1),(lat2,lon2)]', where (lat1,lon1) and (lat2,lon2) are lower left and upper right vertices respectively.";
    }

    @Override
    public Object value(Object v) throws Throwable {
        // A non-String argument fails the cast with ClassCastException.
        return value((String) v);
    }
    
    /**
     * Parses a string, which is in the form; rectangle[(lat1,lon1),(lat2,lon2)], returning the values in an array. 
     * @param v
     * @return double[]{lat1,lon1,lat2,lon2}
     * @throws Throwable
     */
    public static double[] value(String v) throws Throwable {
        String s = v;
    	Matcher matcher = _pattern.matcher(s);
        // The pattern must match the whole string with no spaces, and each number needs a decimal
        // point with digits on both sides. So rectangle[(1,2),(3,4)] is rejected, while
        // rectangle[(1.0,2.0),(3.0,4.0)] parses to {1.0, 2.0, 3.0, 4.0}.
        if(matcher.matches()) {
        	double[] result = new double[]
        			{Double.parseDouble(matcher.group(1).toString()),
        			 Double.parseDouble(matcher.group(2).toString()),
        			 Double.parseDouble(matcher.group(3).toString()),
        			 Double.parseDouble(matcher.group(4).toString())};
        	return result;    			
        } 
        else {
            // A plain Throwable is thrown here, not an Exception.
            throw new Throwable(String.format(
            		"GeoRect string is in not in the correct format. Expected: 'rectangle[(lat1,lon1),(lat2,lon2)]', got: '%s' ", s));
        }
    }
    
    public static final GeoRectType DEFAULT = new GeoRectType();

    public static final int TYPE = 21;
    
}
