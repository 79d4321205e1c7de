/*
 * Main menu that starts video capture or picking, opens the archive and about screens, and logs in
 * or out. The login button's image is refreshed from the session state on every resume. A recorded
 * or chosen video is resolved to a file path, a new comics object is created, and both the URI and
 * the path go to the frame picker.
 */
package pl.velvilin.android.stopstory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

import pl.velvilin.android.common.Unipass;
import pl.velvilin.android.stopstory.logic.ConfigurationManager;

public class MenuActivity extends Activity {
	private static final int CAPTURE_VIDEO = 1;
	
	private ImageView mLoginBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.menu);
		
		mLoginBtn = (ImageView) findViewById(R.id.login_btn);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Unipass unipass = Unipass.getInstance(this);
		mLoginBtn.setImageResource(unipass.isSessionValid() ? 
				R.drawable.btn_logout : R.drawable.btn_login);
	}

	/**
	 * Capture starts only after the user confirms the alert; the chooser's main intent records
	 * video with the camera, and one extra entry is added for each app that can return a video.
	 */
	public void onCapturePressed(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    
	    alert.setTitle(R.string.capture_alert_title);
	    alert.setMessage(R.string.capture_resolution_change_ask);
	    alert.setIcon(android.R.drawable.ic_dialog_alert);
	    
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				List<Intent> yourIntentsList = new ArrayList<Intent>();
				
				 Intent gallIntent = new Intent(Intent.ACTION_GET_CONTENT);

				    gallIntent.setType("video/*");
				    PackageManager pm = getPackageManager();
				    List<ResolveInfo> listGall = pm.queryIntentActivities(gallIntent, 0);
				    
				    // Each app gets its own copy of the get-content intent pinned to its
				    // component, so it shows as a separate chooser entry.
				    for (ResolveInfo resInfo : listGall) {
				        String packageName = resInfo.activityInfo.packageName;

				        Intent intent = new Intent(gallIntent);
				        intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));

				        yourIntentsList.add(intent);
				    }
				
			    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			    Intent chooser = Intent.createChooser(intent, getString(R.string.app_chooser_title));

				// Add the additional intents to the chooser. 
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, yourIntentsList.toArray(new Parcelable[]{}));
			    
				// The result comes back to onActivityResult under CAPTURE_VIDEO.
				startActivityForResult(chooser, CAPTURE_VIDEO);
			}
		});
		
		alert.show();
	}

	public void onArchivePressed(View view) {
	    Intent i = new Intent(this, ArchiveActivity.class);
	    startActivity(i);
	}
	
	public void onAboutPressed(View view) {
		Intent i = new Intent(this, AboutActivity.class);
		startActivity(i);
	}
	
	/**
	 * Without a valid session this opens the login screen; otherwise it clears local storage, logs
	 * out of the shared login, closes any open Facebook session and switches the button back to
	 * the login image.
	 */
	public void onLogoutPressed(View view) {
		Unipass unipass = Unipass.getInstance(this);
		if (!unipass.isSessionValid()) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
		else {
			ConfigurationManager.getInstance().clearLocalStorage(this);
			if (unipass != null)
				unipass.logout(this);
			Session session = Session.getActiveSession();
			if (session != null && !session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
			mLoginBtn.setImageResource(R.drawable.btn_login);
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored; the comics object is replaced before the picker
		// starts, so the picker loads its selected frames from the new one.
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			case CAPTURE_VIDEO: {
				ConfigurationManager.getInstance().createNewComics();
				
				Uri videoUri = data.getData();
				String path = getPath(videoUri);
				
				Intent i = new Intent(this, FramePickerActivity.class);
				i.putExtra(FramePickerActivity.VIDEO_URI, videoUri);
				i.putExtra(FramePickerActivity.VIDEO_PATH, path);
				startActivity(i);
				
				break;
			}
			}
		}
	}
	
	private String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    // Asks the media provider for the file path column; other providers may have none.
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    String path = null;
	    
	    if (cursor != null && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
	        int column_index = cursor
	        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        
	        // Only the first row is read.
	        cursor.moveToFirst();
	        path = cursor.getString(column_index);
	    }
	    
	    // Falls back to the URI's own path when no cursor, column or value comes back, e.g. for a
	    // file URI.
	    if (path == null) {
	        path = uri.getPath();
	    }
	    
	    return path;
	}
}
