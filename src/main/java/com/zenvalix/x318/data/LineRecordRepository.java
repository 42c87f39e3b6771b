package com.zenvalix.x318.data;

import com.google.gson.reflect.TypeToken;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.dao.LineRecordDao;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.model.LineCommentModel;
import com.zenvalix.x318.model.LineRecordCollectionModel;
import com.zenvalix.x318.model.LineRecordInfoModel;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.Constants;
import com.zenvalix.x318.utils.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lines: road books and ride records (LineRecord; its createTime is the line's server id, null
 * while a ride record is not uploaded). Local cache in greenDAO table LINE_RECORD; a line of
 * 100 km and more also keeps its track in the text file named by its description, where the
 * screens read long tracks from.
 * <p>
 * Server calls: line/get, line/list, line/search, line/create,
 * line/update, line/merge, line/delete, line/infoList, line/altitude, line/comments,
 * line/comment, line/deleteComment, line/collectState, line/collect, line/uncollect, line/collections.
 */
public class LineRecordRepository {

    /** Lines and comments per page. */
    private static final int PAGE_SIZE = 10;
    /** From this length (m) on the track is also kept in a file. */
    private static final float LONG_TRACK = 100000f;

    public LineRecordRepository() {
    }

    // ---- local ----

    /** The cached line with this server id, or null. */
    public static LineRecord getLocalRecord(Long lineId) {
        if (lineId == null) {
            return null;
        }
        List<LineRecord> records = Backend.db().getLineRecordDao().queryBuilder()
                .where(LineRecordDao.Properties.CreateTime.eq(lineId)).limit(1).list();
        return records.isEmpty() ? null : records.get(0);
    }

    /** A page (0-based, 10 per page) of the cached lines of this kind owned by this user, newest first. */
    public static List<LineRecord> queryLocal(long userId, Constants.RecordType type, int page) {
        return Backend.db().getLineRecordDao().queryBuilder()
                .where(LineRecordDao.Properties.UserId.eq(userId),
                        LineRecordDao.Properties.Type.eq(type.ordinal()))
                .orderDesc(LineRecordDao.Properties.UpdateTime)
                .offset(page * PAGE_SIZE).limit(PAGE_SIZE).list();
    }

    // ---- lines ----

    /** The line with this server id; the result is the LineRecord, also cached. */
    public void loadDetail(long lineId, final ResultCallback callback) {
        ApiClient.post("line/get", Backend.body("userId", Backend.currentUserId(), "lineId", lineId),
                LineRecord.class, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Backend.success(callback, result == null ? null : store((LineRecord) result));
                    }

                    @Override
                    public void onFailure(String message) {
                        Backend.failure(callback, message);
                    }
                });
    }

    /**
     * A page (0-based, 10 per page) of a user's lines of this kind; the result is a List of
     * LineRecord. With saveLocal the lines are cached and the list holds the cached copies.
     */
    public void loadRemote(long userServerId, Constants.RecordType type, int page, final boolean saveLocal,
                           final ResultCallback callback) {
        ApiClient.post("line/list", Backend.body("userId", userServerId, "type", type.ordinal(), "page", page,
                "pageSize", PAGE_SIZE), new TypeToken<List<LineRecord>>() {
        }.getType(), new ListCallback(saveLocal, callback));
    }

    /** Fetches the first page of the signed-in user's ride records into the cache. */
    public void load(ResultCallback callback) {
        if (Backend.currentUserId() == 0) {
            Backend.failure(callback, "not logged in");
            return;
        }
        loadRemote(Backend.currentUserId(), Constants.RecordType.骑行记录, 0, true, callback);
    }

    /** Road books whose title or number matches the keyword; the result is a List of LineRecord. */
    public void search(String keyword, int page, ResultCallback callback) {
        ApiClient.post("line/search", Backend.body("keyword", keyword, "page", page, "pageSize", PAGE_SIZE),
                new TypeToken<List<LineRecord>>() {
                }.getType(), new ListCallback(false, callback));
    }

    /**
     * Uploads a new line (road book or ride record) with its map image. The line is kept locally
     * first, so a ride record that fails to upload stays as "not uploaded"; on success the given
     * record gets the server id (createTime) and is the result.
     */
    public void saveRecord(LineRecord record, TweetImageModel image, ResultCallback callback) {
        create(record, image, null, callback);
    }

    /** Uploads a ride record that was kept locally, with an upload key and its image URL. */
    public void uploadWithKey(LineRecord record, String key, String imageUrl, ResultCallback callback) {
        TweetImageModel image = new TweetImageModel();
        image.setUrl(imageUrl);
        create(record, image, key, callback);
    }

    private void create(final LineRecord record, TweetImageModel image, String key, final ResultCallback callback) {
        Object imagePart;
        try {
            imagePart = image == null ? null : Backend.image(image);
        } catch (IOException e) {
            Backend.failure(callback, e.getMessage());
            return;
        }
        if (record.getCreateTime() != null && record.getCreateTime() == 0) {
            record.setCreateTime(null);
        }
        if (record.getId() == null) {
            record.setId(unsyncedCopyId(record));
        }
        Backend.db().getLineRecordDao().insertOrReplace(record);
        ApiClient.post("line/create", Backend.body("userId", Backend.currentUserId(), "record", record,
                "image", imagePart, "key", key), LineRecord.class, new UpdatingCallback(record, callback));
    }

    /** Sends the changed line (and a new map image when not null); the result is the updated LineRecord. */
    public void updateRecord(LineRecord record, TweetImageModel image, ResultCallback callback) {
        Object imagePart;
        try {
            imagePart = image == null ? null : Backend.image(image);
        } catch (IOException e) {
            Backend.failure(callback, e.getMessage());
            return;
        }
        ApiClient.post("line/update", Backend.body("userId", Backend.currentUserId(), "record", record,
                "image", imagePart), LineRecord.class, new UpdatingCallback(record, callback));
    }

    /**
     * Merges the ride records with the given server ids (comma separated) into one new record with
     * this data and map image; the result is the new LineRecord. The merged records' local copies
     * are removed.
     */
    public void mergeRecords(LineRecord record, String serverIds, String imagePath, final ResultCallback callback) {
        final List<Long> ids = new ArrayList<Long>();
        for (String id : serverIds.split(",")) {
            if (id.trim().length() > 0) {
                ids.add(Long.parseLong(id.trim()));
            }
        }
        Map<String, Object> image;
        try {
            image = Backend.file(imagePath);
        } catch (IOException e) {
            Backend.failure(callback, e.getMessage());
            return;
        }
        image.put("type", 0);
        ApiClient.post("line/merge", Backend.body("userId", Backend.currentUserId(), "record", record,
                "serverIds", ids, "image", image), LineRecord.class, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                LineRecordDao dao = Backend.db().getLineRecordDao();
                for (Long id : ids) {
                    dao.deleteInTx(dao.queryBuilder().where(LineRecordDao.Properties.CreateTime.eq(id)).list());
                }
                Backend.success(callback, result == null ? null : store((LineRecord) result));
            }

            @Override
            public void onFailure(String message) {
                Backend.failure(callback, message);
            }
        });
    }

    /** Deletes the line on the server (when it was uploaded) and its local copy. */
    public void delete(final LineRecord record, final ResultCallback callback) {
        if (record.getCreateTime() == null || record.getCreateTime() == 0) {
            removeLocal(record);
            Backend.success(callback, null);
            return;
        }
        ApiClient.post("line/delete", Backend.body("userId", Backend.currentUserId(), "lineId", record.getCreateTime()),
                null, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        removeLocal(record);
                        Backend.success(callback, null);
                    }

                    @Override
                    public void onFailure(String message) {
                        Backend.failure(callback, message);
                    }
                });
    }

    // ---- info points and altitude ----

    /**
     * Replaces the line's info points with infoListJson (JSON list of LineRecordInfoModel). An
     * info's images may name new images by their index in images ("0@1", or after an "@"
     * following a JSON array); those are uploaded with the call. The result is the List of
     * LineRecordInfoModel as the server stored it.
     */
    public void updateInfoList(long lineId, String infoListJson, List<TweetImageModel> images, ResultCallback callback) {
        Object imageList;
        try {
            imageList = Backend.images(images);
        } catch (IOException e) {
            Backend.failure(callback, e.getMessage());
            return;
        }
        ApiClient.post("line/infoList", Backend.body("userId", Backend.currentUserId(), "lineId", lineId,
                        "infoList", infoListJson, "images", imageList),
                new TypeToken<List<LineRecordInfoModel>>() {
                }.getType(), callback);
    }

    /**
     * Altitude profile of a line (or, with lineId 0, of the route in latLonsJson, a
     * LineLocationModel JSON); the result is a List of double[] {lat, lon, altitude}, points spread
     * evenly along the route.
     */
    public void fetchAltitude(long lineId, long tweetId, String latLonsJson, ResultCallback callback) {
        ApiClient.post("line/altitude", Backend.body("lineId", lineId, "tweetId", tweetId, "locations", latLonsJson),
                new TypeToken<List<double[]>>() {
                }.getType(), callback);
    }

    // ---- comments and collections ----

    /** A page (0-based, 10 per page) of the line's comments; the result is a List of LineCommentModel. */
    public void loadComments(long lineId, int page, ResultCallback callback) {
        ApiClient.post("line/comments", Backend.body("lineId", lineId, "page", page, "pageSize", PAGE_SIZE),
                new TypeToken<List<LineCommentModel>>() {
                }.getType(), callback);
    }

    /**
     * Comments on a line (replyToUserId 0 = top level) with images from local files; the result is
     * the new LineCommentModel.
     */
    public void sendComment(long lineId, long replyToUserId, String content, List<TweetImageModel> images,
                            ResultCallback callback) {
        Object imageList;
        try {
            imageList = Backend.images(images);
        } catch (IOException e) {
            Backend.failure(callback, e.getMessage());
            return;
        }
        ApiClient.post("line/comment", Backend.body("userId", Backend.currentUserId(), "lineId", lineId,
                        "replyToUserId", replyToUserId, "content", content, "images", imageList),
                LineCommentModel.class, callback);
    }

    public void deleteComment(long commentId, ResultCallback callback) {
        ApiClient.post("line/deleteComment", Backend.body("userId", Backend.currentUserId(), "commentId", commentId),
                null, callback);
    }

    /** Whether the signed-in user collected the line; the result is a Boolean. */
    public void loadCollectState(long lineId, ResultCallback callback) {
        ApiClient.post("line/collectState", Backend.body("userId", Backend.currentUserId(), "lineId", lineId),
                Boolean.class, callback);
    }

    /** Collects the line; the result is the LineRecordCollectionModel. */
    public void collect(long lineId, ResultCallback callback) {
        ApiClient.post("line/collect", Backend.body("userId", Backend.currentUserId(), "lineId", lineId),
                LineRecordCollectionModel.class, callback);
    }

    /**
     * A page (0-based, 10 per page) of the road books a user collected, newest first; the result is
     * a List of LineRecordCollectionModel (collection server id and the line).
     */
    public void loadCollections(long userServerId, int page, ResultCallback callback) {
        ApiClient.post("line/collections", Backend.body("userId", userServerId, "page", page, "pageSize", PAGE_SIZE),
                new TypeToken<List<LineRecordCollectionModel>>() {
                }.getType(), callback);
    }

    /** Cancels a collection, named by the line's server id or by the collection's server id (the other 0). */
    public void cancelCollect(long lineId, long collectId, ResultCallback callback) {
        ApiClient.post("line/uncollect", Backend.body("userId", Backend.currentUserId(), "lineId", lineId,
                "collectId", collectId), null, callback);
    }

    // ---- local store ----

    /**
     * Caches a line the server sent (with its owner and author) under the local id of the cached
     * copy with the same server id, and returns it attached.
     */
    private static LineRecord store(LineRecord record) {
        User user = record.getUser();
        if (user != null) {
            Backend.storeUser(user);
        }
        User builder = record.getBuilder();
        if (builder != null) {
            Backend.storeUser(builder);
        }
        LineRecord cached = getLocalRecord(record.getCreateTime());
        record.setId(cached == null ? null : cached.getId());
        Backend.db().getLineRecordDao().insertOrReplace(record);
        keepLongTrack(record);
        return record;
    }

    private static void keepLongTrack(LineRecord record) {
        if (record.getDistance() != null && record.getDistance() >= LONG_TRACK
                && record.getDescription() != null && record.getName() != null) {
            FileUtils.writeFile(record.getDescription(), record.getName());
        }
    }

    /**
     * Local id of a not uploaded copy of the same line (same kind, owner and description, e.g. a
     * ride saved again after a failed upload), or null.
     */
    private static Long unsyncedCopyId(LineRecord record) {
        if (record.getDescription() == null || record.getUserId() == null) {
            return null;
        }
        List<LineRecord> copies = Backend.db().getLineRecordDao().queryBuilder()
                .where(LineRecordDao.Properties.CreateTime.isNull(),
                        LineRecordDao.Properties.Type.eq(record.getType()),
                        LineRecordDao.Properties.UserId.eq(record.getUserId()),
                        LineRecordDao.Properties.Description.eq(record.getDescription()))
                .limit(1).list();
        return copies.isEmpty() ? null : copies.get(0).getId();
    }

    private static void removeLocal(LineRecord record) {
        LineRecordDao dao = Backend.db().getLineRecordDao();
        if (record.getId() != null) {
            dao.deleteByKey(record.getId());
        } else if (record.getCreateTime() != null) {
            dao.deleteInTx(dao.queryBuilder().where(LineRecordDao.Properties.CreateTime.eq(record.getCreateTime())).list());
        }
    }

    /** Takes the server's answer for a line the client sent: server id, time, image and counts. */
    private static class UpdatingCallback implements ResultCallback {
        private final LineRecord record;
        private final ResultCallback callback;

        UpdatingCallback(LineRecord record, ResultCallback callback) {
            this.record = record;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object result) {
            LineRecord answer = (LineRecord) result;
            if (answer != null) {
                record.setCreateTime(answer.getCreateTime());
                record.setUpdateTime(answer.getUpdateTime());
                record.setUnit(answer.getUnit());
                record.setWidth(answer.getWidth());
                record.setStyle(answer.getStyle());
                record.setColor(answer.getColor());
                if (record.getId() == null) {
                    LineRecord cached = getLocalRecord(record.getCreateTime());
                    record.setId(cached == null ? null : cached.getId());
                }
                Backend.db().getLineRecordDao().insertOrReplace(record);
                keepLongTrack(record);
            }
            Backend.success(callback, answer == null ? null : record);
        }

        @Override
        public void onFailure(String message) {
            Backend.failure(callback, message);
        }
    }

    /** Turns the server's list of lines into the callback's result, cached when asked. */
    private static class ListCallback implements ResultCallback {
        private final boolean saveLocal;
        private final ResultCallback callback;

        ListCallback(boolean saveLocal, ResultCallback callback) {
            this.saveLocal = saveLocal;
            this.callback = callback;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onSuccess(Object result) {
            List<LineRecord> records = result == null ? new ArrayList<LineRecord>() : (List<LineRecord>) result;
            List<LineRecord> list = new ArrayList<LineRecord>();
            for (LineRecord record : records) {
                if (saveLocal) {
                    list.add(store(record));
                } else {
                    record.setId(null);
                    list.add(record);
                }
            }
            Backend.success(callback, list);
        }

        @Override
        public void onFailure(String message) {
            Backend.failure(callback, message);
        }
    }
}
