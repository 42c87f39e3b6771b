/*
 * Holds a query selection string with optional positional arguments as a value object whose
 * equals, hashCode and toString treat the arguments by content, not by array identity.
 */
package app.contacts;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class QuerySelection {
    /**
     * May be null, unlike selection, which the constructor requires.
     */
    public final String[] selectionArgs;
    public final String selection;

    public QuerySelection(final String selection, final String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(selection, "selection");
        this.selection = selection;
        // The array is kept as passed, so later changes to it by the caller alter equals and
        // hashCode.
        this.selectionArgs = selectionArgs;
    }

    public final String getSelection() {
        return selection;
    }

    public final String[] getSelectionArgs() {
        return selectionArgs;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QuerySelection)) {
            return false;
        }
        final QuerySelection other = (QuerySelection) o;
        if (!Intrinsics.areEqual(selection, other.selection)) {
            return false;
        }
        // Arguments are compared by contents, as hashCode hashes them.
        if (!Arrays.equals(selectionArgs, other.selectionArgs)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: with null arguments the hash is selection.hashCode() * 31; equal argument
        // contents hash alike, matching equals.
        final int result = selection.hashCode() * 31;
        final String[] args = this.selectionArgs;
        return result + (args == null ? 0 : Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" when there are no arguments.
        return "QuerySelection(selection=" + selection + ", selectionArgs=" + Arrays.toString(selectionArgs) + ")";
    }
}
