/*
 * A single shared instance that hands SocialMediaLabel to the generic LabelTypes mapping, fixing
 * the enum class so callers pass only the stored type and label, or a value and its custom label.
 */
package labels;

import fields.Label;

import kotlin.Pair;

/** Maps SocialMediaLabel values to and from the provider's type and label columns. */
public final class SocialMediaLabels {
    public static final SocialMediaLabels instance = new SocialMediaLabels();

    private SocialMediaLabels() {
    }

    public final Pair<Integer, String> toTypeAndLabel(final SocialMediaLabel value, final String customLabel) {
        return LabelTypes.toTypeAndLabel(value, customLabel);
    }

    public final Label<SocialMediaLabel> fromTypeAndLabel(final int type, final String label) {
        return LabelTypes.fromTypeAndLabel(SocialMediaLabel.class, type, label);
    }
}
