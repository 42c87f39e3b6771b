/*
 * Lists the label values an address can take, each paired with the integer type stored in the
 * provider and a flag marking the single free-text custom value.
 */
package labels;

/** Label values of Address items, with their ContactsContract type constants. */
public enum AddressLabel implements TypedLabel {
    home(1, false),
    work(2, false),
    other(3, false),
    custom(0, true);

    private final int type;
    private final boolean customValue;

    AddressLabel(final int type, final boolean custom) {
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
