/*
 * Gives Robolectric tests of MainActivity a shared start and a played camera. start registers
 * MediaScanner under the media store authority, turns on StrictMode's file URI check, grants
 * camera and storage permissions, builds the activity and drains the main looper. takePhoto and
 * playCamera click the photo button, write a grey JPEG where the camera intent's EXTRA_OUTPUT
 * points, deliver RESULT_OK and drain the looper again, so the processing is over before the next
 * started intent is read. countNear and hasOverlayFrom let tests look for placeholder colours in a
 * result bitmap.
 */
package com.tortavio.catbomb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** Steps the tests share: starting the app as a user who granted both permissions, and playing the camera. */
final class TestSupport {

  /**
   * Every photo that write makes is filled with this grey, so pixels of this colour in a result
   * came from the photo.
   */
  static final int PHOTO_COLOUR = Color.rgb(128, 128, 128);

  /**
   * Plays the system's media scanner, which Android 11 and later ask to turn a file URI that an app
   * targeting 28 hands to the camera or the share sheet into a content URI: it keeps the file URI,
   * as older Android does.
   */
  public static class MediaScanner extends ContentProvider {

    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
      // Whatever the method, the answer is a file URI for the path in arg, stored under
      // EXTRA_STREAM.
      final Bundle out = new Bundle();
      out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
      return out;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      return null;
    }

    @Override
    public String getType(final Uri uri) {
      return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
      return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] args) {
      return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
      return 0;
    }
  }

  static ActivityController<MainActivity> start(final Intent intent) {
    // Comes before buildActivity, so the provider is already in place for calls the activity makes
    // while it starts.
    Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    // Android turns this on when it starts an app that targets 24 or later.
    ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
    // Granted before setup, so permission checks made while the activity starts already pass.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // setup takes the activity through create, start and resume and makes it visible.
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    // Work the activity posted while starting waits on the paused main looper until idle runs it.
    idle();
    return controller;
  }

  static void idle() {
    // Runs every task that is due on the main looper, including ones posted while it runs; delayed
    // tasks stay queued.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Makes a plain photo file (and its icon) as an earlier photo would have left them. */
  static void addPhoto(final String name) throws Exception {
    // Both files get the same 40×30 grey JPEG, and orientation 0 leaves out the EXIF tag.
    write(new File(Utils.getPicturesFolder(), name), 40, 30, 0);
    write(new File(Utils.getIconsFolder(), name), 40, 30, 0);
  }

  /**
   * Clicks the photo button, plays the camera with a plain grey JPEG (EXIF orientation given
   * unless 0), runs the processing and returns the intent that asked the viewer for the result.
   */
  static Intent takePhoto(final MainActivity activity, final int width, final int height, final int exifOrientation)
      throws Exception {
    activity.findViewById(R.id.photoButton).performClick();
    // If the click started no activity for result, this is null and reading intent throws
    // NullPointerException.
    final Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
    return playCamera(activity, camera, width, height, exifOrientation).intent;
  }

  /** Writes the photo that the camera intent asks for, returns RESULT_OK and runs the processing. */
  static IntentForResult playCamera(final MainActivity activity, final Intent camera, final int width,
      final int height, final int exifOrientation) throws Exception {
    // AsyncTasks now run at once on the thread that executes them, so processing started by the
    // result finishes inside the next idle.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    final Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // getPath gives the file on disk only because MediaScanner keeps file URIs.
    write(new File(output.getPath()), width, height, exifOrientation);
    // The result carries no data intent, so the activity has to read the photo from the file it
    // named.
    shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    idle();
    // Null when the processing started no activity.
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  private static void write(final File file, final int width, final int height, final int exifOrientation)
      throws Exception {
    final Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    photo.eraseColor(PHOTO_COLOUR);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Quality 100 JPEG is still lossy, so pixels may drift a little from PHOTO_COLOUR; countNear
      // allows for that.
      photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
    }
    // For example, 6 writes the EXIF tag meaning the picture must turn 90° clockwise to show
    // upright.
    if (exifOrientation != 0) {
      final ExifInterface exif = new ExifInterface(file.getPath());
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
      // Rewrites the file in place with the new tag.
      exif.saveAttributes();
    }
  }

  /** How many of the picture's pixels lie within a few steps of the colour in each channel. */
  static int countNear(final Bitmap picture, final int colour) {
    int count = 0;
    for (int y = 0; y < picture.getHeight(); y++) {
      for (int x = 0; x < picture.getWidth(); x++) {
        final int p = picture.getPixel(x, y);
        // Each channel must differ by less than 8, so red 128 matches 121 to 135; alpha is not
        // compared.
        if (Math.abs(Color.red(p) - Color.red(colour)) < 8 && Math.abs(Color.green(p) - Color.green(colour)) < 8
            && Math.abs(Color.blue(p) - Color.blue(colour)) < 8) {
          count++;
        }
      }
    }
    return count;
  }

  /** True when one of the placeholders' colours covers a good part of the picture. */
  static boolean hasOverlayFrom(final Bitmap picture, final int... drawableIds) {
    for (final int id : drawableIds) {
      final Bitmap placeholder = BitmapFactory.decodeResource(
          RuntimeEnvironment.getApplication().getResources(), id);
      // The placeholder's centre pixel stands for its colour; a 40×30 picture has 1200 pixels, so
      // more than 500 matches means over 41% of it.
      if (countNear(picture, placeholder.getPixel(placeholder.getWidth() / 2, placeholder.getHeight() / 2)) > 500) {
        return true;
      }
    }
    return false;
  }

  static final int[] CATS = {R.drawable.left01, R.drawable.right01, R.drawable.centre01, R.drawable.left_var01,
      R.drawable.right_var01, R.drawable.top01};
  static final int[] XMAS = {R.drawable.xmas_left01, R.drawable.xmas_right01, R.drawable.xmas_centre01};
}
