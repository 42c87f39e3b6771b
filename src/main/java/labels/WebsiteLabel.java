/*
 * Enumerates the Website labels with the provider type constant each maps to; only custom is
 * flagged as custom, and its type 0 goes with text taken from the custom label.
 */
package labels;

/** Label values of Website items, with their ContactsContract type constants. */
public enum WebsiteLabel implements TypedLabel {
    homepage(1, false),
    blog(2, false),
    profile(3, false),
    home(4, false),
    work(5, false),
    ftp(6, false),
    other(7, false),
    custom(0, true);

    private final int type;
    private final boolean customValue;

    WebsiteLabel(final int type, final boolean custom) {
        this.type = type;
        this.customValue = custom;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean isCustom() {
        return customValue;
    }
}
