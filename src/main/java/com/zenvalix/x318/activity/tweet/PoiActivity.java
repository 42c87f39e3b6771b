/*
 * Lets the user search points of interest by keyword within their city using the AMap search
 * service and returns the tapped one's coordinates to the caller. Typed text starts a search only
 * while none is pending; search sends a query of 10 items for page 0 asynchronously, and
 * onPoiSearched fills the items list that the adapter shows. An answer is used only if it belongs
 * to the most recent query. A search word passed in the intent starts a search at once.
 */
package com.zenvalix.x318.activity.tweet;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PoiActivity extends BaseActivity implements TextWatcher, PoiSearch.OnPoiSearchListener {

    public static final String EXTRA_LATLON = "latlon";
    /**
     * Set only from the voice search word passed in the intent.
     */
    String searchWord;
    private EditText searchInput;
    private ListView resultList;
    private View emptyView;
    private PoiAdapter adapter;
    /**
     * The same list object the adapter holds, so clearing and filling it here changes what the
     * list shows.
     */
    private List<PoiItem> items;
    private PoiSearch poiSearch;
    /**
     * The most recent query; answers carrying any other query are dropped in onPoiSearched.
     */
    private PoiSearch.Query query;
    private PoiResult searchResult;
    private int pageNum = 0; // 当前页面，从0开始计数
    private TextView titleView;
    /**
     * True from sending a query until its answer arrives; onTextChanged starts no search
     * meanwhile.
     */
    private boolean searching = false;
    /**
     * City code from the session that limits every search to that city.
     */
    private String cityCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_poi);
        searchInput = findViewById(R.id.ev_search);
        resultList = findViewById(R.id.lv_result);
        emptyView = findViewById(R.id.tv_noresult);
        titleView = findViewById(R.id.tv_title);

        items = new ArrayList<>();
        searchInput.addTextChangedListener(this);
        adapter = new PoiAdapter(items);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                PoiItem item = items.get(i);
                Intent data = new Intent();
                // Example: latitude 31.2 and longitude 121.5 are returned as
                // "31.200000,121.500000"; Locale.US keeps the dot as decimal mark.
                data.putExtra(EXTRA_LATLON, String.format(Locale.US, "%f,%f", item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude()));
                // The caller receives result code 1 with the coordinates in EXTRA_LATLON.
                setResult(1, data);
                finish();
            }
        });

        cityCode = UserSession.getInstance().getCityCode();
        // search word handed over from voice input
        if (getIntent().getStringExtra("voice_search_word") != null) {
            searchWord = getIntent().getExtras().getString("voice_search_word");
            searchInput.setText(searchWord);
            searchInput.setSelection(searchWord.length());
            search(searchWord);
        }
    }

    private class PoiAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<PoiItem> list = new ArrayList<>();

        public PoiAdapter(List<PoiItem> list) {
            // Keeps the list passed in rather than its own empty one, so changes the activity
            // makes to items show after notifyDataSetChanged.
            this.list = list;
            inflater = LayoutInflater.from(context);
        }

        class PoiViewHolder {
            TextView nameView;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            PoiViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_cities, null);
                holder = new PoiViewHolder();
                holder.nameView = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (PoiViewHolder) convertView.getTag();
            }
            PoiItem item = list.get(position);
            // City name, title and snippet are joined with no separator.
            holder.nameView.setText(String.format("%s%s%s", item.getCityName(), item.getTitle(), item.getSnippet()));
            return convertView;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Every text change starts a search, except while one is still pending. Text typed during a
     * pending search is searched when that search answers.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        String keyword = charSequence.toString().trim();
        if (!StringUtils.isEmpty(keyword) && !searching) {
            search(keyword);
        }
    }

    /**
     * Only the title text shows the search state; it does not enable or disable anything.
     */
    private void setSearching(boolean searching) {
        if (searching) {
            titleView.setText(R.string.search_ing);
        } else {
            titleView.setText(R.string.search);
        }
    }

    protected void search(String keyword) {
        pageNum = 0;
        searching = true;
        setSearching(searching);
        query = new PoiSearch.Query(keyword, "", cityCode);
        // Ten results per page, and only page 0 is ever asked for because pageNum is reset on each
        // search.
        query.setPageSize(10);
        query.setPageNum(pageNum);

        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // searching is cleared before the text check below, so the follow-up search is allowed to
        // start.
        searching = false;
        setSearching(searching);
        // text typed meanwhile is searched now, which makes this answer outdated
        String keyword = searchInput.getText().toString().trim();
        // Example: a query for "caf" answers while the box holds "cafe"; a search for "cafe"
        // starts, query becomes the new one, and this answer fails the equality check below and is
        // ignored.
        if (!StringUtils.isEmpty(keyword) && !keyword.equals(query.getQueryString())) {
            search(keyword);
        }
        // 1000 is the success code of the search service
        if (rCode == 1000) {
            if (result != null && result.getQuery() != null) {
                // ignore results of an outdated query
                if (result.getQuery().equals(query)) {
                    searchResult = result;
                    List<PoiItem> poiItems = searchResult.getPois();
                    if (poiItems != null && poiItems.size() > 0) {
                        emptyView.setVisibility(View.INVISIBLE);
                        items.clear();
                        items.addAll(poiItems);
                        adapter.notifyDataSetChanged();
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        items.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                // A missing result shows the empty view but leaves the earlier items in the list.
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            // Any other result code is shown to the user as a plain number.
            Toast.makeText(context, String.valueOf(rCode), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }
}
