/*
 * Lets the user pick an image from search results seeded by the "artist_name" extra, and returns
 * the chosen URL as "image_uri" with RESULT_OK. doSearch sends the request, and createImageArrays
 * keeps only images that have a style of at least 300x300. It fills parallel arrays of thumbnail
 * URLs, full-size URLs and sizes, and updateUI shows the thumbnails in a grid. Tapping a cell
 * loads the full-size image through the ImageLoader, and the activity finishes only when that load
 * completes for the most recently tapped URL. The action-bar search view can start new searches.
 */
package com.quavovel.soundtracking.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.GoogleImageRequest;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows user to select an image from google search
 */
public class GoogleImageActivity extends STActivity {
	
	public String TAG = "ArtistImageActivity";

	private String mPreviousSearchText;
   private SearchView mSearchView;
   private GridView artistGrid;

	/**
	 * Parallel arrays indexed by grid position, all sized to the number of images that passed the
	 * size filter.
	 */
	private String[] imgUrls;
	private String[] origImgUrls;
	private int[] imgWidth;
	private int[] imgHeight;
	/**
	 * The full-size URL of the latest tap; onLoadingComplete compares against it so that an
	 * earlier, slower load does not end the activity.
	 */
	private String imageURL;
	/**
	 * Side of each square grid cell, one third of the screen width (e.g. 1080 px gives 360 px). It
	 * is set in onCreate before any adapter is built and read by ImageAdapter.
	 */
	private static int width;
	private ImageLoader mImageLoader;
   private static final int IMAGE_NOT_FOUND = R.drawable.trans;
   
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.artist_image);
      width =  getResources().getDisplayMetrics().widthPixels / 3;
      initProgress();
      
		// If the extra is missing or empty, doSearch sends nothing; the progress indicator stays
		// up until a search is made from the action bar.
		String search = getIntent().getStringExtra("artist_name");

		mImageLoader = ImageLoader.getInstance();
		doSearch(search);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getSupportActionBar().setTitle(getString(R.string.artist_img_act_select_artist_img));
	}
	
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // The menu can be created after the first doSearch, so the last query is copied into the
      // search view here. Later searches update it from doSearch.
      getSupportMenuInflater().inflate(R.menu.search_menu_action_bar, menu);

      SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

      mSearchView = (SearchView) menu.findItem(R.id.item_search).getActionView();
      mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
      mSearchView.setIconifiedByDefault(false);
      if (mPreviousSearchText != null) {
         mSearchView.setQuery(mPreviousSearchText, false);
      }
      mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
         @Override
         public boolean onQueryTextSubmit(String query) {
            // Empty submissions are ignored. Returning false lets the SearchView carry on with its
            // default submit handling.
            if (!TextUtils.isEmpty(query)) {
               doSearch(query);
               Instrumentation.fireSimple("search for a different google image");
            }
            return false;
         }

         @Override
         public boolean onQueryTextChange(String newText) {
            return false;
         }
      });

      return true;
   }
   
   private void doSearch(String text) {
      if (TextUtils.isEmpty(text)) return;
      // Text equal to the last search is skipped; e.g. submitting "Beck" twice sends one request.
      // The text is stored before the response arrives.
      if (mPreviousSearchText == null || !mPreviousSearchText.equals(text)) {
         mPreviousSearchText = text;
         if (mSearchView != null) {
            mSearchView.setQuery(mPreviousSearchText, false);
         }
         GoogleImageRequest.getImages(this, mPreviousSearchText, 
               new STRequest.OnFinishListener() {
                  @Override
                  public void onFinish(STResponse resp) {
                     try {
                        // The body must be a JSON object with an "images" array, otherwise
                        // getJSONArray throws. Both the empty case and the exception path toast
                        // and finish the whole activity, even for a later search from the search
                        // view.
                        JSONObject jo = new JSONObject(resp.body);
                        JSONArray allImages = jo.getJSONArray("images");
                        
                        if (allImages == null || allImages.length() <= 0) {
                           Toast.makeText(GoogleImageActivity.this, R.string.no_artist_image_toast, Toast.LENGTH_LONG).show();
                           finish();
                           return;
                        }

                        // Progress stops only once images exist; the finish paths above leave it
                        // running.
                        stopProgress();
                        createImageArrays(allImages);
                     } catch (Exception e) {
                        Toast.makeText(GoogleImageActivity.this, R.string.no_artist_image_toast, Toast.LENGTH_LONG).show();
                        Logger.e("ArtistImageRequest", "Could no get artist images " + e.getStackTrace());
                        finish(); 
                     }
                  }
               }).execute();
      }
   }

	/**
	 * Two passes: the first keeps images whose large, medium or small style (tried in that order)
	 * is at least 300 pixels in both width and height. The second picks a thumbnail style and a
	 * full-size style for each kept image. Any JSON error, such as an entry without "styles",
	 * shows a toast and leaves the grid unchanged.
	 */
	public void createImageArrays(JSONArray allImages) {
		try {
         JSONArray onlyLargeImages = new JSONArray();
		   JSONObject jo = null;
		   for ( int i = 0; i < allImages.length(); i++) {
		      jo = allImages.getJSONObject(i);
		      JSONObject styles = jo.getJSONObject("styles");
            // A style that fails the size check falls through to the next one. Example: large
            // 800x200 fails, medium 400x400 passes, so the image is kept.
            if (styles.has("large") && styles.getJSONObject("large").getInt("width") >= 300 && styles.getJSONObject("large").getInt("height") >=300) {
               onlyLargeImages.put(jo);
               Logger.d(TAG,"Adding image from index " + i);
            } else if (styles.has("medium") && styles.getJSONObject("medium").getInt("width") >= 300 && styles.getJSONObject("medium").getInt("height") >=300) {
               onlyLargeImages.put(jo);
               Logger.d(TAG,"Adding image from index " + i);
            } else if (styles.has("small") && styles.getJSONObject("small").getInt("width") >= 300 && styles.getJSONObject("small").getInt("height") >=300) {
               onlyLargeImages.put(jo);
               Logger.d(TAG,"Adding image from index " + i);
            } else {
               Logger.e(TAG, "Discarding image at index " + i + ":" + jo.toString());
            }
         }
		   
			imgUrls = new String[onlyLargeImages.length()];
			origImgUrls = new String[onlyLargeImages.length()];
			imgWidth = new int[onlyLargeImages.length()];
			imgHeight = new int[onlyLargeImages.length()];
			for ( int i = 0; i < onlyLargeImages.length(); i++) {
				JSONObject styles =  onlyLargeImages.getJSONObject(i).getJSONObject("styles");
				String thumbSize = "";
				String origSize = "";
   		   // Thumbnail preference depends on the device. On this model the order is medium, large,
   		   // small, thumb; elsewhere it is small, thumb, medium, large.
   		   if ("Kindle Fire".equals(Build.MODEL)) {
               if (styles.has("medium")) {
                  thumbSize = "medium";
               } else if (styles.has("large")) {
                  thumbSize ="large";
               } else if (styles.has("small")) {
                  thumbSize ="small";
               } else if (styles.has("thumb")) {
                  thumbSize = "thumb";
               }
		   	} else {
		   		if (styles.has("small")) {
               	thumbSize ="small";
               } else if (styles.has("thumb")) {
               	thumbSize = "thumb";
               } else if (styles.has("medium")) {
                  thumbSize = "medium";
               } else if (styles.has("large")) {
               	thumbSize ="large";
               }
		   	}
	      	// The full size is the biggest of large, medium and small; thumb is never used. The
	      	// first pass guarantees one of these exists, so neither size name stays empty. The
	      	// chosen style need not be the one that passed the filter: for large 800x200 with
	      	// medium 400x400, the 800x200 large is used.
	      	if (styles.has("large")) {
               origSize = "large";
            } else if (styles.has("medium")) {
               origSize = "medium";
            } else if (styles.has("small")) {
               origSize = "small";
            }
               					
					imgUrls[i] = styles.getJSONObject(thumbSize).getString("url");
					origImgUrls[i] = styles.getJSONObject(origSize).getString("url");					
					imgWidth[i] = styles.getJSONObject(origSize).getInt("width");
					imgHeight[i] = styles.getJSONObject(origSize).getInt("height");
					Logger.i(TAG, "Thumbsize = " + thumbSize + ", origSize = " + origSize + " at index " + i + " with width " + imgWidth[i] + " and height " + imgHeight[i]);
				}

				// Runs only after all four arrays are complete.
				updateUI();
		} catch (JSONException e) {
			Logger.v(TAG, e.getMessage(), e);
			Toast.makeText(this, getString(R.string.artist_img_act_cant_load_img), Toast.LENGTH_LONG).show();
		} catch (Exception e1) {
			Logger.v(TAG, e1.getMessage(), e1);
			Toast.makeText(this, getString(R.string.artist_img_act_cant_load_img), Toast.LENGTH_LONG).show();
		}
	}

	public void updateUI() {
		// A new adapter on each call, so a new search replaces the whole grid.
		artistGrid = (GridView) findViewById(R.id.artist_image_grid);
		artistGrid.setAdapter(new ImageAdapter(this, imgUrls));
		
		artistGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {          
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position indexes origImgUrls directly, because the adapter's cells follow the
				// same order as imgUrls.
				imageURL = origImgUrls[position];
				initProgress();
				// The result arrives in imageLoadingListener; progress stays visible until it
				// reports.
				mImageLoader.loadImage(imageURL, imageLoadingListener);
			}
		});
	}
	
	ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			stopProgress();
			Toast.makeText(GoogleImageActivity.this, getString(R.string.artist_img_act_cant_load_img), Toast.LENGTH_LONG).show();
		}
		@Override
		public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
			stopProgress();
			if (imageUrl.equals(imageURL)) {
				final Intent i = new Intent();
				// Returns the URL rather than the bitmap; the caller receives it through
				// onActivityResult.
				i.putExtra("image_uri", imageUrl);
				setResult(RESULT_OK, i);
				finish();
			}
		}
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		int sel = item.getItemId();
		switch (sel) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Grid adapter over thumbnail URLs. Cells are width-by-width squares, center-cropped. getItem
	 * and getItemId return placeholders because the click handler works from the position alone.
	 * Recycled cells are reused, and displayImage loads the URL for the current position into
	 * them.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Activity mContext;
		String[] images;

		public ImageAdapter(Activity c, String[] images) {
			mContext = c;
			this.images = images;
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageview;

			if (convertView == null) {
				imageview = new ImageView(mContext);	
				imageview.setLayoutParams(new AbsListView.LayoutParams(width, width));
				imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				imageview = (ImageView) convertView;
			}
			mImageLoader.displayImage(images[position], imageview);
			
			
			return imageview;
		}
	}
}
