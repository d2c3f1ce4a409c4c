/*
 * Presents a non-cancelable consent dialog for analytics, crash reports and ad personalization,
 * with a text line picked from flags saying which services are in use. The factory stores those
 * four flags in the fragment arguments, onCreate copies them into fields, and onCreateDialog reads
 * them to choose the text. It then pre-checks the controls from GDPRManager and SharedPrefsUtils.
 * The OK button either blocks with a message or saves the choices through GDPRManager and
 * dismisses.
 */
package com.tortavio.gdpr_lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class GDPR2DialogFragment extends DialogFragment {

  public static final String FRAGMENT_TAG = "GDPR2DialogFragment";

  private static final String KEY_ADMOB           = "KEY_ADMOB";
  private static final String KEY_CRASHLYTICS     = "KEY_CRASHLYTICS";
  private static final String KEY_FIREBASE        = "KEY_FIREBASE";
  private static final String KEY_GOOGLE_ANALYTICS = "KEY_GOOGLE_ANALYTICS";

  public CheckBox    analyticsCheckBox;
  public boolean     admobEnabled;
  public CheckBox    crashReportCheckBox;
  public boolean     crashlyticsEnabled;
  public boolean     firebaseEnabled;
  public boolean     gaEnabled;
  public RadioButton nonPersonalizedAdsButton;
  public RadioButton personalizedAdsButton;
  public RadioButton paidVersionButton;

  /**
   * Use this rather than the constructor: onCreate reads all four flags from the arguments bundle
   * and needs it to exist. Arguments also survive fragment re-creation, where plain fields would
   * reset.
   */
  public static GDPR2DialogFragment instance(final boolean admob,
                                             final boolean ga,
                                             final boolean firebase,
                                             final boolean crashlytics) {

    @SuppressLint("CommitTransaction") final GDPR2DialogFragment dialogFragment = new GDPR2DialogFragment();

    final Bundle bundle = new Bundle();
    bundle.putBoolean(KEY_ADMOB, admob);
    bundle.putBoolean(KEY_GOOGLE_ANALYTICS, ga);
    bundle.putBoolean(KEY_FIREBASE, firebase);
    bundle.putBoolean(KEY_CRASHLYTICS, crashlytics);
    dialogFragment.setArguments(bundle);

    return dialogFragment;
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

      admobEnabled = getArguments().getBoolean(KEY_ADMOB);
      gaEnabled = getArguments().getBoolean(KEY_GOOGLE_ANALYTICS);
      firebaseEnabled = getArguments().getBoolean(KEY_FIREBASE);
      crashlyticsEnabled = getArguments().getBoolean(KEY_CRASHLYTICS);
      // Back presses and outside taps do not close the dialog, so it dismisses itself only after a
      // successful OK.
      setCancelable(false);
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    //Use the Builder class for convenient dialog construction

    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_gdpr2, null);
    TextView textView= null;

    // Text appears only when the admob flag is set. Within that, the ga flag wins over firebase,
    // and crashlytics picks the variant inside each branch. For example, admob true, ga false,
    // firebase true and crashlytics false selects textAdmobFirebase. With admob false, no text
    // view is revealed.
    if (admobEnabled) {

      if (gaEnabled) {
        if (crashlyticsEnabled) {
          textView = view.findViewById(R.id.textAdmobGaCrashlytics);
        } else {
          textView = view.findViewById(R.id.textAdmobGa);
        }
      } else if (firebaseEnabled) {
          if (crashlyticsEnabled) {
            textView = view.findViewById(R.id.textAdmobFirebaseCrashlytics);
          } else {
            textView = view.findViewById(R.id.textAdmobFirebase);
          }
      } else if (crashlyticsEnabled) {
            textView = view.findViewById(R.id.textAdmobCrashlytics);
      } else {
            textView = view.findViewById(R.id.textAdmob);
      }
    }

    if (textView != null) {
      textView.setVisibility(View.VISIBLE);
      // LinkMovementMethod makes links inside the chosen text tappable.
      textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    analyticsCheckBox           = view.findViewById(R.id.analyticsCheckBox);
    crashReportCheckBox         = view.findViewById(R.id.crashReportCheckBox);
    personalizedAdsButton       = view.findViewById(R.id.personalizedAdsButton);
    nonPersonalizedAdsButton    = view.findViewById(R.id.nonPersonalizedAdsButton);
    paidVersionButton           = view.findViewById(R.id.paidVersionButton);

    analyticsCheckBox.setChecked(GDPRManager.instance().isAnalyticsAllowed(getActivity().getApplicationContext()));
    crashReportCheckBox.setChecked(GDPRManager.instance().isCrashReportsAllowed(getActivity().getApplicationContext()));

    // The two ad buttons are set as opposites, so exactly one starts checked.
    final boolean personalizedAds = GDPRManager.instance().isPersonalizedAds(getActivity().getApplicationContext());
    personalizedAdsButton.setChecked(personalizedAds);
    nonPersonalizedAdsButton.setChecked(!personalizedAds);

    paidVersionButton.setChecked(SharedPrefsUtils.isPaidVersion(getActivity().getApplicationContext()));

    view.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {

        // Choosing the paid option only shows an alert: nothing is saved and the dialog stays open
        // until an ad option is picked instead.
        if (paidVersionButton.isChecked()) {

          AlertDialog.Builder msgDialog;
          // The Material alert theme exists only from API 21, so older devices get the default
          // builder.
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
          // Reached when neither ad option nor paid is checked; the toast shows the
          // option-not-selected message and the dialog stays open.
          Toast.makeText(view.getContext(), R.string.option_not_selected, Toast.LENGTH_SHORT).show();

        } else {
          // Saves all four choices and closes. This is the only place the dialog dismisses itself;
          // the non-personalized choice is implied by the personalized flag being false.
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

        // Opens the fixed page in whatever app handles ACTION_VIEW; the dialog stays up
        // underneath.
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
