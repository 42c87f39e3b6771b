/*
 * Wraps a possibly null list of matching contact ids as a value object whose equality, hash and
 * text form all come from that one list.
 */
package app.contacts;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Result of resolving which contact IDs match the filters.
 *
 * @param contactIds List of matching contact IDs.
 */
public final class FilterResult {
    /**
     * Null and an empty list are different results: equals tells them apart, and hashCode gives 0
     * for null but 1 for an empty list.
     */
    @org.jetbrains.annotations.Nullable()
    public final List<String> contactIds;
    
    public FilterResult(@org.jetbrains.annotations.Nullable()
    List<String> contactIds) {
        super();
        this.contactIds = contactIds;
    }
    
    @org.jetbrains.annotations.Nullable()
    public final List<String> getContactIds() {
        return contactIds;
    }
    
    @java.lang.Override()
    public boolean equals(@org.jetbrains.annotations.Nullable()
    Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FilterResult)) {
            return false;
        }
        FilterResult result = (FilterResult) other;
        // Intrinsics.areEqual counts two nulls as equal and otherwise uses List.equals, so both
        // order and elements must match.
        if (!Intrinsics.areEqual(contactIds, result.contactIds)) {
            return false;
        }
        return true;
    }
    
    @java.lang.Override()
    public int hashCode() {
        List<String> contactIds = this.contactIds;
        // Null hashes to 0, which fits equals treating two null lists as equal.
        if (contactIds == null) {
            return 0;
        }
        return contactIds.hashCode();
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public String toString() {
        return "FilterResult(contactIds=" + contactIds + ")";
    }
}
