/*
 * Lets the user pick one of an artist's images. It asks LastFMRequest.getImages for the artist
 * named in the "artist_name" extra and parses the JSON reply into two parallel URL arrays. The
 * smaller images are shown in a three-column grid. Tapping a cell downloads the matching full-size
 * image to a fixed file on external storage, then finishes with RESULT_OK. Both arrays are filled
 * in the network callback and are read only after updateUI has run.
 */
package com.quavovel.soundtracking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lazylist.ImageLoader;
import com.quavovel.soundtracking.io.ImageGetter;
import com.quavovel.soundtracking.io.LastFMRequest;
import com.quavovel.soundtracking.io.SongCheckRequest;
import com.quavovel.soundtracking.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistImageActivity extends BaseSoundTrackingActivity {
	String TAG = "ArtistImageActivity";
		
	GridView artistGrid;
	
	/**
	 * Thumbnail URLs shown in the grid; origImgUrls holds the full-size URL for the same index, so
	 * both keep the same length and order.
	 */
	String[] imgUrls;
	String[] origImgUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.artist_image);
		Util.movePbarRight(this);
		initProgress();

		String artist = getIntent().getStringExtra("artist_name");
		
    	LastFMRequest.getImages(this, artist, new SongCheckRequest.OnFinishListener() {
			public void onFinish(String resp) {
				// Progress is hidden before parsing, so it also disappears when the reply cannot
				// be parsed; in that case the exception is only logged and no grid is built.
				stopProgress();
				JSONArray images;
				try {
					images = new JSONObject(resp).getJSONObject("images").getJSONArray("image");
					imgUrls = new String[images.length()];
					origImgUrls = new String[images.length()];
					for (int i = 0; i < images.length(); i++) {
						JSONObject jo = images.getJSONObject(i);
						// Index 2 of each sizes array feeds the grid and index 0 the download. An
						// entry with fewer than three sizes throws JSONException, which drops the
						// whole list, not just that image.
						imgUrls[i] = jo.getJSONObject("sizes").getJSONArray("size").getJSONObject(2).getString("#text");
						origImgUrls[i] = jo.getJSONObject("sizes").getJSONArray("size").getJSONObject(0).getString("#text");
					}
					updateUI();
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage(), e);
				}
			}
		}).execute();
	}
	
    public void updateUI() {
		Util.movePbarRight(this);
		artistGrid = (GridView) findViewById(R.id.artist_image_grid);
		artistGrid.setAdapter(new ImageAdapter(this, imgUrls));
		artistGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	// position follows the same array order the adapter was given, so it picks the
		    	// full-size version of the tapped thumbnail.
		    	String imageURL = origImgUrls[position];
		    	initProgress();
		    	ImageGetter ig = new ImageGetter(imageURL, "/sdcard/SoundTracking/hold.jpg") {
					protected void onPostExecute( String result ) {
						stopProgress();
		                setResult(RESULT_OK);
		                finish();
					}
				};
				ig.execute();
			}
		});
	}
    
	public class ImageAdapter extends BaseAdapter {
		private Activity mContext;
		String[] images;
		ImageLoader il;

		// Gets the context so it can be used later
		public ImageAdapter(Activity context, String[] images) {
			mContext = context;
			this.images = images;
	        il = ((STApplication)context.getApplication()).getImgLoader();
		}

		// Total number of things contained within the adapter
		public int getCount() {
			return images.length;
		}

		// Require for structure, not really used in my code.
		public Object getItem(int position) {
			return null;
		}

		// Require for structure, not really used in my code. Can
		// be used to get the id of an item in the adapter for
		// manual control.
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Each cell is a square one third of the screen width, using integer division: 720 px
			// wide gives 240 x 240 cells, and 1080 gives 360.
			int w = (mContext.getResources().getDisplayMetrics().widthPixels / 3);
			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new GridView.LayoutParams(w, w));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				// A recycled view keeps the size and crop it got when first created, so only the
				// image has to be set again.
				imageView = (ImageView) convertView;
			}

	        // The loader shared through the application also receives the cell width, and fills
	        // the view with the URL at this position.
	        il.DisplayImage(images[position], mContext, imageView, w);
			return imageView;
		}
	}
	
	public void onResult( Intent i, int requestCode, int resultCode ) {
	}

}
