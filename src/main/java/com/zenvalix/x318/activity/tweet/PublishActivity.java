/*
 * Shows a form for publishing a ride post and sends it through TweetRepository. It can also share
 * a recorded ride when launched with EXTRA_FROM set to SHARE_FROM. In share mode, onCreate loads
 * the ride from intent extras and a locations file. It then reverse-geocodes the first point to
 * fill city and place, and locks the city, place and date fields. Otherwise the user fills those
 * fields, picks a route in AMapActivity and adds photos, and each returns through
 * onActivityResult. tweetRecord collects the route data and is filled with the form values only
 * when publish is tapped. The result is reported with result code 1.
 */
package com.zenvalix.x318.activity.tweet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.AoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.activity.photo.ChangeImageActivity;
import com.zenvalix.x318.activity.photo.PreviewImageActivity;
import com.zenvalix.x318.dao.Account;
import com.zenvalix.x318.dao.Tweet;
import com.zenvalix.x318.model.LineLocationModel;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.service.DeviceBindUtil;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.data.TweetRepository;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.DateUtils;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.TextChecker;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.UserSession;
import com.zenvalix.x318.widget.ConfirmDialog;
import com.zenvalix.x318.widget.DateTimePickerDialog;
import com.zenvalix.x318.widget.EditTextDialog;
import com.zenvalix.x318.widget.ImageAddLayout;
import com.zenvalix.x318.widget.InterphoneDialog;
import com.zenvalix.x318.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class PublishActivity extends BaseActivity implements ImageAddLayout.ImageActionListener {

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, and each
     * branch only acts on result code 1.
     */
    private static final int REQUEST_LINE = 1;
    private static final int REQUEST_PHOTO = 2;
    private static final int REQUEST_CITY = 3;
    public static final String EXTRA_FROM = "from";
    /**
     * Value of the EXTRA_FROM extra that switches the screen into share mode; any other value, or
     * a missing extra (read as 0), means a normal publish.
     */
    public static final int SHARE_FROM = 17;
    private TextView cityView;
    private TextView placeView;
    private TextView dateView;
    private EditText contentEdit;
    private ImageAddLayout imageLayout;
    private TextView lengthView;
    private TextView channelView;
    private TextView privateToneView;
    /**
     * Stays null until share data or the date picker sets it, and onPublishClick refuses to
     * publish while it is null.
     */
    private Date rideDate;
    private String rideLineImage;
    /**
     * Created once in onCreate and reused. Locations and distance are set when a route is
     * attached, and the remaining fields are set just before publishing.
     */
    private Tweet tweetRecord;
    private LineLocationModel lineLocation;
    private Button publishButton;
    private int fromSource;
    private ImageView cityExpandIcon;
    /**
     * May be null, in which case the channel and tone views keep whatever text the layout gives
     * them.
     */
    private Account channelSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        cityView = (TextView) findViewById(R.id.txt_city);
        placeView = (TextView) findViewById(R.id.txt_place);
        dateView = (TextView) findViewById(R.id.txt_date);
        contentEdit = (EditText) findViewById(R.id.ed_content);
        imageLayout = (ImageAddLayout) findViewById(R.id.lay_add_img);
        lengthView = (TextView) findViewById(R.id.txt_line_length);
        channelView = (TextView) findViewById(R.id.txt_channel);
        privateToneView = (TextView) findViewById(R.id.txt_private_tone);
        cityExpandIcon = (ImageView) findViewById(R.id.iv_city_right_expand);
        publishButton = (Button) findViewById(R.id.bt_publish);
        imageLayout.setOnImageClickListener(this);
        cityView.setText(UserSession.getInstance().getCity());
        tweetRecord = new Tweet();
        channelSettings = DeviceBindUtil.getAccount();
        if (channelSettings != null) {
            channelView.setText(channelSettings.getChannel() + "");
            privateToneView.setText(channelSettings.getPrivateTone() + "");
        }
        // Share-mode setup runs inside this check, so cityExpandIcon keeps its layout visibility
        // only when there is no intent at all.
        if (getIntent() != null) {
            fromSource = getIntent().getIntExtra(EXTRA_FROM, 0);
            if (fromSource == SHARE_FROM) {
                // Runs after the views and tweetRecord exist, because it writes into both.
                loadRideData();
                publishButton.setText(R.string.share);
                cityExpandIcon.setVisibility(View.GONE);
            } else {
                cityExpandIcon.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Loads a ride passed in by the caller. A distance of 0 or less skips loading, so lineLocation
     * stays null and the screen closes with a toast.
     */
    private void loadRideData() {
        float distance = getIntent().getFloatExtra("distance", 0);
        if (distance > 0) {
            String locationsJson = FileUtils.readFile(getIntent().getStringExtra("locations_file"));
            lineLocation = JsonUtils.fromJson(locationsJson, LineLocationModel.class);
            rideLineImage = getIntent().getStringExtra("ride_line_img");
            long startTime = getIntent().getLongExtra("startTime", 0);
            // startTime defaults to 0 when the extra is absent, which gives a date at the epoch
            // rather than null.
            rideDate = new Date();
            rideDate.setTime(startTime);
            dateView.setText(DateUtils.format(startTime, "MM-dd HH:mm"));
            tweetRecord.setLocations(locationsJson);
            tweetRecord.setDistance(distance);
            lengthView.setText(StringUtils.formatDistance(distance));
            if (!StringUtils.isEmpty(rideLineImage)) {
                //删除已添加的附加图片
                String sharePhotoPath = imageLayout.getFirstLocalImageUrl();
                if (sharePhotoPath != null) {
                    imageLayout.removeImage(sharePhotoPath);
                }
                TweetImageModel imageAttach = new TweetImageModel();
                imageAttach.setUrl(rideLineImage);
                // Type 1 marks the route image, as in onActivityResult.
                imageAttach.type = 1;
                imageLayout.addImage(imageAttach);
            }
        }

        if (lineLocation == null) {
            ToastUtils.show("该路线不能分享");
            finish();
            return;
        }

        // Only the first recorded point is geocoded; each entry is read as [latitude, longitude,
        // ...].
        double[] point0 = lineLocation.getLatLons().get(0);
        LatLng latLng0 = new LatLng(point0[0], point0[1]);
        reverseGeocode(latLng0);
    }

    /**
     * Starts an asynchronous AMap reverse geocode with a 200 radius and AMAP coordinates. The
     * listener updates cityView and placeView later on the callback, and onPublishClick reads them
     * from there.
     */
    public void reverseGeocode(final LatLng latLonPoint) {
        GeocodeSearch geocoderSearch = new GeocodeSearch(MainApplication.getAppContext());
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                // 1000 is the search's success code; anything else leaves city and place as shown.
                if (rCode != 1000 || result == null || result.getRegeocodeAddress() == null) {
                    return;
                }
                String city = result.getRegeocodeAddress().getCity();
                String place = result.getRegeocodeAddress().getDistrict();
                result.getRegeocodeAddress().getFormatAddress();
                List<AoiItem> aois = result.getRegeocodeAddress().getAois();
                // Place is chosen in order: the name of the first area of interest, else the
                // district, else the full formatted address when the district is empty.
                if (aois.size() != 0) {
                    // 搜索该经纬度的感兴趣区域
                    place = aois.get(0).getAoiName();
                } else {
                    if (place.equals("")) {
                        place = result.getRegeocodeAddress().getFormatAddress();
                    }
                }
                cityView.setText(city);
                placeView.setText(place);
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {

            }
        });
        LatLonPoint latLonPoint0 = new LatLonPoint(latLonPoint.latitude, latLonPoint.longitude);
        geocoderSearch.getFromLocationAsyn(new RegeocodeQuery(latLonPoint0, 200, GeocodeSearch.AMAP));
    }

    /**
     * Checks the fields in a fixed order: city, content, place, place characters and length, then
     * date. It stops at the first failure with a toast, so only one message shows at a time.
     */
    public void onPublishClick(final View view) {
        final String city = cityView.getText().toString();
        if (StringUtils.isEmpty(city)) {
            ToastUtils.show(R.string.forget_fill_city);
            return;
        }
        final String content = contentEdit.getText().toString();
        if (StringUtils.isEmpty(content)) {
            ToastUtils.show(R.string.fill_some_content);
            return;
        }
        final String place = placeView.getText().toString();
        if (StringUtils.isEmpty(place)) {
            ToastUtils.show(R.string.address_forget_fill);
            return;
        }
        // The limit counts Java chars, so a 21-character place is rejected and a 20-character one
        // passes.
        if (TextChecker.hasInvalidChars(place) || place.length() > 20) {
            ToastUtils.show(R.string.address_length_less_20);
            return;
        }
        if (rideDate == null) {
            ToastUtils.show(R.string.time_forget_fill);
            return;
        }
        // Disables the button while the request runs to block repeat taps. Both the success path
        // (finished) and the failure path turn it back on.
        view.setClickable(false);
        final LoadingDialog loading = LoadingDialog.show(this, getString(R.string.waiting_on_pls));
        loading.show();
        tweetRecord.setCity(city);
        tweetRecord.setContent(content);
        tweetRecord.setStartTime(rideDate.getTime());
        tweetRecord.setPlace(place);
        tweetRecord.setCreatorId(UserSession.getInstance().getUserId());
        // parseInt needs the views to hold integer text; any other text throws
        // NumberFormatException before the request is sent.
        tweetRecord.setChannel(Integer.parseInt(channelView.getText().toString()));
        tweetRecord.setPrivateTone(Integer.parseInt(privateToneView.getText().toString()));
        TweetRepository tweetRepository = new TweetRepository();
        MobclickAgent.onEvent(this.context, "circle_activity_create");
        List<TweetImageModel> imagePaths = imageLayout.getImagePaths();
        // Sorts descending by type, so an image with a higher type comes first. The route image
        // added with type 1 therefore goes ahead of images with a lower type.
        Collections.sort(imagePaths, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByType((TweetImageModel) o1, (TweetImageModel) o2);
            }

            public int compareByType(TweetImageModel info1, TweetImageModel info2) {
                // Subtraction is safe here only while type values stay small enough not to
                // overflow int.
                return info2.type - info1.type;
            }
        });
        tweetRepository.publish(this.tweetRecord, imagePaths,
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object model) {
                        PublishActivity.this.finished(view, loading);
                    }

                    @Override
                    public void onFailure(String message) {
                        view.setClickable(true);
                        loading.cancel();
                        Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Runs on a successful publish. In share mode it also posts ShareSuccessEvent on the default
     * EventBus for any subscribers. The caller then gets result code 1.
     */
    private void finished(View view, LoadingDialog loading) {
        view.setClickable(true);
        loading.cancel();
        if (fromSource == SHARE_FROM) {
            ToastUtils.show(R.string.share_success);
            EventBus.getDefault().post(new AppEvents.ShareSuccessEvent());
        } else {
            ToastUtils.show(R.string.publish_success);
        }
        setResult(1);
        finish();
    }


    /**
     * In share mode the city comes from the geocoded ride, so the selector is not opened.
     */
    public void onCityClick(View view) {
        if (fromSource == SHARE_FROM) {
            return;
        }
        startActivityForResult(new Intent(this, CitySelectorActivity.class), REQUEST_CITY);
    }

    public void onPlaceClick(View view) {
        if (fromSource == SHARE_FROM) {
            return;
        }
        String place = placeView.getText().toString();
        EditTextDialog.show(this, getString(R.string.place), place)
                .setListener(new EditTextDialog.EditTextDialogListener() {
                    @Override
                    public void onResult(int type, String place) {
                        // Only result type 1 writes the edited text back; any other type leaves
                        // the place unchanged.
                        if (type == 1) {
                            placeView.setText(place);
                        }
                    }
                });
    }

    public void onDateClick(View view) {
        if (fromSource == SHARE_FROM) {
            return;
        }
        // rideDate may be null here when no date has been chosen yet; it is passed on as is.
        DateTimePickerDialog.show(this, rideDate, new DateTimePickerDialog.DateSelectListener() {
            @Override
            public void onDateChanged(Date date) {
                rideDate = date;
                dateView.setText(DateUtils.format(date.getTime(), "MM-dd HH:mm"));
            }
        });
    }


    /**
     * Opens a dialog preset with the current channel and private tone parsed from the views. The
     * views are the only store of these values until publish reads them back.
     */
    public void onInterphoneClick(View view) {
        InterphoneDialog.show(this, Integer.parseInt(channelView.getText().toString()),
                Integer.parseInt(privateToneView.getText().toString()), new InterphoneDialog.InterphoneListener() {
                    @Override
                    public void onInterphoneChanged(int channel, int privateTone) {
                        channelView.setText("" + channel);
                        privateToneView.setText("" + privateTone);
                    }
                });
    }

    @Override
    public void onBackClick(View view) {
        finish();
    }

    /**
     * Opens the route map for the attached route. The enable flags are added only outside share
     * mode, and the route image path is always passed, even when null.
     */
    public void onLineClick(View view) {
        Intent intent = new Intent(this, AMapActivity.class);
        if (fromSource != SHARE_FROM) {
            intent.putExtra("enable", true);
            intent.putExtra("enable_line", true);
        }
        intent.putExtra("ride_line_img", rideLineImage);
        if (!StringUtils.isEmpty(tweetRecord.getLocations())) {
            // The temp file may have been cleared since (RideDetailActivity clears it after a
            // save), so the attached route is written to it again.
            FileUtils.writeFile("temp_latlons", tweetRecord.getLocations());
            intent.putExtra("locations_file", "temp_latlons");
        }
        startActivityForResult(intent, REQUEST_LINE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageLayout.clearImages();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LINE) {
            if (resultCode == 1) {
                float distance = data.getFloatExtra("distance", 0);
                // A returned distance above 0 replaces the route data and route image. A distance
                // of 0 or less detaches the route, clearing locations, distance and the length
                // label.
                if (distance > 0) {
                    String locationsJson = FileUtils.readFile(data.getStringExtra("locations_file"));
                    rideLineImage = data.getStringExtra("ride_line_img");
                    tweetRecord.setLocations(locationsJson);
                    tweetRecord.setDistance(distance);
                    lengthView.setText(StringUtils.formatDistance(distance));
                    if (!StringUtils.isEmpty(rideLineImage)) {
                        // Removes whatever getFirstLocalImageUrl returns before adding the new
                        // route image, matching the same step in loadRideData.
                        String sharePhotoPath = imageLayout.getFirstLocalImageUrl();
                        if (sharePhotoPath != null) {
                            imageLayout.removeImage(sharePhotoPath);
                        }
                        TweetImageModel imageAttach = new TweetImageModel();
                        imageAttach.setUrl(rideLineImage);
                        imageAttach.type = 1;
                        imageLayout.addImage(imageAttach);
                    }
                } else {
                    String sharePhotoPath = imageLayout.getFirstLocalImageUrl();
                    if (sharePhotoPath != null) {
                        imageLayout.removeImage(sharePhotoPath);
                    }
                    tweetRecord.setLocations(null);
                    tweetRecord.setDistance(null);
                    lengthView.setText("");
                }
            }
        } else if (requestCode == REQUEST_PHOTO) {
            if (resultCode == 1) {
                // The picked or captured photo is added with its type left as TweetImageModel sets
                // it, so it sorts after higher types when publishing.
                String path = data.getStringExtra("filepath");
                TweetImageModel imageAttach = new TweetImageModel();
                imageAttach.setUrl(path);
                imageLayout.addImage(imageAttach);
            }
        } else if (requestCode == REQUEST_CITY) {
            if (resultCode == 1) {
                String city = data.getStringExtra("city");
                cityView.setText(city);
            }
        }
    }


    @Override
    public void onAddClick() {
        ConfirmDialog.show(this, getString(R.string.choose_from_xiangce), getString(R.string.take_a_picture))
                .setChoiceListener(new ConfirmDialog.ChoiceListener() {
            @Override
            public void onChoice(int choice) {
                Intent i = new Intent(MainApplication.getAppContext(), ChangeImageActivity.class);
                // Choice 0 (the first button, from the album) sends REQUEST_CODE 2 and choice 1
                // (take a picture) sends 1. Any other choice sends no REQUEST_CODE.
                switch (choice) {
                    case 0:
                        i.putExtra("REQUEST_CODE", 2);
                        break;
                    case 1:
                        i.putExtra("REQUEST_CODE", 1);
                        break;
                }
                i.putExtra("iscrop", false);  // 是否裁剪
                i.putExtra("imagetype", 2);
                // The current time in milliseconds names the file, so each pick normally gets a
                // new file name.
                i.putExtra("filename", Long.toString(System.currentTimeMillis()));
                startActivityForResult(i, REQUEST_PHOTO);
            }
        });
    }

    @Override
    public void onImageRemove(String path) {
        imageLayout.removeImage(path);
    }

    @Override
    public void onImageClick(String path) {
        Intent i = new Intent(MainApplication.getAppContext(),
                PreviewImageActivity.class);
        // Passes the full image list plus the tapped path, so the preview can show every image
        // starting from the tapped one.
        i.putExtra("urls", imageLayout.getImagePathsStr());
        i.putExtra("url", path);
        startActivity(i);
    }


}
