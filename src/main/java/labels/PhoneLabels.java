package labels;

import fields.Label;

import kotlin.Pair;

/** Maps PhoneLabel values to and from the provider's type and label columns. */
public final class PhoneLabels {
    public static final PhoneLabels instance = new PhoneLabels();

    private PhoneLabels() {
    }

    public final Pair<Integer, String> toTypeAndLabel(final PhoneLabel value, final String customLabel) {
        return LabelTypes.toTypeAndLabel(value, customLabel);
    }

    public final Label<PhoneLabel> fromTypeAndLabel(final int type, final String label) {
        return LabelTypes.fromTypeAndLabel(PhoneLabel.class, type, label);
    }
}
