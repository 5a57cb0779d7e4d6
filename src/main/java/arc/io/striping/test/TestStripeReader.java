/*
 * Simulates reads from a file striped across several objects, printing where each byte range would
 * come from. main derives the stripe layout from fixed constants the way Striper.copy does, prints
 * it, then runs a full sequential read and three seek-then-read checks. seek and read share the
 * static _fileOffset: seek sets it, and read maps it to an object id and offset inside that
 * object, then advances it. A read that crosses a part boundary is split into passes, one per
 * part.
 */
package arc.io.striping.test;

import arc.utils.DataSize;

public class TestStripeReader {

	public static void main(String[] args) {
		Object oid = new String("123");
		int csize = 10*1000*1000;
		long maxObjectSize = 3L*10L*1000L*1000L;
		int objectSetSize = 5;
		long fileSize = 79252344;
		
		// Initializing... check
		long mos = maxObjectSize;
		// Only when object size is unlimited: the per-object share of the file is rounded up to
		// the next chunk boundary, e.g. 79,252,344/5 = 15,850,468 becomes 20,000,000; with the
		// values above this branch is skipped.
		if (maxObjectSize == Long.MAX_VALUE) {
			mos = fileSize/objectSetSize;
			mos += csize - (mos%csize);
		}
		// With these values each object holds 3 parts of 10,000,000 bytes, and a set spans 5
		// objects, i.e. 15 parts or 150,000,000 bytes, so the whole 79,252,344-byte file lies in
		// the first set.
		int partsPerObject = (int) (mos/csize);
		int partsPerSet = partsPerObject * objectSetSize;
		long setSize = ((long) partsPerSet) * ((long) csize);
		System.out.println(String.format("%-20s: %s (%s)","Part Size (arg)",DataSize.bytesToString(csize),csize));
		if (maxObjectSize == Long.MAX_VALUE) {
			System.out.println(String.format("%-20s: %s (%s)","Max Obj Size (arg)","Infinite",Long.MAX_VALUE));
		}
		else {
			System.out.println(String.format("%-20s: %s (%s)","Max Obj Size (arg)",DataSize.bytesToString(maxObjectSize),maxObjectSize));
		}
		System.out.println(String.format("%-20s: %s" ,"Set Size (arg)",objectSetSize));
		if (maxObjectSize == Long.MAX_VALUE) {
			System.out.println(String.format("%-20s: %s (%s)","Parts per Object","Infinite",partsPerObject));
			System.out.println(String.format("%-20s: %s (%s)","Parts per Set","Infinite",partsPerSet));
			System.out.println(String.format("%-20s: %s (%s)","Bytes per Set","Infinite",DataSize.bytesToString(setSize)));
		}
		else {
			System.out.println(String.format("%-20s: %s" ,"Parts per Object",partsPerObject));
			System.out.println(String.format("%-20s: %s" ,"Parts per Set",partsPerSet));
			System.out.println(String.format("%-20s: %s (%s)","Bytes per Set",DataSize.bytesToString(setSize),setSize));
		}
		System.out.println("");
		System.out.println(String.format("%-20s: %s (%s)","File Size",DataSize.bytesToString(fileSize),fileSize));
		System.out.println("");
		
		// Read in a fixed size buffer
		int bsize = 1024*1024;

		// Test seq read
		System.out.println("");
		System.out.println("TEST: Seqential read of entire file");
		seek(0);
		// Reads 1,048,576 bytes per call until the file is exhausted or read returns -1.
		byte[] buffer = new byte[bsize];
		long remain = fileSize;
		int rsize,lastRead;
		while (remain > 0) {
			rsize = read(buffer,0,buffer.length,
							 oid,fileSize,csize,mos,objectSetSize,partsPerObject,partsPerSet,setSize);
			if (rsize == -1) break;
			remain -= rsize;
		}
		
		// Test seek: start
		System.out.println("");
		System.out.println("TEST: Seek to beginning");
		seek(0);		
		lastRead = read(buffer,0,buffer.length,
 	 			         oid,fileSize,csize,mos,objectSetSize,partsPerObject,partsPerSet,setSize);

 	 	// Test seek: middle
		System.out.println("");
		System.out.println("TEST: Seek to midpoint");
 	 	// 34,600,300 falls in part 4 (column 4, object 123.4) at 4,600,300 bytes into the object,
 	 	// leaving 5,399,700 in that part, so a single pass fills the whole buffer.
 	 	seek(34600300);
 		lastRead = read(buffer,0,buffer.length,
			         	 oid,fileSize,csize,mos,objectSetSize,partsPerObject,partsPerSet,setSize);

		// Test seek: end 
		System.out.println("");
		System.out.println("TEST: Seek to end");
		// 226,000,000 lies past the end of the file, so read finds no bytes on its first pass and
		// returns -1.
		seek(226*1000*1000);
		lastRead = read(buffer,0,buffer.length,
				         oid,fileSize,csize,mos,objectSetSize,partsPerObject,partsPerSet,setSize);

		// Complete
		System.out.println("");
		System.out.println(String.format("Completed: %s",_fileOffset));
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Implementation
	///////////////////////////////////////////////////////////////////////////
	
	public static long _fileOffset = 0;
	
	/**
	 * Only moves the shared offset; read starts from it and advances it by every byte it reports.
	 */
	private static void seek(long pos) {
		System.out.println(String.format("seek(%s)",pos));
		_fileOffset = pos;
	}
	
	private static int read(
		byte[] buffer,int off,int len,
		Object oid,long fileSize,int csize,long maxObjectSize,int objectSetSize,int partsPerObject,int partsPerSet,long setSize
	) 
	{
		int readbytes = 0;
		int read = len;
		int size = 0;
		byte[] ib = new byte[len];
		int pass = 0;
		while (read > 0) {
			++pass;
			
			// Get the object id and offset
			int part = (int) (_fileOffset/csize);
	        int set = (int) (_fileOffset/setSize);
	        int row = part/(objectSetSize);
	        int col = part - (row * objectSetSize);
	        int id = col + (objectSetSize * set);
	        // pooff is where the part starts inside its object, with the rows of earlier sets
	        // removed so every set restarts at 0; ooff adds the position within the part.
	        long pooff = row*csize - set*(partsPerObject*csize);
	        int ooff = (int) (pooff + (_fileOffset-(part*csize)));

	        // Get remaining size in part			
			int rsize = read;
			// The bytes left in the current part cap each pass, e.g. at offset 9,437,184 only
			// 562,816 bytes remain in the first part, so a second pass continues in object 123.2.
			int orem = (int) (pooff + csize - ooff);
			if (rsize > orem) rsize = orem;
			
			// Simulate a read... keeping to the boundaries of the file.
			size = (int) ((fileSize - _fileOffset) > rsize ? rsize : (fileSize - _fileOffset));
			// Returns -1 only when nothing was read; otherwise the bytes of earlier passes.
			if (size <= 0) return (readbytes > 0) ? readbytes : -1;
			readbytes += size;
			
			// Emit
			System.out.println(String.format("%10s = read(buf[], %s, %7s) [%10s] (%-6s, oid=%s, id=%2s, part=%2s, set=%2s, row=%2s, col=%2s, %8s, %8s) [%s]",
				size,off,len,_fileOffset,String.format("%s.%s",oid,id+1),oid,id+1,part+1,set+1,row+1,col+1,pooff,ooff,pass));
			
			// Move along
			_fileOffset += size;
			read -= size;
		}
		
		return readbytes;
	}
}
