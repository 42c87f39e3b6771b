package app.telemetry;

import i5.e_2;

public final class ByteArrayDecoder implements e_2 {
   public static final ByteArrayDecoder INSTANCE = new ByteArrayDecoder();

   @Override
   public final Object apply(Object input) {
      // Passes the input through as a byte array; any other type throws ClassCastException.
      return (byte[]) input;
   }
}
