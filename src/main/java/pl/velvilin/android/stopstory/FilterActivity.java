/*
 * Shows the comics frames in a gallery where the user picks a filter and rotates the frames; the
 * selected gallery position serves as the current frame. For a comics that is not loaded, Next
 * moves on to EffectActivity; for a loaded one it returns. The current frame index travels both
 * ways in CURRENT_FRAME extras, so the gallery is repositioned after returning. Filter and
 * rotation changes go to the shared Comics object, and the adapter is notified so every frame
 * redraws.
 */
package pl.velvilin.android.stopstory;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

import pl.velvilin.android.stopstory.comics.Comics;
import pl.velvilin.android.stopstory.logic.ConfigurationManager;

public class FilterActivity extends BaseEditActivity {
	
	private static final int EFFECTS_ACTION = 67;
	
	private Gallery mFrameGallery;
	private FrameAdapter mFrameAdapter;
	
	private HorizontalScrollView mEffectScroller;
	private ImageView mBackButton;
	
	private int mCurrentFrame;
	
	private ConfigurationManager mManager;
	
	/**
	 * The filter button currently shown as selected, kept so that picking another one can clear
	 * its highlight.
	 */
	private View mSelectedFilterView;
		
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter);
		
		mManager = ConfigurationManager.getInstance();
		
		mBackButton = (ImageView) findViewById(R.id.btn_back);
		mFrameGallery = (Gallery) findViewById(R.id.frame_gallery);
		mFrameAdapter = new FrameAdapter();
		mFrameGallery.setAdapter(mFrameAdapter);
		// The gallery selection is the only thing that sets mCurrentFrame after start-up, apart
		// from returned results.
		mFrameGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			/** {@inheritDoc} */
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mCurrentFrame = position;
			}

			/** {@inheritDoc} */
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mCurrentFrame = 0;
			}
		});
		
		mEffectScroller = (HorizontalScrollView) findViewById(R.id.effect_scroller);
		
		boolean newComics = !mManager.getComics().isLoaded();
		// The back button is shown only for a comics that is not yet loaded.
		mBackButton.setVisibility(newComics ? View.VISIBLE : View.GONE);

		mCurrentFrame = getIntent().getIntExtra(CURRENT_FRAME, 0);
		mFrameGallery.setSelection(mCurrentFrame);
		
		String filterType = mManager.getComics().getFilterType();
		// Filter buttons are tagged with their filter type; a type with no matching button falls
		// back to filter_none.
		mSelectedFilterView = mEffectScroller.findViewWithTag(filterType);
		if (mSelectedFilterView == null) {
			mSelectedFilterView = findViewById(R.id.filter_none);
		}
		// Posting defers the selection to the view's message queue, so it runs after onCreate
		// returns.
		mSelectedFilterView.post(new Runnable() {

			/** {@inheritDoc} */
			@Override
			public void run() {
				mSelectedFilterView.setSelected(true);
			}
		});
	}
	
	/**
	 * Called when Back button is pressed. Causes activity to finish.
	 * 
	 * @param view
	 */
	public void onBackPressed(View view)
	{
		onBackPressed();
	}
	
	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		data.putExtra(CURRENT_FRAME, mCurrentFrame);
		
		setResult(RESULT_CANCELED, data);
		Comics comics = mManager.getComics();
		super.onBackPressed();
		// The exit transition is turned off only for a loaded comics.
		if (comics.isLoaded()) {
			overridePendingTransition(0, 0);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Any returning activity that carries data repositions the gallery, whatever the request
		// or result code; a missing extra gives 0.
		if (data != null) {
			mCurrentFrame = data.getIntExtra(CURRENT_FRAME, 0);
			mFrameGallery.setSelection(mCurrentFrame);
		}
	}

	/**
	 * Called when Next button is pressed. Either moves to EffectActivity 
	 * to place effects upon selected frame or quits.
	 * 
	 * @param view
	 */
	public void onNextPressed(View view) {
		boolean newComics = !mManager.getComics().isLoaded();
		if (newComics) {
			Intent intent = new Intent(this, EffectActivity.class);
			intent.putExtra(CURRENT_FRAME, mCurrentFrame);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);				
			startActivityForResult(intent, EFFECTS_ACTION);
		} else {
			onBackPressed();
		}
	}
	
	/**
	 * Called when Rotate button is pressed. Rotates the comics frames.
	 * 
	 * @param view
	 */
	public void onRotatePressed(View view) {
		mManager.getComics().getRotation().rotate();
		// Notifying the adapter redraws each frame with the new rotation matrix.
		mFrameAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Called when filter button is pressed. Applies selected filter to the comics.
	 * 
	 * @param view
	 */
	public void onFilterSelected(View view)	{
		String filterType = (String) view.getTag();
		Comics comics = mManager.getComics();
		comics.setFilterType(filterType);
		mFrameAdapter.notifyDataSetChanged();
		view.setSelected(true);
		// The old highlight is cleared only when a different button is pressed, so pressing the
		// same one again keeps it selected.
		if (mSelectedFilterView != null && mSelectedFilterView != view) {
			mSelectedFilterView.setSelected(false);
		}
		mSelectedFilterView = view;
	}
	
	/**
	 * Enables nav-scroll with left arrow press.
	 * 
	 * @param view
	 */
	public void onNavLeftPressed(View view)	{
		mEffectScroller.arrowScroll(View.FOCUS_LEFT);
	}
	
	/**
	 * Enables nav-scroll with right arrow press.
	 * 
	 * @param view
	 */
	public void onNavRightPressed(View view) {
		mEffectScroller.arrowScroll(View.FOCUS_RIGHT);
	}
	
	/**
	 * Items are frame positions. The frame images load on every getView call, but the three border
	 * drawables are cached in soft references, so the garbage collector may drop them and they are
	 * then reloaded from resources.
	 */
	private class FrameAdapter extends BaseAdapter {
		
		private SoftReference<Drawable> frame;
		private SoftReference<Drawable> frameLeft;
		private SoftReference<Drawable> frameRight;
		private Comics mComics;
		
		public FrameAdapter() {
			mComics = mManager.getComics();
		}
		
		/** {@inheritDoc} */
		@Override
		public int getCount() {
			return mComics.getFramesCount();
		}

		/** {@inheritDoc} */
		@Override
		public Object getItem(int position) {
			return position;
		}

		/** {@inheritDoc} */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/** {@inheritDoc} */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout view = (FrameLayout) convertView;
			
			if (view == null) {
				view = (FrameLayout) LayoutInflater.from(FilterActivity.this).inflate(R.layout.frame, null);
			}
			
			// A single frame gets no border; with 3 frames, position 0 gets frame_left, position 2
			// gets frame_right and position 1 gets frame.
			if (getCount() > 1) {
				if (position == 0) {
					Drawable d = (frameLeft != null) ? frameLeft.get() : null;
					if (d == null) {
						d = getResources().getDrawable(R.drawable.frame_left);
						frameLeft = new SoftReference<Drawable>(d);
					}
					view.setForeground(d);
				} else if (position == getCount() - 1) {
					Drawable d = (frameRight != null) ? frameRight.get() : null;
					if (d == null) {
						d = getResources().getDrawable(R.drawable.frame_right);
						frameRight = new SoftReference<Drawable>(d);
					}
					view.setForeground(d);
				} else {
					Drawable d = (frame != null) ? frame.get() : null;
					if (d == null) {
						d = getResources().getDrawable(R.drawable.frame);
						frame = new SoftReference<Drawable>(d);
					}
					view.setForeground(d);
				}
			}
			
			ImageView image = (ImageView) view.findViewById(R.id.image);
			ImageView overlay = (ImageView) view.findViewById(R.id.overlay);
			
			// The image, overlay and rotation are set on each call, so a recycled view shows its
			// new position correctly.
			image.setImageDrawable(mComics.getFrame(position).getDrawable(FilterActivity.this));
			overlay.setImageResource(mComics.getOverlayResource());
			
			mComics.getRotation().applyTransformationMatrix(image);
			
			return view;
		}
		
	}
	
}
