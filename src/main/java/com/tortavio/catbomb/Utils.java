/*
 * Static helpers for the app's storage: folder paths under external storage, file deletion, heap
 * usage, and typed getters and setters for settings. Most settings go through
 * Activity.getPreferences, which names the preference file after the activity's class, so a value
 * set from one activity is read back only from that same activity class. isJPG and setJPG use
 * whatever SharedPreferences the caller passes. The setters use commit, which writes
 * synchronously.
 */
package com.tortavio.catbomb;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Utils {

  /**
   * Removes the name from both the Pictures and Icons folders, so a picture and an icon sharing
   * one file name go together. Missing files are skipped, and delete results are ignored.
   */
  public static void deleteFile(final String fileName) {

    File file = new File(getPicturesFolder() + "/" + fileName);
    if (file.exists()) {
      file.delete();
    }

    file = new File(getIconsFolder() + "/" + fileName);
    if (file.exists()) {
      file.delete();
    }
  }

  public static Editor getEditor(final Activity activity) {

    final SharedPreferences prefs = getPreferences(activity);
    return prefs.edit();
  }

  public static SharedPreferences getPreferences(final Activity activity) {

    return activity.getPreferences(Context.MODE_PRIVATE);
  }

  public static int getAppTheme(final Activity activity) {

    final SharedPreferences sharedPrefs = activity.getPreferences(Context.MODE_PRIVATE);
    // Returns 0 when no theme has been saved.
    return  sharedPrefs.getInt("ghostCameraTheme", 0);
  }

  public static String getIconsFolder() {

    // Creates CatBomb/Icons under the external storage root if absent, so even reading the path
    // has that side effect. The path is returned whether or not mkdirs succeeds.
    String sdPath = Environment.getExternalStorageDirectory().getPath();

    final File file = new File(sdPath, "CatBomb/Icons");
    if (!file.exists()) {
      file.mkdirs();
    }

    return file.getAbsolutePath();
  }

  public static String getPicturesFolder() {

    String sdPath = Environment.getExternalStorageDirectory().getPath();

    final File file = new File(sdPath, "CatBomb/Pictures");
    if (!file.exists()) {
      file.mkdirs();
    }

    return file.getAbsolutePath();
  }

  public static int getSelectedGalleryIndex(final Activity activity) {

    final SharedPreferences prefs = getPreferences(activity);
    // -1 means no gallery index has been saved.
    return prefs.getInt("galleryIndex", -1);
  }

  public static int getSelectedPic(final Activity activity) {

    final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
    return prefs.getInt("selectedPic", 0);
  }

  public static long getUsedMemorySize() {

    long freeSize = -1L;
    long totalSize = -1L;
    long usedSize = -1L;

    try {
      final Runtime info = Runtime.getRuntime();
      freeSize = info.freeMemory();
      totalSize = info.totalMemory();
      // Used heap is this runtime's total minus free heap, in bytes: with 64 MB total and 20 MB
      // free it returns 44 MB. -1 is returned only if the lookup throws.
      usedSize = totalSize - freeSize;
    } catch(final Exception e) {
      Log.e("", "", e);
    }

    return usedSize;
  }


  public static boolean isFilter(final Activity activity) {

    final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
    return prefs.getBoolean("isFilter", false);
  }

  public static boolean isJPG(final SharedPreferences sharedPrefs) {

    // Defaults to true, so JPG is on until set to false.
    return sharedPrefs.getBoolean("isJPG", true);
  }

  public static void printMemoryUsage(final String title) {
  }

  public static void setAppTheme(final int currentTheme,
                                 final Activity activity) {

    SharedPreferences sharedPrefs = activity.getPreferences(Context.MODE_PRIVATE);
    final Editor editor = sharedPrefs.edit();

    editor.putInt("ghostCameraTheme", currentTheme);
    editor.commit();
  }


  public static void setFilter(final boolean isFilter,
                               final Activity activity) {

    SharedPreferences sharedPrefs = activity.getPreferences(Context.MODE_PRIVATE);
    final Editor editor = sharedPrefs.edit();

    editor.putBoolean("isFilter", isFilter);
    editor.commit();
  }

  public static void setJPG(final SharedPreferences sharedPrefs,
                            final boolean isJPG) {

    final Editor editor = sharedPrefs.edit();

    editor.putBoolean("isJPG", isJPG);
    editor.commit();
  }

  public static void setSelectedGalleryIndex(final int selectedGalleryIndex,
                                             final Activity activity) {

    final Editor editor = getEditor(activity);

    editor.putInt("galleryIndex", selectedGalleryIndex);
    editor.commit();
  }

  public static void setSelectedPic(final int selectedPic,
                                    final Activity activity) {

    SharedPreferences sharedPrefs = activity.getPreferences(Context.MODE_PRIVATE);
    final Editor editor = sharedPrefs.edit();

    editor.putInt("selectedPic", selectedPic);
    editor.commit();
  }
}
