/*
 * Drives the consent flow through MainActivity under Robolectric, with the qualifiers setting a
 * locale inside or outside the GDPR area. Inside the area, the tests answer the dialog found by
 * the GDPR2DialogFragment tag. They then check what GDPRManager reports and what request the
 * banner gets. Outside the area, they check that no dialog opens and the banner loads at once.
 */
package com.tortavio.catbomb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.tortavio.gdpr_lib.GDPR2DialogFragment;
import com.tortavio.gdpr_lib.GDPRManager;
import com.tortavio.gdpr_lib.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The consent dialog inside the GDPR area, and none outside it. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

  @Test
  @Config(qualifiers = "de-rDE")
  public void insideTheGdprAreaTheDialogAsksAndSavesTheChoice() {
    // de-rDE makes the default locale country DE, so needGDPR is true and, with nothing saved,
    // start opens the dialog; the banner is expected to be absent until consent is known.
    final MainActivity activity = TestSupport.start(null).get();
    assertTrue(activity.getSupportActionBar().isShowing());
    assertNull(activity.adView);
    Dialog dialog = consentDialog(activity);
    assertTrue(dialog.isShowing());
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.textAdmob).getVisibility());
    assertEquals(View.GONE, dialog.findViewById(R.id.textAdmobGa).getVisibility());
    // The dialog is not cancelable, so back or an outside tap cannot close it without a choice.
    assertFalse(((DialogFragment) fragment(activity)).isCancelable());
    // Non-personalized is preselected, which matches isPersonalizedAds' false default inside the
    // area.
    assertTrue(((CompoundButton) dialog.findViewById(R.id.nonPersonalizedAdsButton)).isChecked());

    dialog.findViewById(R.id.personalizedAdsButton).performClick();
    dialog.findViewById(R.id.analyticsCheckBox).performClick();
    dialog.findViewById(R.id.okButton).performClick();
    // Idling runs the posted dismissal and the ad loading before the checks.
    TestSupport.idle();
    assertNull(fragment(activity));
    assertTrue(GDPRManager.instance().isPersonalizedAds(activity));
    assertTrue(GDPRManager.instance().isAnalyticsAllowed(activity));
    // Crash reports were not ticked, so they are saved as false.
    assertFalse(GDPRManager.instance().isCrashReportsAllowed(activity));
    assertNotNull(activity.adView.getRequest());
    // A personalized request carries no AdMob extras bundle; compare the npa extra that
    // MainScreenTest expects for the non-personalized answer.
    assertNull(activity.adView.getRequest().getNetworkExtrasBundle(AdMobAdapter.class));

    // The menu item reopens the dialog, which shows the saved choices rather than the defaults.
    shadowOf(activity).clickMenuItem(R.id.action_gdpr_compliance);
    TestSupport.idle();
    dialog = consentDialog(activity);
    assertTrue(((CompoundButton) dialog.findViewById(R.id.personalizedAdsButton)).isChecked());
    assertTrue(((CompoundButton) dialog.findViewById(R.id.analyticsCheckBox)).isChecked());
  }

  @Test
  @Config(qualifiers = "de-rDE")
  public void thePaidVersionAndNoChoiceSaveNothingAndTheLinkOpensTheBrowser() {
    final MainActivity activity = TestSupport.start(null).get();
    final Dialog dialog = consentDialog(activity);

    // The paid-version answer is expected to show an alert and save nothing, so no banner is
    // created.
    dialog.findViewById(R.id.paidVersionButton).performClick();
    dialog.findViewById(R.id.okButton).performClick();
    TestSupport.idle();
    assertEquals(activity.getString(R.string.no_paid_version_message),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertFalse(SharedPrefsUtils.isPaidVersion(activity));
    assertNull(activity.adView);

    ((RadioGroup) dialog.findViewById(R.id.paidVersionButton).getParent()).clearCheck();
    dialog.findViewById(R.id.okButton).performClick();
    assertEquals(activity.getString(R.string.option_not_selected), ShadowToast.getTextOfLatestToast());
    assertTrue(dialog.isShowing());

    dialog.findViewById(R.id.linkText).performClick();
    final Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    // Only the scheme is checked, so the test does not depend on the exact address.
    assertTrue(browser.getData().toString().startsWith("https://"));
  }

  @Test
  @Config(qualifiers = "en-rUS")
  public void outsideTheGdprAreaNoDialogOpensAndTheBannerLoads() {
    // en-rUS gives US, which is outside the list, so start calls the listener at once with
    // personalized ads allowed and the banner request has no extras.
    final MainActivity activity = TestSupport.start(null).get();
    assertNull(fragment(activity));
    assertFalse(activity.getSupportActionBar().isShowing());
    assertNull(activity.adView.getRequest().getNetworkExtrasBundle(AdMobAdapter.class));
  }

  private static Object fragment(final MainActivity activity) {
    // Looks up only the detailed dialog's tag, so it returns null when the plain dialog or no
    // dialog is attached.
    return activity.getSupportFragmentManager().findFragmentByTag(GDPR2DialogFragment.FRAGMENT_TAG);
  }

  /** The consent dialog that the fragment shows; MainScreenTest answers it too. */
  static Dialog consentDialog(final MainActivity activity) {
    // Throws a NullPointerException when no dialog fragment is attached, as in the en-US case.
    return ((DialogFragment) fragment(activity)).getDialog();
  }
}
