/*
 * Walks the start screen's permission flow by hand, reading each request from the shadow activity
 * and answering it by calling onRequestPermissionsResult directly. The camera is asked for first.
 * A denial brings an alert whose positive button asks again, and tapping the start view asks again
 * too. Once the camera is granted the storage permission is asked for. Only when both are granted
 * does the main screen appear, with its grid and banner.
 */
package com.tortavio.catbomb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start screen asks for each permission in turn, and the main screen opens once both are granted. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

  /**
   * Set by the test so the helpers can reach the shadow activity.
   */
  private MainActivity activity;

  @Test
  public void asksForEachPermissionAndOpensTheMainScreenOnceBothAreGranted() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNotNull(activity.findViewById(R.id.start));
    assertNull(activity.findViewById(R.id.grid_view));
    assertRequested(Manifest.permission.CAMERA);

    answer(PackageManager.PERMISSION_DENIED);
    final AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(alert.isShowing());
    assertEquals(activity.getString(R.string.permission_required), shadowOf(alert).getTitle().toString());
    // Keeping the last request lets the check below prove that a new request was made, rather than
    // the old one being seen again.
    PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
    alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestSupport.idle();
    assertNotSame(before, shadowOf(activity).getLastRequestedPermission());
    assertRequested(Manifest.permission.CAMERA);

    before = shadowOf(activity).getLastRequestedPermission();
    activity.findViewById(R.id.start).performClick();
    assertNotSame(before, shadowOf(activity).getLastRequestedPermission());
    assertRequested(Manifest.permission.CAMERA);

    // The shadow application is granted the permission before the answer, so the permission state
    // and the reported result agree.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    answer(PackageManager.PERMISSION_GRANTED);
    assertRequested(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // With only the camera granted, the start screen stays.
    assertNull(activity.findViewById(R.id.grid_view));

    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    answer(PackageManager.PERMISSION_GRANTED);
    assertNotNull(activity.findViewById(R.id.grid_view));
    assertNotNull(activity.findViewById(R.id.adView));
  }

  private void assertRequested(final String permission) {
    final PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertNotNull(request);
    // Every request, first or repeated, uses the same request code and asks for exactly one
    // permission.
    assertEquals(666, request.requestCode);
    assertArrayEquals(new String[] {permission}, request.requestedPermissions);
  }

  private void answer(final int result) {
    final PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // Answers the latest request with its own code and permissions and the single given result.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
  }
}
