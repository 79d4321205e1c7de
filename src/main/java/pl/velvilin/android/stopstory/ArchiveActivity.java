/*
 * Lists saved comics directories, one row each, and lets the user open, edit or delete them. Each
 * row view is tagged with a Pair holding the loaded Comics, or null while loading, and its
 * directory, and every click and menu handler reads that tag. Previews come from the shared
 * ComicsCache or are loaded by an AsyncTask that posts the result back to the row. Opening or
 * editing loads the comics into ConfigurationManager, makes it current and starts
 * ComicsDetailsActivity. Deleting asks for confirmation, then removes the comics and its cache
 * entry and reloads the list.
 */
package pl.velvilin.android.stopstory;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;

import pl.velvilin.android.stopstory.comics.Comics;
import pl.velvilin.android.stopstory.comics.Effect;
import pl.velvilin.android.stopstory.comics.Frame;
import pl.velvilin.android.stopstory.comics.Rotation;
import pl.velvilin.android.stopstory.logic.ConfigurationManager;
import pl.velvilin.android.stopstory.tools.ComicsCache;
import pl.velvilin.android.stopstory.tools.FileUtils;
import pl.velvilin.android.stopstory.widget.effect.EffectViewFactory;

public class ArchiveActivity extends ListActivity {

	/**
	 * Row dates are formatted as day, full month name and year in the default locale, and then
	 * upper-cased in updateView.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");

	/**
	 * Context menu item ids, dispatched in onContextItemSelected.
	 */
	private static final int VIEW_ID = 0;
	private static final int EDIT_ID = 1;
	private static final int DELETE_ID = 2;
	
	private ConfigurationManager mManager;
	private ComicsCache mCache;
	
	private ListView mComicsList;
	private ComicsAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.archive);
		
		mManager = ConfigurationManager.getInstance();
		mCache = ComicsCache.getInstance();
		mComicsList = getListView();
		
		mAdapter = new ComicsAdapter();
		
		mComicsList.setAdapter(mAdapter);
		mComicsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onRowPressed(view);
			}
		});
		registerForContextMenu(mComicsList);
		
		// Each of the three return codes tested shows its own message; any other code shows
		// nothing.
		if (FileUtils.isSdCardAvailable() == -1)
			Toast.makeText(this, R.string.save_no_sd, Toast.LENGTH_LONG).show();
		if (FileUtils.isSdCardAvailable() == 1)
			Toast.makeText(this, R.string.save_sd_shared, Toast.LENGTH_LONG).show();
		if (FileUtils.isSdCardAvailable() == 2)
			Toast.makeText(this, R.string.save_sd_read_only, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The directory list is re-read on every resume, because the details screen can delete
		// comics.
		mManager.setComics(null);
		
		mAdapter.setComics(mManager.getComicsRoots());
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Form taking the clicked view; the view is ignored.
	 */
	public void onBackPressed(View view) {
		onBackPressed();
	}
	
	public void onRowPressed(View view) {
		@SuppressWarnings("unchecked")
		Pair<Comics, File> params = (Pair<Comics, File>)view.getTag();
		Comics comics = params.first;
		File comicsRoot = params.second;
		// A row whose preview is still loading has no comics to open yet.
		if (comics == null)
			return;
		
		// The comics is loaded through the manager before it is made current, and only then is the
		// details screen started.
		mManager.loadComics(this, comics, comicsRoot);
		mManager.setComics(comics);
		
		Intent i = new Intent(this, ComicsDetailsActivity.class);
		i.putExtra(ComicsDetailsActivity.FROM_ARCHIVE, true);
		startActivity(i);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		@SuppressWarnings("unchecked")
		Pair<Comics, File> params = (Pair<Comics, File>)info.targetView.getTag();
		Comics comics = params.first;
		
		// Rows still loading get no menu at all. A comics without a name, shown as an error row,
		// is titled by its directory name and is offered only the delete item.
		if (comics != null) {
			String comicsName = comics.getName();
			if (comicsName == null)
				comicsName = comics.getDirectoryName();
			
			menu.setHeaderTitle(comicsName);
			menu.setHeaderIcon(android.R.drawable.ic_menu_more);
			if (comics.getName() != null) {
				menu.add(0, VIEW_ID, 1, R.string.archive_menu_view_item).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('s');
				menu.add(0, EDIT_ID, 2, R.string.archive_menu_edit_item).setIcon(android.R.drawable.ic_menu_edit).setAlphabeticShortcut('e');
			}
			menu.add(0, DELETE_ID, 3, R.string.archive_menu_delete_item).setIcon(android.R.drawable.ic_menu_delete).setAlphabeticShortcut('u');
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		@SuppressWarnings("unchecked")
		Pair<Comics, File> params = (Pair<Comics, File>)info.targetView.getTag();
		// These are final so the delete dialog's listener can use them after this method returns.
		final Comics comics = params.first;
		final File comicsRoot = params.second;
		
		Intent i;
		
		switch (item.getItemId()) {
		case VIEW_ID:
			onRowPressed(info.targetView);
			break;
			
		case EDIT_ID:
			// Same steps as onRowPressed, plus START_EDIT so the details screen opens its editor
			// at once.
			mManager.loadComics(this, comics, comicsRoot);
			mManager.setComics(comics);
			
			i = new Intent(this, ComicsDetailsActivity.class);
			i.putExtra(ComicsDetailsActivity.FROM_ARCHIVE, true);
			i.putExtra(ComicsDetailsActivity.START_EDIT, true);
			startActivity(i);
			break;
			
		case DELETE_ID:
			new AlertDialog.Builder(this)
				.setTitle(R.string.archive_alert_title)
				.setMessage(R.string.archive_alert_delete_message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						mManager.deleteComics(comics);
						// The cache is keyed by directory name, the same key getView reads, so the
						// deleted entry is not shown again from the cache.
						mCache.remove(comicsRoot.getName());
						
						mAdapter.setComics(mManager.getComicsRoots());
						mAdapter.notifyDataSetChanged();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
			break;
			
		default:
			break;
		}
		
		return true;
	}
	
	/**
	 * Backs the list with an array of comics directories; a null array gives zero rows.
	 */
	private class ComicsAdapter extends BaseAdapter {

		private File[] comicsRoots;
		
		public void setComics(File[] comics) {
			this.comicsRoots = comics;
		}
		
		@Override
		public int getCount() {
			return comicsRoots == null ? 0 : comicsRoots.length;
		}

		@Override
		public Object getItem(int position) {
			return comicsRoots[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup groupView) {
			final File comicsRoot = comicsRoots[position];
			View view = convertView;
			if (view == null)
				view = LayoutInflater.from(ArchiveActivity.this).inflate(R.layout.archive_item, null);
			
			final View parent = view;
			
			ViewGroup effectContainer = (ViewGroup)view.findViewById(R.id.effect_container);
			// A recycled row still holds the effect views of the entry it showed before.
			effectContainer.removeAllViews();
			
			// On a cache hit the row is filled at once and no loading task is started.
			Comics comics = mCache.get(comicsRoot.getName());
			if (comics != null) {
				updateView(parent, comics, comicsRoot);
			}
			else {
				ImageView image = (ImageView)view.findViewById(R.id.image);
				TextView name = (TextView)view.findViewById(R.id.name);
				TextView date = (TextView)view.findViewById(R.id.date);
				ImageView button = (ImageView)view.findViewById(R.id.details);
				
				image.setScaleType(ImageView.ScaleType.CENTER);
				image.setImageResource(R.drawable.loading_small);
				name.setText(null);
				date.setText(null);
				
				// The details button stays hidden until a named comics is shown.
				button.setVisibility(View.INVISIBLE);
				
				// The row is tagged with its directory while it loads, so a tap or a menu reaches
				// this entry and not the one that the recycled row showed before.
				final Pair<Comics, File> loading = new Pair<Comics, File>(null, comicsRoot);
				view.setTag(loading);
				
				// Preview loading runs off the UI thread; the result is posted back to the row
				// view, unless the row has been recycled for another position in the meantime.
				new AsyncTask<File, Void, Void>() {

					@Override
					protected Void doInBackground(File... params) {
						final File cR = params[0];
						
						// Runs on the background thread. Only comics with a name are cached, so a
						// failed or unnamed one is loaded again each time its row is bound.
						final Comics c = mManager.loadComicsPreview(ArchiveActivity.this, cR);
						
						if (c != null && c.getName() != null) {
							mCache.put(cR.getName(), c);
						}
						
						parent.post(new Runnable() {
							
							@Override
							public void run() {
								// The identity check drops the result if the row has been rebound
								// since, because getView or updateView will then have replaced the
								// tag.
								if (parent.getTag() == loading)
									updateView(parent, c, cR);
							}
						});
						
						return null;
					}
				}.execute(comicsRoot);
			}
			
			return view;
		}
		
		/**
		 * Fills a row from a loaded comics, or shows an error row when c is null or has no name.
		 * In both cases the row is tagged with the Pair, which enables clicks and the menu.
		 */
		private void updateView(View parent, Comics c, File cR) {
			ViewGroup effectContainer = (ViewGroup)parent.findViewById(R.id.effect_container);
			ImageView image = (ImageView)parent.findViewById(R.id.image);
			TextView name = (TextView)parent.findViewById(R.id.name);
			TextView date = (TextView)parent.findViewById(R.id.date);
			ImageView button = (ImageView)parent.findViewById(R.id.details);
			
			parent.setTag(new Pair<Comics, File>(c, cR));
			
			if (c != null && c.getName() != null) {
				// The first frame serves as the row's thumbnail.
				Frame frame = c.getFrame(0);
				
				image.setImageDrawable(frame.getDrawable(ArchiveActivity.this));
				// The scale type is set only when the frame has no loaded drawable.
				if (frame.getDrawable() == null)
					image.setScaleType(ImageView.ScaleType.FIT_XY);
				name.setText(c.getName());
				date.setText(sdf.format(c.getDate()).toUpperCase());
				button.setVisibility(View.VISIBLE);
				
				// Rotation and effect overlays are applied only when the frame has a drawable.
				if (frame.getDrawable() != null) {
					c.getRotation().applyTransformationMatrix(image, Rotation.ARCHIVE);
					
					EffectViewFactory factory = EffectViewFactory.getInstance();
					for (Effect effect : frame.getEffects()) {
						View effectView = factory.createEffectView(ArchiveActivity.this, effect, false, 0.4733728f);
						effectContainer.addView(effectView);
					}
				}
			}
			else {
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setImageResource(R.drawable.no_frame);
				// Reached also when c is null, when the directory could not be read.
				name.setText(cR.getName());
				date.setText(R.string.archive_item_error);

				button.setVisibility(View.INVISIBLE);
			}
		}
	}
	
}
