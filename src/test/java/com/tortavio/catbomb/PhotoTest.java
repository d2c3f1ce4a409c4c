/*
 * Runs the camera flow end to end under native graphics. The photo button starts the camera with a
 * file in the pictures folder. TestSupport.playCamera then plays a camera that writes a photo of
 * the given size and EXIF orientation, and the activity processes it and opens a viewer. The tests
 * decode the written files to check size, format, overlay, filter tint and rotation, and check the
 * gallery grid's order and selection. A BitmapFactory shadow imitates a phone running out of
 * memory during processing.
 */
package com.tortavio.catbomb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNativeBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

/** Taking a photo, processing it, and the gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

  @Test
  public void aPhotoIsTakenProcessedOpenedAndShownInTheGallery() throws Exception {
    final MainActivity activity = TestSupport.start(null).get();
    activity.findViewById(R.id.photoButton).performClick();
    final IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    // The camera request uses code 0 and the viewer request code 1.
    assertEquals(0, camera.requestCode);
    final File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    assertEquals(new File(Utils.getPicturesFolder(), photo.getName()), photo);
    // The name is digits plus .jpg, and the icon gets the same name in the icons folder.
    assertTrue(photo.getName().matches("\\d+\\.jpg"));
    final File icon = new File(Utils.getIconsFolder(), photo.getName());
    // Both lengths are 0 before the camera runs; File.length also gives 0 for a file that does not
    // exist yet.
    assertEquals(0, photo.length());
    assertEquals(0, icon.length());

    final IntentForResult viewer = TestSupport.playCamera(activity, camera.intent, 400, 300, 0);
    assertEquals(1, viewer.requestCode);
    assertEquals(Intent.ACTION_VIEW, viewer.intent.getAction());
    assertEquals("image/*", viewer.intent.getType());
    assertEquals(Uri.fromFile(photo), viewer.intent.getData());
    final Bitmap result = BitmapFactory.decodeFile(photo.getPath());
    assertEquals(400, result.getWidth());
    assertEquals(300, result.getHeight());
    assertTrue(isJpeg(photo));
    assertTrue(TestSupport.hasOverlayFrom(result, TestSupport.CATS));
    // More than half of the 400 by 300 pixels, that is over 60,000 of 120,000, must still be the
    // photo's colour, so the overlay covers less than half.
    assertTrue(TestSupport.countNear(result, TestSupport.PHOTO_COLOUR) > 400 * 300 / 2);
    final Bitmap iconBitmap = BitmapFactory.decodeFile(icon.getPath());
    assertEquals(200, iconBitmap.getWidth());
    // The icon is half the photo in each direction: 200 by 150.
    assertEquals(150, iconBitmap.getHeight());

    // The grid is not refreshed until the viewer returns.
    assertEquals(0, activity.galleryAdapter.getCount());
    shadowOf(activity).receiveResult(viewer.intent, Activity.RESULT_OK, null);
    TestSupport.idle();
    assertEquals(1, activity.gridView.getChildCount());
    // Each grid cell carries its icon File as its tag.
    assertEquals(icon, activity.gridView.getChildAt(0).getTag());
  }

  @Test
  public void processingFollowsTheFormatTheFilterAndTheExifOrientation() throws Exception {
    final MainActivity activity = TestSupport.start(null).get();
    activity.findViewById(R.id.pngBox).performClick();
    // With PNG ticked, the file gets a .png name and no JPEG header, at full width.
    final File png = new File(TestSupport.takePhoto(activity, 400, 300, 0).getData().getPath());
    assertTrue(png.getName().endsWith(".png"));
    assertFalse(isJpeg(png));
    assertEquals(400, BitmapFactory.decodeFile(png.getPath()).getWidth());

    activity.findViewById(R.id.jpgBox).performClick();
    activity.filterBox.performClick();
    final Bitmap tinted = BitmapFactory.decodeFile(TestSupport.takePhoto(activity, 400, 300, 0).getData().getPath());
    // With the filter on, almost no pixel keeps the plain photo colour.
    assertTrue(TestSupport.countNear(tinted, TestSupport.PHOTO_COLOUR) < 100);
    // The test does not fix the tint's light colour, so it takes the best match over a set of
    // candidates.
    int best = 0;
    for (final int light : new int[] {Color.GREEN, Color.RED, Color.BLUE, Color.YELLOW, Color.MAGENTA,
        Color.rgb(180, 150, 100), Color.rgb(120, 160, 100)}) {
      // The red channel of the photo colour is used as its grey level.
      final int grey = Color.red(TestSupport.PHOTO_COLOUR);
      // Each channel is the grey times the light's channel over 255, with blue raised by 1 and
      // capped at 255. For Color.RED this gives (grey, 0, 1).
      best = Math.max(best, TestSupport.countNear(tinted, Color.rgb(grey * Color.red(light) / 255,
          grey * Color.green(light) / 255, Math.min(255, grey * Color.blue(light) / 255 + 1))));
    }
    // At least one candidate must match more than half of the 120,000 pixels.
    assertTrue(best > 400 * 300 / 2);

    // Turning the filter off again keeps the rotation check on untinted output.
    activity.filterBox.performClick();
    final Bitmap turned = BitmapFactory.decodeFile(
        TestSupport.takePhoto(activity, 400, 300, ExifInterface.ORIENTATION_ROTATE_90).getData().getPath());
    // ORIENTATION_ROTATE_90 swaps the sides, so the 400 by 300 photo comes out 300 by 400.
    assertEquals(300, turned.getWidth());
    assertEquals(400, turned.getHeight());
  }

  /** Plays a phone that runs out of memory while a large photo is processed. */
  @Implements(value = BitmapFactory.class, callNativeMethodsByDefault = true)
  public static class NoMemoryLeft extends ShadowNativeBitmapFactory {
    /**
     * Only decodeResource with options is replaced; callNativeMethodsByDefault keeps every other
     * BitmapFactory method on the native graphics path.
     */
    @Implementation
    protected static Bitmap decodeResource(final Resources res, final int id, final BitmapFactory.Options options) {
      throw new OutOfMemoryError();
    }
  }

  @Test
  @Config(shadows = NoMemoryLeft.class)
  public void runningOutOfMemoryTellsTheUserAndGivesBackTheMainScreen() throws Exception {
    final MainActivity activity = TestSupport.start(null).get();
    activity.findViewById(R.id.photoButton).performClick();
    TestSupport.playCamera(activity, shadowOf(activity).getNextStartedActivityForResult().intent, 400, 300, 0);
    // The user gets a toast starting with the memory message, the progress dialog is cleared, and
    // the main layout is shown again.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not enough memory"));
    assertNull(activity.progressDialog);
    assertEquals(View.VISIBLE, MainActivity.layout.getVisibility());
  }

  @Test
  public void theGallerySortsByNameAndATapOrLongPressSelects() throws Exception {
    for (final String name : new String[] {"30", "10", "20", "40"}) {
      // The photos are added out of order, so the checks below show that the grid sorts by name.
      TestSupport.addPhoto(name + ".jpg");
    }
    final MainActivity activity = TestSupport.start(null).get();
    final GridView grid = activity.gridView;
    assertEquals(4, grid.getChildCount());
    for (int i = 0; i < 4; i++) {
      // Cell i must hold (i+1)0.jpg, giving 10, 20, 30, 40.
      assertEquals((i + 1) + "0.jpg", ((File) grid.getChildAt(i).getTag()).getName());
    }
    // The first photo is selected by default, so its paw shows.
    assertEquals(View.VISIBLE, paw(grid, 0));

    grid.performItemClick(grid.getChildAt(2), 2, 2);
    TestSupport.idle();
    assertEquals(View.INVISIBLE, paw(grid, 0));
    assertEquals(View.VISIBLE, paw(grid, 2));
    assertEquals(2, Utils.getSelectedGalleryIndex(activity));
    // A tap only selects; it starts no activity.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    // The long press is called through the listener directly; it selects cell 1 and opens its
    // photo.
    grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
    TestSupport.idle();
    assertEquals(View.VISIBLE, paw(grid, 1));
    final IntentForResult viewer = shadowOf(activity).getNextStartedActivityForResult();
    // Cell 1 is 20.jpg after sorting.
    assertEquals(new File(Utils.getPicturesFolder(), "20.jpg").getPath(), viewer.intent.getData().getPath());
    // A request code of -1 means the viewer was not started for a result.
    assertEquals(-1, viewer.requestCode);
  }

  private static int paw(final GridView grid, final int position) {
    // The grid marks the selected cell by the visibility of its selector view.
    return grid.getChildAt(position).findViewById(R.id.selectorView).getVisibility();
  }

  private static boolean isJpeg(final File file) throws Exception {
    try (FileInputStream in = new FileInputStream(file)) {
      // JPEG files start with the bytes FF D8; the second read happens only when the first byte
      // matches.
      return in.read() == 0xFF && in.read() == 0xD8;
    }
  }
}
