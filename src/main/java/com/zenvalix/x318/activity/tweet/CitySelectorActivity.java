/*
 * Lets the user pick a city and returns its name to the calling activity, after recording it in a
 * recent-city table. onCreate builds one flat list, allCities, with four placeholder header
 * entries whose pinyin is "0" to "3", followed by the database cities sorted by pinyin initial.
 * CityListAdapter draws those four positions as special rows (location, recent grid, hot grid,
 * "all cities" label) and the rest as name rows with a letter divider. Typing in the search box
 * hides that list and shows the results of a LIKE query on the city table instead. A singleton
 * MapLocationManager reports the device's city through LocationCallback, which moves locationState
 * and rebinds the adapter so the location row is redrawn. A letter overlay added straight to the
 * WindowManager shows the current section while scrolling or touching the letter bar, and
 * finishWithCity and both back paths remove it again.
 */
package com.zenvalix.x318.activity.tweet;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.dao.CityDbHelper;
import com.zenvalix.x318.dao.RecentCityDbHelper;
import com.zenvalix.x318.model.CityModel;
import com.zenvalix.x318.utils.MapLocationManager;
import com.zenvalix.x318.utils.PinyinUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.widget.MyLetterListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class CitySelectorActivity extends BaseActivity implements OnScrollListener {

    /**
     * Key under which finishWithCity puts the chosen city name in the result intent, which is sent
     * with result code 1.
     */
    public static final String EXTRA_CITY = "city";

    /**
     * Maps a section title, such as "A" or a header title, to the position of its first row in
     * allCities; the CityListAdapter constructor builds it and LetterTouchListener reads it.
     */
    private HashMap<String, Integer> letterIndex;
    /**
     * Sized to the whole list; holds the section title at each position where a new section starts
     * and null everywhere else.
     */
    private String[] letterTitles;

    // 1 = locating, 2 = located, 3 = failed
    private int locationState = 1;

    private ListView searchResultView;
    private MyLetterListView letterListView;
    private TextView overlayText;
    private TextView noResultView;
    private EditText searchBox;
    private Handler handler;
    private HideOverlayTask hideOverlayTask;
    /**
     * Set true in initLetterOverlay; onScroll only updates the overlay while it is true.
     */
    private boolean overlayEnabled;
    private WindowManager windowManager;
    private ListView cityListView;
    private BaseAdapter cityAdapter;
    private SearchResultAdapter searchAdapter;
    /**
     * Up to three names, newest first, loaded once in onCreate; the same list object is handed to
     * CityListAdapter for the recent grid, so grid positions match indices here.
     */
    private ArrayList<String> recentCities;
    private ArrayList<CityModel> hotCities;
    private ArrayList<CityModel> searchResults;
    private ArrayList<CityModel> dbCities;
    /**
     * Positions 0–3 are the header entries and 4 onward are real cities; the list click handler
     * and onScroll index it directly, so list positions and indices here must stay equal.
     */
    private ArrayList<CityModel> allCities;
    private RecentCityDbHelper recentCityDb;
    private LocationCallback locationCallback;
    private MapLocationManager locationManager;
    /**
     * City name from the last successful location result; row 0 displays it while locationState is
     * 2.
     */
    private String currentLocation;
    /**
     * True while a location request waits for its first answer; LocationCallback clears it so
     * later callbacks are ignored until a retry sets it again.
     */
    private boolean locationPending;
    
    /**
     * Orders cities by the first character of getPinyin only. Cities with the same initial compare
     * as 0, and because Collections.sort is stable they keep the order the query returned. Every
     * pinyin must be non-null and non-empty, or substring(0,1) throws.
     */
    private Comparator pinyinComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            // The comparator is raw, so each element is cast; anything other than a CityModel in
            // the sorted list would throw ClassCastException.
            return comparePinyin((CityModel)o1, (CityModel)o2);
        }

        public int comparePinyin(CityModel mo1, CityModel mo2) {
            String letter1 = mo1.getPinyin().substring(0,1);
            String letter2 = mo2.getPinyin().substring(0,1);
            // For example "beijing" against "chengdu" compares "b" with "c" and is negative, while
            // "beijing" against "baoding" gives 0.
            int flag = letter1.compareTo(letter2);
            if (flag == 0) {
                return letter1.compareTo(letter2);
            }
            return flag;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cities);

        cityListView = (ListView) findViewById(R.id.list_view);
        allCities = new ArrayList<CityModel>();
        hotCities = new ArrayList<CityModel>();
        searchResults = new ArrayList<CityModel>();
        recentCities = new ArrayList<String>();
        searchResultView = (ListView) findViewById(R.id.search_result);
        searchBox = (EditText) findViewById(R.id.sh);
        noResultView = (TextView) findViewById(R.id.tv_noresult);
        recentCityDb = new RecentCityDbHelper(this);
        searchBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollingActive = false;
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text restores the indexed list and letter bar. Any other text reruns the
                // whole query, so typing "bei" clears the old results, searches "%bei%", and shows
                // either the result list or the no-result text.
                if (StringUtils.isEmpty(s.toString())) {
                    letterListView.setVisibility(View.VISIBLE);
                    cityListView.setVisibility(View.VISIBLE);
                    searchResultView.setVisibility(View.GONE);
                    noResultView.setVisibility(View.GONE);
                } else {
                    // Must be cleared first because searchCities only appends to searchResults.
                    searchResults.clear();
                    letterListView.setVisibility(View.GONE);
                    cityListView.setVisibility(View.GONE);
                    searchCities(s.toString());
                    if (searchResults.size() <= 0) {
                        noResultView.setVisibility(View.VISIBLE);
                        searchResultView.setVisibility(View.GONE);
                    } else {
                        noResultView.setVisibility(View.GONE);
                        searchResultView.setVisibility(View.VISIBLE);
                        // searchAdapter wraps this same list object, so a notify is enough to show
                        // the new rows.
                        searchAdapter.notifyDataSetChanged();
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView01);
        letterListView.setOnTouchingLetterChangedListener(new LetterTouchListener());
        letterIndex = new HashMap<String, Integer>();
        handler = new Handler();
        hideOverlayTask = new HideOverlayTask();
        locationPending = true;
        cityListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0–3 are header rows whose own views handle their clicks, so only
                // position 4 and above map to a real city in allCities.
                if (position >= 4) {
                    finishWithCity(allCities.get(position).getName());
                }
            }
        });
        locationState = 1;
        cityListView.setAdapter(cityAdapter);
        cityListView.setOnScrollListener(this);
        searchAdapter = new SearchResultAdapter(this, searchResults);
        searchResultView.setAdapter(searchAdapter);
        searchResultView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                finishWithCity(searchResults.get(position).getName());
            }
        });
        // The overlay has to exist before any scroll or letter touch can show it and before
        // finishWithCity or a back path removes it.
        initLetterOverlay();

        // 增加索引表------热门城市--最近访问城市
        addSectionHeaders();
        // 添加热门城市
        addHotCityModels();
        loadRecentCities();
        setupAdapter(allCities, hotCities, recentCities);
        locationManager = MapLocationManager.getInstance();
        locationCallback = new LocationCallback();
        // The callback is registered before startLocating, and locationPending was already set
        // true above, so the first result that arrives is accepted.
        locationManager.removeListener(locationCallback);
        locationManager.addListener(locationCallback);
        locationManager.startLocating();
    }

    /**
     * Re-choosing a city deletes its existing row before inserting a fresh one with the current
     * time, so the name moves to the top of the recent list instead of being added twice.
     */
    private void saveRecentCity(String cityName) {
        SQLiteDatabase db = recentCityDb.getReadableDatabase();
        String sql = "select * from recentcity where name = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {cityName});
        if (cursor.getCount() > 0) {
            db.delete("recentcity", "name = ?", new String[] {cityName});
        }
        cursor.close();
        // The date column holds epoch milliseconds, which loadRecentCities sorts on to find the
        // newest entries.
        db.execSQL("insert into recentcity(name, date) values(?, ?)",
                new Object[] {cityName, System.currentTimeMillis()});
        db.close();
    }

    private void addSectionHeaders() {
        // These header entries use pinyin "0" to "3" as codes: getSectionTitle turns them into
        // header titles, and getItemViewType draws positions 0–3 as special rows.
        allCities.add(new CityModel(getString(R.string.setting_location), "0"));
        allCities.add(new CityModel(getString(R.string.recent), "1"));
        allCities.add(new CityModel(getString(R.string.hot_city), "2"));
        allCities.add(new CityModel(getString(R.string.all_city), "3"));
        // The sorted database cities are kept in dbCities as well as being appended after the four
        // headers.
        dbCities = loadAllCities();
        allCities.addAll(dbCities);
    }
    
    private void addHotCityModels() {
        // A fixed list of twelve names from string resources; the hot grid only reads each name,
        // through CityModelAdapter.
        hotCities.add(new CityModel(getString(R.string.beijing), "2"));
        hotCities.add(new CityModel(getString(R.string.shanghai), "2"));
        hotCities.add(new CityModel(getString(R.string.guangzhou), "2"));
        hotCities.add(new CityModel(getString(R.string.shenzhen), "2"));
        hotCities.add(new CityModel(getString(R.string.xian), "2"));
        hotCities.add(new CityModel(getString(R.string.tianjin), "2"));
        hotCities.add(new CityModel(getString(R.string.hangzhou), "2"));
        hotCities.add(new CityModel(getString(R.string.chengdu), "2"));
        hotCities.add(new CityModel(getString(R.string.chongqing), "2"));
        hotCities.add(new CityModel(getString(R.string.wuhan), "2"));
        hotCities.add(new CityModel(getString(R.string.nanjing), "2"));
        hotCities.add(new CityModel(getString(R.string.guiyang), "2"));
    }

    private void loadRecentCities() {
        SQLiteDatabase db = recentCityDb.getReadableDatabase();
        // "limit 0, 3" means offset 0 and count 3, so after ordering by date descending it returns
        // the three most recent picks.
        String sql = "select * from recentcity order by date desc limit 0, 3";
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            // Column index 1 of each row is taken as the city name.
            recentCities.add(cursor.getString(1));
        }
        cursor.close();
        db.close();
    }

    private void finishWithCity(String city) {
        saveRecentCity(city);
        // The overlay window is removed here too, as on the back paths.
        windowManager.removeView(overlayText);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CITY, city);
        // The caller receives result code 1 with the city name under EXTRA_CITY.
        CitySelectorActivity.this.setResult(1, intent);
        CitySelectorActivity.this.finish();
    }

    /**
     * Prepares the city database through createDataBase, then reads every row, taking column 1 as
     * the name and column 2 as the pinyin. On IOException the stack trace is printed and whatever
     * rows were read are still sorted and returned, so the screen shows the four headers and any
     * cities read.
     */
    private ArrayList<CityModel> loadAllCities() {
        CityDbHelper myDbHelper = new CityDbHelper(this);
        ArrayList<CityModel> topCities = new ArrayList<CityModel>();
        try {
            myDbHelper.createDataBase();
            SQLiteDatabase db = myDbHelper.getWritableDatabase();
            String sql = "select * from city";
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                CityModel mc = new CityModel(cursor.getString(1), cursor.getString(2));
                topCities.add(mc);
            }
            cursor.close();
            db.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Collections.sort(topCities, pinyinComparator);// 对城市进行拼音排序
        return topCities;
    }
    
    private void searchCities(String querypinyin) {
        CityDbHelper myDbHelper = new CityDbHelper(this);
        try {
            myDbHelper.createDataBase();
            SQLiteDatabase db = myDbHelper.getWritableDatabase();
            String sql = "select * from city where name like ? or pinyin like ?";
            // The query is wrapped in wildcards on both sides, so "bei" becomes "%bei%" and
            // matches names or pinyin that contain it anywhere. It is passed as a bound argument,
            // so quotes are not read as SQL, but % and _ typed by the user still act as LIKE
            // wildcards.
            String pattern = "%" + querypinyin + "%";
            Cursor cursor = db.rawQuery(sql, new String[] {pattern, pattern});
            Log.e("info", "length = " + cursor.getCount());
            while (cursor.moveToNext()) {
                CityModel mc = new CityModel(cursor.getString(1), cursor.getString(2));
                searchResults.add(mc);
            }
            cursor.close();
            db.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Results are ordered by pinyin initial, the same way as the main list.
        Collections.sort(searchResults, pinyinComparator);
    }

    /**
     * Uses five view types: 0 the location row, 1 the recent grid, 2 the hot grid, 3 the "all
     * cities" label, and 4 an ordinary city row. Types 0–3 are inflated fresh on each call, so
     * they always reflect the current locationState and lists; only type 4 reuses convertView.
     */
    public class CityListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<CityModel> cities;
        private List<String> recentCityNames;
        private List<CityModel> hotCityList;
        private Context context;

        private class ItemViewHolder {
            TextView nameView;
            TextView alphaView;
        }

        private ItemViewHolder currentHolder;
        private final int viewTypeCount = 5;
        
        public CityListAdapter(Context context,
                               List<CityModel> cities,
                               List<CityModel> hotCityList,
                               List<String> recentCities) {
            inflater = LayoutInflater.from(context);
            this.cities = cities;
            this.context = context;
            this.hotCityList = hotCityList;
            this.recentCityNames = recentCities;
            
            //建立字母索引表， 用于字母列表点击滚动
            letterIndex = new HashMap<String, Integer>();
            letterTitles = new String[cities.size()];
            for (int i = 0; i < cities.size(); i++) {
                String currentName = getSectionTitle(cities.get(i).getPinyin());
                // " " stands in for the missing previous row, so position 0 always starts a
                // section.
                String previewName = i - 1 >= 0 ?
                        getSectionTitle(cities.get(i - 1).getPinyin()) : " ";
                if (!previewName.equals(currentName)) {
                    String letter = getSectionTitle(cities.get(i).getPinyin());
                    letterIndex.put(letter, i);
                    letterTitles[i] = letter;
                }
            }
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public Object getItem(int position) {
            return cities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // 声明本类提供的类型数目
            return viewTypeCount;
        }
        
        @Override
        public int getItemViewType(int position) {

            // Example: position 2 gives type 2, and position 57 gives type 4; every value returned
            // must stay below viewTypeCount.
            if (position < 4){
                return position;
            }else{
                return 4;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view1 = null;

            int type = getItemViewType(position);
            if (type == 0) {// 当前定位城市
                view1 = inflater.inflate(R.layout.list_item_city_first, null);

                final TextView hint = (TextView) view1.findViewById(R.id.locateHint);
                final TextView lngCitytext = (TextView) view1.findViewById(R.id.lng_city);
                // In state 2 the text holds the located city and a tap picks it. In state 3 it
                // reads "re-choose", and a tap restarts locating: state goes back to 1, the
                // adapter is rebound so row 0 redraws with the spinner, currentLocation is
                // cleared, and locationPending is set again before startLocating so the next
                // result is accepted. In state 1 the text is hidden.
                lngCitytext.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (locationState == 2) {
                            finishWithCity(lngCitytext.getText().toString());
                        }
                        else if (locationState == 3) {
                            locationState = 1;
                            cityListView.setAdapter(cityAdapter);
                            cityAdapter.notifyDataSetChanged();
                            locationManager.stopLocating();
                            locationPending = true;
                            currentLocation = "";
                            locationManager.startLocating();
                        }
                    }
                });
                final ImageView locatingIcon = (ImageView) view1.findViewById(R.id.img_locationing);
                // One full turn about the icon's centre every 500 ms, repeating forever; the
                // linear interpolator keeps the speed even.
                RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setDuration(500);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                locatingIcon.setAnimation(rotateAnimation);

                switch (locationState) {
                    case 1: {
                        hint.setText(R.string.getting_location);
                        lngCitytext.setVisibility(View.GONE);
                        locatingIcon.setVisibility(View.VISIBLE);
                        rotateAnimation.startNow();
                        break;
                    }
                    case 2: {
                        hint.setText(R.string.cur_location_city);
                        lngCitytext.setVisibility(View.VISIBLE);
                        lngCitytext.setText(currentLocation);
                        // Locating stops once a city is shown, and this call runs again whenever
                        // row 0 is redrawn in state 2.
                        locationManager.stopLocating();
                        locatingIcon.setVisibility(View.GONE);
                        rotateAnimation.cancel();
                        break;
                    }
                    case 3: {
                        hint.setText(R.string.no_city_pls_choose);
                        lngCitytext.setVisibility(View.VISIBLE);
                        lngCitytext.setText(R.string.re_choose);
                        locatingIcon.setVisibility(View.GONE);
                        rotateAnimation.cancel();
                        break;
                    }
                }
            } else if (type == 1) {
                view1 = inflater.inflate(R.layout.recent_city, null);
                GridView gridView = (GridView) view1.findViewById(R.id.recent_city);
                // recentCityNames and recentCities are the same list passed through setupAdapter,
                // so the clicked grid position indexes the right name.
                gridView.setAdapter(new CityNameAdapter(context, recentCityNames));
                gridView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        finishWithCity(recentCities.get(position));
                    }
                });
                TextView hint = (TextView) view1.findViewById(R.id.recentHint);
                hint.setText(R.string.recent_visit_city);
                ImageView icon = (ImageView) view1.findViewById(R.id.img_icon);
                icon.setImageResource(R.drawable.ic_his_city);
            } else if (type == 2) {
                view1 = inflater.inflate(R.layout.recent_city, null);
                GridView gvHotCity = (GridView) view1.findViewById(R.id.recent_city);
                gvHotCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // hotCityList is the hotCities list passed through setupAdapter, so the
                        // grid position and the index here match.
                        finishWithCity(hotCities.get(position).getName());
                    }
                });
                gvHotCity.setAdapter(new CityModelAdapter(context, hotCityList));
                TextView hint = (TextView) view1.findViewById(R.id.recentHint);
                hint.setText(R.string.hot_citys);
                ImageView icon = (ImageView) view1.findViewById(R.id.img_icon);
                icon.setImageResource(R.drawable.ic_hot_city);
            } else if (type == 3) {// 全部城市
                view1 = inflater.inflate(R.layout.item_city_total, null);
            } else {
                // ListView only hands back a convertView of the same view type, so a recycled
                // type-4 view already carries an ItemViewHolder tag.
                if (convertView == null) {
                    view1 = inflater.inflate(R.layout.list_item_cities, null);
                    currentHolder = new ItemViewHolder();
                    currentHolder.alphaView = (TextView) view1.findViewById(R.id.alpha);
                    currentHolder.nameView = (TextView) view1.findViewById(R.id.name);
                    view1.setTag(currentHolder);
                } else {
                    view1 = convertView;
                    currentHolder = (ItemViewHolder) view1.getTag();
                }
                // The letter divider shows only where a row's section title differs from the
                // previous row's. For example, "anyang" after "anshan" hides it, and "baoding"
                // after "anyang" shows "B".
                if (position >= 1) {
                    currentHolder.nameView.setText(cities.get(position).getName());
                    String currentStr = getSectionTitle(cities.get(position).getPinyin());
                    String previewStr = (position - 1) >= 0 ? getSectionTitle(cities.get((position - 1)).getPinyin())
                            : " ";
                    if (!previewStr.equals(currentStr)) {
                        currentHolder.alphaView.setVisibility(View.VISIBLE);
                        currentHolder.alphaView.setText(currentStr);
                    } else {
                        currentHolder.alphaView.setVisibility(View.GONE);
                    }
                }
            }
            return view1;
        }
    }

    /**
     * The parameter named cities is the hot-city list, which becomes the adapter's hotCityList.
     */
    private void setupAdapter(List<CityModel> allCities,
                              List<CityModel> cities,
                              List<String> recentCities) {
        cityAdapter = new CityListAdapter(this, allCities, cities, recentCities);
        cityListView.setAdapter(cityAdapter);
    }
    
    @Override
    public void onBackClick(View view) {
        // The overlay was added to the WindowManager directly and is not part of the activity
        // layout, so it is removed explicitly before finishing.
        windowManager.removeView(overlayText);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        windowManager.removeView(overlayText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the manager obtained through getInstance stops calling back into this
        // finished activity, and stops locating left running (still locating, or failed).
        locationManager.removeListener(locationCallback);
        locationManager.stopLocating();
    }

    /**
     * The overlay lives in its own application-type window sized to its content. Because it is
     * flagged not focusable and not touchable, keys and touches pass through to the activity
     * beneath it. It starts invisible.
     */
    private void initLetterOverlay() {
        overlayEnabled = true;
        overlayText = (TextView)LayoutInflater.from(this).inflate(R.layout.letter_overlay, null);
        overlayText .setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        windowManager = getWindowManager();
        windowManager.addView(overlayText, lp);
    }

    /**
     * Shows one item_city view per name and inflates a new one on every call; getItem returns the
     * position, not the name.
     */
    private class CityNameAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<String> names;

        public CityNameAdapter(Context context, List<String>items) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            names = items;
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.item_city, null);
            TextView cityText = (TextView) view.findViewById(R.id.city);
            cityText.setText(names.get(position));
            return view;
        }
    }

    /**
     * Same as CityNameAdapter but reads names from CityModel objects; the hot grid uses it.
     */
    private class CityModelAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<CityModel> cities;

        public CityModelAdapter(Context context, List<CityModel>cityList) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            cities = cityList;
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.item_city, null);
            TextView cityText = (TextView) view.findViewById(R.id.city);
            cityText.setText(cities.get(position).getName());
            return view;
        }
    }

    /**
     * Trace: null or blank gives "#", "beijing" gives "B", "0" gives the positions string, "3"
     * gives the all-cities string, and "9x" gives "#". Only the first trimmed character is tested
     * against the letter pattern, and the pattern is compiled again on each call.
     */
    private String getSectionTitle(String pinyin) {
        if(pinyin == null) {
            return "#";
        }
        if(pinyin.trim().length() == 0) {
            return "#";
        }
        char letter = pinyin.trim().substring(0,1).charAt(0);
        Pattern pattern = Pattern.compile("^[A-Za-z]+$");
        if(pattern.matcher(letter + "").matches()) {
            return (letter + "").toUpperCase();
        }
        if(pinyin.equals("0")) {
            return getString(R.string.positions);
        }
        if(pinyin.equals("1")) {
            return getString(R.string.recent);
        }
        if(pinyin.equals("2")) {
            return getString(R.string.hot_city);
        }
        if(pinyin.equals("3")) {
            return getString(R.string.all_city);
        }
        return "#";
    }

    /**
     * Letters with no entry in letterIndex are ignored, so the list does not move and no overlay
     * appears.
     */
    private class LetterTouchListener implements MyLetterListView.OnLetterTouchListener {
        @Override
        public void onLetterTouched(String s) {
            // Cleared so that the onScroll triggered by setSelection returns early and does not
            // replace the touched letter in the overlay.
            scrollingActive = false;
            // 找到首次出现该字母的位置
            if (letterIndex.get(s) != null) {
                int position = letterIndex.get(s);
                cityListView.setSelection(position);
                overlayText.setText(s);
                overlayText.setVisibility(View.VISIBLE);
                handler.removeCallbacks(hideOverlayTask);
                // Each touch cancels the pending hide and reschedules it, so the overlay
                // disappears one second after the last touch.
                handler.postDelayed(hideOverlayTask, 1000);
            }
        }
    }

    // Hides the letter overlay after a delay.
    private class HideOverlayTask implements Runnable {
        @Override
        public void run() {
            overlayText.setVisibility(View.GONE);
        }
    }

    /**
     * True only during a touch scroll or fling. Going idle clears it, and so do tapping the search
     * box and touching a letter, which stops onScroll from changing the overlay.
     */
    private boolean scrollingActive = false;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ||
            scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            scrollingActive = true;
        } else {
            scrollingActive = false;
        }
    }

    // Shows the section letter of the first visible item in the overlay while scrolling.
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!scrollingActive) {
            return;
        }
        if (overlayEnabled) {
            // firstVisibleItem indexes allCities because that is the list the adapter shows. For
            // header rows 0–3 the overlay shows the header's name; from position 4 on it shows the
            // upper-cased first letter of PinyinUtils.toPinyin applied to the city's pinyin.
            String name = allCities.get(firstVisibleItem).getName();
            String pinyin = allCities.get(firstVisibleItem).getPinyin();
            if (firstVisibleItem >= 4) {
                name = PinyinUtils.toPinyin(pinyin).substring(0, 1).toUpperCase();
            }
            overlayText.setText(name);
            overlayText.setVisibility(View.VISIBLE);
            // Like the letter touch, each scroll callback pushes the hide back so the overlay
            // stays up until one second after scrolling stops.
            handler.removeCallbacks(hideOverlayTask);
            handler.postDelayed(hideOverlayTask, 1000);
        }
    }

    /**
     * Wraps the activity's searchResults list object, so the text watcher fills that list and
     * calls notifyDataSetChanged without building a new adapter.
     */
    private class SearchResultAdapter extends BaseAdapter {

        private class SearchViewHolder {
            TextView nameView;
        }

        private LayoutInflater inflater;
        /**
         * The empty list created here is replaced in the constructor by the caller's list.
         */
        private ArrayList<CityModel> cities = new ArrayList<CityModel>();

        public SearchResultAdapter(Context context, ArrayList<CityModel> searchCityList) {
            inflater = LayoutInflater.from(context);
            cities = searchCityList;
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_cities, null);
                holder = new SearchViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            }
            else {
                holder = (SearchViewHolder) convertView.getTag();
            }
            holder.nameView.setText(cities.get(position).getName());
            return convertView;
        }
    }

    private class LocationCallback implements MapLocationManager.LocationListener {
        // Receives the location result; only the first result after a request is used
        @Override
        public void onLocationChanged(MapLocationManager.LocationInfo info) {
            // A result that arrives while no request is pending, whether a later update or one
            // after a result was already taken, is dropped.
            if (!locationPending) {
                return;
            }
            locationPending = false;
            // A null result or an empty city name counts as a failure (state 3). Either way the
            // adapter is rebound so row 0 is rebuilt with the new state.
            if (info == null || StringUtils.isEmpty(info.city)) {
                locationState = 3;
                cityListView.setAdapter(cityAdapter);
                cityAdapter.notifyDataSetChanged();
            } else {
                currentLocation = info.city;
                locationState = 2;
                cityListView.setAdapter(cityAdapter);
                cityAdapter.notifyDataSetChanged();
            }
        }
    }
}
