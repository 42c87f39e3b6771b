/*
 * Lists the label values a contact event can take, each with its stored integer type and a flag
 * marking the single free-text custom value.
 */
package labels;

/** Label values of Event items, with their ContactsContract type constants. */
public enum EventLabel implements TypedLabel {
    anniversary(1, false),
    other(2, false),
    birthday(3, false),
    custom(0, true);

    private final int type;
    private final boolean customValue;

    EventLabel(final int type, final boolean custom) {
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
