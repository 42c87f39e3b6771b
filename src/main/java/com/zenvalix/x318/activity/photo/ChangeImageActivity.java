/*
 * Lets the user take a photo or pick one from the gallery, shows it in a zoomable preview with an
 * optional circular crop guide, and returns the resulting file path. readIntentExtras starts the
 * capture during onCreate. The result arrives in onActivityResult, which turns a rotated picture
 * upright before display, and the bottom bar then either retakes or confirms. imageFile is shared
 * state: it starts as the temp file the camera writes to and is replaced whenever a rotated or
 * cropped copy is saved, so confirm returns whichever file was saved last. Confirming also posts
 * an ImageChosenEvent unless the preview flag was set.
 */
package com.zenvalix.x318.activity.photo;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManager;

import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.BaseActivity;
import com.zenvalix.x318.utils.AppEvents;
import com.zenvalix.x318.utils.FileUtils;
import com.zenvalix.x318.utils.ImageUtils;
import com.zenvalix.x318.utils.LogUtils;
import com.zenvalix.x318.utils.StringUtils;
import com.zenvalix.x318.utils.ToastUtils;
import com.zenvalix.x318.widget.DimPanelBottomBar;
import com.zenvalix.x318.widget.ImageTouchListener;
import com.zenvalix.x318.widget.ZoomState;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class ChangeImageActivity extends BaseActivity {

    public static final String REQUEST_CODE_KEY = "REQUEST_CODE";
    public static final String IS_AVATAR_KEY = "isAvatar";
    public static final String FILE_PATH_KEY = "filepath";
    public static final String IMAGE_TYPE_KEY = "imagetype";
    public static final String FILE_NAME_KEY = "filename";
    public static final String IS_CROP_KEY = "iscrop";
    public static final String PREVIEW_KEY = "preview";
    /**
     * RESULT_CAMERA also serves as the retake button position and as the result code set on
     * confirm.
     */
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_GALLERY = 2;
    public static final int RESULT_CAMERA = 1;
    public static final int RESULT_GALLERY = 2;

    private SmartImageView previewImage;
    private int requestCode;
    private DimPanelBottomBar bottomBar;
    private View backgroundView;
    private View circleView;
    private File imageFile;
    private ZoomState zoomState;
    private ImageTouchListener touchListener;
    private boolean isAvatar;
    private boolean isPreview;
    private boolean isCrop;
    /**
     * Base name of the temp file; a non-empty filename extra replaces it.
     */
    private String fileName = "temp_img";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViews must run before readIntentExtras, which touches the circle, background and
        // preview views and starts the capture straight away.
        setupLayout();

        findViews();
        readIntentExtras();
        setupBottomBar();
    }

    /**
     * These steps are protected, so subclasses may override them; onCreate always calls them in
     * the same order.
     */
    protected void setupLayout() {
        setContentView(R.layout.activity_takepicture);
    }

    protected void findViews() {
        previewImage = (SmartImageView) findViewById(R.id.preview);
        bottomBar = (DimPanelBottomBar) findViewById(R.id.bottom_bar);
        backgroundView = findViewById(R.id.lay_background);
        circleView = findViewById(R.id.circle);
    }

    protected void readIntentExtras() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        // Defaults when extras are missing: camera request, avatar unless imagetype is 2, preview
        // false, crop true.
        requestCode = intent.getIntExtra(REQUEST_CODE_KEY, REQUEST_CAMERA);
        isAvatar = intent.getBooleanExtra(IS_AVATAR_KEY, intent.getIntExtra(IMAGE_TYPE_KEY, 1) != 2);
        isPreview = intent.getBooleanExtra(PREVIEW_KEY, false);
        isCrop = intent.getBooleanExtra(IS_CROP_KEY,true);
        // Without cropping, the circle guide is hidden and the background drawable is removed.
        if (!isCrop) {
            circleView.setVisibility(View.GONE);
            backgroundView.setBackground(null);
        }
        String name = intent.getStringExtra(FILE_NAME_KEY);
        if (!StringUtils.isEmpty(name)) {
            fileName = name;
        }

        // The view and the touch listener share one ZoomState, so gestures change what the view
        // draws; resetZoom clears it before each new image.
        zoomState = new ZoomState();
        previewImage.setZoomState(zoomState);
        touchListener = new ImageTouchListener();
        touchListener.setZoomState(zoomState);
        previewImage.setOnTouchListener(touchListener);

        // The camera writes into this file; with no filename extra it is temp_img.jpg in the temp
        // folder.
        imageFile = FileUtils.getFile(fileName + ".jpg", "temp");

        launchCapture();
    }

    protected void setupBottomBar() {
        bottomBar.setOnItemClickListener(new DimPanelBottomBar.ButtonClickListener() {

            @Override
            public void onItemClick(int position) {
                // Position 1 retakes and position 0 confirms; any other position is ignored.
                if (position == RESULT_CAMERA) {
                    onRetakeClick();
                } else if (position == 0) {
                    onConfirmClick();
                }
            }
        });
    }

    private void onRetakeClick() {
        // Retake reopens the camera, but after a gallery pick it closes the screen instead.
        switch (requestCode) {
            case REQUEST_CAMERA:
                launchCapture();
                break;
            case REQUEST_GALLERY:
                finish();
                break;
            default:
                break;
        }
        // Runs in both cases. For the camera it runs as soon as the capture intent is sent, before
        // the new photo is written.
        imageFile.delete();
    }

    private void onConfirmClick() {
        // When the crop yields no bitmap, imageFile stays the last captured or rotated file, and
        // that path is returned.
        cropAndSaveImage();

        Intent intent = new Intent();
        intent.putExtra(FILE_PATH_KEY, imageFile.getAbsolutePath());
        // The result code is RESULT_CAMERA even for gallery picks, and the path extra holds the
        // final file.
        setResult(RESULT_CAMERA, intent);
        if (!isPreview) {
            EventBus.getDefault().post(new AppEvents.ImageChosenEvent(imageFile.getAbsolutePath(), isAvatar));
        }

        finish();
    }

    private void launchCapture() {
        switch (requestCode) {
            case REQUEST_CAMERA:
                try {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // The authority is the package name plus a fixed suffix. If no FileProvider
                    // matches it, getUriForFile throws and the catch shows the
                    // need_open_your_camera toast, as it does for any other failure in this block.
                    Uri uriForFile = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()+".com.zenvalix.provider", imageFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
                    // The grant flags below cover only the intent's data and clip data, and before
                    // SDK 21 the platform doesn't put EXTRA_OUTPUT there itself.
                    intent.setClipData(ClipData.newRawUri("", uriForFile));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    startActivityForResult(intent, REQUEST_CAMERA);
                } catch (Exception e) {
                    ToastUtils.show(R.string.need_open_your_camera);
                }
                break;

            case REQUEST_GALLERY:
                Intent intent;
                // Below API 19 a generic image content picker is used; from 19 on, the pick comes
                // from the external image store.
                if (Build.VERSION.SDK_INT < 19) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                } else {
                    intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                }
                startActivityForResult(intent, REQUEST_GALLERY);
                break;

            default:
                break;
        }
    }

    private void cropAndSaveImage() {
        // isCrop is passed through, so the preview decides whether to cut the bitmap to the crop
        // area.
        Bitmap bitmap = previewImage.getCroppedBitmap(isCrop);
        if (bitmap == null) {
            return;
        }

        imageFile = ImageUtils.saveBitmap(bitmap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than OK, including backing out of the camera, cancels and closes the
        // whole screen.
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The zoom is reset before a new image is shown so that it doesn't carry over the old pan
        // and scale.
        resetZoom();
        switch (requestCode) {
            case REQUEST_CAMERA:
                try {
                    // The orientation is read from the photo file. A non-zero angle such as 90
                    // decodes the file, rotates it by 90 and saves a new file that replaces
                    // imageFile.
                    int degree = ImageUtils.readPictureDegree(imageFile.getAbsolutePath());
                    LogUtils.debug(degree + "");
                    if (degree != 0){
                        Bitmap source = ImageUtils.decodeFile(imageFile.getAbsolutePath());
                        Bitmap rotateBitmap = ImageUtils.rotateBitmap(source, degree);
                        imageFile = ImageUtils.saveBitmap(rotateBitmap);
                    }
                    showImageUri(Uri.fromFile(imageFile));
                } catch (Exception e) {
                    // On any error the picture isn't shown and the preview stays as it was.
                    e.printStackTrace();
                }
                break;

            case REQUEST_GALLERY:
                int degree = 0;
                String picturePath = null;
                try {
                    // If the URI can't be resolved to a path or its angle can't be read, degree
                    // stays 0 and the picked URI is shown as it is.
                    picturePath = ImageUtils.getPath(this, intent.getData());
                    degree = ImageUtils.readPictureDegree(picturePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A turned picture is turned upright into a new file, as a camera photo is.
                if (degree != 0) {
                    imageFile = ImageUtils.saveBitmap(ImageUtils.rotateBitmap(
                            ImageUtils.decodeFile(picturePath), degree));
                    showImageUri(Uri.fromFile(imageFile));
                } else {
                    handleIntentResult(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null result intent leaves the preview unchanged.
     */
    private void handleIntentResult(Intent intent) {
        if (intent == null) {
            return;
        }

        Uri uri = intent.getData();
        setPreviewUri(uri);
    }

    private void showImageUri(Uri imageUri) {
        if (imageUri == null) {
            return;
        }

        setPreviewUri(imageUri);
    }

    private void setPreviewUri(Uri uri) {
        previewImage.setImageUri(uri);
    }

    private void resetZoom() {
        zoomState.reset();
    }
}
