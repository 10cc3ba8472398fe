/*
 * Lets a Unity game pick one gallery image, crop it to a preview's aspect ratio, scale it to the
 * preview size and save it as a PNG in the app's data directory. start adds a retained fragment
 * with no view, bound to the game object that will receive the result, and SendIntentPhotoPicker
 * must then be called on that instance to set the size and open the picker. onActivityResult
 * decodes, crops, scales and saves the image, then calls LoadUserPhoto on that object with the
 * saved path. On cancel or an IOException it sends an empty string instead.
 */
package com.valroto.photo_picker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoPicker extends Fragment {
    public static final String TAG = "PhotoPickerFragment";
    private static final String CALLBACK_METHOD_NAME = "LoadUserPhoto";
    private static final String GAME_FOLDER = "AnimeFacePhotoEditor";
    /**
     * Request code that onActivityResult checks to recognise the picker's reply.
     */
    static final int GALLERY_REQUEST = 100;
    String gameObjectName;
    /**
     * Preview size in pixels, set when the picker opens and read when its result arrives; static,
     * so shared by all instances.
     */
    static int widthPreview, heightPreview;
    /**
     * Last fragment created by start; stop removes this one.
     */
    public static PhotoPicker instance;

    public static  void start(String gameObjectName) {
    	instance = new PhotoPicker();
        instance.gameObjectName = gameObjectName;
        // commit schedules the add, so the fragment attaches shortly after, not during this call.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
    }

	public static void stop() {
		UnityPlayer.currentActivity.getFragmentManager().beginTransaction().remove(instance).commit();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and gameObjectName across activity recreation while the picker is
        // open.
        setRetainInstance(true);
    }

	public void SendIntentPhotoPicker(float width, float height) {
		// Casting truncates, so 199.9 becomes 199.
		widthPreview = (int)width;
		heightPreview = (int)height;

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, GALLERY_REQUEST);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GALLERY_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                	BitmapFactory.Options BFO = new BitmapFactory.Options();
                	// Halves each dimension while decoding, using a quarter of the memory.
                	BFO.inSampleSize=2;
                    Bitmap bitmap;
                    try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData())) {
                        bitmap = BitmapFactory.decodeStream(in, null, BFO);
                    }
                    // decodeStream gives null for undecodable data; throwing sends the
                    // empty-string reply.
                    if (bitmap == null) throw new IOException("Cannot decode " + data.getData());
                    
                    // kw > kh means the image is too tall for the preview, so rows are trimmed;
                    // otherwise columns are.
                    float kw = (float)widthPreview/bitmap.getWidth();
                    float kh = (float)heightPreview/bitmap.getHeight();
                    
                    // crop the picture to the aspect ratio of the preview
                    if (kw > kh)
                    {
                    	// Preview 200x100, bitmap 400x400: kw 0.5, kh 0.25, diff 200, so rows 100
                    	// to 299 remain, 400x200.
                    	float diff = (kw - kh) * bitmap.getHeight() / kw;
                    	bitmap = Bitmap.createBitmap(bitmap, 0, (int)(diff/2), bitmap.getWidth(), bitmap.getHeight() - (int)diff);
                    	                	
                    }
                    else
                    {
                    	// Preview 100x200, bitmap 400x400: kh 0.5, kw 0.25, diff 200, so columns
                    	// 100 to 299 remain, 200x400.
                    	float diff = (kh - kw) * bitmap.getWidth() / kh;
                    	bitmap = Bitmap.createBitmap(bitmap, (int)(diff/2), 0, bitmap.getWidth() - (int)diff, bitmap.getHeight());
                    }
                    
                    // Aspect ratios now match, so scaling barely distorts; false picks unfiltered
                    // scaling.
                    bitmap = Bitmap.createScaledBitmap(bitmap, widthPreview, heightPreview, false); 

                    if (!SaveBitmap(bitmap)) throw new IOException("Cannot save the picture");
                    
                } catch (IOException e) {
                    e.printStackTrace();
                    // An empty string tells the game object the pick failed.
                    SendUnityMessage(CALLBACK_METHOD_NAME, "");
                    return;
                }

                // getOutputMediaFile builds the same path SaveBitmap wrote to.
                SendUnityMessage(CALLBACK_METHOD_NAME, Uri.fromFile(getOutputMediaFile()).getPath());
            }
            else
            {
            	SendUnityMessage(CALLBACK_METHOD_NAME, "");
            }
        }
    }

    /**
     * Returns whether PNG compression succeeded; any exception yields false. An existing file is
     * overwritten.
     */
    private boolean SaveBitmap(Bitmap b) {
        File pic = getOutputMediaFile();
        try {
            // make sure the directory we plan to store the image in exists
            if (!pic.getParentFile().exists()  ){
            	pic.getParentFile().mkdirs();
            }
            pic.createNewFile();
            FileOutputStream fos = new FileOutputStream(pic);
            boolean saved = b.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.close();
            return saved;
        } catch (Exception e) {
            return false;
        } 
    }

    /**
     * Always dataDir/res.png, so each pick replaces the last; returns null if the directory cannot
     * be created.
     */
    public File getOutputMediaFile() {
    	String file_name="res";
        PackageManager m = getActivity().getPackageManager();
        String s = getActivity().getPackageName();
        try {
            PackageInfo p = m.getPackageInfo(s, 0);
            s = p.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure s stays the package name, used below as a relative path.
            Log.w("yourtag", "Error Package name not found ", e);
        }

        File mediaStorageDir = new File(s);
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        return new File(mediaStorageDir
                .getPath()
                + File.separator
                + file_name + ".png");
    }

    void SendUnityMessage(String methodName, String parameter)
    {
    	UnityPlayer.UnitySendMessage(gameObjectName, methodName, parameter);
    }
}
