/*
 * Form that names and annotates a road-book record and saves it. The intent supplies the
 * LineRecord, an optional cover image, and JSON lists of info points and images. The record's
 * createTime becomes recordId, and a nonzero value means editing. A new record runs saveRecord,
 * then saveInfoList, then saveSlopeAndAltitude, then updateRecord with a null image, which shows a
 * toast, posts FinishEvent and finishes. An edit calls updateRecord directly; with a cover image
 * it continues through the slope step as well. loadingDialog is shared across each chain, and
 * isNew selects the toast wording.
 */
package com.zenvalix.x318.activity.roadbook;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.data.LineRecordRepository;
import com.zenvalix.x318.data.ResultCallback;
import com.zenvalix.x318.dao.LineRecord;
import com.zenvalix.x318.model.LineLocationModel;
import com.zenvalix.x318.model.LineRecordInfoModel;
import com.zenvalix.x318.model.TweetImageModel;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.JsonUtils;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.AltitudeCalculator;
import com.zenvalix.x318.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 保存路书界面
 */
public class SaveRoadBookActivity extends BaseActivity implements View.OnClickListener {

    private EditText titleEdit;
    private EditText noteEdit;
    private TextView saveButton;
    private TextView titleText;

    private TweetImageModel tweetImage;
    private LineRecord lineRecord;
    /**
     * 0 marks a new record, and any other value an edit.
     */
    private Long recordId;

    private List<LineRecordInfoModel> infoList = new ArrayList<>();
    private String infoListJson = "";

    private List<TweetImageModel> imageList = new ArrayList<>();
    private String imagePathsJson = "";

    /**
     * Set only on the save path, and read in updateRecord to pick the save or update messages.
     */
    boolean isNew = false;
    LoadingDialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_road_book);
        loadFromIntent();
        initViews();
    }

    private void loadFromIntent() {
        if (getIntent() != null) {

            lineRecord = getIntent().getParcelableExtra("key_line_record");
            tweetImage = (TweetImageModel) getIntent().getSerializableExtra("key_tweet_image");

            infoListJson = getIntent().getStringExtra("key_info_list");
            imagePathsJson = getIntent().getStringExtra("key_image_paths");

            // Lists are parsed only from non-empty extras; otherwise they stay empty.
            if (infoListJson != null && !infoListJson.equals("")) {
                infoList = new Gson().fromJson(infoListJson, new TypeToken<List<LineRecordInfoModel>>() {
                }.getType());
            }

            if (imagePathsJson != null && !imagePathsJson.equals("")) {
                imageList = new Gson().fromJson(imagePathsJson, new TypeToken<List<TweetImageModel>>() {
                }.getType());
            }

            // The intent must carry key_line_record, since its createTime is read here.
            recordId = lineRecord.getCreateTime();

        }
    }

    private void initViews() {
        titleEdit = findViewById(R.id.et_title);
        noteEdit = findViewById(R.id.edit_note);
        saveButton = findViewById(R.id.tv_save);
        titleText = findViewById(R.id.txt_title);

        saveButton.setOnClickListener(this);

        if (lineRecord != null) {
            if (lineRecord.getDescription() != null) {
                titleEdit.setText(lineRecord.getDescription());
                // Places the cursor after the prefilled text.
                titleEdit.setSelection(lineRecord.getDescription().length());
            }

            if (lineRecord.getRemark() != null) {
                noteEdit.setText(lineRecord.getRemark());
                noteEdit.setSelection(lineRecord.getRemark().length());
            }
        }

        if (recordId != 0) {
            titleText.setText(R.string.edit_road_book);
        } else {
            titleText.setText(R.string.save_road_book);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:
                // Only an exactly empty title is rejected, so a title of spaces passes.
                if (!titleEdit.getText().toString().equals("")) {
                    lineRecord.setDescription(titleEdit.getText().toString());
                    lineRecord.setRemark(noteEdit.getText().toString());

                    if (recordId != 0) {
                        // 更新
                        loadingDialog = LoadingDialog.show(this, getString(R.string.loading));
                        updateRecord(lineRecord, tweetImage);
                    } else {
                        isNew = true;
                        saveRecord(lineRecord, tweetImage);
                    }

                } else {
                    ToastUtils.show("标题不能为空");
                }
                break;
        }
    }

    /**
     * The dialog shown here is dismissed by a failure callback, an empty answer or updateRecord.
     */
    private void saveRecord(LineRecord lineRecord, TweetImageModel image) {

        LineRecordRepository lineRecordRepository = new LineRecordRepository();

        loadingDialog = LoadingDialog.show(this, getString(R.string.loading));
        lineRecordRepository.saveRecord(lineRecord, image, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    // The created record's createTime is the id for every later step in the chain.
                    LineRecord newLineRecord = (LineRecord) data;
                    // 保存路书信息集合
                    saveInfoList(newLineRecord.getCreateTime(), infoListJson, imageList);
                } else {
                    ToastUtils.show(R.string.save_road_fail_data_empty);
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(String errMsg) {
                ToastUtils.show(getString(R.string.save_book_fail) + errMsg);
                loadingDialog.dismiss();
            }
        });
    }

    private void saveInfoList(final long id, final String infoList, final List<TweetImageModel> imageList) {

        LineRecordRepository lineRecordRepository = new LineRecordRepository();
        lineRecordRepository.updateInfoList(id, infoList, imageList, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                // data is the saved info list. It is written into the LineLocationModel JSON kept
                // in the local record's name, and the record is persisted before the slope step
                // starts.
                LineRecordRepository repository = new LineRecordRepository();
                LineRecord record = repository.getLocalRecord(id);
                LineLocationModel lineLocation = JsonUtils.fromJson(record.getName(), LineLocationModel.class);
                lineLocation.setInfoList((List<LineRecordInfoModel>) data);
                record.setName(JsonUtils.toJson(lineLocation));
                record.update();
                saveSlopeAndAltitude(id);
            }

            @Override
            public void onFailure(String errorMsg) {
                LogUtils.log(errorMsg);
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Serves both edits and the final step of the save chain, where image is null.
     */
    private void updateRecord(LineRecord lineRecord, TweetImageModel image) {
        LineRecordRepository lineRecordRepository = new LineRecordRepository();
        lineRecordRepository.updateRecord(lineRecord, image, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    // With a null image the chain ends. An edit with a cover image goes on to
                    // saveSlopeAndAltitude, which calls back here with a null image, so it runs:
                    // updateRecord(record, img), then the slope step, then updateRecord(record,
                    // null), then the update toast and finish.
                    if (image == null) {
                        if (isNew) {
                            ToastUtils.show(R.string.road_book_save_success);
                        } else {
                            ToastUtils.show(R.string.road_book_update_success);
                        }
                        EventBus.getDefault().post(new AppEvents.FinishEvent());
                        finish();
                    } else {
                        saveSlopeAndAltitude(lineRecord.getCreateTime());
                    }
                } else {
                    if (isNew) {
                        ToastUtils.show(R.string.save_book_fail);
                    } else {
                        ToastUtils.show(R.string.update_book_fail);
                    }
                }
                // Runs after every success answer, whichever branch was taken.
                loadingDialog.dismiss();
            }

            @Override
            public void onFailure(String errMsg) {
                ToastUtils.show(getString(R.string.update_book_fail) + errMsg);
                loadingDialog.dismiss();
            }
        });
    }

    private void saveSlopeAndAltitude(final long id) {
        LineRecordRepository lineRecordRepository = new LineRecordRepository();
        // Requests the elevation list for the record with this id.
        lineRecordRepository.fetchAltitude(id, 0L, "", new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                List elevations = (List) data;
                // Uses the distance of this activity's lineRecord field, not the record reloaded
                // below.
                AltitudeCalculator.calculateSlope(lineRecord.getDistance().floatValue(), elevations, new AltitudeCalculator.SlopeCallback() {
                    @Override
                    public void onSlopeCalculated(double avg_slope, float total_ascent, double max_altitute) {
                        LineRecordRepository repository = new LineRecordRepository();
                        LineRecord record = repository.getLocalRecord(id);
                        LineLocationModel lineLocationModel = JsonUtils.fromJson(record.getName(), LineLocationModel.class);
                        // Stores the slope as a float and the maximum altitude truncated to int,
                        // so 1234.9 becomes 1234.
                        lineLocationModel.setAvgSlope((float) avg_slope);
                        lineLocationModel.setSlopeAltitudeHeigt(total_ascent);
                        lineLocationModel.setMaxAltitude((int) max_altitute);
                        record.setName(JsonUtils.toJson(lineLocationModel));
                        record.update();
                        // Persists the record again with a null image, which ends the chain with
                        // the success toast and finish.
                        updateRecord(record, null);
                    }
                });
            }

            @Override
            public void onFailure(String err) {
                // An altitude failure still counts as saved: the success toast, FinishEvent and
                // finish run without slope values.
                ToastUtils.show(R.string.road_book_save_success);
                EventBus.getDefault().post(new AppEvents.FinishEvent());
                finish();
            }
        });
    }

}
