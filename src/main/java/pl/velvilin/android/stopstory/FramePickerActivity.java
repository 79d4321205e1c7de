/*
 * Lets the user pick up to nine frames from a video to build a comic. On creation it probes the
 * video once for its duration and size. It then fills a strip of nine thumbnails on a background
 * task and backs a gallery with two frames per second of video. Each gallery frame is decoded on
 * demand by its own task and kept in the shared image cache by position. The seek bar and gallery
 * mirror each other's index, and tapping a loaded gallery frame adds it to the draggable
 * selection, whose listeners keep the comics object and the cache locks in step.
 */
package pl.velvilin.android.stopstory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_imgproc;

import java.util.ArrayList;
import java.util.List;

import pl.velvilin.android.stopstory.comics.Comics;
import pl.velvilin.android.stopstory.comics.Frame;
import pl.velvilin.android.stopstory.logic.ConfigurationManager;
import pl.velvilin.android.stopstory.tools.ImageCache;
import pl.velvilin.android.stopstory.widget.DraggableLinearLayout;
import pl.velvilin.android.stopstory.widget.EmptyListener;
import pl.velvilin.android.stopstory.widget.OnItemAddedListener;
import pl.velvilin.android.stopstory.widget.OnItemMovedListener;
import pl.velvilin.android.stopstory.widget.OnItemRemovedListener;

public class FramePickerActivity extends BaseEditActivity implements SeekBar.OnSeekBarChangeListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	private static final String TAG = "FramePickerActivity";
	
	public static final String VIDEO_URI = "uri";
	public static final String VIDEO_PATH = "path";
	
	/**
	 * Caps both the number of thumbnail slots in the strip and the number of frames the comic may
	 * hold.
	 */
	private static final int MAX_FRAME_COUNT = 9;
	
	private Gallery mFrameGallery;
	private SeekBar mSeekBar;
	private FrameAdapter mFrameAdapter;
	private DraggableLinearLayout mSelectedFrames;
	private Drawable mLoading;
	private int mVideoWidth;
	private int mVideoHeight;
	private long mDuration;
	private static ViewGroup mThumbnails;
	/**
	 * Set by doGoBack and cleared in onResume; background tasks check it to stop publishing
	 * thumbnails and to drop gallery frames once the user has left.
	 */
	private boolean mAbort;
	
	private ConfigurationManager mManager;
	
	/**
	 * Holds thumbnails in the order they were published, so list index i matches the i-th child of
	 * the strip when onCreate restores them.
	 */
	private static final List<BitmapDrawable> mThumbnailCache = new ArrayList<BitmapDrawable>();
	private static final ImageCache mImageCache = ImageCache.getInstance();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.frame_picker);
		mManager = ConfigurationManager.getInstance();
		
		Intent startIntent = getIntent();
		String path = startIntent.getStringExtra(VIDEO_PATH);
		
		// Runs synchronously before the thumbnail request and the adapter, because both read
		// mDuration and the video size set here.
		calculateVideoParameters(path);
		
		Bitmap loadingImage = BitmapFactory.decodeResource(getResources(), R.drawable.loading);
		mLoading = new BitmapDrawable(loadingImage);
		
		// Static so thumbnails and the cached drawables outlive rotation; on restore the cached
		// drawables are put back by index instead of grabbing again, unless the process was
		// killed and the cache is empty.
		mThumbnails = (ViewGroup) findViewById(R.id.thumbnails);
		if(savedInstanceState == null || mThumbnailCache.isEmpty()) {
			requestThumbnails(path);
		} else {
			ViewGroup thumbnails = mThumbnails;
			for(int i = 0; i < mThumbnailCache.size(); i++) {
				ImageView image = (ImageView) thumbnails.getChildAt(i);
				image.setImageDrawable(mThumbnailCache.get(i));
			}
		}
		
		mFrameGallery = (Gallery) findViewById(R.id.frame_gallery);
		mFrameAdapter = new FrameAdapter(path);
		mFrameGallery.setAdapter(mFrameAdapter);
		mFrameGallery.setOnItemClickListener(this);
		mFrameGallery.setOnItemSelectedListener(this);
		
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);
		// The seek bar and gallery share indices, so max is the last adapter position; with no
		// frames this is -1, which the seek bar takes as 0.
		mSeekBar.setMax(mFrameAdapter.getCount() - 1);
		
		/* Load frames already in the comics object */
		mSelectedFrames = (DraggableLinearLayout) findViewById(R.id.selected_frames);
		// Posted so the layout exists before selected frames are re-added; the listeners are
		// attached only after those frames are added, so re-adding them cannot reach the add
		// listener below.
		mSelectedFrames.post(new Runnable() {
			@Override
			public void run() {
				DraggableLinearLayout v = mSelectedFrames;
				Comics comics = mManager.getComics();
				
				for(Frame f : comics.getFrames())
					v.addDrawable(f.getDrawable(FramePickerActivity.this), f.getId(), true);

				v.setOnItemRemovedListener(new OnItemRemovedListener() {
					@Override
					public void onRemove(int id) {
						// Removing a frame from the selection also drops it from the comics object
						// and releases the cache lock taken in onAdd.
						Comics comics = mManager.getComics();
				
						comics.removeFrame(comics.getFrameById(id));
						mImageCache.unlock(id);
					}
				});
				
				v.setOnItemMovedListener(new OnItemMovedListener() {
					@Override
					public void onMove(int id, int newPosition) {
						Comics comics = mManager.getComics();
						
						// Reorders by removing the frame and reinserting it at the strip's new
						// position, so the comics list follows the on-screen order.
						Frame f = comics.getFrameById(id);
						comics.removeFrame(f);
						comics.addFrame(newPosition, f);
					}
				});
				
				v.setOnItemAddedListener(new OnItemAddedListener() {
					@Override
					public void onAdd(BitmapDrawable drawable, int id) {
						Comics comics = mManager.getComics();
						
						// The id is the gallery position passed from onItemClick, so the cache
						// entry at that position stays locked while the frame is selected.
						comics.addFrame(new Frame(drawable, id));
						mImageCache.lock(id);
					}
				});
			}
		});
		
		if(mManager.isShowHelp(this, ConfigurationManager.HELP_TYPE_FRAME_PICKER)) {
			Intent intent = new Intent(this, HelpActivity.class);
			intent.putExtra(HelpActivity.ICON, R.drawable.help_swipe);
			intent.putExtra(HelpActivity.ICON_2, R.drawable.help_touch);
			intent.putExtra(HelpActivity.TEXT, R.string.capture_help);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Cleared here so that returning to this screen lets background tasks deliver results
		// again.
		mAbort = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Drops the listeners set in onCreate, which reference this activity.
		mSelectedFrames.purgeListeners();
	}
	
	public void onBackPressed(View view) {
		onBackPressed();
	}
	
	public void onNextPressed(View view) {
		// Next does nothing while the selection is empty.
		if(mSelectedFrames.getChildCount() == 0)
			return;
		
		mImageCache.cleanUp();
		
		Intent intent = new Intent(this, FilterActivity.class);
	    startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		// Asks for confirmation only when frames are selected; with none it leaves at once.
		if(mSelectedFrames.getChildCount() > 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle(R.string.capture_alert_title);
			alert.setMessage(R.string.capture_start_again_msg);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					doGoBack();
				}
			});
			
			alert.setNegativeButton(android.R.string.cancel, new EmptyListener());
			
			alert.show();
		} else {
			doGoBack();
		}
	}
	
	/**
	 * Releases the gallery frame cache and recycles every thumbnail bitmap before leaving, then
	 * sets mAbort so running tasks discard their results.
	 */
	public void doGoBack() {
		mImageCache.clearAndRelease();
		
		for(BitmapDrawable d : mThumbnailCache)
			if(d.getBitmap() != null)
				d.getBitmap().recycle();
		mThumbnailCache.clear();
		
		mAbort = true;
		
		super.onBackPressed();
	}
	
	/* Reads the duration and the frame size of the video */
	private void calculateVideoParameters(String path) {
		try {
			FFmpegFrameGrabber f = new FFmpegFrameGrabber(path);
			
			f.start();
			
			// The duration is in microseconds; on any failure these fields stay zero, which later
			// gives an empty gallery and the base thumbnail box.
			mDuration = f.getLengthInTime();
			mVideoWidth = f.getImageWidth();
			mVideoHeight = f.getImageHeight();
			
			f.stop();
			f.release();
		} catch (Exception e) {
			Log.e(TAG, "Error while calculating video duration", e);
		}
	}

	private void requestThumbnails(final String path) {
		// Starts from an empty list so the thumbnails published below line up with the strip's
		// children.
		mThumbnailCache.clear();
		
		float density = getResources().getDisplayMetrics().density;
		
		int width = (int) (59 * density);
		int height = (int) (34 * density);
		
		// Keeps the base thumbnail box and stretches the other side to the video's aspect ratio;
		// e.g. at density 1 a 640x360 video gives 34 high and 640*34/360 = 60 wide. A failed probe
		// leaves both zero and keeps the base box.
		if(mVideoHeight > mVideoWidth) {
			// For a portrait video the height follows instead; e.g. at density 1 a 360x640 video
			// gives 59 wide and 640*59/360 = 104 high.
			height = mVideoHeight * width / mVideoWidth;
		} else if(mVideoHeight > 0) {
			width = mVideoWidth * height / mVideoHeight;
		}
		
		/* Must be declared final to be accessible in internal class */
		final int frameWidth = width;
		final int frameHeight = height;
		
		// Publishes each thumbnail as a (slot, bitmap) pair so onProgressUpdate, on the UI thread,
		// places it in the matching strip child.
		new AsyncTask<Void, Pair<Integer, Bitmap>, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				FFmpegFrameGrabber f;
				try {
					f = new FFmpegFrameGrabber(path);
					f.setImageWidth(frameWidth);
					f.setImageHeight(frameHeight);
					
					try {
						f.start();
					} catch(Exception e) {
						/* Retry with a fresh grabber */
						if(f != null)
							f.release();
						f = new FFmpegFrameGrabber(path);
						f.setImageWidth(frameWidth);
						f.setImageHeight(frameHeight);
						
						f.start();
					}
					
					long duration = mDuration;
					// Spreads the nine slots from the start to just under the end; e.g. 10,000,000
					// us gives delta 1,249,999.875, so slot 0 is read at 1 us and slot 8 at
					// 9,999,999 us.
					float delta = (duration - 1.0F) / (MAX_FRAME_COUNT - 1);
					
					long i = 1;
					// The timestamp is recomputed only after k advances; on failure i is bumped by
					// one microsecond and the same slot is retried a little later.
					for(int k = 0; k < MAX_FRAME_COUNT; ) {
						try {
							f.setTimestamp(i);
							
							Bitmap b = grabFrame(f);
							// Checked after each grab so a back press stops the loop before
							// anything more is published.
							if(mAbort) {
								break;
							}
						
							publishProgress(new Pair<Integer, Bitmap>(k, b));
							
							f.restart();
							k++;
							i = (long) (k * delta);
						} catch(Exception e) {
							i++;
						}
					}
					
					f.stop();
					f.release();
				} catch (Exception e) {
					Log.e(TAG, "Error while creating the frame grabber", e);
				}
				
				return null;
			}
			
			@Override
			protected void onProgressUpdate(Pair<Integer, Bitmap>... values) {
				int n = values[0].first;
				
				BitmapDrawable d = new BitmapDrawable(getResources(), values[0].second);
				// Slot n names the strip child to fill; the drawable is also appended to the
				// static list used for restoring after rotation.
				ImageView thumbnail = (ImageView) mThumbnails.getChildAt(n);
				thumbnail.setImageDrawable(d);
				
				mThumbnailCache.add(d);
			}
		}.execute();
	}
	
	private class FrameAdapter extends BaseAdapter {
		private static final int FRAME_RATE = 2;
		
		/**
		 * Shared layout params that make every frame view fill its gallery cell.
		 */
		private Gallery.LayoutParams FILL = new Gallery.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		private int mFrameCount;
		private float mFrameDelta;
		private String mPath;
		
		public FrameAdapter(String path) {
			mPath = path;
			// Two frames per second of video, minus one so the last timestamp stays inside the
			// clip; e.g. 10 s (10,000,000 us) gives 19 frames 526,315 us apart. Under half a
			// second gives none.
			mFrameCount = Math.max(0, (int) ((mDuration * FRAME_RATE) / 1000000) - 1);
			// With zero frames this divides by zero and gives an infinite delta, but getCount then
			// returns 0, so the gallery asks for no views.
			mFrameDelta = (mDuration - 1.0F) / mFrameCount;
		}
		
		@Override
		public int getCount() {
			return mFrameCount;
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private long getTimestamp(int position) {
			// Frame times start at 1 us; e.g. in the 10 s case position 18 maps to about 1 +
			// 18*526,315.74, which is 9,473,684 us.
			return (long) (1 + (position * mFrameDelta));
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			mImageCache.setCurrentId(position);
			
			ImageView frame = (ImageView) convertView;
			if(frame == null) {
				frame = new ImageView(FramePickerActivity.this);
				frame.setScaleType(ImageView.ScaleType.CENTER);
    			frame.setLayoutParams(FILL);
			} else {
				Log.d(TAG, "reuse of ImageView");
			}
			
			final ImageView frameInstance = frame;
			// The loading drawable goes in first so a recycled view never shows a stale frame
			// while decoding; onItemClick ignores taps while it is shown.
			frameInstance.setImageDrawable(mLoading);
			
			Drawable d = null;
			
			// Guarded because grabFrame, running on background threads, may clean this cache.
			synchronized (mImageCache) {
				d = mImageCache.get(position);
			}
			if(d != null) {
				frame.setScaleType(ImageView.ScaleType.CENTER_CROP);
				frame.setImageDrawable(d);
			} else {
				int defaultWidth = 320;
				int defaultHeight = 180;
				
				int width = defaultWidth;
				int height = defaultHeight;
				// Fits the decode size to a 320x180 box at the video's aspect ratio: narrower than
				// 16:9 keeps width 320 (480x480 gives 320x320), wider keeps height 180 (1920x800
				// gives 432x180).
				if((9 * mVideoWidth) < (16 * mVideoHeight)) {
					width = defaultWidth;
					height = (int) (width * mVideoHeight / (float) mVideoWidth);
				} else {
					height = defaultHeight;
					width = (int) (height * mVideoWidth / (float) mVideoHeight);
				}
				
				float density = getResources().getDisplayMetrics().density;
				
				final int scaledWidth = (int) (width * density);
				final int scaledHeight = (int) (height * density);
				
				// Each uncached view gets its own grabber task; the final copies of position and
				// view let the result reach the view that asked for it.
				new AsyncTask<Void, Void, BitmapDrawable>() {
					@Override
					protected BitmapDrawable doInBackground(Void... params) {
						long timestamp = getTimestamp(position);
						
						try {
							FFmpegFrameGrabber f = new FFmpegFrameGrabber(mPath);
							f.setImageWidth(scaledWidth);
							f.setImageHeight(scaledHeight);

							try {
								try {
									f.start();
									f.setTimestamp(timestamp);
								} catch(Exception e) {
									if(f != null)
										f.release();
									
									/* Try again */
									f = new FFmpegFrameGrabber(mPath);
									f.start();
									f.setTimestamp(timestamp);
								}
								
								Bitmap bitmap = grabFrame(f);
								
								return new BitmapDrawable(bitmap);
							} finally {
								f.stop();
								f.release();
							}
						} catch (Exception e) {
							Log.e(TAG, "Error occurred while capturing the frame at " + timestamp, e);
						}
						
						return null;
					}
					
					@Override
					protected void onPostExecute(BitmapDrawable result) {
						// Results that arrive after the user has left are dropped and not cached.
						if(mAbort)
							return;
						
						synchronized (mImageCache) {
							// Only real bitmaps are cached; a failed decode still reaches the view
							// as null, which clears the loading image.
							if(result != null && result.getBitmap() != null)
								mImageCache.put(position, result);
						}
						
						frameInstance.setScaleType(ImageView.ScaleType.CENTER_CROP);
						frameInstance.setImageDrawable(result);
					}
				}.execute();		
			}
			
			return frame;
		}
	}
	
	/**
	 * Grabs the next frame, converts it from BGR to a four-channel RGBA image and copies its
	 * pixels into a new ARGB_8888 bitmap. On OutOfMemoryError it retries after a GC, then again
	 * after cleaning the image cache, and returns null if the third try fails. The intermediate
	 * image is released in every case.
	 */
	private static Bitmap grabFrame(FFmpegFrameGrabber grabber) throws Exception {
		opencv_core.IplImage image = grabber.grab();
		// An 8-bit depth with 4 channels matches ARGB_8888's four bytes per pixel, so
		// copyPixelsFromBuffer fills the bitmap exactly.
		opencv_core.IplImage t = opencv_core.IplImage.create(image.width(), image.height(), 8, 4);
		opencv_imgproc.cvCvtColor(image, t, opencv_imgproc.CV_BGR2RGBA);
		image.release();
		
		int width = t.width();
		int height = t.height();
		
		try {
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(t.getByteBuffer());
			
			return bitmap;
		} catch(OutOfMemoryError oome) {
			System.gc();
			try {
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmap.copyPixelsFromBuffer(t.getByteBuffer());
				
				return bitmap;
			} catch(OutOfMemoryError e1) {
				/* Free cached frames and try once more */
				synchronized (mImageCache) {
					mImageCache.cleanUp();
				}
				
				try {
					Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					bitmap.copyPixelsFromBuffer(t.getByteBuffer());
					
					return bitmap;
				} catch(OutOfMemoryError latestError) {
					/* Cannot recover, give up */
					System.gc();
				}
				
				return null;
			}
		} finally {
			t.release();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ImageView image = (ImageView) view;
		BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
	
		// Ignores taps on frames that are still loading or failed to decode.
		if(drawable == null || drawable == mLoading)
			return;
		
		Comics comics = mManager.getComics();
		// The limit counts frames already in the comics object, including those restored at start.
		if(comics.getFramesCount() >= MAX_FRAME_COUNT) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    
		    alert.setTitle(R.string.capture_alert_title);
		    alert.setMessage(R.string.capture_too_many_frames);
		    alert.setIcon(android.R.drawable.ic_dialog_alert);
		    
		    alert.setNeutralButton(android.R.string.ok, new EmptyListener());

		    alert.show();
		    
			return;
		}
		
		// The gallery position becomes the frame id, which onAdd then uses to lock that cache
		// entry.
		mSelectedFrames.addDrawable(drawable, position, false);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags move the gallery; progress set from onItemSelected is ignored here, so
		// the two controls do not feed back into each other.
		if(fromUser) {
			mFrameGallery.setSelection(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		mSeekBar.setProgress(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mSeekBar.setProgress(0);
	}
}
