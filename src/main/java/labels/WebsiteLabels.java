package labels;

import fields.Label;

import kotlin.Pair;

/** Maps WebsiteLabel values to and from the provider's type and label columns. */
public final class WebsiteLabels {
    public static final WebsiteLabels instance = new WebsiteLabels();

    private WebsiteLabels() {
    }

    public final Pair<Integer, String> toTypeAndLabel(final WebsiteLabel value, final String customLabel) {
        return LabelTypes.toTypeAndLabel(value, customLabel);
    }

    public final Label<WebsiteLabel> fromTypeAndLabel(final int type, final String label) {
        return LabelTypes.fromTypeAndLabel(WebsiteLabel.class, type, label);
    }
}
