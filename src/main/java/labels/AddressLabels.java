package labels;

import fields.Label;

import kotlin.Pair;

/** Maps AddressLabel values to and from the provider's type and label columns. */
public final class AddressLabels {
    public static final AddressLabels instance = new AddressLabels();

    private AddressLabels() {
    }

    public final Pair<Integer, String> toTypeAndLabel(final AddressLabel value, final String customLabel) {
        return LabelTypes.toTypeAndLabel(value, customLabel);
    }

    public final Label<AddressLabel> fromTypeAndLabel(final int type, final String label) {
        return LabelTypes.fromTypeAndLabel(AddressLabel.class, type, label);
    }
}
