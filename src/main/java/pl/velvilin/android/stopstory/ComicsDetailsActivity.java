/*
 * Shows the manager's current comics as a gallery of frames, tracks the selected frame index, and
 * passes that index to the share and edit screens. It restores the selection from whatever result
 * comes back. If any frame has no drawable, the bottom menu is hidden and a dialog offers to
 * delete the comics. Back either finishes, when the screen was opened from the archive, or starts
 * ArchiveActivity in its place.
 */
package pl.velvilin.android.stopstory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.SoftReference;

import pl.velvilin.android.stopstory.comics.Comics;
import pl.velvilin.android.stopstory.comics.Effect;
import pl.velvilin.android.stopstory.comics.Frame;
import pl.velvilin.android.stopstory.logic.ConfigurationManager;
import pl.velvilin.android.stopstory.widget.EmptyListener;
import pl.velvilin.android.stopstory.widget.effect.EffectViewFactory;

public class ComicsDetailsActivity extends Activity {

	public static final String FROM_ARCHIVE = "fromArchive";
	public static final String START_EDIT = "startEdit";
	
	/**
	 * Request codes for the share and edit screens; onActivityResult does not tell them apart.
	 */
	private static final int SHARE_ACTION = 34;
	private static final int EDIT_ACTION = SHARE_ACTION + 2;
	
	private ConfigurationManager mManager;
	
	private TextView mTitle;
	private Gallery mFrameGallery;
	private FrameAdapter mFrameAdapter;
	private int mCurrentFrame;
	private boolean mCameFromArchive;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.archive_details);
		
		mManager = ConfigurationManager.getInstance();
		
		mTitle = (TextView)findViewById(R.id.title);
		mFrameGallery = (Gallery)findViewById(R.id.frame_gallery);
		mFrameAdapter = new FrameAdapter();

		mFrameAdapter.setComics(mManager.getComics());
		mFrameGallery.setAdapter(mFrameAdapter);
		mFrameGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mCurrentFrame = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mCurrentFrame = 0;
			}
		});
		
		Intent i = getIntent();
		mCameFromArchive = i.getBooleanExtra(FROM_ARCHIVE, false);
		// The starting frame comes from the intent and defaults to 0.
		mCurrentFrame = i.getIntExtra(BaseEditActivity.CURRENT_FRAME, 0);
		mFrameGallery.setSelection(mCurrentFrame);
		
		boolean brokenComics = false;
		final Comics comics = mManager.getComics();
		// Every frame is checked; one frame without a drawable is enough to mark the comics
		// broken.
		for (Frame f : comics.getFrames()) {
			if (f.getDrawable() == null) {
				findViewById(R.id.bottom_menu).setVisibility(View.GONE);
				brokenComics = true;
			}
		}
		
		boolean startEdit = i.getBooleanExtra(START_EDIT, false);
		// Automatic editing is skipped for a broken comics, which gets the delete dialog instead.
		if (startEdit && !brokenComics) {
			onEditPressed(null);
		}
		
		if (brokenComics) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.save_alert_title)
			.setMessage(R.string.edit_frame_no_frames_message)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					mManager.deleteComics(comics);
					
					onBackPressed();
				}
			})
			.setNegativeButton(android.R.string.no, new EmptyListener())
			.show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Title and frames are read again from the manager on each resume, not kept from onCreate.
		mTitle.setText(mManager.getComics().getName());
		mFrameAdapter.setComics(mManager.getComics());
		mFrameAdapter.notifyDataSetChanged();
	}
	
	public void onBackPressed(View view) {
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// When the screen was not opened from the archive, the archive is started and this
		// activity finishes, so back always ends on the archive list.
		if (mCameFromArchive)
			super.onBackPressed();
		else {
			Intent i = new Intent(this, ArchiveActivity.class);
			startActivity(i);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without data keeps the current selection; otherwise the returned frame index is
		// selected, defaulting to 0.
		if (data != null) {
			mCurrentFrame = data.getIntExtra(BaseEditActivity.CURRENT_FRAME, 0);
			mFrameGallery.setSelection(mCurrentFrame);
		}
	}
	
	public void onSharePressed(View view) {
		Intent i = new Intent(this, ShareActivity.class);
		i.putExtra(BaseEditActivity.CURRENT_FRAME, mCurrentFrame);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(i, SHARE_ACTION);
	}
	
	public void onEditPressed(View view) {
		// The backup is taken before the effect editor is started.
		mManager.getComics().backup();
		
		Intent i = new Intent(this, EffectActivity.class);
		i.putExtra(BaseEditActivity.CURRENT_FRAME, mCurrentFrame);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(i, EDIT_ACTION);
	}
	
	public void onDeletePressed(View view) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.archive_alert_title)
			.setMessage(R.string.archive_alert_delete_message)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					mManager.deleteComics(mManager.getComics());
					
					onBackPressed();
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}
	
	/**
	 * Gives one gallery item per frame. The three border drawables are held through soft
	 * references and reused across items until memory pressure clears them, then they are loaded
	 * again.
	 */
	private class FrameAdapter extends BaseAdapter {

		private Comics mComics;
		
		private SoftReference<Drawable> frame;
		private SoftReference<Drawable> frameLeft;
		private SoftReference<Drawable> frameRight;
		
		public void setComics(Comics comics) {
			this.mComics = comics;
		}
		
		@Override
		public int getCount() {
			return mComics.getFramesCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout view = (FrameLayout)convertView;
			if (view == null)
				view = (FrameLayout)LayoutInflater.from(ComicsDetailsActivity.this).inflate(R.layout.frame, null);
			
			// Borders are set only when there are at least two frames. For example, with 3 frames,
			// position 0 gets the left border, 1 the middle one and 2 the right one; a single
			// frame gets none.
			if (getCount() > 1) {
				Drawable d = null;
				if (position == 0) {
					if (frameLeft != null)
						d = frameLeft.get();
					if (d == null) {
						d = getResources().getDrawable(R.drawable.frame_left);
						frameLeft = new SoftReference<Drawable>(d);
					}
					
					view.setForeground(d);
				}
				else if (position == getCount() - 1) {
					if (frameRight != null)
						d = frameRight.get();
					if (d == null) {
						d = getResources().getDrawable(R.drawable.frame_right);
						frameRight = new SoftReference<Drawable>(d);
					}
					
					view.setForeground(d);
				}
				else {
					if (frame != null)
						d = frame.get();
					if (d == null) {
						d = getResources().getDrawable(R.drawable.frame);
						frame = new SoftReference<Drawable>(d);
					}
					
					view.setForeground(d);
				}
			}
			
			ImageView image = (ImageView)view.findViewById(R.id.image);
			ImageView overlay = (ImageView)view.findViewById(R.id.overlay);
			ViewGroup effectContainer = (ViewGroup)view.findViewById(R.id.effect_container);
			// A recycled view still holds the effects of the frame it showed before.
			effectContainer.removeAllViews();
			
			Frame frame = mComics.getFrame(position);
			// Any exception while loading the frame image is ignored, and the item is still
			// returned.
			try {
				image.setImageDrawable(frame.getDrawable(ComicsDetailsActivity.this));
			}
			catch (Exception e) {}
			// A frame without a drawable is stretched and gets no rotation, overlay or effects.
			if (frame.getDrawable() == null)
				image.setScaleType(ImageView.ScaleType.FIT_XY);
			else {
				mComics.getRotation().applyTransformationMatrix(image);
				overlay.setImageResource(mComics.getOverlayResource());
				
				EffectViewFactory factory = EffectViewFactory.getInstance();
				for (Effect effect : frame.getEffects()) {
					View effectView = factory.createEffectView(ComicsDetailsActivity.this, effect, false);
					effectContainer.addView(effectView);
				}
			}
			return view;
		}
		
	}
	
}
