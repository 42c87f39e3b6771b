package com.zenvalix.x318.service;

import com.google.gson.reflect.TypeToken;
import com.zenvalix.x318.dao.NotifyRecord;
import com.zenvalix.x318.dao.NotifyRecordDao;
import com.zenvalix.x318.data.ApiClient;
import com.zenvalix.x318.data.Backend;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.utils.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Notices of the signed-in user (system notices, comments, praises): local store in greenDAO
 * table NOTIFY_RECORD and the server's notice call.
 * <p>
 * Server calls:
 * message/notices {userId, sinceServerId} -> [NotifyRecord] (newer than sinceServerId).
 */
public class MessageService {

    public MessageService() {
    }

    /** The stored notice with this server id, or null. */
    public static NotifyRecord findNotifyRecord(long serverId) {
        List<NotifyRecord> records = Backend.db().getNotifyRecordDao().queryBuilder()
                .where(NotifyRecordDao.Properties.ServerId.eq(serverId)).limit(1).list();
        return records.isEmpty() ? null : records.get(0);
    }

    public static void deleteNotifyRecord(NotifyRecord record) {
        Backend.db().getNotifyRecordDao().delete(record);
    }

    /**
     * Fetches the notices newer than the stored ones, stores them and raises the notice badge
     * (UserSession.hasNotify) when there are any and the notice page is not open; the result is
     * the List of new NotifyRecord.
     */
    public void sendNotice(final ResultCallback callback) {
        final long userId = Backend.currentUserId();
        List<NotifyRecord> newest = Backend.db().getNotifyRecordDao().queryBuilder()
                .where(NotifyRecordDao.Properties.UserId.eq(userId))
                .orderDesc(NotifyRecordDao.Properties.ServerId).limit(1).list();
        long since = newest.isEmpty() ? 0 : newest.get(0).getServerId();
        ApiClient.post("message/notices", Backend.body("userId", userId, "sinceServerId", since),
                new TypeToken<List<NotifyRecord>>() {
                }.getType(), new ResultCallback() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void onSuccess(Object result) {
                        List<NotifyRecord> records = new ArrayList<NotifyRecord>();
                        if (result != null) {
                            for (NotifyRecord record : (List<NotifyRecord>) result) {
                                if (findNotifyRecord(record.getServerId()) == null) {
                                    record.setId(null);
                                    record.setUserId(userId);
                                    Backend.db().getNotifyRecordDao().insert(record);
                                    records.add(record);
                                }
                            }
                        }
                        // While the notice page is open the new notices are seen there.
                        if (!records.isEmpty() && !UserSession.getInstance().isNotifyPageOpen()) {
                            UserSession.getInstance().setHasNotify(true);
                        }
                        Backend.success(callback, records);
                    }

                    @Override
                    public void onFailure(String message) {
                        Backend.failure(callback, message);
                    }
                });
    }
}
