/*
 * Manual check of DirectoryIterator on a fixed local folder. A first pass prints every file
 * returned by next until next returns null. A second iterator is then advanced twice and exercised
 * through peek, processed and two more next calls, printing each path along the way.
 */
package arc.file.matching.test;

import arc.file.matching.DirectoryIterator;

import java.io.File;

public class TestEditableDirectoryIterator {
	public static void main(String[] args)
    {
        try
        {
            String folder = "/Users/user/Documents/Dev/Vendor/Documents/FCP Tech Note/directory-iterator";
            
            File f = null;
            DirectoryIterator dit = null;
            
            System.out.println("List Files");
            dit = new DirectoryIterator(new File(folder));
            f = dit.next();
            while (f!=null)
            {
            	System.out.println("\t Next: " + f.getAbsolutePath());
            	f = dit.next();
            }
            
            System.out.println("Process File 4 & 5");
            // A new iterator is built here so this pass does not reuse the one that the first loop
            // drained.
            dit = new DirectoryIterator(new File(folder));
            f = dit.next();
            System.out.println("\t Next: " + f.getAbsolutePath());
            f = dit.next();
            System.out.println("\t Next: " + f.getAbsolutePath());
            
            // Process file 4 & 5
            f = dit.peek(0);
	    	System.out.println("\t Peek(0): " + f.getAbsolutePath());
            // Each file returned by peek at offsets 1 and 2 is passed to processed before the two
            // following next calls.
            f = dit.peek(1);
	    	System.out.println("\t Peek(1): " + f.getAbsolutePath());
	    	dit.processed(f);
	    	System.out.println("\t Processed(1): " + f.getAbsolutePath());
            f = dit.peek(2);
	    	System.out.println("\t Peek(2): " + f.getAbsolutePath());
	    	dit.processed(f);
	    	System.out.println("\t Processed(2): " + f.getAbsolutePath());
            f = dit.next();
        	System.out.println("\t Next: " + f.getAbsolutePath());
            f = dit.next();
        	System.out.println("\t Next: " + f.getAbsolutePath());
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
}
