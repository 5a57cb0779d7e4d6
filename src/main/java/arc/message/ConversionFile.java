/*
 * Wraps a File and returns it unchanged; discard does nothing here.
 */
package arc.message;

import java.io.File;

public class ConversionFile {
   
   public ConversionFile(File f) {
      _file = f;
   }
   
   public File file() {
      return _file;
   }
   
   public void discard() throws Throwable {
   }
   
   private File _file;
   
}
