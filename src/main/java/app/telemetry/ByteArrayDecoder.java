/*
 * Casts its input to byte[] and returns the same reference; other types throw ClassCastException.
 */
package app.telemetry;

import java.util.function.Function;

public final class ByteArrayDecoder implements Function {
   public static final ByteArrayDecoder INSTANCE = new ByteArrayDecoder();

   @Override
   public final Object apply(Object input) {
      return (byte[]) input;
   }
}
