/*
 * Lists the label values a phone number can take, each with its stored integer type and a flag
 * marking the one custom value that carries free text.
 */
package labels;

/** Label values of Phone items, with their ContactsContract type constants. */
public enum PhoneLabel implements TypedLabel {
    home(1, false),
    mobile(2, false),
    work(3, false),
    faxWork(4, false),
    faxHome(5, false),
    pager(6, false),
    other(7, false),
    callback(8, false),
    car(9, false),
    companyMain(10, false),
    isdn(11, false),
    main(12, false),
    otherFax(13, false),
    radio(14, false),
    telex(15, false),
    ttyTdd(16, false),
    workMobile(17, false),
    workPager(18, false),
    assistant(19, false),
    mms(20, false),
    /**
     * Type 0 is used only here. LabelTypes.fromTypeAndLabel never type-matches custom values, so
     * type 0 and any unlisted type, such as 42, both land on custom.
     */
    custom(0, true);

    private final int type;
    private final boolean customValue;

    PhoneLabel(final int type, final boolean custom) {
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
