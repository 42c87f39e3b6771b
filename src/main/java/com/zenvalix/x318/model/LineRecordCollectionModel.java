package com.zenvalix.x318.model;

import com.zenvalix.x318.dao.LineRecord;

/**
 * A collected road book: the answer of the server to collecting one, and an entry of a user's collections.
 */
public class LineRecordCollectionModel {
    /** Server id of the collection entry. */
    private long serverId;

    /** The collected line (in line/collections). */
    private LineRecord line;

    public long getServerId() {
        return serverId;
    }

    public LineRecord getLine() {
        return line;
    }
}
