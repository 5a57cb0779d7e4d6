/*
 * Turns an OutputStreamGenerator into a ConversionToStream; implementations decide how.
 */
package arc.message;

import arc.streams.generator.OutputStreamGenerator;

public interface ConversionToStreamFactory {

   public ConversionToStream create(OutputStreamGenerator generator) throws Throwable;
   
}
