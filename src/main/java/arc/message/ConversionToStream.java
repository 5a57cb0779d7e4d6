/*
 * Pairs a LongInputStream with a flag. generatedFile returns the stream's file only when the flag
 * is set and the stream is non-null, otherwise null.
 */
package arc.message;

import arc.streams.LongInputStream;

import java.io.File;

public class ConversionToStream {
   
   public ConversionToStream(LongInputStream is, boolean generated) {
      _is = is;
      _generated = generated;
   }
   
   public LongInputStream stream() {
      return _is;
   }
   
   public boolean generated() {
      return _generated;
   }
   
   public File generatedFile() {
      if (!_generated) {
         return null;
      }
      if (_is == null) {
         return null;
      }
      return _is.file();
   }
   
   private LongInputStream _is;
   private boolean _generated;

}
