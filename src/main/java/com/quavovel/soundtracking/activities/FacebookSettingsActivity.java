/*
 * Settings screen where the user turns Facebook reaction and comment notifications on or off and
 * picks one of their Facebook pages to post to. initUI disables the three toggles and sends two
 * requests: the pages request fills two parallel id/name lists, builds one checkable row per page
 * via populatePages and wires the pages toggle, while the settings GET sets the notification
 * toggles and then wires listeners that send the new list through setState. The chosen page id is
 * written to both UserSingleton and Persist under FB_PAGE_ID, and setCheckFacebookPage keeps the
 * row check marks in line with it. Each toggle is set from saved or server state before its
 * listener is attached, so filling the screen sends no PUT.
 */
package com.quavovel.soundtracking.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.auth.AuthFacebook;
import com.quavovel.soundtracking.auth.AuthProvider;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.ui.CheckedTextView;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSettingsActivity extends STActivity {
		
	/* Private Static & Final Fields */
	private final static String KEY = "allowed_facebook_notifications";

	
	/* Private Fields */
	private ToggleButton reactionsEnable;
	private ToggleButton commentsEnable;
	private ToggleButton pagesEnable;
	private ViewGroup pagesVg;
	/**
	 * Guards the one retry in the pages callback: once true, a second error response skips the
	 * re-run of initUI and falls through to the no-pages branch.
	 */
	private Boolean TOKEN_IS_UPDATED = false;
	/**
	 * True only while setState reverts a toggle, so the PUT that the revert itself triggers is not
	 * reverted again.
	 */
	private boolean mRevertingState = false;

	/**
	 * Parallel to mPageNames: the same index holds one page's id and its name.
	 */
	private ArrayList<String> mPageIds = new ArrayList<String>();		
	private ArrayList<String> mPageNames = new ArrayList<String>();
	
	/* Public Fields */ 
	public String iAction = null;
	
	/* Overrides */ 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_settings);
		// initProgress runs before the requests in initUI; stopProgress is called only when the
		// settings GET answers, not the pages request.
		initProgress();
		initUI();
	}
	
	@Override
	protected void onResume() {
		getSupportActionBar().setTitle(getString(R.string.facebook_settings));
		super.onResume();
	}
		
	
	/* Public Methods */
	public void initUI() {
			
		initViewUtils();
		
		reactionsEnable = (ToggleButton) findViewById(R.id.reactions_enable);
		commentsEnable = (ToggleButton) findViewById(R.id.comments_enable);
		pagesEnable = (ToggleButton) findViewById(R.id.pages_enable);
		pagesVg = (ViewGroup) findViewById(R.id.pages);
			
		// Toggles stay disabled until their data arrives: pages once the pages response comes
		// back, reactions and comments only when the settings response holds the notification
		// object.
		reactionsEnable.setEnabled(false); 
		commentsEnable.setEnabled(false); 
		pagesEnable.setEnabled(false);
		
		// Shows the saved page-posting state at once; no listener is attached yet, so this sends
		// nothing.
		if (Persist.getBoolean(FacebookSettingsActivity.this, "FB_PAGE_POST_ON")) {
			pagesEnable.setChecked(true);
			pagesVg.setVisibility(View.VISIBLE);
		} else {
			pagesEnable.setChecked(false);
			pagesVg.setVisibility(View.GONE);
		}
			
		STRequest.getFacebookPages(FacebookSettingsActivity.this,
			new STRequest.OnFinishListener() {
				@Override
				public void onFinish(STResponse resp) {
					pagesEnable.setEnabled(true); 
					// Cleared before filling so a re-run of initUI does not leave the same page
					// twice in the lists.
					mPageIds.clear();
					mPageNames.clear();
						
					try {
						JSONObject j = new JSONObject(resp.body);
						if (j.has("error")) {
							Logger.e("STActivity", "JO has error block");
							Toast.makeText(FacebookSettingsActivity.this, getString(R.string.error_retreiving_facebook_pages), Toast.LENGTH_LONG).show();

							// retry loading the UI, just this once
							if (!TOKEN_IS_UPDATED) {
								// Re-runs the whole setup, including the settings GET and
								// initViewUtils, then marks the retry as used.
								initUI();
								TOKEN_IS_UPDATED = true;
								return;
							}

						} else {
							// Every element needs both "id" and "name"; a missing one throws and
							// lands in the catch below, which disables the toggle before any row
							// is built.
							JSONArray ja  = j.getJSONArray("facebook_pages");
								
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jo = ja.getJSONObject(i);
								mPageIds.add(jo.getString("id"));
								mPageNames.add(jo.getString("name"));				
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						pagesEnable.setEnabled(false);
						Toast.makeText(FacebookSettingsActivity.this, getString(R.string.error_retreiving_facebook_pages), Toast.LENGTH_LONG).show();
						return;
					}
						
					if (mPageIds.size() > 0) {
						populatePages();
						// Re-applies the saved flag before attaching the listener below, so this
						// setChecked writes nothing back.
						if (Persist.getBoolean(FacebookSettingsActivity.this, "FB_PAGE_POST_ON")) {
							pagesEnable.setChecked(true);
							pagesVg.setVisibility(View.VISIBLE);
						} else {
							pagesEnable.setChecked(false);
							pagesVg.setVisibility(View.GONE);
						}	
						pagesEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// The flag is stored before setCheckFacebookPage runs; that method
								// also reads pagesEnable.isChecked(), already true here, to decide
								// whether to pick the first page.
								Persist.setBoolean(FacebookSettingsActivity.this, "FB_PAGE_POST_ON", isChecked);	
								if (isChecked) {
									setCheckFacebookPage(null);
									pagesVg.setVisibility(View.VISIBLE);	
								} else {
									// Turning page posting off clears the chosen page in both
									// stores, so turning it on again falls back to the first row.
									UserSingleton.setFbPageId(null);
									Persist.setString(FacebookSettingsActivity.this, "com.quavovel.soundtracking.FB_PAGE_ID", null);
									pagesVg.setVisibility(View.GONE);	
								}
							}
						});
					} else {
						// With no pages the toggle is disabled, shows the "none" text and any
						// stored page id is cleared; FB_PAGE_POST_ON is left as it was.
						pagesEnable.setEnabled(false);
						pagesEnable.setText(getString(R.string.none));
						pagesEnable.setTextColor(getResources().getColor(R.color.light_grey));
						Persist.setString(FacebookSettingsActivity.this, "com.quavovel.soundtracking.FB_PAGE_ID", null);
						UserSingleton.setFbPageId(null);
					}
				}
			}).execute();
		
		STRequest.manageFacebookSettings(FacebookSettingsActivity.this, "GET", null,
			new STRequest.OnFinishListener() {
				@Override
				public void onFinish(STResponse resp) {
					stopProgress();		
					if (resp.body == "NET_ERR") Toast.makeText(FacebookSettingsActivity.this, getString(R.string.error_please_try_again), Toast.LENGTH_LONG).show();
					else {
						try {
							JSONObject jo = new JSONObject(resp.body);
							if (jo.has("allowed_facebook_notifications")) {
								JSONObject afn = jo.getJSONObject("allowed_facebook_notifications");
								// A missing key counts as off; either way the toggle becomes
								// usable.
								if (afn.has("reaction") && afn.getBoolean("reaction")) {
									reactionsEnable.setEnabled(true);
									reactionsEnable.setChecked(true);
								} else {
									reactionsEnable.setEnabled(true);
									reactionsEnable.setChecked(false);
								}
								if (afn.has("comment") && afn.getBoolean("comment")) { 
									commentsEnable.setEnabled(true);
									commentsEnable.setChecked(true); 
								} else {
									commentsEnable.setEnabled(true);
									commentsEnable.setChecked(false); 
								}

								// Without publish permissions both toggles show off whatever the
								// server says; no listener is attached yet, so no PUT is sent.
								if ( ! Persist.getBoolean(FacebookSettingsActivity.this, "REQUESTED_FB_PUBLISH_PERMISSIONS" )) {
									reactionsEnable.setChecked(false); 
									commentsEnable.setChecked(false);
								}

								reactionsEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										Logger.d("STActivity", "publish permissions = " + Persist.getBoolean(FacebookSettingsActivity.this, "REQUESTED_FB_PUBLISH_PERMISSIONS"));
										// Turning on without permissions starts the
										// publish-permission request and sets the toggle back off;
										// that setChecked(false) re-enters this listener, which
										// sends the list without "reaction". Example: comments on,
										// reactions tapped on, so the PUT carries "comment".
										if (isChecked && !Persist.getBoolean(FacebookSettingsActivity.this, "REQUESTED_FB_PUBLISH_PERMISSIONS")) {
											AuthProvider ap = new AuthProvider(AuthProvider.Type.FACEBOOK, AuthProvider.Mode.REQUEST_PUBLISH_PERMISSIONS);
											new AuthFacebook(FacebookSettingsActivity.this, ap);
											reactionsEnable.setChecked(false);
										} else {
											// The list is rebuilt from this toggle's new state
											// plus the other toggle's current state: both on gives
											// "reaction,comment", one gives its own name, none
											// gives an empty string.
											Bundle params = new Bundle();
											if (isChecked) {
												if (commentsEnable.isChecked())
													params.putString(KEY, "reaction,comment");
												else
													params.putString(KEY, "reaction");
											} else {
												if (commentsEnable.isChecked())
													params.putString(KEY, "comment");
												else
													params.putString(KEY, "");
												}
											setState(params, buttonView, isChecked);
										}
									}
								});
							
								commentsEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										Bundle params = new Bundle();
										Logger.d("STActivity", "publish permissions = " + Persist.getBoolean(FacebookSettingsActivity.this, "REQUESTED_FB_PUBLISH_PERMISSIONS"));
										// Same permission check and revert as the reactions
										// listener, with the roles of the two toggles swapped.
										if (isChecked && !Persist.getBoolean(FacebookSettingsActivity.this, "REQUESTED_FB_PUBLISH_PERMISSIONS")) {
											AuthProvider ap = new AuthProvider(AuthProvider.Type.FACEBOOK, AuthProvider.Mode.REQUEST_PUBLISH_PERMISSIONS);
											new AuthFacebook(FacebookSettingsActivity.this, ap);
											commentsEnable.setChecked(false);
										} else
										{
											if (isChecked) {
												if (reactionsEnable.isChecked())
													params.putString(KEY, "reaction,comment");
												else
													params.putString(KEY, "comment");
											} else {
												if (reactionsEnable.isChecked())
													params.putString(KEY, "reaction");
												else 
													params.putString(KEY, "");
											}		
											setState(params, buttonView, isChecked);			
										}
									}
								});
							}

						} catch (JSONException e) {
							// A malformed body is only printed; no toast is shown and toggles not
							// yet enabled stay disabled.
							e.printStackTrace();
						}
					}
				}
			}).execute();
	}
		
	private void populatePages() {
		// Each page adds a divider then its row, so the container's children alternate divider and
		// row; setCheckFacebookPage skips the dividers by type.
		for (int i = 0; i < mPageIds.size(); i++) {
			
			CheckedTextView ctv = new CheckedTextView(FacebookSettingsActivity.this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			    LinearLayout.LayoutParams.MATCH_PARENT, 
			    (int)getResources().getDimension(R.dimen.listview_row_height));
			lp.setMargins(0, 0, 0, 0);
			ctv.setLayoutParams(lp);
			ctv.setPadding(
				Math.round(getResources().getDimension(R.dimen.base_margin)),
				0,
				Math.round(
					(int)getResources().getDimension(R.dimen.large_margin) + 
					(int)getResources().getDimension(R.dimen.large_margin) + 
					(int)getResources().getDimension(R.dimen.mid_margin)),
				0);
			ctv.setGravity(Gravity.CENTER_VERTICAL);
			ctv.setCheckMarkDrawable(R.drawable.checkmark_statelist);
			ctv.setTextColor(getResources().getColor(R.color.dark_grey));
			ctv.setBackgroundResource(R.drawable.pressable_row_bg);
			ctv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_standard));
			ctv.setSingleLine(true);
			ctv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			ctv.setChecked(false);
			ctv.setText(mPageNames.get(i));
			// The tag carries the page id that setCheckFacebookPage compares and stores; the text
			// shows only the name.
			ctv.setTag(mPageIds.get(i));
			
			
			// The row starts checked when its id equals the stored FB_PAGE_ID; a missing stored id
			// matches no row.
			if (mPageIds.get(i).equals( Persist.getString(FacebookSettingsActivity.this, "com.quavovel.soundtracking.FB_PAGE_ID")))
				ctv.setChecked(true);
			
			ctv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setCheckFacebookPage(v);
				}
			});
			
			View divider = new View(FacebookSettingsActivity.this);
			LinearLayout.LayoutParams vlp  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, STUtils.dipToPx(1));
			divider.setLayoutParams(vlp);
			divider.setBackgroundResource(R.color.listitem_divider);
			
			pagesVg.addView(divider);
			pagesVg.addView(ctv);
			
			Logger.d("STActivity", "Added page: " + mPageNames.get(i) + " with id " + mPageIds.get(i));
		}
		pagesVg.postInvalidate();
	}
	
	/**
	 * Called with a tapped row to select it, or with null from the pages toggle to re-sync the
	 * marks and choose a default.
	 */
	private void setCheckFacebookPage(View v) {
		CheckedTextView initBox = null;
		boolean picked = false;
		
		// A tapped row's id becomes the selection in both stores before the marks are updated, so
		// the loop below checks that row.
		if (v != null) {
			UserSingleton.setFbPageId((String) v.getTag());
			Persist.setString(FacebookSettingsActivity.this, "com.quavovel.soundtracking.FB_PAGE_ID", (String) v.getTag());
		}
		
		// Exactly the rows whose id equals the current selection get checked, all others
		// unchecked; initBox remembers the first row for the fallback.
		for (int i = 0; i < pagesVg.getChildCount(); i++) {
			if (pagesVg.getChildAt(i) instanceof CheckedTextView) {
				if (initBox == null)
					initBox = (CheckedTextView) pagesVg.getChildAt(i);
				
				if (((String)((CheckedTextView)pagesVg.getChildAt(i)).getTag()).equals(UserSingleton.getFbPageId(FacebookSettingsActivity.this))) {
					((CheckedTextView)pagesVg.getChildAt(i)).setChecked(true);
					picked = true;
				} else
					((CheckedTextView)pagesVg.getChildAt(i)).setChecked(false);
				
			}
		}
		
		// if no page is "checked", "check" the first one 
		if (pagesEnable.isChecked() && initBox != null && v == null && !picked)	{ 
			initBox.setChecked(true);
			UserSingleton.setFbPageId((String) initBox.getTag());
			Persist.setString(FacebookSettingsActivity.this, "com.quavovel.soundtracking.FB_PAGE_ID", (String) initBox.getTag());
		}
	}
	
	/* Override Methods */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so only the home arrow is handled below.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { //Trigger on press back arrow
		int sel = item.getItemId();
		switch (sel) {
			case android.R.id.home:
				// The action bar's home arrow closes this screen.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Sends the notification list with PUT. On a network error the toggle is set back to its
	 * previous state. That setChecked runs the toggle's listener again, which sends a PUT for the
	 * restored state; that PUT is not reverted again if it fails. Passing null for the button or
	 * the state skips the revert.
	 */
	public void setState(Bundle b, final CompoundButton tB, final Boolean isChecked) {
		// Read when the request is sent, not when it answers: the nested setState from the
		// listener runs inside tB.setChecked while mRevertingState is true, so its request
		// captures false.
		final boolean revert = !mRevertingState;
		STRequest.manageFacebookSettings(FacebookSettingsActivity.this, "PUT", b,
			new STRequest.OnFinishListener() {
				@Override
				public void onFinish(STResponse resp) {
					if (resp.body == "NET_ERR") {
						// The toggle is flipped back to its state before the tap; the flag is held
						// around setChecked because the listener runs synchronously inside it.
						if (revert && tB != null && isChecked != null) {
							mRevertingState = true;
							tB.setChecked(!isChecked);
							mRevertingState = false;
						}
						Toast.makeText(FacebookSettingsActivity.this, R.string.error_please_try_again, Toast.LENGTH_LONG).show();
					}
				}
			}).execute();
	}
	
	@Override
	public void initViewUtils() {
		// Runs at the start of initUI, so a retry re-applies the layout fitting as well.
		ViewGroup scrollview = (ViewGroup) findViewById(R.id.scrollview);
		ViewUtils viewUtils = new ViewUtils(FacebookSettingsActivity.this);	
		viewUtils.fitLayoutBelowActionBar();
		viewUtils.fitLayoutBelowSoftButtonBar(scrollview);
	}
}
