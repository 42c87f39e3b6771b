package labels;

import fields.Label;

import kotlin.Pair;

/** Maps EmailLabel values to and from the provider's type and label columns. */
public final class EmailLabels {
    public static final EmailLabels instance = new EmailLabels();

    private EmailLabels() {
    }

    public final Pair<Integer, String> toTypeAndLabel(final EmailLabel value, final String customLabel) {
        return LabelTypes.toTypeAndLabel(value, customLabel);
    }

    public final Label<EmailLabel> fromTypeAndLabel(final int type, final String label) {
        return LabelTypes.fromTypeAndLabel(EmailLabel.class, type, label);
    }
}
