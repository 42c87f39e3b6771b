package com.zenvalix.x318.activity.person;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenvalix.x318.BackendTest;
import com.zenvalix.x318.R;
import com.zenvalix.x318.Screens;
import com.zenvalix.x318.dao.User;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.Map;

/** Base of the person area's tests: a signed-in user on the "me" page, reached as the user does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PersonTest extends BackendTest {
    protected static final String PHONE = "13700000004";
    protected User me;

    /**
     * FileProvider keeps each authority's folders for the whole process, while Robolectric gives
     * every test new ones: the kept folders are forgotten around each test.
     */
    @Before
    @After
    public void forgetFileProviderFolders() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Signs in and opens the "me" page from the main screen's device tab. */
    protected Activity myPage() {
        me = loginAs(PHONE);
        Activity main = Screens.next(Screens.launch());
        main.findViewById(R.id.view_left).performClick();
        return Screens.next(main);
    }

    /** Taps the view that shows text, or the row it sits in when the row takes the tap. */
    protected static void tap(View root, String text) {
        for (TextView view : Screens.views(root, TextView.class)) {
            if (text.equals(view.getText().toString())) {
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no view shows \"" + text + "\"");
    }

    /** Whether a view under root shows text. */
    protected static boolean shows(View root, String text) {
        for (TextView view : Screens.views(root, TextView.class)) {
            if (text.equals(view.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** Taps the entry that shows text and resumes the screen it starts. */
    protected static Activity open(Activity from, String text) {
        tap(root(from), text);
        return Screens.next(from);
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void awaitToast(String text) {
        assertTrue(text, Screens.await(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** A one-colour PNG the server keeps, as its URL. */
    protected String serverImage(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        JsonObject image = new JsonObject();
        image.addProperty("name", "a.png");
        image.addProperty("data", Base64.getEncoder().encodeToString(png.toByteArray()));
        return server.saveImage(image);
    }

    /** The text of the QR code a bitmap shows. */
    protected static String readQr(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
