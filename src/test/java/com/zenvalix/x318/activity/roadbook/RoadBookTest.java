package com.zenvalix.x318.activity.roadbook;

import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.activity.person.Rides;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.dao.User;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/** Road books of another rider, seen by the signed-in one. */
abstract class RoadBookTest extends BackendTest {
    User author;

    User login(String phone) {
        return loginAs(phone);
    }

    /**
     * The author publishes a road book with three info points (the first with two pictures) and
     * the given number of comments; then the reader signs in.
     */
    LineRecord published(String authorPhone, String readerPhone, String title, int comments) {
        author = login(authorPhone);
        LineRecord book = Rides.upload(Rides.roadBook(title, Rides.ride(System.currentTimeMillis() - 86400000L, 6)));
        List<TweetImageModel> pictures = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            pictures.add(JsonUtils.fromJson(Rides.mapImage(), TweetImageModel.class));
        }
        Rides.infos(book.getCreateTime(), "[{\"type\":1,\"subtype\":1,\"lat\":30.001,\"lon\":104,\"name\":\"川味饭店\",\"note\":\"营业到22点\",\"images\":\"0@1\"},"
                + "{\"type\":2,\"subtype\":1,\"lat\":30.002,\"lon\":104,\"name\":\"青年旅店\",\"note\":\"\",\"images\":\"\"},"
                + "{\"type\":3,\"subtype\":1,\"lat\":30.003,\"lon\":104,\"name\":\"长坡\",\"note\":\"\",\"images\":\"\"}]", pictures);
        for (int i = 1; i <= comments; i++) {
            Rides.comment(book.getCreateTime(), "第" + i + "条评论");
        }
        login(readerPhone);
        return book;
    }
}
