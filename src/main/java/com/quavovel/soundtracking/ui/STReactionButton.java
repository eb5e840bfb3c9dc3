/*
 * Feedback button for a comment, like, love or share reaction that inflates its own layout and
 * toggles between selected and unselected icons. Only the attribute constructor inflates the
 * layout, reads the reaction type, picks the icon pair in initDrawables and wires listeners.
 * Clicks and long clicks on the inner layout are re-raised on this view, and a touch listener
 * darkens the icon while it is pressed. select keeps the selected flag that isSelected returns,
 * and the reaction id is a string that callers set and read.
 */
package com.quavovel.soundtracking.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavovel.soundtracking.R;

/**
 *
 * Control state for toggling button 
 * Reaction id for identifying a reaction
 */
public class STReactionButton extends LinearLayout {
	static String TAG = "ReactionButton";

	public static final int REACTION_COMMENT = 1;
	public static final int REACTION_LIKE = 2;
	public static final int REACTION_LOVE = 3;
	public static final int REACTION_SHARE = 4;

	private View mLayout;
	private ImageView mBtnImage;
	private String mReactionId;
	private boolean mIsSelected = false;
	private int mReactionType;
	private int DRAWABLE_SELECTED;
	private int DRAWABLE_UNSELECTED;

	public STReactionButton(Context context) {
		super(context);
	}

	public STReactionButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		View.inflate(context, R.layout.reaction_button, this);

		mLayout = findViewById(R.id.layout);
		mBtnImage = (ImageView) findViewById(R.id.img_reaction);

		TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.STReactionButton, 0, 0);		
		// Defaults to REACTION_COMMENT when the attribute is unset; a value outside 1 to 4 matches
		// no case in initDrawables, so both icon ids stay 0.
		mReactionType = ta.getInt(0, REACTION_COMMENT);
		ta.recycle();
		
		initDrawables();
		mBtnImage.setImageResource(DRAWABLE_UNSELECTED);
		
		mLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performClick();
			}
		});

		mLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				performLongClick();
				return true;
			}
		});
		
		mLayout.setOnTouchListener(new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	// Tints the icon with 0x77 alpha black on press and clears the tint on release
	            	// or cancel.
	            	mBtnImage.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
	                break;
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_CANCEL:
	            	mBtnImage.getDrawable().clearColorFilter();
	                break;
				}
				// Returning false lets the layout's own click and long-click handling still run
				// after the tint.
				return false;
			}	
	              
		});
		
	}

	private void initDrawables() {
		// Comment and share use the same icon for both states, so selecting them changes only the
		// layout's selected flag.
		switch (mReactionType) {
			case REACTION_COMMENT:
				DRAWABLE_UNSELECTED = R.drawable.feedback_btn_comment;
				DRAWABLE_SELECTED = R.drawable.feedback_btn_comment;
				break;
			case REACTION_LIKE:
				DRAWABLE_UNSELECTED = R.drawable.feedback_btn_like;
				DRAWABLE_SELECTED = R.drawable.feedback_btn_liked;
				break;
			case REACTION_LOVE:
				DRAWABLE_UNSELECTED = R.drawable.feedback_btn_love;
				DRAWABLE_SELECTED = R.drawable.feedback_btn_loved;
				break;
			case REACTION_SHARE:
				DRAWABLE_UNSELECTED = R.drawable.feedback_btn_share;
				DRAWABLE_SELECTED = R.drawable.feedback_btn_share;
				break;
		}
	}
	
	public void select(boolean isSelected) {
		mLayout.setSelected(isSelected);
		
		if (isSelected) {
			mBtnImage.setImageResource(DRAWABLE_SELECTED);			
		} else {
			mBtnImage.setImageResource(DRAWABLE_UNSELECTED);
		}
		this.mIsSelected = isSelected;
	}
	
	public String getReactionId() {
		return mReactionId;
	}

	public void setReactionId(String mReactionId) {
		this.mReactionId = mReactionId;
	}
	
	/**
	 * Returns the flag kept by select rather than this view's own selected state, which select
	 * never sets; select sets only the inner layout.
	 */
	public boolean isSelected() {
		return mIsSelected;
	}
	
	
}
