package labels;

import fields.Label;

import kotlin.Pair;

/** Maps EventLabel values to and from the provider's type and label columns. */
public final class EventLabels {
    public static final EventLabels instance = new EventLabels();

    private EventLabels() {
    }

    public final Pair<Integer, String> toTypeAndLabel(final EventLabel value, final String customLabel) {
        return LabelTypes.toTypeAndLabel(value, customLabel);
    }

    public final Label<EventLabel> fromTypeAndLabel(final int type, final String label) {
        return LabelTypes.fromTypeAndLabel(EventLabel.class, type, label);
    }
}
