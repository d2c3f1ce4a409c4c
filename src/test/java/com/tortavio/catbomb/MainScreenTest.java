/*
 * Exercises MainActivity's main screen under Robolectric, starting it through TestSupport and
 * idling so posted work finishes before each check. Photos are placed with TestSupport before the
 * activity starts, so the gallery lists them in name order. The tests then press the screen's
 * buttons and check the intents started, the files left on disk, and the values Utils saved.
 * Static state such as the interstitial counter and the in-progress photo paths is set or cleared
 * directly to reach the cases quickly.
 */
package com.tortavio.catbomb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;

/** Ads, view, share, delete, theme, settings, talk, restore and rotation through the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  @Test
  @Config(qualifiers = "de-rDE")
  public void adsLoadOnceConsentIsKnownAndAnInterstitialShowsOnEveryFourthResume() {
    final ActivityController<MainActivity> controller = TestSupport.start(null);
    final MainActivity activity = controller.get();
    // Inside the area the banner waits for the dialog. Pressing OK with the preselected
    // non-personalized answer makes the request carry npa set to 1.
    assertNull(activity.adView);
    ConsentTest.consentDialog(activity).findViewById(R.id.okButton).performClick();
    assertEquals("1", activity.adView.getRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

    // The counter is static, so it outlives the activity; it is set here to reach the showing
    // resume in two steps.
    CatBombActivity.interstitialCounter = 2;
    final InterstitialAd first = activity.interstitialAd;
    controller.pause().resume();
    TestSupport.idle();
    // From 2, one resume steps the counter to 3 and shows nothing, and the loaded interstitial is
    // kept.
    assertEquals(3, CatBombActivity.interstitialCounter);
    assertSame(first, activity.interstitialAd);
    assertEquals(0, first.getShownCount());

    controller.pause().resume();
    TestSupport.idle();
    // The resume that finds 3 resets the counter to 0 and leaves a new interstitial in the field,
    // which is expected to report one showing; counting from 0, the fourth resume is the one that
    // shows an ad.
    assertEquals(0, CatBombActivity.interstitialCounter);
    assertNotSame(first, activity.interstitialAd);
    assertEquals(1, activity.interstitialAd.getShownCount());
  }

  @Test
  public void theViewButtonOpensTheSelectedPhotoOrTheFirst() throws Exception {
    TestSupport.addPhoto("1.jpg");
    TestSupport.addPhoto("2.jpg");
    final MainActivity activity = TestSupport.start(null).get();
    activity.findViewById(R.id.viewButton).performClick();
    // With nothing selected, the button falls back to index 0 and saves that as the selection.
    assertEquals(0, Utils.getSelectedGalleryIndex(activity));
    final Intent viewer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, viewer.getAction());
    assertEquals("image/*", viewer.getType());
    assertEquals(Uri.fromFile(new File(Utils.getPicturesFolder(), "1.jpg")), viewer.getData());
  }

  @Test
  public void theShareButtonSendsTheSelectedPhotoThroughTheChooser() throws Exception {
    TestSupport.addPhoto("1.jpg");
    final MainActivity activity = TestSupport.start(null).get();
    activity.findViewById(R.id.shareButton).performClick();
    // Before any tap no photo is selected, so share starts nothing, unlike the view button.
    assertNull(shadowOf(activity).getNextStartedActivity());

    activity.gridView.performItemClick(activity.gridView.getChildAt(0), 0, 0);
    activity.findViewById(R.id.shareButton).performClick();
    final Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The SEND intent is wrapped in the chooser as EXTRA_INTENT, and the file URI travels in it as
    // EXTRA_STREAM.
    final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(Uri.fromFile(new File(Utils.getPicturesFolder(), "1.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void theDeleteButtonAsksAndDeletesThePhotoAndItsIcon() throws Exception {
    TestSupport.addPhoto("1.jpg");
    TestSupport.addPhoto("2.jpg");
    final MainActivity activity = TestSupport.start(null).get();
    final GridView grid = activity.gridView;
    // Selects the second cell, which is 2.jpg because the grid is sorted by name.
    grid.performItemClick(grid.getChildAt(1), 1, 1);
    final File photo = new File(Utils.getPicturesFolder(), "2.jpg");
    final File icon = new File(Utils.getIconsFolder(), "2.jpg");

    // Cancelling keeps both the photo and its icon in their folders.
    answerDelete(activity, DialogInterface.BUTTON_NEGATIVE);
    assertTrue(photo.exists());
    assertTrue(icon.exists());

    answerDelete(activity, DialogInterface.BUTTON_POSITIVE);
    assertFalse(photo.exists());
    assertFalse(icon.exists());
    assertTrue(new File(Utils.getPicturesFolder(), "1.jpg").exists());
    assertEquals(1, activity.galleryAdapter.getCount());
    // With one photo left, the selection moves back to index 0.
    assertEquals(0, Utils.getSelectedGalleryIndex(activity));

    answerDelete(activity, DialogInterface.BUTTON_POSITIVE);
    assertEquals(0, activity.galleryAdapter.getCount());
    // Deleting the last photo leaves an empty grid and a selection of -1.
    assertEquals(-1, Utils.getSelectedGalleryIndex(activity));
  }

  /**
   * Opens the delete confirmation, presses the given button of the newest alert, then idles so the
   * deletion and grid refresh finish.
   */
  private static void answerDelete(final MainActivity activity, final int button) {
    activity.findViewById(R.id.deleteButton).performClick();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    TestSupport.idle();
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void theChristmasThemeComesFromTheSpinnerOrTheLaunchExtra() throws Exception {
    MainActivity activity = TestSupport.start(null).get();
    // Spinner position 1 is expected to store theme 1 in Utils.
    activity.themeSpinner.setSelection(1);
    TestSupport.idle();
    assertEquals(1, Utils.getAppTheme(activity));
    assertChristmas(activity);

    // Resetting the saved theme to 0 first shows that the launch extra alone turns on the
    // Christmas overlay.
    Utils.setAppTheme(0, activity);
    activity = TestSupport.start(new Intent(Intent.ACTION_MAIN).putExtra("xmas", true)).get();
    assertChristmas(activity);
  }

  private static void assertChristmas(final MainActivity activity) throws Exception {
    // Takes a 400 by 300 photo with no rotation and decodes the processed file that the returned
    // intent points to.
    final Bitmap photo = BitmapFactory.decodeFile(
        TestSupport.takePhoto(activity, 400, 300, 0).getData().getPath());
    assertTrue(TestSupport.hasOverlayFrom(photo, TestSupport.XMAS));
    // The cat overlay must be absent, so the two themes never mix.
    assertFalse(TestSupport.hasOverlayFrom(photo, TestSupport.CATS));
  }

  @Test
  public void theFilterAndFormatSettingsOutliveTheActivity() {
    MainActivity activity = TestSupport.start(null).get();
    assertFalse(activity.filterBox.isChecked());
    assertTrue(((CompoundButton) activity.findViewById(R.id.jpgBox)).isChecked());
    activity.filterBox.performClick();
    activity.findViewById(R.id.pngBox).performClick();

    // A fresh activity reads the settings back, so the ticks made on the old activity must have
    // been saved rather than kept only in its views.
    activity = TestSupport.start(null).get();
    assertTrue(activity.filterBox.isChecked());
    assertTrue(((CompoundButton) activity.findViewById(R.id.pngBox)).isChecked());
    assertTrue(Utils.isFilter(activity));
  }

  @Test
  public void theTalkButtonOpensThePianoAppOrItsStorePage() {
    final MainActivity activity = TestSupport.start(null).get();
    activity.findViewById(R.id.talkButton).performClick();
    // Without the piano app installed, the button opens its store page.
    assertEquals(Uri.parse("market://details?id=com.tortavio.catpiano"), shadowOf(activity).getNextStartedActivity().getData());

    final ComponentName piano = new ComponentName("com.tortavio.catpiano", "com.tortavio.catpiano.Main");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(piano);
    final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    // Registering a launcher activity for the package lets the package manager resolve it, so the
    // next tap starts that component directly.
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(piano, launcher);
    activity.findViewById(R.id.talkButton).performClick();
    assertEquals(piano, shadowOf(activity).getNextStartedActivity().getComponent());
  }

  @Test
  @Config(qualifiers = "ja-rJP")
  public void underAJapaneseLocaleTheTalkButtonAsksForTheJapanesePianoApp() {
    final MainActivity activity = TestSupport.start(null).get();
    activity.findViewById(R.id.talkButton).performClick();
    // Under a Japanese locale the store page is the one for the Japanese package.
    assertEquals(Uri.parse("market://details?id=com.tortavio.catpianojp"), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void thePhotoInProgressOutlivesTheProcess() {
    final ActivityController<MainActivity> controller = TestSupport.start(null);
    controller.get().findViewById(R.id.photoButton).performClick();
    final File photo = MainActivity.photoFile;
    final File icon = MainActivity.iconFile;
    final Bundle saved = new Bundle();
    // Saving after stop follows the order in which the system saves state before killing a
    // process.
    controller.pause().stop().saveInstanceState(saved);
    MainActivity.photoFile = null;
    // Clearing the static fields imitates the process dying, since statics do not survive it.
    MainActivity.iconFile = null;

    // A new activity set up from the saved bundle must put both paths back.
    Robolectric.buildActivity(MainActivity.class).setup(saved);
    assertNotNull(photo);
    assertEquals(photo, MainActivity.photoFile);
    assertEquals(icon, MainActivity.iconFile);
  }

  @Test
  public void getRotationTellsPortraitFromLandscape() {
    final MainActivity activity = TestSupport.start(null).get();
    assertEquals("p", activity.getRotation(activity));
    final Display display = ShadowDisplay.getDefaultDisplay();
    // A 90-degree display rotation makes the method answer l instead of p.
    shadowOf(display).setRotation(Surface.ROTATION_90);
    assertEquals("l", activity.getRotation(activity));
  }
}
