/*
 * Builds the settings screen for the licence, general options and three script sources (FTP, SMB
 * and an SD path). It lays them out either as one flat list or as headers with one fragment per
 * group, both loaded from preference XML. Both layouts use the same static helpers.
 * bindPreferenceSummaryToValue attaches the shared change listener and fires it once with the
 * stored value, and the set…OnPreferenceClickListener helpers attach actions. A source test shows
 * a modal progress dialog, builds a DownloadSource from the stored values on a background thread,
 * then dismisses the dialog and reports on the UI thread. The helpers cast the preference's
 * context to SettingsActivity to reach its injected fields, so they work only inside this
 * activity.
 */
package fr.telrorix.annonceur.preferences;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v4.app.NavUtils;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;

import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import fr.telrorix.annonceur.R;
import fr.telrorix.annonceur.service.DownloadFtp;
import fr.telrorix.annonceur.service.DownloadSd;
import fr.telrorix.annonceur.service.DownloadService;
import fr.telrorix.annonceur.service.DownloadSmb;
import fr.telrorix.annonceur.service.DownloadSource;
import fr.telrorix.annonceur.utilities.DeviceUuidFactory;
import fr.telrorix.annonceur.utilities.Licence;
import fr.telrorix.annonceur.utilities.UpdateApk;

import java.io.File;
import java.util.Collections;
import java.util.List;

@SuppressLint("InlinedApi")
@EActivity
public class SettingsActivity extends PreferenceActivity {
	/**
	 * When true, isSimplePreferences returns true on every device, which forces the single flat
	 * list.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = false;
	private static final String TAG = PreferenceActivity.class.getSimpleName();
	private static final boolean EOM = false;
	/**
	 * Static so the click listener that shows it and the *TestResult method that later dismisses
	 * it share one dialog.
	 */
	private static ProgressDialog _progressDialog;

	/**
	 * Injected AndroidAnnotations wrapper over the shared preferences. The fragments reach it
	 * through getActivity().
	 */
	@Pref
	public Preferences_ preferences;

	@Bean
	DeviceUuidFactory deviceUuidFactory;

	@Bean
	Licence licence;

	@Bean
	protected UpdateApk updateApk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shows the up arrow on Honeycomb and later. onOptionsItemSelected turns a tap on it into
		// navigation to the parent.
		setupActionBar();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The flat screen is built here, after onCreate has finished. In the header layout this
		// call returns at once and the fragments build the groups instead.
		setupSimplePreferencesScreen();
	}	

	@SuppressLint("InlinedApi")
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			Log.d(SettingsActivity.TAG, "onSharedPreferenceChanged key="+preference.getKey());
			String stringValue = value.toString();

			// A non-empty licence key that fails VerifLicence shows an error dialog and is
			// rejected, so it is not stored. An empty key passes. Because
			// bindPreferenceSummaryToValue calls this listener directly, a stored key that fails
			// also shows the dialog when the screen opens.
			if(preference.getKey().equals("licenceCle")){
				final SettingsActivity context=(SettingsActivity)preference.getContext();
				if (stringValue != null && !stringValue.equals("")){
					if (!context.licence.VerifLicence(stringValue)){
						new AlertDialog.Builder(context)
						.setTitle(R.string.pref_title_licence_cle)
						.setMessage(R.string.licence_error)
						.setNeutralButton(R.string.ok, null)
						.show();
						return false;
					}
				}
			}

			// Switches keep their summary as it is.
			if (preference instanceof SwitchPreference){
				//Nothing
			} else if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				// Maps the stored value to its position among the entry values and shows the
				// matching entry label. A value not in the list gives -1 and a null summary.
				int index = listPreference.findIndexOfValue(stringValue);
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			} else if (preference instanceof EditTextPreference) {
				final EditTextPreference editTextPreference = (EditTextPreference) preference;
				// Masking with TYPE_MASK_VARIATION drops the class bits, so text and number
				// password variations are both caught. For those three variations the summary is
				// left alone and the value is never shown.
				final int inputType = editTextPreference.getEditText().getInputType() & InputType.TYPE_MASK_VARIATION;
				final boolean isPassword = inputType == InputType.TYPE_NUMBER_VARIATION_PASSWORD
						|| inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD
						|| inputType == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;

				if (isPassword)
					;//Nothing
				else
					preference.setSummary(stringValue);

			} else {
				// Plain preferences such as the tablet id and the version show the value itself as
				// their summary.
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * Tapping the tablet id copies its summary, the device id set by the binding, to the clipboard
	 * with the preference title as label. It then calls VerifLicence() with no argument and opens
	 * a web page whose address ends with that id.
	 */
	protected static void setLicenceTabletteIdOnPreferenceClickListener(Preference preference){
		preference.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ClipboardManager clipboard = (ClipboardManager) preference.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(preference.getContext().getResources().getString(R.string.pref_title_licence_tabletteId), preference.getSummary());
				clipboard.setPrimaryClip(clip);
				((SettingsActivity)preference.getContext()).licence.VerifLicence();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/Tablette/Search/"+preference.getSummary())); 
				preference.getContext().startActivity(browserIntent); 
				return true;
			}
		});
	}

	/**
	 * Tapping the version asks the injected UpdateApk to check for an update of this app.
	 */
	protected static void setVersionOnPreferenceClickListener(Preference preference){
		preference.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((SettingsActivity)preference.getContext()).updateApk.checkUpdate("http://vendor.example/Content/", "Annonceur", "fr.telrorix.annonceur", null);
				return true;
			}
		});
	}

	/**
	 * Resets the sync frequency to "5" and the FTP port to "21". It turns off all three sources
	 * and blanks their fields, the two directory values and the last script path, and zeroes the
	 * last-modified date. The licence key is left unchanged.
	 */
	protected static void setClearOnPreferenceClickListener(Preference preference){
		preference.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((SettingsActivity)preference.getContext()).preferences.edit()
				.syncFrequency().put("5")

				.useFtp().put(false)
				.ftpHost().put("")
				.ftpPath().put("")
				.ftpPort().put("21")
				.ftpUsername().put("")
				.ftpPassword().put("")

				.useSmb().put(false)
				.smbHost().put("")
				.smbPath().put("")
				.smbUsername().put("")
				.smbPassword().put("")

				.useSd().put(false)
				.sdPath().put("")

				.directoryInPlay().put("")
				.directoryToPlay().put("")
				.lastModifiedDateFile().put(0L)
				.lastScriptPath().put("").apply();
				// Removes the three download folders. The activity is then recreated so every
				// summary is rebound from the reset values.
				deleteDir(preference.getContext(), DownloadService.DOSSIER1);
				deleteDir(preference.getContext(), DownloadService.DOSSIER2);
				deleteDir(preference.getContext(), DownloadService.DOSSIER3);
				((SettingsActivity)preference.getContext()).recreate();
				return true;
			}
		});
	}

	/**
	 * The download folders are made by getDir, which deleteFile does not reach: their files go
	 * first, then the folder.
	 */
	public static void deleteDir(Context context, String name) {
		// getDir creates the folder when it is missing, so an absent folder is created and then
		// removed. Only the entries directly inside are deleted, so the final delete fails if a
		// non-empty subfolder remains.
		File dir = context.getDir(name, Context.MODE_PRIVATE);
		for (File file : dir.listFiles())
			file.delete();
		dir.delete();
	}

	protected static void setFtpTestOnPreferenceClickListener(Preference preference){
		preference.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Not cancelable, so the dialog stays until ftpTestResult dismisses it after the
				// background check.
				_progressDialog = new ProgressDialog(preference.getContext());
				_progressDialog.setTitle(R.string.pref_header_ftp);
				_progressDialog.setMessage(preference.getContext().getResources().getString(R.string.source_test));
				_progressDialog.setCancelable(false);
				_progressDialog.show();
				((SettingsActivity)preference.getContext()).ftpTest();
				return true;
			}
		});
	}

	/**
	 * Runs on a background thread through AndroidAnnotations because checkScript reaches the
	 * source. The port is stored as text and parsed here, for example "21" becomes 21. An empty
	 * list from checkScript means success, and each entry otherwise is an error message.
	 */
	@Background
	protected void ftpTest(){
		List<String> res;
		try {
			DownloadSource downloadSource = new DownloadFtp(this, 
					preferences.ftpHost().get(), Integer.parseInt(preferences.ftpPort().get()), 
					preferences.ftpPath().get(), preferences.ftpUsername().get(), preferences.ftpPassword().get()
					);

			res=downloadSource.checkScript();
		} catch (NumberFormatException e) {
			// An empty or non-numeric port fails the test like any other error.
			res = Collections.singletonList(e.getMessage());
		}
		// Hands the outcome to an @UiThread method, since dialogs can only be touched on the UI
		// thread.
		ftpTestResult(res);
	}

	@UiThread
	protected void ftpTestResult(List<String> res){
		// Closes the progress dialog, then shows either the success text or the failure text
		// followed by each error.
		_progressDialog.dismiss();
		new AlertDialog.Builder(this)
		.setTitle(R.string.pref_header_ftp)
		.setMessage((res.isEmpty())?getResources().getString(R.string.source_test_ok):joinErrors(R.string.source_test_failed, res))
		.setNeutralButton(R.string.ok, null)
		.show();
	}

	/**
	 * Same flow as the FTP test, against the stored SMB values.
	 */
	protected static void setSmbTestOnPreferenceClickListener(Preference preference){
		preference.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				_progressDialog = new ProgressDialog(preference.getContext());
				_progressDialog.setTitle(R.string.pref_header_smb);
				_progressDialog.setMessage(preference.getContext().getResources().getString(R.string.source_test));
				_progressDialog.setCancelable(false);
				_progressDialog.show();
				((SettingsActivity)preference.getContext()).smbTest();
				return true;
			}
		});
	}

	/**
	 * SMB check off the UI thread. No port is parsed, so there is no parse failure to catch here.
	 */
	@Background
	protected void smbTest(){
		DownloadSource downloadSource = new DownloadSmb(this, 
				preferences.smbHost().get(), preferences.smbPath().get(), 
				preferences.smbUsername().get(), preferences.smbPassword().get()
				);

		List<String> res=downloadSource.checkScript();
		smbTestResult(res);
	}

	@UiThread
	protected void smbTestResult(List<String> res){
		_progressDialog.dismiss();
		new AlertDialog.Builder(this)
		.setTitle(R.string.pref_header_smb)
		.setMessage((res.isEmpty())?getResources().getString(R.string.source_test_ok):joinErrors(R.string.source_test_failed, res))
		.setNeutralButton(R.string.ok, null)
		.show();
	}

	/**
	 * Same flow as the FTP test, against the stored SD path.
	 */
	protected static void setSdTestOnPreferenceClickListener(Preference preference){
		preference.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				_progressDialog = new ProgressDialog(preference.getContext());
				_progressDialog.setTitle(R.string.pref_header_sd);
				_progressDialog.setMessage(preference.getContext().getResources().getString(R.string.source_test));
				_progressDialog.setCancelable(false);
				_progressDialog.show();
				((SettingsActivity)preference.getContext()).sdTest();
				return true;
			}
		});
	}

	/**
	 * Checks the SD path off the UI thread and passes the result to sdTestResult.
	 */
	@Background
	protected void sdTest(){
		DownloadSource downloadSource = new DownloadSd(this, 
				preferences.sdPath().get()
				);

		List<String> res=downloadSource.checkScript();
		sdTestResult(res);
	}

	@UiThread
	protected void sdTestResult(List<String> res){
		_progressDialog.dismiss();
		new AlertDialog.Builder(this)
		.setTitle(R.string.pref_header_sd)
		.setMessage((res.isEmpty())?getResources().getString(R.string.source_test_ok):joinErrors(R.string.source_test_failed, res))
		.setNeutralButton(R.string.ok, null)
		.show();
	}

	/**
	 * Appends each error on its own line after the header string. For example a header "Failed"
	 * with errors ["a","b"] gives "Failed\na\nb", and an empty list gives just the header.
	 */
	private String joinErrors(int message, List<String> errors){
		String res=getResources().getString(message);
		for(String error : errors)
			res+="\n"+error;
		return res;
	}

	/**
	 * Used only in the simple layout. Each addPreferencesFromResource appends to the same screen,
	 * so FTP, SMB and SD each get a category built in code as their heading. The wiring below
	 * repeats, key for key, what the five fragments do.
	 */
	private void setupSimplePreferencesScreen() {
		if (!isSimplePreferences(this)) {
			return;
		}

		addPreferencesFromResource(R.xml.pref_licence);
		addPreferencesFromResource(R.xml.pref_general);

		PreferenceCategory fakeHeader2 = new PreferenceCategory(this);
		fakeHeader2.setTitle(R.string.pref_header_ftp);
		getPreferenceScreen().addPreference(fakeHeader2);
		addPreferencesFromResource(R.xml.pref_ftp);

		PreferenceCategory fakeHeader3 = new PreferenceCategory(this);
		fakeHeader3.setTitle(R.string.pref_header_smb);
		getPreferenceScreen().addPreference(fakeHeader3);
		addPreferencesFromResource(R.xml.pref_smb);

		PreferenceCategory fakeHeader4 = new PreferenceCategory(this);
		fakeHeader4.setTitle(R.string.pref_header_sd);
		getPreferenceScreen().addPreference(fakeHeader4);
		addPreferencesFromResource(R.xml.pref_sd);


		// The tablet id summary comes from DeviceUuidFactory, not from a stored preference.
		bindPreferenceSummaryToValue(findPreference("licenceTabletteId"), deviceUuidFactory.getDeviceUuid());
		setLicenceTabletteIdOnPreferenceClickListener(findPreference("licenceTabletteId"));
		bindPreferenceSummaryToValue(findPreference("licenceCle"), preferences.licenceCle().get());
		bindPreferenceSummaryToValue(findPreference("syncFrequency"), preferences.syncFrequency().get());
		try {
			// Shows the installed versionName. If the package lookup throws NameNotFoundException,
			// a fixed placeholder is shown instead.
			bindPreferenceSummaryToValue(findPreference("version"), getPackageManager().getPackageInfo(getPackageName(), 0).versionName+"");
		} catch (NameNotFoundException e) {
			bindPreferenceSummaryToValue(findPreference("version"), "0.0.0.0");
		}
		setVersionOnPreferenceClickListener(findPreference("version"));
		setClearOnPreferenceClickListener(findPreference("clear"));
		// A Boolean is passed here. The listener's SwitchPreference branch leaves the summary
		// alone, so this call mainly attaches the listener.
		bindPreferenceSummaryToValue(findPreference("useFtp"), preferences.useFtp().get());
		bindPreferenceSummaryToValue(findPreference("ftpHost"), preferences.ftpHost().get());
		bindPreferenceSummaryToValue(findPreference("ftpPath"), preferences.ftpPath().get());
		bindPreferenceSummaryToValue(findPreference("ftpPort"), preferences.ftpPort().get());
		bindPreferenceSummaryToValue(findPreference("ftpUsername"), preferences.ftpUsername().get());
		bindPreferenceSummaryToValue(findPreference("ftpPassword"), preferences.ftpPassword().get());
		setFtpTestOnPreferenceClickListener(findPreference("ftpTest"));

		bindPreferenceSummaryToValue(findPreference("useSmb"), preferences.useSmb().get());
		bindPreferenceSummaryToValue(findPreference("smbHost"), preferences.smbHost().get());
		bindPreferenceSummaryToValue(findPreference("smbPath"), preferences.smbPath().get());
		bindPreferenceSummaryToValue(findPreference("smbUsername"), preferences.smbUsername().get());
		bindPreferenceSummaryToValue(findPreference("smbPassword"), preferences.smbPassword().get());
		setSmbTestOnPreferenceClickListener(findPreference("smbTest"));

		bindPreferenceSummaryToValue(findPreference("useSd"), preferences.useSd().get());
		bindPreferenceSummaryToValue(findPreference("sdPath"), preferences.sdPath().get());
		setSdTestOnPreferenceClickListener(findPreference("sdTest"));
	}

	@Override
	public boolean onIsMultiPane() {
		// Two panes only when the screen is extra large and the simple layout is not in use.
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	private static boolean isXLargeTablet(Context context) {
		// Keeps only the screen-size bits of screenLayout. Comparing them against
		// SCREENLAYOUT_SIZE_XLARGE with >= is true for extra-large screens.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}


	/**
	 * Simple when forced, on devices older than Honeycomb, or on any screen that is not extra
	 * large. For example, a phone on a newer release gets the flat list, while an extra-large
	 * tablet on Honeycomb or later gets headers.
	 */
	private static boolean isSimplePreferences(Context context) {
		return ALWAYS_SIMPLE_PREFS
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| !isXLargeTablet(context);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		// In the simple layout no headers are loaded and target stays empty.
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	/**
	 * Attaches the listener, then calls it once with the current value so the summary is right as
	 * soon as the screen opens. The listener's return value is ignored here.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference, Object value) {
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class LicencePreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_licence);
			Preferences_ preferences=((SettingsActivity)getActivity()).preferences;
			bindPreferenceSummaryToValue(findPreference("licenceTabletteId"), ((SettingsActivity)getActivity()).deviceUuidFactory.getDeviceUuid());
			setLicenceTabletteIdOnPreferenceClickListener(findPreference("licenceTabletteId"));

			bindPreferenceSummaryToValue(findPreference("licenceCle"), preferences.licenceCle().get());
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			Preferences_ preferences=((SettingsActivity)getActivity()).preferences;
			bindPreferenceSummaryToValue(findPreference("syncFrequency"), preferences.syncFrequency().get());
			try {
				// Unlike the simple screen, versionName is passed as is, without being turned into
				// a string first.
				bindPreferenceSummaryToValue(findPreference("version"), getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
			} catch (NameNotFoundException e) {
				bindPreferenceSummaryToValue(findPreference("version"), "0.0.0.0");
			}
			setVersionOnPreferenceClickListener(findPreference("version"));
			setClearOnPreferenceClickListener(findPreference("clear"));
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class FtpPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_ftp);
			Preferences_ preferences=((SettingsActivity)getActivity()).preferences;

			bindPreferenceSummaryToValue(findPreference("useFtp"), preferences.useFtp().get());
			bindPreferenceSummaryToValue(findPreference("ftpHost"), preferences.ftpHost().get());
			bindPreferenceSummaryToValue(findPreference("ftpPath"), preferences.ftpPath().get());
			bindPreferenceSummaryToValue(findPreference("ftpPort"), preferences.ftpPort().get());
			bindPreferenceSummaryToValue(findPreference("ftpUsername"), preferences.ftpUsername().get());
			bindPreferenceSummaryToValue(findPreference("ftpPassword"), preferences.ftpPassword().get());
			setFtpTestOnPreferenceClickListener(findPreference("ftpTest"));
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SmbPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_smb);
			Preferences_ preferences=((SettingsActivity)getActivity()).preferences;

			bindPreferenceSummaryToValue(findPreference("useSmb"), preferences.useSmb().get());
			bindPreferenceSummaryToValue(findPreference("smbHost"), preferences.smbHost().get());
			bindPreferenceSummaryToValue(findPreference("smbPath"), preferences.smbPath().get());
			bindPreferenceSummaryToValue(findPreference("smbUsername"), preferences.smbUsername().get());
			bindPreferenceSummaryToValue(findPreference("smbPassword"), preferences.smbPassword().get());
			setSmbTestOnPreferenceClickListener(findPreference("smbTest"));
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SdPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_sd);
			Preferences_ preferences=((SettingsActivity)getActivity()).preferences;

			bindPreferenceSummaryToValue(findPreference("useSd"), preferences.useSd().get());
			bindPreferenceSummaryToValue(findPreference("sdPath"), preferences.sdPath().get());
			setSdTestOnPreferenceClickListener(findPreference("sdTest"));
		}
	}
}
