/*
 * Tests PhotoPicker under Robolectric with native graphics, so that compressing, decoding and
 * reading Bitmap pixels behave as on a device. Each test starts from a new Activity, which
 * UnityPlayer.currentActivity points at, and from a picker started for the game object "Photo".
 * The pick helper starts the gallery request and returns its intent. receiveResult then feeds the
 * gallery's answer back to the picker, and each test reads the outcome from UnityPlayer.lastCall.
 */
package com.valroto.photo_picker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerTest {
    private Activity activity;

    @Before
    public void startPicker() {
        // setup() takes the activity through to resumed, so the fragment that start adds can
        // attach to a live activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // lastCall is static and would carry over from an earlier test, so it is cleared here;
        // resultForAnotherRequestIsIgnored depends on it being null.
        UnityPlayer.lastCall = null;
        PhotoPicker.start("Photo");
        // Fragment transactions run on the main looper, and idling it makes the pending add happen
        // before any test looks the picker up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent pick(float width, float height) {
        PhotoPicker.instance.SendIntentPhotoPicker(width, height);
        // peek leaves the request queued, so receiveResult can still find the request code that
        // was started with this intent and deliver the answer to it.
        return shadowOf(activity).peekNextStartedActivityForResult().intent;
    }

    @Test
    public void startAddsARetainedPickerAndStopRemovesIt() {
        PhotoPicker picker = (PhotoPicker) activity.getFragmentManager().findFragmentByTag("PhotoPickerFragment");
        assertSame(PhotoPicker.instance, picker);
        // A retained fragment survives the activity being recreated, so the static instance keeps
        // pointing at a live picker.
        assertTrue(picker.getRetainInstance());

        PhotoPicker.stop();
        // The removal is queued on the main looper like the add was, so the looper is idled before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("PhotoPickerFragment"));
    }

    @Test
    public void sendIntentPhotoPickerOpensTheGallery() {
        // 200.9f shows that the width is truncated into the int widthPreview (200) rather than
        // rounded to 201; 100 is the request code the result has to carry.
        PhotoPicker.instance.SendIntentPhotoPicker(200.9f, 100f);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        assertEquals(100, started.requestCode);
        assertEquals(200, PhotoPicker.widthPreview);
    }

    @Test
    public void pickedPhotoIsCroppedAboutItsCentreScaledAndSaved() throws IOException {
        // 400x400 with a green band across the middle half of the rows: a preview twice as wide
        // as high keeps rows 100 to 300, the band alone.
        Bitmap rows = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // The red outside the bands makes any pixel taken from outside the crop fail the
        // every-pixel check in assertDelivered.
        rows.eraseColor(Color.RED);
        for (int y = 100; y < 300; y++) for (int x = 0; x < 400; x++) rows.setPixel(x, y, Color.GREEN);
        // The 400x200 crop is halved to 200x100.
        assertDelivered(rows, 200, 100, Color.GREEN);

        // 400x800 with a blue band down the middle half of the columns: a preview 1x4 keeps it alone.
        Bitmap columns = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        columns.eraseColor(Color.RED);
        for (int y = 0; y < 800; y++) for (int x = 100; x < 300; x++) columns.setPixel(x, y, Color.BLUE);
        // The ratio 30/120 is 1:4, and on an 800-high picture that gives a crop 200 columns wide
        // (100 to 300), which is then scaled by 0.15 to 30x120.
        assertDelivered(columns, 30, 120, Color.BLUE);
    }

    private void assertDelivered(Bitmap picture, int width, int height, int band) throws IOException {
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // PNG is lossless and ignores the quality value, so the picker decodes exactly the
            // colours that were set.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick(width, height), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));

        // Every pick is expected to write the same file, res.png in the app's data directory, and
        // to send that path to LoadUserPhoto on "Photo".
        String path = new File(activity.getApplicationInfo().dataDir, "res.png").getPath();
        assertArrayEquals(new String[] {"Photo", "LoadUserPhoto", path}, UnityPlayer.lastCall);
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(width, saved.getWidth());
        assertEquals(height, saved.getHeight());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The colours must be equal exactly, so a single pixel blended with red, whether
                // at the crop's edge or by scaling, fails the test.
                assertEquals("pixel " + x + "," + y, band, saved.getPixel(x, y));
            }
        }
    }

    @Test
    public void cancelledPickSendsAnEmptyPath() {
        shadowOf(activity).receiveResult(pick(200, 100), Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[] {"Photo", "LoadUserPhoto", ""}, UnityPlayer.lastCall);
    }

    @Test
    public void pictureThatCannotBeDecodedSendsAnEmptyPath() throws IOException {
        File text = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(text)) {
            // The .png name does not make the bytes decodable, and a failed decode is expected to
            // send the same empty path as a cancel.
            out.write("not a picture".getBytes());
        }
        shadowOf(activity).receiveResult(pick(200, 100), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertArrayEquals(new String[] {"Photo", "LoadUserPhoto", ""}, UnityPlayer.lastCall);
    }

    @Test
    public void resultForAnotherRequestIsIgnored() {
        // 101 is not the picker's request code 100; the call goes straight to the picker with no
        // gallery started, so lastCall stays null from startPicker.
        PhotoPicker.instance.onActivityResult(101, Activity.RESULT_OK, new Intent());
        assertNull(UnityPlayer.lastCall);
    }
}
