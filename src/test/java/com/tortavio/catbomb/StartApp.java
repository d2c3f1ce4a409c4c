/*
 * Shows what the app draws at launch, without a device. The single test starts MainActivity with a
 * launcher intent. It then loops, answering each permission request as granted, until none is
 * missing. After idling the main looper, show prints the view tree through print and draws it into
 * a PNG. This is done for the main window and for each dialog still showing.
 */
package com.tortavio.catbomb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts MainActivity as the launcher does, answers the permission
 * requests yes, prints the screen's view tree and any dialog's, and writes a PNG of each under
 * target/. It asserts nothing; its name keeps it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    // Each round grants the requested permissions in the shadow application and reports them as
    // granted. The result array holds one entry, matching the one-permission requests that
    // StartupTest checks.
    while (activity.hasMissingPermissions()) {
      final PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
          new int[] {PackageManager.PERMISSION_GRANTED});
      System.out.println("granted " + String.join(", ", request.requestedPermissions));
    }
    // Idling runs the work the grants posted, such as building the main screen, before anything is
    // drawn.
    shadowOf(Looper.getMainLooper()).idle();
    show("main", activity.getWindow().getDecorView());
    int n = 0;
    // The shown dialogs include dismissed ones, so only those still showing are written, numbered
    // from dialog0.
    for (final Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing()) {
        show("dialog" + n++, dialog.getWindow().getDecorView());
      }
    }
  }

  private static void show(final String name, final View root) throws Exception {
    System.out.println("== " + name);
    print(root, "");
    // A view that is not laid out can be 0 by 0, and createBitmap rejects a zero size, so each
    // side is at least 1.
    final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
        Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The file goes under target/ relative to the working directory, which must exist.
    try (FileOutputStream out = new FileOutputStream("target/start-" + name + ".png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("written target/start-" + name + ".png");
  }

  private static void print(final View view, final String indent) {
    // A GONE view and its whole subtree are skipped.
    if (view.getVisibility() == View.GONE) {
      return;
    }
    String id = "";
    if (view.getId() != View.NO_ID) {
      // The resource entry name is preferred; an id without one, such as a generated id, falls
      // back to its number.
      try {
        id = " #" + view.getResources().getResourceEntryName(view.getId());
      } catch (final Exception e) {
        id = " #" + view.getId();
      }
    }
    // TextView subclasses such as buttons print their text too.
    final String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    System.out.println(indent + view.getClass().getSimpleName() + id + text);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
