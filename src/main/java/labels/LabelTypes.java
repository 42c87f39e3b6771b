package labels;

import fields.Label;

import java.util.Map;

import kotlin.Pair;

/** Shared mapping between label values and the provider's (type, label) columns. */
public final class LabelTypes {
    private LabelTypes() {
    }

    /** Custom values give (type, customLabel); every other value gives (type, ""). */
    public static <T extends Enum<T> & TypedLabel> Pair<Integer, String> toTypeAndLabel(final T value,
                                                                                     final String customLabel) {
        final String label = value.isCustom() && customLabel != null ? customLabel : "";
        return new Pair<>(value.getType(), label);
    }

    /**
     * The value for a stored type. An unknown type, or the custom type, becomes the custom value
     * carrying the stored label.
     */
    public static <T extends Enum<T> & TypedLabel> Label<T> fromTypeAndLabel(final Class<T> cls, final int type,
                                                                            final String label) {
        T custom = null;
        for (final T value : cls.getEnumConstants()) {
            if (value.isCustom()) {
                custom = value;
            } else if (value.getType() == type) {
                return new Label<>(value, "");
            }
        }
        return new Label<>(custom, label != null ? label : "");
    }

    /**
     * Reads "label" (the value's name) and "customLabel" from an item map. A missing or unknown name
     * gives the custom value when a custom label is given, else fallback.
     */
    public static <T extends Enum<T> & TypedLabel> Label<T> fromMap(final Class<T> cls, final Map<?, ?> map,
                                                                   final T fallback) {
        final Object name = map.get("label");
        final Object customObject = map.get("customLabel");
        final String customLabel = customObject instanceof String ? (String) customObject : "";
        T custom = null;
        for (final T value : cls.getEnumConstants()) {
            if (value.isCustom()) {
                custom = value;
            }
            if (value.name().equals(name)) {
                return new Label<>(value, value.isCustom() ? customLabel : "");
            }
        }
        if (customLabel.length() > 0) {
            return new Label<>(custom, customLabel);
        }
        return new Label<>(fallback, "");
    }
}
