/*
 * Holds app-wide advertising settings as public fields and a helper that classifies the default
 * display's rotation as "p" or "l". onCreate only delegates to the superclass, so no layout or
 * state is set up here. The static counter and height are mutable and shared process-wide.
 */
package com.tortavio.catbomb;

import android.content.Context;
import android.os.Bundle;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class CatBombActivity extends AppCompatActivity {

  public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
  public static int  interstitialCounter = 2;
  public static float   AD_HEIGHT    = 100f;

  public String adUnitId = "ca-app-pub-0000000000000000/0000000000";


  /**
   * Rotations 0 and 180 give "p"; rotations 90 and 270 and any unexpected value give "l". The
   * context must supply a WindowManager.
   */
  public String getRotation(final Context context) {

    final WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);

    switch (wm.getDefaultDisplay().getOrientation()){
      case Surface.ROTATION_0:
        return "p";
      case Surface.ROTATION_90:
        return "l";
      case Surface.ROTATION_180:
        return "p";
      case Surface.ROTATION_270:
        return "l";
      default:
        return "l";
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
