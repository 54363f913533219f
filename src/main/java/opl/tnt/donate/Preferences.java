/*
 * Builds the app's settings screen from a layout resource and gives each entry a click handler.
 * Handlers show dialogs, open store or web pages, back up or import favourites, or start a
 * route-data sync. After wiring, restrictOptions drops entries that depend on the build flag, and
 * a remote flag decides whether the rebuild announcement entry stays. The quick sync reports back
 * through onFinishSync because the activity passes itself as the listener. File-based favourite
 * backup and import come back through onActivityResult, which hands results to the manager created
 * in onCreate.
 */
package opl.tnt.donate;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import opl.textc.R;
import opl.tnt.donate.announce.IosAnnouncementGate;
import opl.tnt.donate.announce.RebuildAnnouncementGate;
import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DatabaseManager;
import opl.tnt.donate.util.EdgeToEdgeInsets;
import opl.tnt.donate.util.FavouritePreferencesManager;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.NewAppSuggester;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.dataSync.DataSyncProcessor;
import opl.tnt.donate.util.dataSync.DataSyncSettings;
import opl.tnt.donate.util.dataSync.ui.DeltaSyncAsyncTask;
import opl.tnt.donate.util.dataSync.ui.DeltaSyncListener;

/**
 * Implements DeltaSyncListener so the quick-sync task started from this screen can report its
 * outcome back to onFinishSync.
 */
public class Preferences extends PreferenceActivity  implements DeltaSyncListener {
	/**
	 * Counts taps on the About entry for the life of this activity instance; it is never reset, so
	 * the ad action tied to it fires on the fourth tap only.
	 */
	int easterEggCountForAds = 0;

	/**
	 * Set in restrictOptions, not at construction, so it is null until onCreate has reached that
	 * call.
	 */
	private PreferencesUtil prefUtil;
	/**
	 * Created in onCreate before any handler can run, because onActivityResult forwards backup and
	 * import results to it.
	 */
	private BackupFavouritesManager backupFavouritesManager;

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Looks preferences up by key, so it only works after addPreferencesFromResource has loaded
	 * the hierarchy; onCreate calls it last for that reason.
	 */
	private void restrictOptions(){
		prefUtil = PreferencesUtil.instance(getBaseContext());
		prefUtil.setupPrefs(this);

		final boolean isPro = Constants.IS_PRO;

		PreferenceScreen mainPref;

		PreferenceCategory countdownTimerCat = ((PreferenceCategory)findPreference("CountdownTimer"));
		PreferenceCategory showSupport = ((PreferenceCategory)findPreference("Show Support"));
		ListPreference mShortCutPreference = (ListPreference)findPreference("shortcuts");

		// The same "updateTTCData" entry gets its click handler in onCreate; here only its summary
		// and enabled state are set.
		Preference prefDataSyncMainDate = findPreference("updateTTCData");
		updateSyncDates(prefDataSyncMainDate);

		Preference donatePref = findPreference("switchVersion");

		try{
			mainPref = (PreferenceScreen)findPreference("mainPref");
		}catch(Exception ex){
		}



		// In pro builds the purchase entry is removed from the support category; any exception,
		// such as a missing category, is swallowed so the screen still opens.
		if(isPro){
			try{
				Preference buyPref = findPreference("buy");
				showSupport.removePreference(buyPref);
			}catch(Exception ex){
			}
		}

		prefDataSyncMainDate.setEnabled(true);
	}

	/**
	 * Builds the summary from the two dates kept by DataSyncSettings, one for route sync and one
	 * for the detailed validation. For example, stored values A and B produce "...Route sync: A
	 * \nDetailed sync: B". It is called once, from restrictOptions.
	 */
	private void updateSyncDates(Preference prefDataSyncMainDate){
		DataSyncSettings dsSettings = new DataSyncSettings(getApplicationContext());
		String summary = "Download all the routes if necessary.\n\nRoute sync: "+ dsSettings.getDateLastSynced();
		summary += " \nDetailed sync: " + dsSettings.getLastOccurrenceOfHeavyValidationDate();

		prefDataSyncMainDate.setSummary(summary);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before every findPreference call below. Each handler assumes its key exists in
		// the layout; a missing key returns null and the setOnPreferenceClickListener call would
		// throw.
		addPreferencesFromResource(R.layout.preferences);
		backupFavouritesManager = new BackupFavouritesManager(this);

		Preference mPref = findPreference("aboutPref");
		mPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The dialog is shown on every tap, and the counter advances even after it has
				// passed 4.
				Util.makeAboutDialog(Preferences.this);
				easterEggCountForAds++;
				// The check is for equality, so taps five and later do nothing extra. With taps 1,
				// 2, 3, 4, 5, only the fourth updates the ad date and shows the toast.
				if(easterEggCountForAds == 4){
					Find.updateInterstitialAdShownDate(getApplicationContext(), 0);
					Toast toast = Toast.makeText(getApplicationContext(), "Enabled fs ad.", Toast.LENGTH_SHORT);
					toast.show();
				}
				return true;
			}
		});

		Preference mTipPreference = findPreference("tipPref");
		mTipPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Util.makeTipDialogNew(Preferences.this);
				return true;
			}
		});

		Preference backupPref = findPreference("backupFavsPref");
		backupPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
                // Export goes through Util. Import goes through the static BackupFavouritesManager
                // helper, whose results return via onActivityResult.
                Util.saveFavourites(Preferences.this);
				return true;
			}
		});

		Preference loadPref = findPreference("loadFavsPref");
		loadPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				BackupFavouritesManager.askUserToImportFavourites(Preferences.this);
				return true;
			}
		});

		Preference removeAllPref = findPreference("ClearAllFavsPref");
		removeAllPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Util.deleteAllStops(Preferences.this);
				return true;
			}
		});

		Preference likeFacebookPref = findPreference("likeFacebook");
		likeFacebookPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Util.openFacebookIntent(Preferences.this);				
				return true;
			}
		});

		Preference rateAppPref = findPreference("rateApp");
		rateAppPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Tries the store app's market: scheme first. If no activity can handle it, the
				// same package id is opened as a web page instead.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
							"market://details?id="+ Constants.APP_PACKAGE_CURRENT)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
							"https://play.google.com/store/apps/details?id="+ Constants.APP_PACKAGE_CURRENT)));
				}
				return true;
			}
		});

		Preference shareAppPref = findPreference("share");
		shareAppPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				// Plain-text ACTION_SEND wrapped in a chooser, so the user picks the target app
				// each time.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out this app that gives you TTC arrival times of buses and streetcars.\nhttps://market.android.com/details?id=opl.textc");
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, "Transit Now Toronto"));

				return true;
			}
		});


		Preference websitePreference = findPreference("goWebsite");
		websitePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example")));

				return true;
			}
		});

		Preference prefPrivacyPolicy = findPreference("prefPrivacyPolicy");
		prefPrivacyPolicy.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/privacy-policy.html")));
				return true;
			}
		});

		Preference getWatchAppPref = findPreference("getWatchApp");
		getWatchAppPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				NewAppSuggester.goToNewAppPlayStore(Preferences.this);

				return true;
			}
		});

		// iOS announcement: opens the gate on demand from Settings.
		Preference iosAnnouncePref = findPreference("iosAnnouncePref");
		iosAnnouncePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The current revision is passed explicitly, so the on-demand launch is tied to
				// whatever revision the gate reports now.
				IosAnnouncementGate.launchOnDemand(
						Preferences.this,
						IosAnnouncementGate.currentRevision());
				return true;
			}
		});

		// Route-rebuild announcement: opens the gate on demand. The
		// preference is removed unless it is enabled remotely.
		Preference rebuildAnnouncePref = findPreference("rebuildAnnouncePref");
		rebuildAnnouncePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				RebuildAnnouncementGate.launchOnDemand(Preferences.this);
				return true;
			}
		});
		// The listener is attached before the check, so if the category lookup returns null the
		// entry stays visible and still works.
		if (!RebuildAnnouncementGate.isEnabledRemotely()) {
			PreferenceCategory cat = (PreferenceCategory) findPreference("tryNewApps");
			if (cat != null) cat.removePreference(rebuildAnnouncePref);
		}

		Preference getCycleNowPref = findPreference("getCycleNow");
		getCycleNowPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Same store-then-web fallback as the rate entry, but for a fixed package id
				// rather than the current app's.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.opl.cyclenow"));
					startActivity(intent);

				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
							"https://play.google.com/store/apps/details?id=com.opl.cyclenow")));
				}
				return true;
			}
		});

		// Handlers are wired before restrictOptions runs, so this lookup still finds "buy" even in
		// pro builds, where the entry is removed afterwards.
		Preference buyPreference = findPreference("buy");
		buyPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=opl.tnt.donate")));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=opl.tnt.donate")));
				}
				return true;
			}
		});

		Preference updateTTCDataPref = findPreference("updateTTCData");
		updateTTCDataPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				// Favourites are saved as soon as the entry is tapped, before the user confirms.
				// The boolean result only picks which warning text the dialog shows.
				boolean hasSavedFavourites = FavouritePreferencesManager.saveFavs(Preferences.this);

				String alertMessage;
				if (hasSavedFavourites) {
					alertMessage = "It's recommended to use 'Quick Sync' instead of the slower 'Download All' unless this warning keeps appearing."
							+ "\n\nSyncing route data can take a couple minutes. Your favourites will be backed up to local storage. Would you like to proceed?";
				} else {
					alertMessage = "Saving your favourites prior to syncing route data is recommended in case you quit the app too early during the sync."
							+ "\n\nDo you still want to continue with data sync?";
				}

				new AlertDialog.Builder(Preferences.this)
						.setTitle("Sync Stop Data")
						.setMessage(alertMessage)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The analytics event is logged before the heavy re-download
								// starts, so it is recorded even if the download later fails.
								GoogleAnalyticsHelper.trackEvent("sync_reg_heavy_manual");
								// Full sync: deletes the stop database and downloads it again
								// through DatabaseManager's UI path.
								DatabaseManager.deleteAndReDownloadNextBusDBForUI(Preferences.this);
							}
						})
						.setNegativeButton(android.R.string.no, null).show();

				return true;
			}
		});

		Preference deltaSyncPref = findPreference("deltaSync");
		deltaSyncPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Same pre-save as the full sync. Only the message differs, and cancelling still
				// leaves the favourites saved.
				boolean hasSavedFavourites = FavouritePreferencesManager.saveFavs(Preferences.this);

				String alertMessage;
				if (hasSavedFavourites) {
					alertMessage = "Sync your route data to the latest?";
				} else {
					alertMessage = "It's recommend to save your favourites prior to any route sync.";
				}

				new AlertDialog.Builder(Preferences.this)
						.setTitle("Sync Stop Data")
						.setMessage(alertMessage)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// This activity is passed both as the context and as the
								// DeltaSyncListener, so completion lands in onFinishSync on this
								// instance.
								DeltaSyncAsyncTask asyncTask = new DeltaSyncAsyncTask(
										Preferences.this, Preferences.this, true);

								asyncTask.execute();
							}
						})
						.setNegativeButton(android.R.string.no, null).show();

				return true;
			}
		});

		Preference copyPremadePref = findPreference("copyPremadeDB");
		// Only the summary text depends on the flag; the copy action is offered either way.
		if(TextTCApp.HAS_LATEST_DB_LOCALLY){
			copyPremadePref.setSummary("Since you are on the latest version of this app, this method is the fastest way to update your route data.");
		}
		copyPremadePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(Preferences.this)
						.setTitle("Stop Data")
						.setMessage("Do you want to restore the original stop data?")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							// The completion broadcast is sent only if the copy did not throw.
							// Errors and exceptions are caught separately so that an Error, which
							// is not an Exception, is reported as a new IllegalStateException
							// instead of crashing the app.
							try {
								Util.copyPremadeDB();
								DataSyncProcessor.broadcastDataSyncComplete(Preferences.this);
								dialog.dismiss();
							} catch (Error err) {
								CrashReporter.report(new IllegalStateException("Error thrown when copying premade."));
								Toast toast = Toast.makeText(
										Preferences.this, R.string.error_copy_premade, Toast.LENGTH_LONG);
								toast.show();
							} catch (Exception err) {
								CrashReporter.report(err);
								Toast toast = Toast.makeText(
										Preferences.this, R.string.error_copy_premade, Toast.LENGTH_LONG);
								toast.show();
							}
							}
						})
						.setNegativeButton(android.R.string.no, null).show();
				return true;
			}
		});


		// Runs after all handlers are attached, because it may remove entries that the handler
		// setup above still looks up.
		restrictOptions();

		final boolean isPro = Constants.IS_PRO;
	}

	@Override
	public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen, Preference preference)
	{
		// The superclass opens a nested PreferenceScreen as a dialog, so that dialog exists only
		// after this call. The insets are then applied to it.
		boolean ret = super.onPreferenceTreeClick(preferenceScreen, preference);
		if (preference instanceof PreferenceScreen) {
			EdgeToEdgeInsets.applyToDialog(
					((PreferenceScreen) preference).getDialog());
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 482: save favourites file, 483: import favourites file
		if (requestCode == BackupFavouritesManager.WRITE_FAVOURITES_REQUEST_CODE) {
			backupFavouritesManager.handleWriteFavouritesRequest(resultCode, data);

		} else if (requestCode == BackupFavouritesManager.READ_FAVOURITES_REQUEST_CODE) {
			backupFavouritesManager.handleReadFavouritesRequest(resultCode, data);

		}
	}

	@Override
	public void onBackPressed() {
		try{
			super.onBackPressed();
		}catch(Exception ex){
			super.onBackPressed();
		}
	}

	@Override
	public void onFinishSync(Boolean success) {
		// A null result counts as failure, as does false. Only Boolean.TRUE shows "Success", and
		// every other case points the user to the restore or full-download entries.
		Toast toast = Toast.makeText(this,
				success != null && success.booleanValue() ? "Success"
						: "There was an error, try 'Restore Original Routes' or 'Download All Routes'",
				Toast.LENGTH_LONG);
		toast.show();
	}
}
