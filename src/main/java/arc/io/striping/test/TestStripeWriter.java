/*
 * Prints the write plan that Striper.copy follows, without writing any data. For each chunk-sized
 * part of a file of fileSize bytes it derives the target object id, set, row, column and offset
 * inside the object, then reports the highest object id. The layout setup is the same as in the
 * reader test.
 */
package arc.io.striping.test;

import arc.utils.DataSize;

public class TestStripeWriter {

	public static void main(String[] args) {
		Object oid = new String("123");
		int csize = 10*1000*1000;
		long maxObjectSize = 3L*10L*1000L*1000L;
		int objectSetSize = 5;
		// At 679,500 bytes the file is smaller than one 10,000,000-byte part, so the loop runs
		// once and places everything at offset 0 of object 123.1.
		long fileSize = 679500;
		
		// Initializing... check
		long mos = maxObjectSize;
		if (maxObjectSize == Long.MAX_VALUE) {
			mos = fileSize/objectSetSize;
			mos += csize - (mos%csize);
		}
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
		
		// Process
		long off = 0,maxId = 0;
		long remain = fileSize;
		while (remain > 0) {
			// Size of this part
			int size = 0;
			size = csize;
			// Every part is csize bytes except the last, which takes whatever remains.
			if (remain < csize) size = (int) remain; 
			
			// Get part and stripe based on the offset into the input stream
			int part = (int) (off/csize); 
            int set = (int) (off/setSize);
            int row = part/(objectSetSize);
            int col = part - (row * objectSetSize);
			int id = col + (objectSetSize * set);

			// Get the offset into the object. We need to remove any 
			// offsets that appear in previous sets.
			long ooff = row*csize - set*(partsPerObject*csize);
			
			System.out.println(String.format("StripeCopyOperation(%-6s, oid=%s, id=%2s, part=%2s, set=%2s, row=%2s, col=%s, off=%10s, size=%10s) ",String.format("%s.%s",oid,id+1),oid,id+1,part+1,set+1,row+1,col+1,ooff,size));
			
			// Save max oid
			if (id > maxId) maxId = id;
			
			// Move along
			remain -= size;
			off += size;
		}
		System.out.println("");
		// Ids are zero-based internally, so one is added, matching the per-part ids printed above.
		System.out.println(String.format("Max OID: %s.%s",oid,maxId+1));
	}

}
