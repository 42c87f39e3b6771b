package core;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

/** Typed reads of method call arguments. */
public final class ArgumentReader {
    private ArgumentReader() {
    }

    /** The map argument under key, or null when it is absent or not a map. */
    public static Map<String, Object> readMap(final MethodCall call, final String key) {
        final Object value = call.argument(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /** The numeric argument under key as an int, or null when it is absent or not a number. */
    public static Integer readInteger(final MethodCall call, final String key) {
        final Object value = call.argument(key);
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
    }
}
