/*
 * Drives the plug-in's photo flow from end to end: a photo is taken through the camera, cropped
 * into a big and a small JPEG, recompressed under byte limits, and then replaced by one picked
 * from the gallery. Each step calls a static PhotoAndroid entry, and where an activity takes part,
 * answer plays the plug-in's photo activity against the other app and routes its result back to
 * the game activity. The Unity messages are read by index from unity(), so each index assumes
 * every earlier call has added exactly one line.
 */
package com.norlarel.unityplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.norlarel.example.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG encoding, whose size follows the quality
public class PhotoTest extends PluginTest {

    /**
     * Fills the image with seeded noise, so each run yields the same pixels and the JPEG size
     * clearly drops when the quality is lowered; 800x600 takes 480000 random ARGB ints, one per
     * pixel.
     */
    private static void writeJpeg(File file, int width, int height) throws Exception {
        // The camera's output folder or the cache folder may not exist yet; if mkdirs fails, the
        // FileOutputStream below throws instead.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(new Random(1).ints(width * height).toArray(), width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Runs the plug-in's photo activity against the other app, and hands its result to the game activity. */
    private void answer(NorlarelGameMainActivity activity, Class<? extends Activity> photoActivity, int resultCode,
            Intent data, File picture) throws Exception {
        // Popping the game's next started-for-result intent consumes it, so the next answer call
        // sees only the activity started after this one.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(photoActivity.getName(), started.intent.getComponent().getClassName());
        // setup runs create, start and resume, during which the photo activity is expected to
        // start the camera or gallery intent read on the next line.
        Activity plugin = Robolectric.buildActivity(photoActivity, started.intent).setup().get();
        ShadowActivity.IntentForResult other = shadowOf(plugin).getNextStartedActivityForResult();
        // Only whether picture is null matters here; the JPEG goes to the EXTRA_OUTPUT Uri that
        // the plug-in put in the camera intent, as a camera app would write it.
        if (picture != null) {
            writeJpeg(new File(((Uri) other.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 800, 600);
        }
        shadowOf(plugin).receiveResult(other.intent, resultCode, data);
        assertTrue(plugin.isFinishing());
        // Forwards the plug-in's own result code and intent to the game, which is what Android
        // does once the finishing activity returns.
        shadowOf(activity).receiveResult(started.intent, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
        // Lets anything the game posted while handling the result run before the caller checks the
        // Unity lines.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photosAreTakenPickedAndCropped() throws Exception {
        // Registers a content provider under the media store's authority, so media store calls
        // made during the flow reach something.
        Robolectric.setupContentProvider(Host.MediaScanner.class, MediaStore.AUTHORITY);
        NorlarelGameMainActivity activity = startGame(new Intent(Intent.ACTION_MAIN));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // "Photo" is the Unity object that prefixes every message checked below.
        PhotoAndroid.InitPhotoAndroid(activity, "Photo");
        String files = activity.getFilesDir().getAbsolutePath() + "/";

        PhotoAndroid.TakePhoto(32, 128, 0, 512, 384, 0);
        assertEquals("Photo OnPhotoFailed size format error", unity().get(0));

        PhotoAndroid.TakePhoto(128, 96, 0, 512, 384, 0);
        answer(activity, TakePhotoActivity.class, Activity.RESULT_CANCELED, null, null);
        assertEquals("Photo OnPhotoFailed cancel", unity().get(1));

        PhotoAndroid.TakePhoto(128, 96, 0, 512, 384, 0);
        answer(activity, TakePhotoActivity.class, Activity.RESULT_OK, null, new File("camera"));
        assertEquals("Photo OnPhotoSuccess " + files + "_temp_photo.jpg", unity().get(2));
        assertEquals(800, BitmapFactory.decodeFile(files + "_temp_photo.jpg").getWidth());

        // The 600x600 square crop of the 800x600 photo still comes out at the configured 512x384
        // and 128x96, as the checks below show; the message lists the small path, then the big
        // one.
        PhotoAndroid.CropPhoto(0, 0, 600, 600);
        assertEquals("Photo OnCropSuccess " + files + "small_temp_photo.jpg," + files + "big_temp_photo.jpg", unity().get(3));
        Bitmap big = BitmapFactory.decodeFile(files + "big_temp_photo.jpg");
        Bitmap small = BitmapFactory.decodeFile(files + "small_temp_photo.jpg");
        assertEquals(512, big.getWidth());
        assertEquals(384, big.getHeight());
        assertEquals(128, small.getWidth());
        assertEquals(96, small.getHeight());

        File bigFile = new File(files + "big_temp_photo.jpg"), smallFile = new File(files + "small_temp_photo.jpg");
        // The lengths written with 0 in both limit places serve as the baseline; each limit is
        // then half of it, e.g. a 40000-byte big file gives a 20000-byte limit.
        long bigAtFullQuality = bigFile.length(), smallAtFullQuality = smallFile.length();
        PhotoAndroid.SetPhotoSize(128, 96, (int) smallAtFullQuality / 2, 512, 384, (int) bigAtFullQuality / 2);
        PhotoAndroid.CropPhoto(0, 0, 600, 600);
        assertTrue(bigFile.length() + " of " + bigAtFullQuality, bigFile.length() <= bigAtFullQuality / 2);
        assertTrue(smallFile.length() + " of " + smallAtFullQuality, smallFile.length() <= smallAtFullQuality / 2);
        // Lowering the byte limit must change only the compression, not the big image's size.
        assertEquals(512, BitmapFactory.decodeFile(bigFile.getPath()).getWidth());

        File picked = new File(activity.getCacheDir(), "gallery.jpg");
        writeJpeg(picked, 300, 200);
        PhotoAndroid.SelectPhoto();
        answer(activity, SelectPhotoActivity.class, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)), null);
        assertEquals("Photo OnPhotoSuccess " + files + "_temp_photo.jpg", unity().get(5));
        // A width of 300 shows that the picked 300x200 file has replaced the 800-wide camera
        // photo.
        assertEquals(300, BitmapFactory.decodeFile(files + "_temp_photo.jpg").getWidth());
    }
}
