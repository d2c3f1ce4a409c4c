/*
 * Feeds a grid with image files from an icons folder, sorted by name when the adapter is built.
 * Each cell decodes its file, scales it to 100 pixels high and overlays a selector image that is
 * visible only for the position stored as the selected picture in the activity's preferences.
 * updateItem moves that selector between on-screen cells without rebinding the grid, and
 * deleteItem edits the same list the grid reads.
 */
package com.tortavio.catbomb;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageArrayAdapter extends ArrayAdapter<File> {

  /**
   * Stays null when the folder is missing; getCount then reports 0, so the grid shows nothing.
   */
  public List<File> files;
  public Activity   activity;
  /**
   * Holds the most recently scaled bitmap; each scaleDrawable call replaces it.
   */
  public Bitmap     bitmap;

  public ImageArrayAdapter(final Activity activity, final int resource) {

    super(activity, resource);
    this.activity = activity;

    final File file = new File(MainActivity.iconsFolderPath);
    if (file.exists()) {
      final File[] listFiles = file.listFiles();
      // Sorting uses String.compareTo on bare names, which is case-sensitive: "B.png" comes before
      // "a.png".
      files = new ArrayList<>(Arrays.asList(listFiles));
      Collections.sort(files, new Comparator<File>() {
        @Override
        public int compare(final File f1,
                           final File f2) {

          return f1.getName().compareTo(f2.getName());
        }
      });
    }
  }

  public final Drawable scaleDrawable(final Drawable drawable) {

    try {

      bitmap = null;
      System.gc();
      bitmap = ((BitmapDrawable)drawable).getBitmap();

      // Scales to 100 pixels high while keeping the aspect ratio: for a 400x300 bitmap the factor
      // is about 0.333, giving height 100 and width 133 after truncation.
      final float factor   = 100f / bitmap.getHeight();
      final int   height   = (int)(bitmap.getHeight() * factor);
      final int   width    = (int)(bitmap.getWidth() * factor);
      bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

      return new BitmapDrawable(getContext().getResources(), bitmap);
    } catch (final Exception e) {
      return null;
    }
  }

  public void deleteItem(final int position) {
    // Out-of-range positions are ignored, and nothing here notifies the adapter, so the caller
    // must refresh the grid itself.
    if ((position >= 0) && (position < files.size())) {
      files.remove(position);
    }
  }

  @Override
  public int getCount() {
    return files != null ? files.size() : 0;
  }

  @Override
  public File getItem(final int position) {

    return files.get(position);
  }

  public File getFile(final int position) {

    return files.get(position);
  }

  public String getFileName(final int position) {
    return files != null && !files.isEmpty() ? files.get(position).getName() : null;
  }

  @Override
  public long getItemId(final int position) {

    // The position doubles as the id, so ids shift when an earlier item is deleted.
    return position;
  }

  @Override
  public View getView(final int position,
                      View convertView,
                      final ViewGroup parent) {

    if (convertView == null) {
      final LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = mInflater.inflate(R.layout.gv_item, null);
    }

    final ImageView picView = convertView.findViewById(R.id.picView);
    // The image starts hidden so a recycled cell never shows the previous file's picture when this
    // file fails to decode.
    picView.setVisibility(View.INVISIBLE);

    final ImageView selectorView = convertView.findViewById(R.id.selectorView);
    selectorView.setImageResource(R.drawable.paw_selector_b);

    final Drawable drawable = scaleDrawable(Drawable.createFromPath(files.get(position).toString()));

    if (drawable != null) {
      picView.setVisibility(View.VISIBLE);
      picView.setImageDrawable(drawable);
      picView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    // The stored selection defaults to 0, so the first cell is marked when nothing has been saved.
    if (position == Utils.getSelectedPic(activity)) {
      selectorView.setVisibility(View.VISIBLE);
    } else {
      selectorView.setVisibility(View.INVISIBLE);
    }

    // Tags the cell with its file so code holding only the view can recover the file.
    convertView.setTag(files.get(position));

    return convertView;
  }

  @Override
  public void sort(Comparator<? super File> comparator) {
    super.sort(comparator);
  }

  public void updateItem(final GridView gridView, final int position, final int newPosition) {

    try {
      // Get the current first and last positions
      final int first = gridView.getFirstVisiblePosition();
      final int last  = gridView.getLastVisiblePosition();

      int childIndex = position - first;
      // Grid children are counted from the first visible position, so position 12 with first
      // visible 8 is child 4. The old cell is touched only when it is on screen.
      if ((childIndex >= 0) && (position <= last)) {

        final View       view       = gridView.getChildAt(childIndex);
        final ImageView  selectorImageView = view.findViewById(R.id.selectorView);
        selectorImageView.setVisibility(View.INVISIBLE);
      }

      // get the proper position
      childIndex = newPosition - first;
      final View                    view     = gridView.getChildAt(childIndex);
      final ImageView  selectorImageView = view.findViewById(R.id.selectorView);
      selectorImageView.setImageResource(R.drawable.paw_selector_b);
      selectorImageView.setVisibility(View.VISIBLE);
    } catch (final NullPointerException ex) {
      Log.e("bomb", "", ex);
    }
  }
}
