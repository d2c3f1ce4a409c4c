/*
 * Lets the user take a camera photo, stamps one randomly chosen theme drawable onto it at a random
 * placement, optionally tints it, and saves the result plus a small thumbnail into the pictures
 * and icons folders, which the grid shows for viewing, sharing and deleting. Start-up runs in a
 * fixed order: onCreate asks for camera and storage permission, one at a time, through
 * onRequestPermissionsResult, then startGdprFlow builds the views and starts the consent flow,
 * whose onConsentChange callback sets up the banner and interstitial ads. A photo goes from
 * startCameraIntent (request 0) through EXIF rotation in onActivityResult to PhotoProcessTask,
 * whose onPostExecute opens the result for request 1; when that viewer returns, resetGallery
 * rebuilds the screen. The static photoFile and iconFile carry the current target files across
 * these steps and across activity recreation.
 */
package com.tortavio.catbomb;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tortavio.gdpr_lib.GDPRManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own click listener for the buttons, as the theme spinner's selection listener, and
 * as the consent callback target passed to GDPRManager.
 */
public class MainActivity extends CatBombActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, GDPRManager.GDPRListener
{
	
	/**
	 * Static, so they outlive this instance and point at whatever layout setupViews inflated most
	 * recently.
	 */
	public static ImageView picImageView;
	public static ImageView whiteImageView;
	public CheckBox filterBox;
		
	public InterstitialAd interstitialAd;
	public AdView adView;
	/**
	 * Set to true by maybeShowInterstitial, read and cleared by the interstitial listener in
	 * loadInterstitial, and cleared in onPause so an ad that finishes loading after the user has
	 * left is not shown.
	 */
	public AtomicBoolean showAdWhenLoaded;
	
	public Spinner themeSpinner;
			
	/**
	 * Recycled and set back to null in resetGallery.
	 */
	public static Bitmap mainBitmap = null;	
	public static Bitmap overlayBitmap = null;	
	
	public Dialog alertDialog;
	
	/**
	 * Indexed by placement in doInBackground: 0 left, 1 right, 2 centre, 3 left variant, 4 right
	 * variant, 5 top. setupThemeImages refills them whenever the theme changes.
	 */
	public List<Integer> leftImageIds, rightImageIds, centreImageIds, leftVarImageIds, rightVarImageIds, topImageIds;
		
	public static LinearLayout layout;
	
	public ProgressDialog progressDialog;
	
	public GridView gridView;
	
	public String picturesFolderPath;
	
	/**
	 * Set in onPreExecute on the UI thread; volatile, so other threads reading it see the write.
	 */
	public static volatile boolean processing = false;
	
	/**
	 * Static and also saved in the instance state, because the camera app can run while this
	 * activity is destroyed and its result must still find the target file.
	 */
	public static File photoFile = null;
	public static String photoFileName;
	
	public static File iconFile = null;
	public ImageArrayAdapter galleryAdapter;
	public String selectedFileName;
	public static String iconsFolderPath;
	
	public static final String TAG="bomb";
	
	
    @Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// A live static value takes priority over the bundle; the saved file is used only when the
		// static field was lost with the process.
		if( savedInstanceState != null )
		{
			if( photoFile == null )
				photoFile = (File) savedInstanceState.getSerializable("photoFile");
			if( iconFile == null )
				iconFile = (File) savedInstanceState.getSerializable("iconFile");
		}

		// Created before anything else because onPause dereferences it, and onPause can run even
		// if the permission flow never reaches setupViews.
		showAdWhenLoaded = new AtomicBoolean(false);
		// Placeholder layout shown until permissions are granted; it holds the start button that
		// checkPermissionsAndStart wires, and setupViews later replaces it.
		setContentView(R.layout.activity_main_black);

		checkPermissionsAndStart(savedInstanceState);
	}
    
    /**
     * With a permission missing, it wires the start button to retry and asks for the next missing
     * permission. With both granted, it goes straight to startGdprFlow.
     */
    public final void checkPermissionsAndStart(final Bundle savedInstanceState)
	{
		if(hasMissingPermissions())
		{
			 findViewById(R.id.start).setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					checkPermissionsAndStart(null);
				}
			});

			// The same request code is matched in onRequestPermissionsResult; any other code is
			// ignored there.
			requestMissingPermissions(666);
		}
		else
		{
			startGdprFlow(savedInstanceState);
		}
	}

	public final boolean hasMissingPermissions()
	{
		return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Requests only one permission per call, camera first. For example, with both missing, camera
	 * is requested; once it is granted, onRequestPermissionsResult finds storage still missing and
	 * calls back here for storage; once that is granted, startGdprFlow runs.
	 */
	public final void requestMissingPermissions(final int requestCode)
	{
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]
					{Manifest.permission.CAMERA}, requestCode );
		}
		else if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]
					{Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
	}

	/**
	 * setupViews runs first, so the adView and the rest of the screen exist before the consent
	 * callback looks them up.
	 */
	public final void startGdprFlow(Bundle savedInstanceState)
	{
		setupViews();
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			// The action bar, which holds the consent menu item, is visible only when consent is
			// required.
			if(GDPRManager.instance().needGDPR(getApplicationContext()))
			{
				actionBar.show();
			}
			else
			{
				actionBar.hide();
			}
		}
		try
		{
			// On an exception the same start call is retried once, one second later, through a
			// Handler on the current thread's looper.
			GDPRManager.instance().start(getApplicationContext(), getSupportFragmentManager(), true, false, false, false,  MainActivity.this);
		}
		catch(Exception e)
		{
			// sometimes an exception is thrown, so retry a second later
			new Handler().postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					GDPRManager.instance().start(getApplicationContext(), getSupportFragmentManager(), true, false,false,false, MainActivity.this);
				}
			}, 1000);
		}
	}
    
    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		// These two keys are the ones onCreate reads back when the static fields are null.
		outState.putSerializable("photoFile", photoFile);
		outState.putSerializable("iconFile", iconFile);

		super.onSaveInstanceState(outState);
	}

    // "xmas" launch extra forces the Christmas theme
    public final int getAppThemeIndex()
    {
    	// Only the presence of the extra is checked; its value is ignored. Without it, the stored
    	// theme index is returned.
    	int appTheme = Utils.getAppTheme(this);
    	if( getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("xmas") )
    		return 1;
    	return appTheme;
    }
           
    /**
     * Called from startGdprFlow and again from resetGallery, so each call inflates a fresh layout
     * and rebuilds every listener, the spinner and the grid adapter from stored preferences.
     */
    public final void setupViews()
	{
		if(alertDialog != null)
			alertDialog.dismiss();
		
		setContentView(R.layout.activity_main);
			// The pictures path has to be set here before startCameraIntent builds the photo file
			// from it.
			iconsFolderPath = Utils.getIconsFolder();
			picturesFolderPath = Utils.getPicturesFolder();
		
		whiteImageView = findViewById(R.id.whiteImage );
		whiteImageView.setClickable(true);
		whiteImageView.setOnClickListener(this);
		picImageView = findViewById( R.id.picImage );
		picImageView.setClickable(true);
		picImageView.setOnClickListener(this);
		layout = findViewById(R.id.layout);
		
		filterBox = findViewById(R.id.filterBox);
		filterBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Utils.setFilter(isChecked, MainActivity.this);
			}
		});		
		// The listener is attached first, so this restore writes the stored value back through
		// Utils.setFilter unchanged.
		filterBox.setChecked(Utils.isFilter(this));
		
		// The spinner's selection callback, onItemSelected, also stores the theme and rebuilds the
		// image lists.
		setupThemeSpinner();
		
		setupThemeImages();		
		
		setupGrid();
		
		findViewById(R.id.photoButton).setOnClickListener(this);
		findViewById(R.id.shareButton).setOnClickListener(this);
		findViewById(R.id.viewButton).setOnClickListener(this);
		findViewById(R.id.deleteButton).setOnClickListener(this);
		findViewById(R.id.talkButton).setOnClickListener(this);
		

		selectFormatRadio();
	}
    
    /**
     * The image format is stored in this activity's private preferences, not through the
     * context-based Utils getters used for theme and filter. The same preferences decide the file
     * extension and the compression format later.
     */
    public final void selectFormatRadio()
    {
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);    	
    	if( Utils.isJPG(prefs) )
    		((RadioButton) findViewById(R.id.jpgBox)).setChecked(true);
    	else
    		((RadioButton) findViewById(R.id.pngBox)).setChecked(true);
    }
	    
    @Override
	public void onPause()
	{
		super.onPause();
		// Dismisses the processing dialog here so it is not left attached to a window that is
		// going away.
		dismissProgress();
		showAdWhenLoaded.set(false);
		if( adView != null )
			adView.pause();
	}    

    @Override
	public void onDestroy()
	{
		if( adView != null )
			adView.destroy();
		super.onDestroy();
	}
    
    /**
     * A tap only selects an item. A long press selects it and opens it through openPhoto(true), a
     * plain startActivity with no result, so the gallery is not rebuilt when the viewer returns.
     * notifyDataSetInvalidated makes the grid redraw with the new highlight.
     */
    public void setupGrid()
	{
		gridView = findViewById( R.id.grid_view );
		
		galleryAdapter = new ImageArrayAdapter( this, R.id.picView );	
		gridView.setAdapter( galleryAdapter );

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				selectedFileName = galleryAdapter.getFileName(position);
				Utils.setSelectedGalleryIndex(position, MainActivity.this);
				Utils.setSelectedPic(position, MainActivity.this);
				galleryAdapter.notifyDataSetInvalidated();
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				selectedFileName = galleryAdapter.getFileName(position);
				Utils.setSelectedGalleryIndex(position, MainActivity.this);
				Utils.setSelectedPic(position, MainActivity.this);
				
				galleryAdapter.notifyDataSetInvalidated();
				openPhoto(true);
				return true;
			}
		});
		
		gridView.setDrawSelectorOnTop(true);
		
		// Scrolls back to the selection stored in preferences.
		gridView.setSelection(Utils.getSelectedPic(this) );
	}
        
    /**
     * Replaces all six lists on every call. Theme 0 fills all six; theme 1 fills only left, right
     * and centre, which matches the nextInt(3) placement range used for theme 1 in
     * onActivityResult. Any other index leaves every list empty.
     */
    public void setupThemeImages()
    {    	
    	leftImageIds = new ArrayList<Integer>();
    	rightImageIds = new ArrayList<Integer>();
    	centreImageIds = new ArrayList<Integer>();
    	leftVarImageIds = new ArrayList<Integer>();
    	rightVarImageIds = new ArrayList<Integer>();
    	topImageIds = new ArrayList<Integer>();
    			
    	switch( getAppThemeIndex() )  	
    	
    	{
    	case 0: // Cats
	    	leftImageIds.add( R.drawable.left01 );
	    	leftImageIds.add( R.drawable.left02 );
	    	leftImageIds.add( R.drawable.left03 );
	    	leftImageIds.add( R.drawable.left04 );
	    	leftImageIds.add( R.drawable.left05 );
	    	leftImageIds.add( R.drawable.left06 );
	    	leftImageIds.add( R.drawable.left07 );
	    	
	    	rightImageIds.add( R.drawable.right01 );
	    	rightImageIds.add( R.drawable.right02 );
	    	rightImageIds.add( R.drawable.right03 );
	    	rightImageIds.add( R.drawable.right04 );
	    	rightImageIds.add( R.drawable.right05 );
	    	rightImageIds.add( R.drawable.right06 );
	    	rightImageIds.add( R.drawable.right07 );
	    	
	    	centreImageIds.add( R.drawable.centre01 );
	    	centreImageIds.add( R.drawable.centre02 );
	    	
	    	leftVarImageIds.add( R.drawable.left_var01 );
	    	leftVarImageIds.add( R.drawable.left_var02 );
	    	
	    	rightVarImageIds.add( R.drawable.right_var01 );
	    	rightVarImageIds.add( R.drawable.right_var02 );
	    	
	    	topImageIds.add( R.drawable.top01 );
	    	topImageIds.add( R.drawable.top02 );
  
	    	break;    
    	case 1: // XMas
	    	leftImageIds.add( R.drawable.xmas_left01 );
	    	leftImageIds.add( R.drawable.xmas_left02 );
	    	leftImageIds.add( R.drawable.xmas_left03 );
	    	leftImageIds.add( R.drawable.xmas_left04 );
	    	leftImageIds.add( R.drawable.xmas_left05 );
	    	
	    	rightImageIds.add( R.drawable.xmas_right01 );
	    	rightImageIds.add( R.drawable.xmas_right02 );
	    	rightImageIds.add( R.drawable.xmas_right03 );
	    	rightImageIds.add( R.drawable.xmas_right04 );
	    	rightImageIds.add( R.drawable.xmas_right05 );
	    	
	    	centreImageIds.add( R.drawable.xmas_centre01 );
	    	
	    	break; 
    	}
    }
	    
    public final void setupThemeSpinner() 
	{
		themeSpinner = findViewById(R.id.themeSpinner);
		
    	String[] themeNames = getResources().getStringArray(R.array.themes_array);
    	
        ArrayAdapter<String> adapter = new SpinnerAdapter(this, R.layout.theme_spinner_item, themeNames);
        
        themeSpinner.setOnItemSelectedListener(this);        
        themeSpinner.setAdapter(adapter);  
        
        // Uses the stored theme, not getAppThemeIndex, so the launch extra does not change what
        // the spinner shows.
        themeSpinner.setSelection( Utils.getAppTheme(this) );
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
                                    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
            case R.id.action_gdpr_compliance:
            	// Reopens the consent dialog with the same flags startGdprFlow passes to start.
            	GDPRManager.instance().showDialog(getSupportFragmentManager(), true, false, false, false, this);
            	return true;
            default:
            	return super.onOptionsItemSelected( item );
		}		
	}

	/**
	 * Only the button that becomes checked writes the preference; uncheck events do nothing.
	 */
	public void onRadioButtonClicked(View view) 
	{
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    
	    // Check which radio button was clicked
	    switch( view.getId() )
	    {
	        case R.id.jpgBox:
	            if ( checked )
	            {
	            	Utils.setJPG( getPreferences(MODE_PRIVATE), true );
	            }
	            break;
	        case R.id.pngBox:
	            if( checked )
	            {
	            	Utils.setJPG( getPreferences(MODE_PRIVATE), false );	            	
	            }
	            break;
	    }
	}
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.talkButton:
			
			// Compares the display name of the default locale's language with the Japanese name to
			// choose which package to launch.
			if( Locale.getDefault().getDisplayLanguage().equals("日本語") )
			{
				// The launch intent is null when that package is not installed, and the store
				// details page for it is opened instead.
				Intent intent = getPackageManager().getLaunchIntentForPackage("com.tortavio.catpianojp");
				if (intent != null) {
				    // We found the activity now start the activity
				    startActivity(intent);
				} else {
				    // Bring user to the market
				    intent = new Intent(Intent.ACTION_VIEW);
				    intent.setData(Uri.parse("market://details?id=com.tortavio.catpianojp"));
				    startActivity(intent);
				}
			}
			else
			{
				Intent intent = getPackageManager().getLaunchIntentForPackage("com.tortavio.catpiano");
				if (intent != null) {
				    // We found the activity now start the activity
				    startActivity(intent);
				} else {
				    // Bring user to the market
				    intent = new Intent(Intent.ACTION_VIEW);
				    intent.setData(Uri.parse("market://details?id=com.tortavio.catpiano"));
				    startActivity(intent);
				}					
			}			
			break;
				
		case R.id.photoButton:
			startCameraIntent();
			break;
		case R.id.shareButton:
		if( selectedFileName != null )
		{
			// Cleared for the same reason as in startCameraIntent, before a file URI goes to the
			// share sheet.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build()); 

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// The MIME type comes from the extension: a name ending in .jpg is sent as image/jpeg,
			// any other name as image/png.
			shareIntent.setType(selectedFileName.endsWith(".jpg") ? "image/jpeg" : "image/png");

			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Utils.getPicturesFolder() + "/" + selectedFileName)));
			startActivity(Intent.createChooser(shareIntent, "Share"));
		}
			
			break;
		case R.id.viewButton:
			
			// With no stored selection (-1), the first item is selected and opened. On an empty
			// gallery nothing happens.
			if( Utils.getSelectedGalleryIndex(this) == -1 )
			{
				if( galleryAdapter.getCount() > 0 )
				{
					Utils.setSelectedGalleryIndex(0, this);
					gridView.setSelection(0);
					selectedFileName = galleryAdapter.getFileName( Utils.getSelectedGalleryIndex(this) );
					if( selectedFileName != null )
						openPhoto(true);	
				}
			}
			else
			{
				selectedFileName = galleryAdapter.getFileName( Utils.getSelectedGalleryIndex(this) );
				if( selectedFileName != null )
					openPhoto(true);	
			}
				
				break;
		case R.id.deleteButton:
			// Deleting goes through the confirmation dialog and only when a selection is stored.
			if( Utils.getSelectedGalleryIndex(this) != -1 )
			{
				confirmDelete();
			}
			break;
		default : break;
		}
	}
    
    public void startCameraIntent()
	{
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build()); 

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);    	
    	// The name is the current time in milliseconds plus the extension chosen in preferences,
    	// for example 123456.jpg, so consecutive photos get distinct names.
    	if( Utils.isJPG(prefs) )
    		photoFileName = System.currentTimeMillis()+".jpg";
    	else
    		photoFileName = System.currentTimeMillis()+".png";
		
		// The photo and its icon get the same file name in two folders; deleteSelectedPhoto relies
		// on this to remove both. A failed createNewFile is only logged.
		photoFile = new File( picturesFolderPath + "/" + photoFileName );

		if( !photoFile.exists() ) 
		{
		    try 
		    {
		    	photoFile.createNewFile();
		    } 
		    catch (IOException e) { Log.e("", "", e ); }
		}
		
		iconFile = new File( iconsFolderPath + "/" + photoFileName );

		if( !iconFile.exists() ) 
		{
		    try 
		    {
		    	iconFile.createNewFile();
		    } 
		    catch (IOException e) { Log.e("", "", e ); }
		}
		
		Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
		intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile) );
		// Request code 0 sends the result to the processing branch in onActivityResult.
		startActivityForResult( intent, 0 );
	}
    
    @Override 
	public void onActivityResult( final int requestCode, final int resultCode, final Intent data ) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		System.gc();
		
		filterBox.setChecked(Utils.isFilter(this));
		
		setupThemeSpinner();
		
		if (resultCode == RESULT_OK) 
		{  
			switch( requestCode )
			{				
			case 0:
				System.gc();

				// On the memory path, the task dismisses this dialog. On success, it goes away in
				// onPause when the viewer opened by onPostExecute covers this activity.
				progressDialog = ProgressDialog.show(this, null , "Processing...");
				
				int rotation = 0;
				try
				{
					ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());

					// Orientation defaults to 1, normal, which leaves the rotation at 0 so the
					// file is left as it is.
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

					switch (orientation)
					{
						case ExifInterface.ORIENTATION_ROTATE_90:
						{
							rotation = 90;
							break;
						}
						case ExifInterface.ORIENTATION_ROTATE_180:
						{
							rotation = 180;
							break;
						}
						case ExifInterface.ORIENTATION_ROTATE_270:
						{
							rotation = 270;
							break;
						}
					}
					// Bakes the rotation into the pixels by decoding, rotating with a matrix and
					// re-encoding over the same file at quality 100, so the later decode in
					// doInBackground sees an upright image. Any exception here is swallowed and
					// processing continues with the unrotated file.
					if (rotation != 0)
					{
						String path = photoFile.getAbsolutePath();
						Bitmap rotateBmp = BitmapFactory.decodeFile(path);
						int w = rotateBmp.getWidth();
						int h = rotateBmp.getHeight();
						Matrix mtx = new Matrix();
						mtx.preRotate(rotation);
						rotateBmp = Bitmap.createBitmap(rotateBmp, 0, 0, w, h, mtx, false);
						rotateBmp = rotateBmp.copy(Bitmap.Config.ARGB_8888, true);
						FileOutputStream out = new FileOutputStream(photoFile);
						if (Utils.isJPG(getPreferences(MODE_PRIVATE)))
							rotateBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
						else
							rotateBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();

						System.gc();
					}
				}
				catch( Exception e ) {}
				
				Random rand = new Random();
				
				// Theme 0 draws a placement in 0..5, one per image list; theme 1 draws in 0..2
				// because only three lists are filled; any other theme uses 0.
				int placement = 0;
				switch( getAppThemeIndex() )  	
		    	{
		    	case 0:	placement = rand.nextInt(6); break;					    	
		    	case 1: placement = rand.nextInt(3); break;
		    	}

				// The placement becomes arg[0] in doInBackground.
				new PhotoProcessTask().execute(placement);				
				break;
			case 1:
				resetGallery();
				break;
			}
		}
		else
			resetGallery();
		
		// Looked up again because setupViews may have inflated a new layout since the last lookup.
		adView = findViewById(R.id.adView);
		AdRequest adRequest = null;

		// The "npa" extra set to "1" asks the AdMob adapter for non-personalized ads when the
		// consent state does not allow personalized ones.
		if(GDPRManager.instance().isPersonalizedAds(getApplicationContext()))
		{
			adRequest = new AdRequest.Builder().build();
		}
		else
		{
			Bundle extras = new Bundle();
			extras.putString("npa", "1");

			adRequest = new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();
		}
		adView.loadAd(adRequest);
		
		if (adView != null) {
		     adView.resume();		    
		}
	}
	
	/**
	 * With no selection stored and files present, it selects the first file before setupViews
	 * rebuilds the screen with a new grid adapter.
	 */
	public final void resetGallery()
	{		
		if( mainBitmap != null )
			mainBitmap.recycle();
		mainBitmap = null;
		if( overlayBitmap != null )
			overlayBitmap.recycle();
		overlayBitmap = null;
		
		if( Utils.getSelectedGalleryIndex(this) == -1 )
		{
			if( galleryAdapter.getCount() > 0 )
			{
				gridView.setSelection(0);
				selectedFileName = galleryAdapter.getFileName(0);
				Utils.setSelectedGalleryIndex(0, this);
				Utils.setSelectedPic(0, this);			
				galleryAdapter.notifyDataSetInvalidated();
			}
		}
		
		System.gc();
		
		setupViews();
	}
	
	
	/**
	 * Takes the placement index and returns "memory" after an OutOfMemoryError, or an empty string
	 * otherwise, including after other exceptions.
	 */
	public class PhotoProcessTask extends AsyncTask < Integer, Void, String > 
	{
		
		@Override 
		public void onPreExecute()
		{
			processing = true;
			// Hidden while work runs. The memory path makes it visible again; on success, the
			// layout comes back when the viewer returns and resetGallery re-inflates it.
			layout.setVisibility(View.GONE);
		}
	
		@Override
		public String doInBackground(Integer... arg) 
		{					
			try
			{
				List<Integer> imageIds = null;
				switch( arg[ 0 ] )
				{
					case 0 : imageIds = leftImageIds; break;
					case 1 : imageIds = rightImageIds; break;
					case 2 : imageIds = centreImageIds; break;
					case 3 : imageIds = leftVarImageIds; break;
					case 4 : imageIds = rightVarImageIds; break;
					case 5 : imageIds = topImageIds; break;
				}
				
				Bitmap.Config standardConfig = Bitmap.Config.ARGB_8888;
				
				// Decoded and copied as a mutable ARGB_8888 bitmap, because the Canvas below needs
				// a mutable bitmap to draw into.
				Bitmap mainBmp = BitmapFactory.decodeFile(photoFile.getAbsolutePath()).copy(standardConfig, true);	
				
				int mainWidth = mainBmp.getWidth() / 2;
				int mainHeight = mainBmp.getHeight() / 2;
			    
				float scale;
								
				Random rand = new Random();
				// An empty list, such as placement 3 with a theme that filled only three lists,
				// makes nextInt throw; the generic catch logs it and the task returns an empty
				// string.
				int index = rand.nextInt( imageIds.size() );
				int id = imageIds.get( index );
				
				Bitmap b = BitmapFactory.decodeResource(getResources(), id );
				
				int w = b.getWidth();
				int h = b.getHeight();				
				
		        // Scales the overlay so its width is 70% of half the photo width, about 35% of the
		        // full width. Example: a 4000x3000 photo gives mainWidth 2000 and a target of
		        // 1400; a 500-wide drawable gets a scale of 2.8, so 500x800 becomes 1400x2240.
		        scale = (int) ( mainWidth - ( mainWidth * 0.3f ) ) / (float) w;		        		
		        w = (int) ( w * scale );
				h = (int) ( h * scale );
				
				// maxSize is about the full photo height, since the height was halved and doubled
				// with integer truncation. The side-variant placements 3 and 4 allow 30% of it and
				// the others 90%.
				float maxSize = mainHeight * 2;
				float scalePortion;
				if( arg[ 0 ] == 3 || arg[ 0 ] == 4 )
					scalePortion = 0.3f;
				else
					scalePortion = 0.9f;
				
				
				// Example: with a height of 3000 and a 0.9 portion, the limit is 2700, so 2240
				// stays. With a 0.3 portion, the limit is 900, so the scale becomes 900/2240 and
				// the size shrinks to about 562x899.
				if( h > maxSize * scalePortion ) 
				{
					scale = ( maxSize * scalePortion ) / h;
					w = (int) ( w * scale );
					h = (int) ( h * scale );
				}
				
				Bitmap overlayBitmap = b.copy( standardConfig, true );	
				
				// Scaled without filtering (false), which means nearest-neighbour sampling.
				Bitmap corner = Bitmap.createScaledBitmap( overlayBitmap, w, h, false );
				
				// By default the overlay sits at the bottom-left, which is placement 0. Placements
				// 2 and 5 put its centre on a random column, and 3 and 4 on a random row, so it
				// can extend past an edge, where drawing clips it.
				int x = 0, y = mainBmp.getHeight() - corner.getHeight();
				
				switch( arg[ 0 ]  )
				{
				case 1 : x = mainBmp.getWidth() - corner.getWidth(); break;
				case 2 : x = rand.nextInt( mainBmp.getWidth() ) - corner.getWidth() / 2; break;
				case 3 : y = rand.nextInt( mainBmp.getHeight() ) - corner.getHeight() / 2; break;
				case 4 : y = rand.nextInt( mainBmp.getHeight() ) - corner.getHeight() / 2; 
						 x = mainBmp.getWidth() - corner.getWidth(); break;
				case 5 : y = 0;
						 x = rand.nextInt( mainBmp.getWidth() ) - corner.getWidth() / 2; break;
				}
				Canvas canvas = new Canvas( mainBmp );  
				canvas.drawBitmap(corner, x, y, null);
				 
								
				// A random index from 0 to 6 picks the tint; index 4 matches no case and keeps
				// green. The LightingColorFilter multiplies each pixel's RGB by the tint's
				// channels (RED keeps only red), and its add value of 1 adds one to the blue
				// channel. Drawing the bitmap onto its own canvas replaces it with the tinted
				// copy.
				if( Utils.isFilter( MainActivity.this ) )
				{
				 int color = Color.GREEN;
				 
				 switch( new Random().nextInt(7) )
				 {
				 case 0: color = Color.RED; break;
				 case 1: color = Color.BLUE; break;
				 case 2: color = Color.YELLOW; break;
				 case 3: color = Color.MAGENTA; break;
				 case 5: color = Color.rgb(180, 150, 100); break;
				 case 6: color = Color.rgb(120, 160, 100); break;
				 }
				 Paint dstPaint = new Paint( color );
				 dstPaint.setColorFilter(new LightingColorFilter( color, 1));  
				 canvas.drawBitmap( mainBmp, 0, 0, dstPaint);
				}
				
				// Overwrites the camera's file with the composed image. The quality of 100 affects
				// only JPEG; PNG ignores it.
				FileOutputStream out = new FileOutputStream(photoFile);		
				if( Utils.isJPG( getPreferences(MODE_PRIVATE) ) )
					mainBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				else
					mainBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
				
				// Icon stuff
				
				int oriWidth = mainBmp.getWidth();
				int oriHeight = mainBmp.getHeight();
				// Scales the longest side to 200 pixels. Example: 4000x3000 gives a scale of 0.05
				// and a 200x150 icon written to iconFile.
				int maxDimension = 200;
				
				if( oriWidth >= oriHeight )
				{
					scale = maxDimension / (float) oriWidth;
				}
				else
				{
					scale = maxDimension / (float) oriHeight;
				}
				
				int width = (int) (oriWidth * scale);
				int height = (int) (oriHeight * scale);
								
				Bitmap iconBitmap = Bitmap.createScaledBitmap( mainBmp, width, height, false );	
				
				out = new FileOutputStream(iconFile);		
				if( Utils.isJPG( getPreferences(MODE_PRIVATE) ) )
					iconBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
				else
					iconBitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
				out.flush();
				out.close();
				
				System.gc();
			}
			catch( OutOfMemoryError e )
			{
				Log.e("", "", e);
				return "memory";
			}
			catch( Exception e )
			{
				Log.e("", "", e);
			}
				
			return "";
		}
		
		@Override
		public void onCancelled( String result )
		{
			// Treats a cancelled run like the memory path in onPostExecute: it dismisses the
			// dialog and, for a "memory" result, shows the same toast.
			dismissProgress();
			if( result.equals("memory") )
				Toast.makeText(MainActivity.this, "Not enough memory to process. Try to take pictures with lower resolution", Toast.LENGTH_LONG).show();
		}
				
		@Override 
		public void onPostExecute( String result ) 
		{	
			if( result.equals("memory") )
			{
				dismissProgress();
				layout.setVisibility(View.VISIBLE);
				Toast.makeText(MainActivity.this, "Not enough memory to process. Try to take pictures with lower resolution", Toast.LENGTH_LONG).show();	
			}
			else
			{
				// Makes sure a gallery item is selected before the new photo opens.
				if( Utils.getSelectedGalleryIndex(MainActivity.this) == -1 && galleryAdapter.files.size() > 0 )
				{
					Utils.setSelectedGalleryIndex(0, MainActivity.this);
					galleryAdapter.notifyDataSetInvalidated();
				}

				// selectAndOpen starts the viewer for request 1, so returning from it runs
				// resetGallery in onActivityResult.
				selectAndOpen(photoFile.getName());
			}
		} 
	}
		    
    /**
     * Counts calls, one per onResume that has an adView. Starting from 0, the fourth call pushes
     * the counter past 3, resets it to 0, and loads a fresh interstitial flagged to show as soon
     * as it loads.
     */
    public void maybeShowInterstitial()
    {
    	try
    	{
	    	interstitialCounter++;
	    	if( interstitialCounter > 3 )
	    	{
	    		interstitialCounter = 0;
	    		showAdWhenLoaded.set(true);
	    		loadInterstitial();     
	    	}	
    	}
    	catch( Exception e )
    	{
    		Log.e(TAG, "", e);
    	}
    }
    
    @Override
	public void onResume() 
	{
		super.onResume();
		// Before the permission flow reaches setupViews these views are null; the exception is
		// swallowed so onResume still completes.
		try
		{
			themeSpinner.setSelection( Utils.getAppTheme(this) );
			filterBox.setChecked(Utils.isFilter(this));
		}
		catch(Exception e)
		{}
		if (adView != null) {
		     adView.resume();
		     maybeShowInterstitial();
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	@Override
	public void onItemSelected(AdapterView<?> spinner, View v, int position,
			long id) {
		
		switch( spinner.getId() )
		{
		case R.id.themeSpinner: 
			
			// Saves the theme and rebuilds the image lists, so the next photo uses the new theme
			// unless the launch extra still forces theme 1.
			Utils.setAppTheme(position, this);
			setupThemeImages();
			break;
		}
	}
		
	public void confirmDelete() 
	{
	    // The dialog can't be dismissed with back; only Yes deletes, and No just closes it.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Delete photo");
	    builder.setMessage("Are you sure you want to delete the selected photo?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
	           {
	               public void onClick(DialogInterface dialog, int id) 
	               {
	                    deleteSelectedPhoto();
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() 
	           {
	               public void onClick(DialogInterface dialog, int id) 
	               {
	                    dialog.cancel();
	               }
	           });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
    
	/**
	 * Removes the selected photo and its same-named icon, then removes the item from the adapter
	 * and keeps the stored selection in range.
	 */
	public void deleteSelectedPhoto()
	{
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build()); 
		
		selectedFileName = galleryAdapter.getFileName( Utils.getSelectedGalleryIndex(this) );
		
		int itemIndex = Utils.getSelectedGalleryIndex(this);
		
		if( selectedFileName != null )
		{
			File delFile = new File(Utils.getPicturesFolder() + "/" + selectedFileName);
			// Each file is first renamed to a fixed temp name in the external storage root and
			// deleted from there. The delete of the original path runs only when the temp file
			// exists after the rename.
			File temp = new File( Environment.getExternalStorageDirectory().getPath(), "temp");
			if (temp != null) 
			{
				delFile.renameTo(temp);
				if (temp.exists()) 
				{
					temp.delete();
					delFile.delete();
				}            
			}
			
			delFile = new File(Utils.getIconsFolder() + "/" + selectedFileName);
			temp = new File( Environment.getExternalStorageDirectory().getPath(), "temp");
			if (temp != null) 
			{
				delFile.renameTo(temp);
				if (temp.exists()) 
				{
					temp.delete();
					delFile.delete();
				}            
			}
			galleryAdapter.deleteItem( Utils.getSelectedGalleryIndex(this) );
						
			galleryAdapter.notifyDataSetChanged();

			// Keeps the selection in range. Example: with 5 items, deleting index 4 leaves 4, so 4
			// >= 4 selects index 3. Deleting index 2 of 5 keeps index 2, which now points at the
			// former fourth item. An empty gallery stores -1.
			if( itemIndex >= galleryAdapter.files.size() )
			{
				if( galleryAdapter.files.size() == 0 )
					Utils.setSelectedGalleryIndex( -1, this );
				else
				{
					itemIndex = galleryAdapter.files.size() - 1;
					Utils.setSelectedGalleryIndex(itemIndex, this);
					galleryAdapter.updateItem(gridView, -1, itemIndex);
				}
			}
			
			galleryAdapter.notifyDataSetInvalidated();
										
			selectedFileName = null;
		}
	}

	public final void selectAndOpen(String name)
	{
		selectedFileName = name;
		openPhoto(false);
	}
	
	/**
	 * With noDecorate true, the viewer is started without a result. With false, it is started for
	 * request 1, so coming back rebuilds the gallery through resetGallery.
	 */
	public final void openPhoto(boolean noDecorate)
	{
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build()); 
		
		if( selectedFileName != null )
		{
			Intent intent = new Intent();              
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(Utils.getPicturesFolder() + "/" + selectedFileName )), "image/*");

			if( noDecorate )
			{
				startActivity(intent);  
			}
			else
			{
				startActivityForResult(intent, 1);
			}
		}
	
	}
	
	public void loadInterstitial()
	{		
		// A new instance is built on each call; its listener shows the ad only while
		// showAdWhenLoaded is set, then clears the flag so a later load doesn't show it again.
		interstitialAd = new InterstitialAd(this);

		interstitialAd.setAdUnitId( adUnitId );
		AdRequest adRequest;

	    if(GDPRManager.instance().isPersonalizedAds(getApplicationContext()))
	    {
	        adRequest = new AdRequest.Builder().build();
	    }
	    else
	    {
	        Bundle extras = new Bundle();
	        extras.putString("npa", "1");

	        adRequest = new AdRequest.Builder()
	                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
	                .build();
	    }
		interstitialAd.loadAd(adRequest);				
		
		interstitialAd.setAdListener(new AdListener() 
		{			
			@Override
			public void onAdLoaded() 
			{
				if( showAdWhenLoaded.get() )
				{
					interstitialAd.show();
					showAdWhenLoaded.set(false);
				}
			}
		});    
	}
	
	/**
	 * The field is nulled even when dismiss throws, so a later call doesn't touch the same dialog
	 * again.
	 */
	public final void dismissProgress()
	{
		if( progressDialog != null )
		{
			if( progressDialog.isShowing() )
			{
				try
				{
					progressDialog.dismiss();
				}
				catch( Exception e ) {}
			}
			progressDialog = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(alertDialog != null)
			alertDialog.dismiss();
		// Only the first grant result is checked, because requestMissingPermissions asks for one
		// permission per request. A grant moves on to the next missing permission or to
		// startGdprFlow; a denial or cancellation shows permissionAlert.
		if(requestCode == 666)
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				if(hasMissingPermissions())
					requestMissingPermissions(666);
				else
					startGdprFlow(null);
			}
			else
			{
				permissionAlert();
			}
		}
	}

	/**
	 * Shows a dialog with a single OK button that asks again for the missing permission. It is
	 * stored in alertDialog so a later permission result or setupViews can dismiss it.
	 */
	public void permissionAlert()
	{
		if(alertDialog != null)
			alertDialog.dismiss();

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

		builder.setTitle(getString(R.string.permission_required));
		builder.setMessage(getString(R.string.permission_message));

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				requestMissingPermissions(666);

				dialog.dismiss();

			}
		});
		alertDialog = builder.create();
		alertDialog.getWindow()
				.setBackgroundDrawableResource(R.drawable.bg_alert);

		alertDialog.show();
	}

	/**
	 * The callback's parameters are not read; whether ads are personalized is read from
	 * GDPRManager instead. It initializes the Mobile Ads SDK, then loads the banner if the current
	 * layout has one.
	 */
	@Override
	public void onConsentChange(boolean showUI, boolean needConsent, boolean nonPersonalizedAds) {
		MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

		adView = findViewById(R.id.adView);
		AdRequest adRequest = null;

		if(GDPRManager.instance().isPersonalizedAds(getApplicationContext()))
		{
			adRequest = new AdRequest.Builder().build();
		}
		else
		{
			Bundle extras = new Bundle();
			extras.putString("npa", "1");

			adRequest = new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();
		}
		if(adView != null)
		{
			adView.loadAd(adRequest);
		}


		interstitialAd = new InterstitialAd(this);

		interstitialAd.setAdUnitId( adUnitId );
		// This listener shows the interstitial whenever it reports loaded, without checking
		// showAdWhenLoaded.
		interstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				super.onAdLoaded();
				if(interstitialAd.isLoaded())
				{
					interstitialAd.show();
				}
			}
		});
	}
}
