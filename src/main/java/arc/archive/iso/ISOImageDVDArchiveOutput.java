/*
 * An ISO image writer with a configurable size limit that defaults to the single-layer value.
 */
package arc.archive.iso;

import java.io.OutputStream;

/**
 * DVD output limited to 4702989189 bytes (single layer) or 8543666176 bytes (double layer) of
 * declared entry sizes.
 */
public class ISOImageDVDArchiveOutput extends ISOImageArchiveOutput {
	public static long MAXSIZE_5 = 4702989189L;
	public static long MAXSIZE_9 = 8543666176L;

	/**
	 * Every constructor without a maxSize argument uses this default; the factory passes MAXSIZE_9
	 * only for dvd-double.
	 */
	private long _maxSize = MAXSIZE_5;
	
	public ISOImageDVDArchiveOutput(OutputStream os) throws Throwable {
		super(os);		
	}
	
	public ISOImageDVDArchiveOutput(OutputStream os,String volumeName, String publisher) throws Throwable {
		super(os, volumeName, publisher);	
		
	}

	public ISOImageDVDArchiveOutput(OutputStream os,String volumeName, String publisher, boolean enableRockRidge, boolean enableJoliet ) throws Throwable {
		super(os, volumeName,publisher, enableJoliet, enableRockRidge);		
		
	}
	
	public ISOImageDVDArchiveOutput(OutputStream os,String volumeName, String publisher, boolean enableRockRidge, boolean enableJoliet, long maxSize ) throws Throwable {
		// Chains to the other constructor first and then overrides the default limit; only begin
		// reads the limit, through maxSize, so construction never does.
		this(os, volumeName, publisher, enableRockRidge, enableJoliet);
		_maxSize = maxSize;
	}

	public long maxSize() {
		return _maxSize;
	}
}
