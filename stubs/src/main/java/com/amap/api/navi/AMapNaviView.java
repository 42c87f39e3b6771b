// Stand-in for the AMap navi SDK (com.amap.api.navi): the navigation view. No map renderer: it
// draws AMapNavi's route fitted to the view with the current position, a banner with the last
// guidance text and the distance and time left, and an exit button that reports onNaviCancel.
// The host forwards onCreate/onResume/onPause/onDestroy; onNaviViewLoaded fires once the view is
// created and laid out.
package com.amap.api.navi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;

import java.util.List;
import java.util.Locale;

/**
 * Draws the route and position itself from AMapNavi's accessors whenever the observer registered
 * in onCreate fires, unlike the SDK's view, which shows them on a live map.
 */
public class AMapNaviView extends FrameLayout {
    private AMapNaviViewListener listener;
    private AMapNavi navi;
    private boolean created;
    private boolean loaded;
    private boolean destroyed;

    private final TextView banner;
    private final Runnable observer = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    public AMapNaviView(Context context) {
        this(context, null);
    }

    public AMapNaviView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AMapNaviView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xE8));
        int pad = dp(12);

        banner = new TextView(context);
        banner.setBackgroundColor(Color.rgb(0x24, 0x2F, 0x3E));
        banner.setTextColor(Color.WHITE);
        banner.setTextSize(18);
        banner.setPadding(pad, pad, pad, pad);
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        TextView exit = new TextView(context);
        exit.setText("退出");
        exit.setTextSize(16);
        exit.setTextColor(Color.rgb(0x24, 0x2F, 0x3E));
        exit.setBackgroundColor(Color.WHITE);
        exit.setPadding(pad * 2, pad, pad * 2, pad);
        LayoutParams exitParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        exitParams.setMargins(pad, pad, pad, pad);
        addView(exit, exitParams);
        exit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNaviCancel();
                }
            }
        });
    }

    public void setAMapNaviViewListener(AMapNaviViewListener listener) {
        this.listener = listener;
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        destroyed = false;
        navi = AMapNavi.getInstance(getContext());
        navi.addViewObserver(observer);
        refresh();
        maybeLoaded();
    }

    /**
     * onResume and onPause do nothing in this stub, while the SDK's view resumes and pauses its
     * map rendering with them.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
        if (navi != null) {
            navi.removeViewObserver(observer);
            navi = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        maybeLoaded();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (navi == null || destroyed) {
            return;
        }
        List<NaviLatLng> points = navi.routePoints();
        NaviLatLng here = navi.currentPosition();
        if (points.isEmpty()) {
            return;
        }
        // fit the route (and the position) into the area below the banner, keeping proportions
        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        for (NaviLatLng p : points) {
            minLat = Math.min(minLat, p.getLatitude());
            maxLat = Math.max(maxLat, p.getLatitude());
            minLon = Math.min(minLon, p.getLongitude());
            maxLon = Math.max(maxLon, p.getLongitude());
        }
        if (here != null) {
            minLat = Math.min(minLat, here.getLatitude());
            maxLat = Math.max(maxLat, here.getLatitude());
            minLon = Math.min(minLon, here.getLongitude());
            maxLon = Math.max(maxLon, here.getLongitude());
        }
        double cosLat = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        double spanX = Math.max((maxLon - minLon) * cosLat, 1e-6);
        double spanY = Math.max(maxLat - minLat, 1e-6);
        float margin = dp(32);
        float top = banner.getHeight() + margin;
        float availW = Math.max(1, getWidth() - 2 * margin);
        float availH = Math.max(1, getHeight() - top - margin - dp(48));
        double scale = Math.min(availW / spanX, availH / spanY);
        double offX = margin + (availW - spanX * scale) / 2;
        double offY = top + (availH - spanY * scale) / 2;

        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            float x = (float) (offX + (points.get(i).getLongitude() - minLon) * cosLat * scale);
            float y = (float) (offY + (maxLat - points.get(i).getLatitude()) * scale);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dp(6));
        paint.setColor(Color.rgb(0x2E, 0xB8, 0x5C));
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < points.size(); i++) {
            float x = (float) (offX + (points.get(i).getLongitude() - minLon) * cosLat * scale);
            float y = (float) (offY + (maxLat - points.get(i).getLatitude()) * scale);
            paint.setColor(i == 0 ? Color.rgb(0x2E, 0xB8, 0x5C)
                    : i == points.size() - 1 ? Color.rgb(0xE8, 0x3F, 0x3F) : Color.rgb(0xF5, 0xA6, 0x23));
            canvas.drawCircle(x, y, dp(5), paint);
        }
        if (here != null) {
            float x = (float) (offX + (here.getLongitude() - minLon) * cosLat * scale);
            float y = (float) (offY + (maxLat - here.getLatitude()) * scale);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, dp(9), paint);
            paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
            canvas.drawCircle(x, y, dp(7), paint);
        }
    }

    private void refresh() {
        if (navi == null) {
            return;
        }
        StringBuilder text = new StringBuilder(navi.lastText());
        NaviInfo info = navi.lastInfo();
        if (info != null) {
            if (text.length() > 0) {
                text.append('\n');
            }
            int metres = info.getPathRetainDistance();
            String distance = metres >= 1000 ? String.format(Locale.CHINA, "%.1f公里", metres / 1000.0) : metres + "米";
            text.append("剩余").append(distance).append(' ').append((info.getPathRetainTime() + 59) / 60).append("分钟");
        }
        banner.setText(text);
        invalidate();
    }

    private void maybeLoaded() {
        if (loaded || !created || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        loaded = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onNaviViewLoaded();
                }
            }
        });
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
