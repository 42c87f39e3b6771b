/*
 * Declares five field descriptors, durationMs, handledErrors, partiallyHandledErrors,
 * unhandledErrors and httpResponseCode. Each carries a protobuf annotation with tags 1 to 5 in
 * that order. The static initializer builds them once, before INSTANCE is used. encode passes its
 * argument to b_2.a and then executes throw null, so it writes nothing through the context.
 */
package app.telemetry;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class ErrorMetricsEncoder implements ObjectEncoder<Object> {
   public static final ErrorMetricsEncoder INSTANCE = new ErrorMetricsEncoder();
   /**
    * Under protobuf encoding the tag number, not the name, identifies the field, so changing a tag
    * changes what readers see.
    */
   public static final FieldDescriptor durationMsField;
   public static final FieldDescriptor handledErrorsField;
   public static final FieldDescriptor partiallyHandledErrorsField;
   public static final FieldDescriptor unhandledErrorsField;
   public static final FieldDescriptor httpResponseCodeField;

   @Override
   public final void encode(Object o, ObjectEncoderContext objectEncoderContext) {
      android.support.v4.media.session.b_2.a(o);
      throw null;
   }

   static {
      // Each field is tagged with its protobuf field number.
      FieldDescriptor.Builder builder = FieldDescriptor.builder("durationMs");
      // A new annotation is created for each field so that every descriptor keeps its own tag.
      ProtobufAnnotation annotation = new ProtobufAnnotation();
      annotation.setTag(1);
      durationMsField = builder.withProperty(annotation.build()).build();
      // The builder variable is reused, but each call starts a fresh builder for the next field
      // name.
      builder = FieldDescriptor.builder("handledErrors");
      annotation = new ProtobufAnnotation();
      annotation.setTag(2);
      handledErrorsField = builder.withProperty(annotation.build()).build();
      builder = FieldDescriptor.builder("partiallyHandledErrors");
      annotation = new ProtobufAnnotation();
      annotation.setTag(3);
      partiallyHandledErrorsField = builder.withProperty(annotation.build()).build();
      builder = FieldDescriptor.builder("unhandledErrors");
      annotation = new ProtobufAnnotation();
      annotation.setTag(4);
      unhandledErrorsField = builder.withProperty(annotation.build()).build();
      builder = FieldDescriptor.builder("httpResponseCode");
      annotation = new ProtobufAnnotation();
      annotation.setTag(5);
      httpResponseCodeField = builder.withProperty(annotation.build()).build();
   }
}
