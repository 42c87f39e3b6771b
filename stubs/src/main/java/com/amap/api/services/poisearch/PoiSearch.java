// Stand-in for the AMap search SDK (com.amap.api.services): keyword POI search over the place
// list in amap/places.tsv (see PlaceData). The result reaches the listener on the main thread.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK, which queries AMap's online service, searchPOIAsyn matches the query against the
 * local PlaceData list on a new thread for each call, ignoring the context, and posts one page and
 * its result code to the main looper.
 */
public class PoiSearch {
    private static final int CODE_SUCCESS = 1000;
    private static final int CODE_INVALID_PARAMETER = 1901;

    public interface OnPoiSearchListener {
        /** rCode 1000 is success. */
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String queryString;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum;

        /** city: a city name, pinyin, city code or adcode; empty for the whole country. */
        public Query(String query, String category, String city) {
            this.queryString = query;
            this.category = category;
            this.city = city;
        }

        public String getQueryString() {
            return queryString;
        }

        public void setPageSize(int size) {
            this.pageSize = size <= 0 ? 20 : Math.min(size, 50);
        }

        /** Pages count from 0. */
        public void setPageNum(int pageNum) {
            this.pageNum = Math.max(0, pageNum);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Query)) {
                return false;
            }
            Query other = (Query) o;
            return same(queryString, other.queryString) && same(category, other.category)
                    && same(city, other.city) && pageSize == other.pageSize && pageNum == other.pageNum;
        }

        @Override
        public int hashCode() {
            int h = queryString == null ? 0 : queryString.hashCode();
            h = 31 * h + (category == null ? 0 : category.hashCode());
            h = 31 * h + (city == null ? 0 : city.hashCode());
            h = 31 * h + pageSize;
            return 31 * h + pageNum;
        }

        private static boolean same(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final Query q = query;
        final OnPoiSearchListener l = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PoiResult result;
                final int code;
                if (q == null || (isEmpty(q.queryString) && isEmpty(q.category))) {
                    result = null;
                    code = CODE_INVALID_PARAMETER;
                } else {
                    result = search(q);
                    code = CODE_SUCCESS;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (l != null) {
                            l.onPoiSearched(result, code);
                        }
                    }
                });
            }
        }, "PoiSearch").start();
    }

    private static PoiResult search(Query q) {
        List<PlaceData.Place> found = PlaceData.get().search(q.queryString, q.category, q.city);
        int from = q.pageNum * q.pageSize;
        int to = Math.min(found.size(), from + q.pageSize);
        ArrayList<PoiItem> page = new ArrayList<PoiItem>();
        for (int i = from; i < to; i++) {
            page.add(found.get(i).toPoiItem());
        }
        return new PoiResult(q, page);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
