// Stand-in for the Hyphenate (Easemob) chat SDK (com.hyphenate.chat): one page of a paged query
// and the cursor that asks for the next page.
package com.hyphenate.chat;

import java.util.List;

public class EMCursorResult<T> {

    private final List<T> data;
    private final String cursor;

    EMCursorResult(List<T> data, String cursor) {
        this.data = data;
        this.cursor = cursor;
    }

    /** Pass this to the next query to get the page after this one. */
    public String getCursor() {
        return cursor;
    }

    public List<T> getData() {
        return data;
    }
}
