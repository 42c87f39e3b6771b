package labels;

/** A label value with the ContactsContract type constant it stands for. */
public interface TypedLabel {
    /** The provider's type constant (data2, or the protocol in data5 for IM). */
    int getType();

    /** True for the one value whose text comes from the custom label. */
    boolean isCustom();
}
