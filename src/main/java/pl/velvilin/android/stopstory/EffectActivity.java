/*
 * Lets the user place effect views over one frame of the current comics, with the neighbouring
 * frames shown as previews that can be tapped or flung to move between frames. mCurrentFrame
 * selects the shown frame. updateFrames rebuilds the effect container from that frame's stored
 * effects while the hierarchy listener is detached, then reattaches it, so later additions and
 * removals of effect views are copied into the frame's effect list. Effects come either straight
 * from the pressed button's tag or, for balloon and cloud, from EffectChooserActivity as a result.
 * Saving dims the screen and starts SaveActivity; the dimmed state survives recreation through the
 * saveInProgress flag and is reapplied in onResume.
 */
package pl.velvilin.android.stopstory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import pl.velvilin.android.common.Unipass;
import pl.velvilin.android.stopstory.comics.Comics;
import pl.velvilin.android.stopstory.comics.Effect;
import pl.velvilin.android.stopstory.comics.Frame;
import pl.velvilin.android.stopstory.logic.ConfigurationManager;
import pl.velvilin.android.stopstory.widget.GestureListenerAdapter;
import pl.velvilin.android.stopstory.widget.effect.EffectViewFactory;
import pl.velvilin.android.stopstory.widget.effect.IEffect;
import pl.velvilin.android.stopstory.widget.effect.IEffectInFrontListener;

public class EffectActivity extends BaseEditActivity implements IEffectInFrontListener {
	
	/**
	 * Request codes that onActivityResult uses to tell the save, chooser and filter results apart.
	 */
	private static final int SAVE_ACTION = 13;
	private static final int EFFECT_CHOOSER_ACTION = 14;
	private static final int FILTER_ACTION = 15;
	
	/**
	 * Bundle key under which mSaveInProgress survives recreation.
	 */
	private static final String SAVE_IN_PROGRESS = "saveInProgress";
	
	private ImageView mMainFrame;
	private ImageView mMainFrameOverlay;
	
	private View mMainFrameContainer;
	private View mLeftFrameContainer;
	private View mRightFrameContainer;
	
	private ImageView mLeftFrame;
	private ImageView mRightFrame;
	
	private RelativeLayout mEffectContainer;
	/**
	 * Keeps the current frame's effect list in step with the container's child views; it is
	 * attached only between enableEditMode and disableEditMode.
	 */
	private ViewGroup.OnHierarchyChangeListener mEffectListener;
	
	private HorizontalScrollView mEffectScroller;
	
	/**
	 * Zero-based index of the shown frame; the navigation code keeps it between 0 and
	 * getFramesCount() - 1.
	 */
	private int mCurrentFrame;
	
	private ConfigurationManager mManager;
	
	/**
	 * True from onSavePressed until the SAVE_ACTION result arrives, so onResume knows to redraw
	 * the dimmed save state.
	 */
	private boolean mSaveInProgress;
		
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.effect);
		
		mManager = ConfigurationManager.getInstance();
		
		LinearLayout parent = (LinearLayout) findViewById(R.id.parent);
		// Returning false leaves the touch unconsumed, so any touch on the background hides the
		// keyboard without blocking normal handling.
		parent.setOnTouchListener(new View.OnTouchListener() {
			
			/** {@inheritDoc} */
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftKeyboard();
				return false;
			}
		});
		
		mEffectContainer = (RelativeLayout) findViewById(R.id.effect_container);
		mEffectListener = new ViewGroup.OnHierarchyChangeListener() {
			
			/** {@inheritDoc} */
			@Override
			public void onChildViewRemoved(View parent, View child) {
				// Only IEffect children are synced, and the removal hits the frame at
				// mCurrentFrame, so the index must still point at the frame the view belongs to
				// when it is removed.
				if (child instanceof IEffect) {
					Comics comics = mManager.getComics();
					IEffect effect = (IEffect) child;
					comics.getFrame(mCurrentFrame).removeEffect(effect.getEffectParams());
				}
			}
			
			/** {@inheritDoc} */
			@Override
			public void onChildViewAdded(View parent, View child) {
				// Every IEffect added to the container while the listener is attached is stored in
				// the current frame, so adding a view is enough to save a new effect.
				if (child instanceof IEffect) {
					Comics comics = mManager.getComics();
					IEffect effect = (IEffect) child;
					comics.getFrame(mCurrentFrame).addEffect(effect.getEffectParams());
				}
			}
		};
		mEffectScroller = (HorizontalScrollView) findViewById(R.id.effect_scroller);
		
		// The main frame reacts only to flings; the left and right previews also step one frame on
		// a single tap.
		final GestureDetector gdMain = new GestureDetector(this, new FlingListener());	
		final GestureDetector gdLeft = new GestureDetector(this, new FlingListener() {

			/** {@inheritDoc} */
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				hideSoftKeyboard();
				// At index 0 there is no previous frame, so a tap changes nothing.
				if (mCurrentFrame > 0) {
					mCurrentFrame--;
					updateFrames();
				}
				return true;
			}
		});
		final GestureDetector gdRight = new GestureDetector(this, new FlingListener() {

			/** {@inheritDoc} */
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				hideSoftKeyboard();
				// With 5 frames the last index is 4, so a tap at index 4 changes nothing.
				if (mCurrentFrame < mManager.getComics().getFramesCount() - 1) {
					mCurrentFrame++;
					updateFrames();
				}
				return true;
			}
		});
		
		mMainFrame = (ImageView) findViewById(R.id.image);
		mMainFrameContainer = findViewById(R.id.frame);
		mMainFrame.setOnTouchListener(new View.OnTouchListener() {
			
			/** {@inheritDoc} */
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gdMain.onTouchEvent(event);
			}
		});
		
		mMainFrameOverlay = (ImageView) findViewById(R.id.overlay);
		
		mLeftFrame = (ImageView) findViewById(R.id.image_left);
		mLeftFrameContainer = findViewById(R.id.frame_left);
		mLeftFrame.setOnTouchListener(new View.OnTouchListener() {
			
			/** {@inheritDoc} */
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gdLeft.onTouchEvent(event);
			}
		});
		
		mRightFrame = (ImageView) findViewById(R.id.image_right);
		mRightFrameContainer = findViewById(R.id.frame_right);
		mRightFrame.setOnTouchListener(new View.OnTouchListener() {
			
			/** {@inheritDoc} */
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gdRight.onTouchEvent(event);
			}
		});
		
		mSaveInProgress = false;

		// The intent gives the start frame, and saved state overrides it after recreation so the
		// user stays on the same frame.
		mCurrentFrame = getIntent().getIntExtra(CURRENT_FRAME, 0);
		if (savedInstanceState != null) {
			mCurrentFrame = savedInstanceState.getInt(CURRENT_FRAME, 0);
			mSaveInProgress = savedInstanceState.getBoolean(SAVE_IN_PROGRESS, false);
		}
		// Must run after mCurrentFrame is set and all views are looked up, because it reads both.
		updateFrames();
		
		Unipass unipass = Unipass.getInstance(this);
		// Without a valid session the save button is hidden and the share button is shown in its
		// place.
		if (!unipass.isSessionValid()) {
			ImageView saveButton = (ImageView) findViewById(R.id.btn_save);
			ImageView shareButton = (ImageView) findViewById(R.id.btn_share);
			saveButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.VISIBLE);
		}
		
		// The help overlay starts on top of this screen only when ConfigurationManager asks for
		// it.
		if (mManager.isShowHelp(this, ConfigurationManager.HELP_TYPE_EFFECTS)) {
			Intent i = new Intent(this, HelpActivity.class);
            i.putExtra(HelpActivity.ICON, R.drawable.help_resize);
            i.putExtra(HelpActivity.TEXT, R.string.edit_frame_help);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CURRENT_FRAME, mCurrentFrame);
		outState.putBoolean(SAVE_IN_PROGRESS, mSaveInProgress);
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Restores the dimmed look after recreation during a save; a 1 ms duration with fill-after
		// jumps straight to 0.2 alpha instead of repeating the 800 ms fade.
		if (mSaveInProgress) {
			View topBar = findViewById(R.id.top_bar);
			topBar.setVisibility(View.INVISIBLE);
			View effectsBar = findViewById(R.id.effect_bar);
			effectsBar.setVisibility(View.INVISIBLE);
			
			AlphaAnimation anim = new AlphaAnimation(1, 0.2f);
			anim .setDuration(1);
			anim .setFillAfter(true);
			mMainFrameContainer.startAnimation(anim);
			if (mLeftFrameContainer.getVisibility() == View.VISIBLE) {
				mLeftFrameContainer.startAnimation(anim);
			}
			if (mRightFrameContainer.getVisibility() == View.VISIBLE) {
				mRightFrameContainer.startAnimation(anim);
			}
		}
		
		// The overlay and rotation are reapplied on every resume, so changes made while another
		// activity was in front show up here.
		Comics comics = mManager.getComics();
		mMainFrameOverlay.setImageResource(comics.getOverlayResource());
		
		comics.getRotation().applyTransformationMatrix(mLeftFrame, mMainFrame, mRightFrame);
	}
	
	/**
	 * Sets the listener for all effects that will be drawn to 
	 * {@link #mEffectContainer}.
	 */
	private void enableEditMode() {
		mEffectContainer.setOnHierarchyChangeListener(mEffectListener);
	}
	
	/**
	 * Removes the listener for all effects that will be drawn to 
	 * {@link #mEffectContainer}.
	 */
	private void disableEditMode() {
		mEffectContainer.setOnHierarchyChangeListener(null);
	}

	/**
	 * Hide the virtual soft keyboard.
	 */
	private void hideSoftKeyboard() {
		LinearLayout parent = (LinearLayout) findViewById(R.id.parent);
		InputMethodManager imm = 
					(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);
	}
	
	/**
	 * Update frame images and effects to reflect current position 
	 * inside exposition.
	 */
	private void updateFrames() {
		int mainIndex = mCurrentFrame;
		Comics comics = mManager.getComics();
		
		// The neighbour previews are hidden at the ends; for example, with 3 frames at index 2
		// only the left preview is visible.
		mLeftFrameContainer.setVisibility((mainIndex == 0) ? View.INVISIBLE : View.VISIBLE);
		mRightFrameContainer.setVisibility((mainIndex == comics.getFramesCount() - 1) ?
										  View.INVISIBLE : View.VISIBLE);
		
		Frame currentFrame = comics.getFrame(mainIndex);
		mMainFrame.setImageDrawable(currentFrame.getDrawable(this));
		// A neighbour image is loaded only when that neighbour exists; a hidden container keeps
		// whatever drawable it had before.
		if (mainIndex > 0) {
			mLeftFrame.setImageDrawable(comics.getFrame(mainIndex - 1).getDrawable(this));
		}		
		if (mainIndex < comics.getFramesCount() - 1) {
			mRightFrame.setImageDrawable(comics.getFrame(mainIndex + 1).getDrawable(this));
		}
		
		comics.getRotation().applyTransformationMatrix(mLeftFrame, mMainFrame, mRightFrame);
		
		// The listener is detached first, so clearing and rebuilding the views does not remove
		// each stored effect from the frame and add it back while the frame's effect list is being
		// iterated.
		disableEditMode();

		ViewGroup container = mEffectContainer;
		container.removeAllViews();
		
		EffectViewFactory effectFactory = EffectViewFactory.getInstance();
		// Each stored effect becomes a view, and its in-front listener is set after it joins the
		// container.
		for (Effect effect : currentFrame.getEffects()) {
			View effectView = effectFactory.createEffectView(this, effect, true);
			container.addView(effectView);
			((IEffect) effectView).setEffectInFrontListener(this);
		}

		// From here on, user additions and removals are copied into the current frame.
		enableEditMode();
	}
	
	/**
	 * Called when Back button is pressed. Quits if comics is under 
	 * construction or moves to FilterActivity otherwise.
	 * 
	 * @param view
	 */
	public void onBackPressed(View view)
	{
		// A comics that is not yet loaded leaves as with the system back key; a loaded one goes on
		// to FilterActivity, passing the current frame index.
		boolean newComics = !mManager.getComics().isLoaded();
		if (newComics) {
			onBackPressed();
		} else {	
			Intent intent = new Intent(this, FilterActivity.class);
			intent.putExtra(CURRENT_FRAME, mCurrentFrame);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, FILTER_ACTION);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		boolean newComics = !mManager.getComics().isLoaded();
		if (!newComics) {
			// restore() is called only for a loaded comics; a new comics skips it.
			mManager.getComics().restore();
		}
		
		Intent data = new Intent();
		// The frame index goes back with RESULT_CANCELED, and FilterActivity reads it from any
		// non-null result to reselect that frame.
		data.putExtra(CURRENT_FRAME, mCurrentFrame);
		setResult(RESULT_CANCELED, data);
		super.onBackPressed();
		
		// Turns off the exit transition; it has to follow super.onBackPressed(), which starts the
		// finish.
		overridePendingTransition(0, 0);
	}

	/**
	 * Called when Save button is pressed. Changes the activities background 
	 * visuals and starts SaveActivity overlay.
	 * 
	 * @param view
	 */
	public void onSavePressed(View view) {
		hideSoftKeyboard();
		
		// The flag is set before SaveActivity starts, so recreation while SaveActivity is on top
		// still redraws the dimmed state in onResume.
		mSaveInProgress = true;
		
		View topBar = findViewById(R.id.top_bar);
		topBar.setVisibility(View.INVISIBLE);
		View effectsBar = findViewById(R.id.effect_bar);
		effectsBar.setVisibility(View.INVISIBLE);
		
		// Fades to 20% over 800 ms; fill-after keeps the views dimmed until onActivityResult fades
		// them back.
		AlphaAnimation anim = new AlphaAnimation(1, 0.2f);
		anim .setDuration(800);
		anim .setFillAfter(true);
		
		mMainFrameContainer.startAnimation(anim);
		if (mLeftFrameContainer.getVisibility() == View.VISIBLE) {
			mLeftFrameContainer.startAnimation(anim);
		}
		if (mRightFrameContainer.getVisibility() == View.VISIBLE) {
			mRightFrameContainer.startAnimation(anim);
		}
		
		Intent intent = new Intent(this, SaveActivity.class);
		intent.putExtra(CURRENT_FRAME, mCurrentFrame);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, SAVE_ACTION);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Any SAVE_ACTION result, whatever its resultCode, shows the bars again and fades from 0.2
		// to 1 over 700 ms; without fill-after the views return to their normal alpha when the
		// fade ends.
		if (requestCode == SAVE_ACTION) {
			mSaveInProgress = false;
			
			View topBar = findViewById(R.id.top_bar);
			topBar.setVisibility(View.VISIBLE);
			View effectsBar = findViewById(R.id.effect_bar);
			effectsBar.setVisibility(View.VISIBLE);
			
			AlphaAnimation anim = new AlphaAnimation(0.2f, 1);
			anim .setDuration(700);
			
			mMainFrameContainer.startAnimation(anim);
			if (mLeftFrameContainer.getVisibility() == View.VISIBLE) {
				mLeftFrameContainer.startAnimation(anim);
			}
			if (mRightFrameContainer.getVisibility() == View.VISIBLE) {
				mRightFrameContainer.startAnimation(anim);
			}
		}
		
		// The chooser returns a type such as the chosen kind plus a suffix; adding the view to the
		// container triggers the listener, which stores the effect in the current frame.
		if (requestCode == EFFECT_CHOOSER_ACTION && resultCode == RESULT_OK) {
			String type = data.getStringExtra(EffectChooserActivity.TYPE);
			View effectView = EffectViewFactory.getInstance().createEffectView(
														this, new Effect(type), true);
			mEffectContainer.addView(effectView);
			((IEffect) effectView).centerInParent();
			((IEffect) effectView).setEffectInFrontListener(this);
		}
		
		// Any other result that carries data, from save or filter, resets the frame index, and a
		// missing extra gives 0; updateFrames then rebuilds the views.
		if (requestCode != EFFECT_CHOOSER_ACTION && data != null) {
			mCurrentFrame = data.getIntExtra(CURRENT_FRAME, 0);
			updateFrames();
		}
	}
	
	/**
	 * Enables nav-scroll with left arrow press.
	 * 
	 * @param view
	 */
	public void onNavLeftPressed(View view)
	{
		mEffectScroller.arrowScroll(View.FOCUS_LEFT);
	}
	
	/**
	 * Enables nav-scroll with right arrow press.
	 * 
	 * @param view
	 */
	public void onNavRightPressed(View view)
	{
		mEffectScroller.arrowScroll(View.FOCUS_RIGHT);
	}
	
	/**
	 * Called when effect button is pressed. Adds effect to frame. 
	 * Shows dialog allowing to remove all effects previously 
	 * placed on frame.
	 * 
	 * @param view
	 */
	public void onEffectPressed(View view)
	{
		// The button's tag is the effect type, and an untagged button means clear all. Confirming
		// removes every view, which the listener turns into removing each effect from the current
		// frame.
		String type = (String) view.getTag();
		if (type == null) {
			new AlertDialog.Builder(this)
						.setTitle(R.string.edit_frame_alert_title)
						.setMessage(R.string.edit_frame_alert_message)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							/** {@inheritDoc} */
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mEffectContainer.removeAllViews();
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

							/** {@inheritDoc} */
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
		} else if ("balloon".equals(type) || "cloud".equals(type)) {
			Intent intent = new Intent(this, EffectChooserActivity.class);
			intent.putExtra(EffectChooserActivity.TYPE, type);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, EFFECT_CHOOSER_ACTION);
		} else {
			View effectView = EffectViewFactory.getInstance().createEffectView(this, new Effect(type), true);
			mEffectContainer.addView(effectView);
			((IEffect) effectView).centerInParent();
			((IEffect) effectView).setEffectInFrontListener(this);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onEffectInFront(IEffect effectView) {
		// Redraws the container and moves the effect to the front of the frame's stored list, so
		// saved order matches what is drawn.
		mEffectContainer.invalidate();
		Comics comics = mManager.getComics();
		comics.getFrame(mCurrentFrame).moveEffectToFront(effectView.getEffectParams());
	}
	
	/**
	 * A positive velocityX, a swipe to the right, goes to the previous frame and a negative one to
	 * the next; each step is bounded at the ends, and the fling is always consumed.
	 */
	private class FlingListener extends GestureListenerAdapter {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			hideSoftKeyboard();
			
			if (velocityX > 0 && mCurrentFrame > 0) {
				mCurrentFrame--;
				updateFrames();
			}
			if (velocityX < 0 && mCurrentFrame < mManager.getComics().getFramesCount() - 1) {
				mCurrentFrame++;
				updateFrames();
			}
			return true;
		}
	}
	
}
