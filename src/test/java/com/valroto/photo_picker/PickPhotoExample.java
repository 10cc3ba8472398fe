/*
 * Runs PhotoPicker once from start to finish for a run by hand: it starts the picker for
 * "PhotoReceiver", makes a gallery request sized by the width and height properties, answers it
 * from the photo property, then stops the picker. It reads the result path from
 * UnityPlayer.lastCall and, when the path is not empty, prints the size of the saved picture.
 */
package com.valroto.photo_picker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Plays the Unity game's part, which loads the plug-in, under Robolectric. Not one of the tests:
 * run it with
 * mvn -q test -Dtest=PickPhotoExample -Dphoto=picture.png -Dwidth=200 -Dheight=100
 * Without -Dphoto the gallery answers that the pick was cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickPhotoExample {
    @Test
    public void pickPhoto() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        PhotoPicker.start("PhotoReceiver");
        shadowOf(Looper.getMainLooper()).idle();

        // Float.parseFloat throws NullPointerException when -Dwidth or -Dheight is missing, so
        // both are required even though -Dphoto is not.
        PhotoPicker.instance.SendIntentPhotoPicker(
                Float.parseFloat(System.getProperty("width")), Float.parseFloat(System.getProperty("height")));

        // The gallery's answer.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        String photo = System.getProperty("photo");
        if (photo == null) {
            // With no photo, the gallery answers RESULT_CANCELED with no data, which the picker
            // reports as an empty path.
            shadowOf(activity).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(photo))));
        }

        // The stand-in for Unity's player has printed what LoadUserPhoto received.
        String path = UnityPlayer.lastCall[2];
        // An empty path means the pick was cancelled or the picture could not be decoded;
        // otherwise the saved file is decoded again to report the size that was actually written.
        if (!path.isEmpty()) {
            Bitmap picture = BitmapFactory.decodeFile(path);
            System.out.println("picture: " + picture.getWidth() + "x" + picture.getHeight());
        }

        // stop queues the fragment's removal on the main looper, so the looper is idled to carry
        // it out before the run ends.
        PhotoPicker.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
