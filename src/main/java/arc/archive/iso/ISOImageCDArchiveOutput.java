/*
 * An ISO image writer whose declared entry sizes must total below a fixed limit.
 */
package arc.archive.iso;

import java.io.OutputStream;

public class ISOImageCDArchiveOutput extends ISOImageArchiveOutput {
	public static long MAXIMUM_SIZE = 737280000L;
	
	public ISOImageCDArchiveOutput(OutputStream os) throws Throwable {
		super(os);		
	}
	
	public ISOImageCDArchiveOutput(OutputStream os,String volumeName, String publisher) throws Throwable {
		super(os, volumeName, publisher);	
		
	}

	/**
	 * Takes RockRidge before Joliet and reorders them for the base constructor.
	 */
	public ISOImageCDArchiveOutput(OutputStream os,String volumeName, String publisher, boolean enableRockRidge, boolean enableJoliet ) throws Throwable {
		super(os, volumeName,publisher, enableJoliet, enableRockRidge);		
		
	}
	
	public long maxSize() {
		return MAXIMUM_SIZE;
	}
}
