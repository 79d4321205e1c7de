/*
 * Lets the user name the comics held by ConfigurationManager, then save it to the SD card or send
 * it on to sharing. onResume switches between the login, save and share buttons, depending on
 * whether the Unipass session is valid. A successful save writes the comics, drops its edit backup
 * and clears the image cache. It then broadcasts CLOSE_ACTIVITY_ACTION so listening screens close.
 * When the name has changed, the save goes to a copy and the original comics is rolled back to its
 * pre-edit state.
 */
package pl.velvilin.android.stopstory;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Date;

import pl.velvilin.android.common.Unipass;
import pl.velvilin.android.stopstory.comics.Comics;
import pl.velvilin.android.stopstory.logic.ConfigurationManager;
import pl.velvilin.android.stopstory.tools.FileUtils;
import pl.velvilin.android.stopstory.tools.ImageCache;
import pl.velvilin.android.stopstory.widget.EmptyListener;

/**
 * Control save and name comics. Login through Unipass Android service.
 */
public class SaveActivity extends BaseEditActivity {
	private EditText mComicsNameField;
	
	private View mLoginBtn;
	private View mSaveBtn;
	private View mShareBtn;

	private ConfigurationManager mManager;
	
	/**
	 * Frame index received through the CURRENT_FRAME extra (0 when absent); it is forwarded
	 * unchanged to ComicsDetailsActivity or ShareActivity.
	 */
	private int mCurrentFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.save);
		
		// Get reference to config manager
		mManager = ConfigurationManager.getInstance();
		
		// Log in button
		mLoginBtn = findViewById(R.id.btn_login);
		
		// Comics name
		mComicsNameField = (EditText)findViewById(R.id.comics_name);
		mComicsNameField.setText(mManager.getComics().getName());
		
		// Save comics
		mSaveBtn = findViewById(R.id.btn_save);
		
		// Share comics
		mShareBtn = findViewById(R.id.btn_share);
		
		// Bottom image animation
		ImageView town1 = (ImageView) findViewById(R.id.town_1);
		ImageView town2 = (ImageView) findViewById(R.id.town_2);
		ImageView town3 = (ImageView) findViewById(R.id.town_3);
		
		// Each town image slides up from 150 pixels below its place to its final position; the
		// different durations (1000, 1300 and 700 ms) make the three layers arrive at staggered
		// times.
		TranslateAnimation town1Animation = new TranslateAnimation(0, 0, 150, 0);
		town1Animation.setDuration(1000);
		town1.startAnimation(town1Animation);
		
		TranslateAnimation town2Animation = new TranslateAnimation(0, 0, 150, 0);
		town2Animation.setDuration(1300);
		town2.startAnimation(town2Animation);
		
		TranslateAnimation town3Animation = new TranslateAnimation(0, 0, 150, 0);
		town3Animation.setDuration(700);
		town3.startAnimation(town3Animation);
		
		mCurrentFrame = getIntent().getIntExtra(CURRENT_FRAME, 0);
		
		Unipass unipass = Unipass.getInstance(this);
		// The help screen opens only for a user with no valid session, and only when the share help
		// is enabled.
		if(!unipass.isSessionValid() && mManager.isShowHelp(this, ConfigurationManager.HELP_TYPE_SHARE)) {
			Intent i = new Intent(this, HelpActivity.class);
			i.putExtra(HelpActivity.TEXT, R.string.share_no_login_info);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Unipass unipass = Unipass.getInstance(this);
		// Runs again when the user comes back from LoginActivity, so the buttons follow the new
		// session. Without a valid session the user sees login and share; with one, save only.
		if(!unipass.isSessionValid()) {
			mLoginBtn.setVisibility(View.VISIBLE);
			mSaveBtn.setVisibility(View.GONE);
			mShareBtn.setVisibility(View.VISIBLE);
		} else {
			mLoginBtn.setVisibility(View.GONE);
			mSaveBtn.setVisibility(View.VISIBLE);
			mShareBtn.setVisibility(View.GONE);
		}
	}

	public void onBackPressed(View v) {
		onBackPressed();
	}
	
	/**
	 * Clear name fill.
	 */
	public void onClearPressed(View v) {
		mComicsNameField.setText(null);
	}
	
	/**
	 * Saved comics and return to previous activity.
	 */
	public void onSavePressed(View v) {
		String name = mComicsNameField.getText().toString();
		
		// Name empty
		if (name == null || "".equals(name.trim())) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.save_alert_title)
				.setMessage(R.string.save_name_empty)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton(android.R.string.ok, new EmptyListener())
				.show();
		}
		// SD not available
		else if (FileUtils.isSdCardAvailable() == -1) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.save_alert_title)
				.setMessage(R.string.save_no_sd)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton(android.R.string.ok, new EmptyListener())
				.show();
		}
		// SD shared
		else if (FileUtils.isSdCardAvailable() == 1) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.save_alert_title)
				.setMessage(R.string.save_sd_shared)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton(android.R.string.ok, new EmptyListener())
				.show();
		}
		// SD read only
		else if (FileUtils.isSdCardAvailable() == 2) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.save_alert_title)
				.setMessage(R.string.save_sd_read_only)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton(android.R.string.ok, new EmptyListener())
				.show();
		}
		else {
			Comics comics = mManager.getComics();
			// Read from the original object before any swap below, so it reflects whether the
			// comics being edited came from a file.
			boolean comicsLoaded = comics.isLoaded();
			
			// A different name means a new comics. The copy takes the edited frames and settings,
			// but no directory name, so it is treated as not loaded. The old object is rolled back
			// to its backup, keeping its saved version untouched. From then on, the manager holds
			// the copy.
			boolean nameChanged = !name.equals(comics.getName());
			
			// New name, saving under new file
			if (nameChanged) {
				// Copy comics
				Comics newComics = new Comics(comics);
				
				// Restore old comics state
				comics.restore();
				
				// Replace manager's comics object
				mManager.setComics(newComics);
				
				// Reassign
				comics = newComics;
			}
			
			// Set name and date
			comics.setName(name);
			comics.setDate(new Date());
			
			// Actually save
			if (!mManager.saveComics()) {
				new AlertDialog.Builder(this)
					.setTitle(R.string.save_alert_title)
					.setMessage(R.string.save_failed)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(android.R.string.ok, new EmptyListener())
					.show();
			} else {
				// Clear cache on purpose
				ImageCache.getInstance().clear();
				comics.clearBackup();
				
				Toast.makeText(this, R.string.save_completed, Toast.LENGTH_LONG).show();
				
				// Only a comics that did not come from a file opens the details screen after its
				// first save, passing on the current frame index.
				if (!comicsLoaded) {
					Intent intent = new Intent(this, ComicsDetailsActivity.class);
					intent.putExtra(CURRENT_FRAME, mCurrentFrame);
					startActivity(intent);
				}
				
				// Menu/Setup brodcast cancel
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(CLOSE_ACTIVITY_ACTION);
				sendBroadcast(broadcastIntent);
			}
		}
	}
	
	/**
	 * Share comics.
	 */
	public void onSharePressed(View v) {
		String name = mComicsNameField.getText().toString();
		
		// Name empty
		if (name == null || "".equals(name.trim())) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.save_alert_title)
				.setMessage(R.string.save_name_empty)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton(android.R.string.ok, new EmptyListener())
				.show();
		} else {
			// Set name
			Comics comics = mManager.getComics();
			comics.setName(name);
			
			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra(CURRENT_FRAME, mCurrentFrame);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			
			// Menu/Setup brodcast cancel
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(CLOSE_ACTIVITY_ACTION);
			sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Log in through unipass. Add share button to options.
	 */
	public void onLoginPressed(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
}
