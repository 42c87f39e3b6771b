package labels;

import fields.Label;

import kotlin.Pair;

/** Maps RelationLabel values to and from the provider's type and label columns. */
public final class RelationLabels {
    public static final RelationLabels instance = new RelationLabels();

    private RelationLabels() {
    }

    public final Pair<Integer, String> toTypeAndLabel(final RelationLabel value, final String customLabel) {
        return LabelTypes.toTypeAndLabel(value, customLabel);
    }

    public final Label<RelationLabel> fromTypeAndLabel(final int type, final String label) {
        return LabelTypes.fromTypeAndLabel(RelationLabel.class, type, label);
    }
}
