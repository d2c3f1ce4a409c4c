/*
 * Presents the same non-cancelable consent dialog as the flag-driven variant, but with a fixed
 * layout and no per-service text, so it takes no settings. Controls open pre-checked from
 * GDPRManager and SharedPrefsUtils. OK shows an alert when the paid option is chosen and a toast
 * when no option is checked; otherwise it saves all choices through GDPRManager and dismisses.
 */
package com.tortavio.gdpr_lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class GDPRDialogFragment extends DialogFragment {

  public final static String FRAGMENT_TAG = "GDPRDialogFragment";

  public CheckBox    analyticsCheckBox;
  public CheckBox    crashReportCheckBox;
  public RadioButton nonPersonalizedAdsButton;
  public RadioButton personalizedAdsButton;
  public RadioButton paidVersionButton;

  /**
   * An empty arguments bundle is still attached, so getArguments returns a non-null bundle.
   */
  public static GDPRDialogFragment instance() {

    @SuppressLint("CommitTransaction") final GDPRDialogFragment dialogFragment = new GDPRDialogFragment();

    final Bundle bundle = new Bundle();
    dialogFragment.setArguments(bundle);

    return dialogFragment;
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The dialog cannot be closed by back press or outside tap; only a successful OK dismisses it.
    setCancelable(false);
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    //Use the Builder class for convenient dialog construction

    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_gdpr, null);

    analyticsCheckBox           = view.findViewById(R.id.analyticsCheckBox);
    crashReportCheckBox         = view.findViewById(R.id.crashReportCheckBox);
    personalizedAdsButton       = view.findViewById(R.id.personalizedAdsButton);
    nonPersonalizedAdsButton    = view.findViewById(R.id.nonPersonalizedAdsButton);
    paidVersionButton           = view.findViewById(R.id.paidVersionButton);

    analyticsCheckBox.setChecked(GDPRManager.instance().isAnalyticsAllowed(getActivity().getApplicationContext()));
    crashReportCheckBox.setChecked(GDPRManager.instance().isCrashReportsAllowed(getActivity().getApplicationContext()));

    // The two ad buttons start as opposites, so one of them is checked when the dialog opens.
    final boolean personalizedAds = GDPRManager.instance().isPersonalizedAds(getActivity().getApplicationContext());
    personalizedAdsButton.setChecked(personalizedAds);
    nonPersonalizedAdsButton.setChecked(!personalizedAds);

    paidVersionButton.setChecked(SharedPrefsUtils.isPaidVersion(getActivity().getApplicationContext()));

    view.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {

        // The paid option is not accepted here: an alert explains it, nothing is saved, and the
        // dialog remains open.
        if (paidVersionButton.isChecked()) {

          AlertDialog.Builder msgDialog;
          // Below API 21 there is no Material alert theme, so the default builder is used.
          if (Build.VERSION.SDK_INT >= 21) {
            msgDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
          } else {
            msgDialog = new AlertDialog.Builder(getActivity());
          }
          msgDialog.setTitle(R.string.paid_version)
                   .setMessage(R.string.no_paid_version_message)
                   .setPositiveButton(android.R.string.ok, null)
                   .setIcon(android.R.drawable.ic_dialog_alert).show();

        } else if (!personalizedAdsButton.isChecked() && !nonPersonalizedAdsButton.isChecked() && !paidVersionButton.isChecked()) {
          // Neither ad choice nor paid is checked; the toast shows the option-not-selected message
          // and the dialog stays.
          Toast.makeText(view.getContext(), R.string.option_not_selected, Toast.LENGTH_SHORT).show();

        } else {
          // Only the personalized button carries the ad choice; non-personalized is implied by it
          // being false.
          GDPRManager.instance().saveSettings(getActivity().getApplicationContext(),
            analyticsCheckBox.isChecked(),
            crashReportCheckBox.isChecked(),
            personalizedAdsButton.isChecked(),
            paidVersionButton.isChecked());
          dismiss();
        }
      }
    });

    view.findViewById(R.id.linkText).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {

        // The link opens in an external handler for ACTION_VIEW without closing the dialog.
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/"));
        startActivity(browserIntent);
      }
    });

    builder.setCancelable(false);
    builder.setView(view);

    //Create the AlertDialog object and return it
    return builder.create();
  }
}
