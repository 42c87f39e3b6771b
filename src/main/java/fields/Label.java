/*
 * Pairs a label value with its custom text, and both take part in equality and hashing.
 */
package fields;

import java.util.Objects;

/** A label value plus the text used when the value is the custom one. */
public final class Label<T> {
    private final T value;
    private final String customLabel;

    public Label(final T value, final String customLabel) {
        this.value = value;
        // A null custom label becomes "", so customLabel is never null and equals can call
        // customLabel.equals; new Label(x, null) therefore equals new Label(x, "").
        this.customLabel = customLabel != null ? customLabel : "";
    }

    public final T getValue() {
        return value;
    }

    public final String getCustomLabel() {
        return customLabel;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Label)) {
            return false;
        }
        final Label<?> other = (Label<?>) o;
        return Objects.equals(value, other.value) && customLabel.equals(other.customLabel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, customLabel);
    }
}
