/*
 * Lists the messaging services a handle can belong to, each with its stored integer type and a
 * flag for the free-text custom value.
 */
package labels;

/** Label values of SocialMedia items, with their ContactsContract type constants. */
public enum SocialMediaLabel implements TypedLabel {
    aim(0, false),
    msn(1, false),
    yahoo(2, false),
    skype(3, false),
    qq(4, false),
    googleTalk(5, false),
    icq(6, false),
    jabber(7, false),
    netmeeting(8, false),
    /**
     * Listed types start at 0 with aim, so custom takes -1 to stay distinct.
     */
    custom(-1, true);

    private final int type;
    private final boolean customValue;

    SocialMediaLabel(final int type, final boolean custom) {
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
