/*
 * Shows the app-list screen: a toolbar, the installed version, and two bottom buttons, one opening
 * a support e-mail draft and one starting a data sync through ServerContentProvider. onCreate
 * builds the views, tints the button dots and bottom bar with ColorOverrides, and wires the click
 * handlers. onPause records whether the device is offline in restartNeededFlag, and onResume reads
 * it to relaunch SplashScreenActivity. EventBus registration runs between onStart and onStop, so
 * an UpdateApplicationEvent posted while the screen is visible triggers the same partial sync as a
 * tap on the updates button.
 */
package com.draravan.cfpapp.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.custom.NavigationBarHelper;
import com.draravan.cfpapp.eventbusevents.UpdateApplicationEvent;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.ServerContentProvider;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppListActivity extends AppCompatActivity {

	private final String TAG = "APP_LIST_ACTIVITY";

	/**
	 * Written only in onPause and read only in onResume. True means the device had no connected or
	 * connecting network when the screen was last paused.
	 */
	private boolean restartNeededFlag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "OnCreate");
		super.onCreate(savedInstanceState);
		// The layout must be inflated first, because the setup helpers below look up their views
		// with findViewById.
		setContentView(R.layout.activity_app_list);

		String title = getTitle().toString();
		Toolbar toolBar = (Toolbar) findViewById(R.id.appListToolBar);

		NavigationBarHelper.setupToolBar(this, toolBar, title, true);

		setupVersionTextView();

		setupButtonHandlers();

		colorizeDrawables();
	}

	private void setupVersionTextView(){
		// Get version of current package and display it
		try {
			String packageName = getPackageName();
			// Any failure here is caught below and only logged, so the version text view keeps
			// whatever text the layout gave it.
			PackageInfo pInfo = getPackageManager().getPackageInfo(packageName, 0);
			String appVersion = pInfo.versionName;

			TextView mainVersionTextView = (TextView) findViewById(R.id.mainVersionTextView);
			// For a versionName of 4.4 the view reads " (4.4)", with the leading space and
			// brackets joining it to the text beside it.
			mainVersionTextView.setText(" (" + appVersion + ")");
		} catch (Exception e) {
			Log.e(TAG, "-setupVersionTextView() - No package name found");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the app was offline at the last pause, the splash screen is started again and this
		// activity is finished. The screen-view hit below is still sent on that same call.
		if (restartNeededFlag) {
			Intent SplashScreenActivityIntent = new Intent(this, SplashScreenActivity.class);
			startActivity(SplashScreenActivityIntent);
			finish();
		}

		// A screen-view hit is sent on every resume, not just the first one.
		Tracker tracker = ((DraraVan) getApplication()).getDefaultTracker();
		tracker.setScreenName("App List Activity");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flag is recomputed on every pause, so an offline pause followed by an online pause
		// clears it.
		if (isOnline()) {
			restartNeededFlag = false;
		} else {
			restartNeededFlag = true;
		}
	}

	private void showEmptyListDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setMessage("Data may still be downloading. Please try again in 30 seconds");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		builder.show();
	}

	private void showNoConnectionDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setMessage(context.getString(R.string.no_connection));
		builder.setTitle("No Internet Connection");
		builder.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancelling rather than dismissing routes both this button and a back press
				// through the cancel listener.
				dialog.cancel();
			}
		});
		builder.setPositiveButton("Check Settings", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The intent is started from the context passed in, not from this activity.
				context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, and that case falls
		// through to false.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				// This ID represents the Home or Up button; navigate up to the parent activity.
				NavUtils.navigateUpFromSameTask(this);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public void onStart() {
		super.onStart();

		// This is paired with the unregister in onStop, so the bus never holds this activity after
		// it stops.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);

		super.onStop();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateApplicationEvent(UpdateApplicationEvent event) {
		didSelectGetUpdatesButton(true);
	}

	private void setupButtonHandlers() {
		View supportButton = findViewById(R.id.appListButtonSupport);

		supportButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				didSelectSupportButton();
			}

		});

		View updatesButton = findViewById(R.id.appListButtonUpdates);

		updatesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A normal tap requests a partial update.
				didSelectGetUpdatesButton(true);
			}

		});
		updatesButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long press requests a full update. Returning true consumes the gesture, so the
				// ordinary click handler does not also run.
				didSelectGetUpdatesButton(false);
				return true;
			}

		});
	}

	/*
	 * @note Show system mail composer with the support address as
	 * recipient and { App Name Localized }(App Version) on { Platform Name
	 * Localized }(OS Version)
	 */
	private void didSelectSupportButton() {
		Log.d(TAG, "didSelectSupportButton()");

		// Fetch application name, version and device os version and prepare
		// email body
		String appVersion;
		try {
			String packageName = getPackageName();
			PackageInfo pInfo = getPackageManager().getPackageInfo(packageName,
					0);
			appVersion = pInfo.versionName;
		} catch (Exception e) {
			Log.d(TAG, "didSelectSupportButton() - No package name found");
			// The e-mail is still composed when the package lookup fails; it just reports the
			// version as Unknown.
			appVersion = "Unknown";
		}
		// The framed header gives support staff the app label, app version and Android release.
		// The user's text goes after it.
		String emailBody = "-------- DO NOT DELETE --------\n" + "App: "
				+ getString(R.string.app_label) + " (" + appVersion + ")\n"
				+ "Platform: Android (" + Build.VERSION.RELEASE + ")\n"
				+ "-------- DO NOT DELETE --------\n<Please tell us how we can help you below.>\n\n";

		Intent i = new Intent(Intent.ACTION_SEND);
		// The rfc822 MIME type limits the chooser to apps that handle e-mail messages.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@fairapp.example" });
		i.putExtra(Intent.EXTRA_SUBJECT, "Support for Android RC+ App ");
		i.putExtra(Intent.EXTRA_TEXT, emailBody);
		try {
			startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "There are no email clients installed.",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void didSelectGetUpdatesButton(boolean partialUpdate) {
		Log.d(TAG, "didSelectGetUpdatesButton()");

		// Inform user that the Sync process has started
		CharSequence text = getString(R.string.checking_for_updates);
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(this, text, duration);
		toast.show();

		// The first Toast always appears. When getData returns false, a second Toast follows whose
		// text depends on whether a partial or a full update was asked for.
		boolean taskRun = ServerContentProvider.getData(partialUpdate, null);

		if (!taskRun) {
			String toastText;
			if (partialUpdate)
				toastText = getString(R.string.updates_in_progress);
			else
				toastText = getString(R.string.full_update_in_progress);
			Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
		}
	}

	private void colorizeDrawables() {
		ColorOverrides colorOverrides = ColorOverrides.getInstance();

		// Colorize drawables for bottom buttons
		int color = colorOverrides.getColor(R.color.dashboard_icon_color);

		// One drawable instance is tinted once and shared by both button image views, so both show
		// the same colour.
		Drawable bottomDotDrawable = getResources().getDrawable(R.drawable.dashboard_bottom_button_dot);
		// MULTIPLY keeps the drawable's shape and shading while tinting it toward the override
		// colour.
		bottomDotDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

		ImageView supportButtonIconImageView = (ImageView) findViewById(R.id.appListSupportButtonImageView);
		supportButtonIconImageView.setImageDrawable(bottomDotDrawable);

		ImageView updatesButtonIconImageView = (ImageView) findViewById(R.id.appListUpdateButtonImageView);
		updatesButtonIconImageView.setImageDrawable(bottomDotDrawable);

		// Colorize drawable for bottom banner
		color = colorOverrides.getColor(R.color.actionbar_background_color);

		Drawable supportedByBackgroundDrawable = getResources().getDrawable(R.drawable.custom_title_background);
		// The bottom bar background is tinted with the action bar colour, so both match when an
		// override is set.
		supportedByBackgroundDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

		// setBackgroundDrawable is deprecated in the platform API, and this annotation silences
		// the warning.
		@SuppressWarnings("deprecation")
		LinearLayout supportedByLinearLayout = (LinearLayout) findViewById(R.id.appListBottomBar);
		supportedByLinearLayout.setBackgroundDrawable(supportedByBackgroundDrawable);
	}
}
