package core;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Applies provider operations and splits long id lists into chunks that stay well below SQLite's
 * limit on bound variables.
 */
public final class BatchApplier {
    public static final BatchApplier INSTANCE = new BatchApplier();

    /** Items per chunk in forEachBatch. */
    public static final int BATCH_SIZE = 250;

    private BatchApplier() {
    }

    /** Applies ops in one batch; an empty list does nothing. */
    public final ContentProviderResult[] applyBatch(final ContentResolver cr, final String authority,
                                                    final List<ContentProviderOperation> ops)
            throws OperationApplicationException, RemoteException {
        if (ops.isEmpty()) {
            return new ContentProviderResult[0];
        }
        return cr.applyBatch(authority, new ArrayList<>(ops));
    }

    /**
     * Calls block for consecutive chunks of items, in order. An exception stops the loop; chunks
     * already handled stay done.
     */
    public final <T> void forEachBatch(final List<T> items, final Function1<? super List<T>, Unit> block) {
        for (int start = 0; start < items.size(); start += BATCH_SIZE) {
            final int end = Math.min(items.size(), start + BATCH_SIZE);
            block.invoke(new ArrayList<>(items.subList(start, end)));
        }
    }
}
