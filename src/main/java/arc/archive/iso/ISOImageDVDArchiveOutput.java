package arc.archive.iso;

import java.io.OutputStream;

/**
 * DVD output limited to 4702989189 bytes of declared entry sizes, used for both DVD types.
 */
public class ISOImageDVDArchiveOutput extends ISOImageArchiveOutput {
	public static long MAXSIZE_5 = 4702989189L;
	
	public ISOImageDVDArchiveOutput(OutputStream os) throws Throwable {
		super(os);		
	}
	
	public ISOImageDVDArchiveOutput(OutputStream os,String volumeName, String publisher) throws Throwable {
		super(os, volumeName, publisher);	
		
	}

	/**
	 * Argument order here is rock ridge then joliet, swapped when passed to the base constructor.
	 */
	public ISOImageDVDArchiveOutput(OutputStream os,String volumeName, String publisher, boolean enableRockRidge, boolean enableJoliet ) throws Throwable {
		super(os, volumeName,publisher, enableJoliet, enableRockRidge);		
		
	}
	
	public long maxSize() {
		return MAXSIZE_5;
	}
}
