/*
 * Lists the relation kinds a contact relation can take, each with the integer type stored in the
 * provider and a flag for the free-text custom value.
 */
package labels;

/** Label values of Relation items, with their ContactsContract type constants. */
public enum RelationLabel implements TypedLabel {
    assistant(1, false),
    brother(2, false),
    child(3, false),
    domesticPartner(4, false),
    father(5, false),
    friend(6, false),
    manager(7, false),
    mother(8, false),
    parent(9, false),
    partner(10, false),
    referredBy(11, false),
    relative(12, false),
    sister(13, false),
    spouse(14, false),
    /**
     * LabelTypes.fromTypeAndLabel skips custom when matching types, so type 0 and any type outside
     * 1 to 14 resolve here.
     */
    custom(0, true);

    private final int type;
    private final boolean customValue;

    RelationLabel(final int type, final boolean custom) {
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
