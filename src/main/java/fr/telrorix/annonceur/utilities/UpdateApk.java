/*
 * Checks for and installs a newer build of a given package, first from a web server and then from
 * the FTP, SMB or SD source chosen in preferences. checkUpdate stores the target and end handler
 * in fields, shows a spinner dialog and starts the web check on a background thread, and the
 * fallback runs on that same thread. Both paths finish through endCheck, which dismisses the
 * dialog and notifies the handler. Downloads go to external storage, and installs go through the
 * system package installer.
 */
package fr.telrorix.annonceur.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import fr.telrorix.annonceur.R;
import fr.telrorix.annonceur.preferences.Preferences_;
import fr.telrorix.annonceur.service.DownloadFtp;
import fr.telrorix.annonceur.service.DownloadSd;
import fr.telrorix.annonceur.service.DownloadSmb;
import fr.telrorix.annonceur.service.DownloadSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@EBean
public class UpdateApk {
    
    private static final String TAG = UpdateApk.class.getSimpleName();
    
    private String _apkName;
    private String _packageName;
    private String _urlBase;

    private Handler _endHandler;

    @RootContext
    protected Context _context;

    @Pref
    Preferences_ preferences;
    
    private ProgressDialog _progressDialog;

    /**
     * Must run on the UI thread because it creates and shows a ProgressDialog. Every later step
     * reads the fields set here, so a second call before the first finishes overwrites them.
     */
    public void checkUpdate(String urlBase, String apkName, String packageName, Handler endHandler) {
        _urlBase = urlBase;
        _apkName = apkName;
        _packageName = packageName;
        _endHandler = endHandler;
        
        /*
         * 1- Vérifie dans le r2mI si une version plus récente est disponible 2-
         * Dans le cas ou le r2mI n'est pas accessible on vérifie dans la source
         * configuré dans les préférences
         */

        Resources res = _context.getResources();
        _progressDialog = new ProgressDialog(_context);
        _progressDialog.setTitle(res.getString(R.string.update_app));
        _progressDialog.setMessage(res.getString(R.string.check_update));
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.show();

        checkUpdateFromWebBackground();

    }

    @Background
    protected void checkUpdateFromWebBackground(){
        // A null version means the text file could not be fetched, and the check then falls back
        // to the preferences source.
        String newVersionApp = getVersionFromWeb();
        if (newVersionApp != null) {
            try {
                final PackageInfo packageinfo = _context.getPackageManager().getPackageInfo(_packageName, 0);
                // Newlines are stripped and the versions are only compared for equality, so any
                // different version name, older or newer, triggers a download.
                newVersionApp = newVersionApp.replace("\n", "");
                if (!packageinfo.versionName.equals(newVersionApp)) {
                    updateAvaliable(newVersionApp);
                    updateApplicationFromWeb();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Trouve pas l'applications => installe
                try {
                    // The package is not installed, so the APK is downloaded and installed with no
                    // version comparison.
                    updateApplicationFromWeb();
                }
                catch (final IOException e1) {
                    Log.w(TAG, "Uncaught exception", e1);
                    displayToast(e1.getMessage());
                }
            }catch (Exception e){
                Log.w(TAG, "Uncaught exception", e);
                displayToast(e.getMessage());                
            }
            // Runs after success or after any caught failure on the web path.
            endCheck();
        }
        else{
            checkUpdateFromPreferences();
        }

    }
    
    private String getVersionFromWeb(){
        String result = null;
        try {
            // The version file is expected at urlBase + apkName + .txt, so urlBase must carry its
            // own trailing slash.
            URL url = new URL(_urlBase+_apkName+".txt");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.connect();

            InputStream is = c.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte buffer[] = new byte[1024];
            int len1 = 0;
            while ((len1 = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len1);
            }
            // The whole body is decoded with the default charset. An empty body gives an empty
            // string rather than null, and any exception gives null.
            result = baos.toString();
            baos.close();
        } catch (Exception e1) {
            Log.w(TAG, "Exception", e1);
        }
        
        return result;
        
    }
    
    private void updateApplicationFromWeb() throws IOException{
        URL url2 = new URL(_urlBase+_apkName+".apk");
        HttpURLConnection c2 = (HttpURLConnection) url2.openConnection();
        c2.connect();

        // The trailing slash matters because installApk appends the file name straight to PATH.
        String PATH = Environment.getExternalStorageDirectory() + "/download/";
        File file = new File(PATH);
        file.mkdirs();
        File outputFile = new File(file, _apkName + ".apk");
        FileOutputStream fos = new FileOutputStream(outputFile);

        InputStream is = c2.getInputStream();

        byte buffer[] = new byte[1024];
        int len1 = 0;
        while ((len1 = is.read(buffer)) != -1) {
            fos.write(buffer, 0, len1);
        }
        fos.close();
        is.close();

        installApk(PATH);
    }
    
    protected void checkUpdateFromPreferences(){
        DownloadSource downloadSource = null;
        // Sources are tried in the order FTP, SMB, SD; with none enabled, downloadSource stays
        // null and the check just ends.
        if (preferences.useFtp().get()) {
            // FTP
            downloadSource = new DownloadFtp(_context, preferences.ftpHost().get(),
                    Integer.parseInt(preferences.ftpPort().get()), "", preferences.ftpUsername().get(), preferences
                            .ftpPassword().get());
        }
        else if (preferences.useSmb().get()) {
            // SMB
            downloadSource = new DownloadSmb(_context, preferences.smbHost().get(), "", preferences.smbUsername().get(),
                    preferences.smbPassword().get());
        }
        else if (preferences.useSd().get()) {
            // SD
            downloadSource = new DownloadSd(_context, "");
        }
        
        
        String PATH = Environment.getExternalStorageDirectory() + "/download";
        File file = new File(PATH);
        file.mkdirs();
  
        if (downloadSource != null && downloadSource.getFile(_apkName+".apk", PATH)) {
            final PackageManager pm = _context.getPackageManager();
            try {
                final PackageInfo packageinfo = pm.getPackageInfo(_packageName, 0);

                // Unlike the web path, the downloaded archive's own versionName is read, and a
                // file whose info is null is not installed.
                final String fullPath = PATH + "/" + _apkName + ".apk";
                final PackageInfo newPackageInfo = pm.getPackageArchiveInfo(fullPath, 0);

                if (newPackageInfo != null && !packageinfo.versionName.equals(newPackageInfo.versionName)) {
                    // PATH has no trailing slash here, so one is added for installApk.
                    installApk(PATH + "/");
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the package is not installed, this path only logs and installs nothing.
                Log.e(TAG,"Exception",e);
            }

        }
        
        endCheck();
        
    }

    
    @UiThread
    protected void updateAvaliable(String newVersionApp){
        // The message changes only while the dialog is still showing.
        if (_progressDialog.isShowing()) {
            _progressDialog.setMessage(_context.getResources().getString(R.string.download_new_update, newVersionApp));
        }
    }
    
    @UiThread
    protected void displayToast(String message){
        Toast.makeText(_context, _context.getResources().getString(R.string.update_error, message), Toast.LENGTH_LONG)
                .show();
        
    }
    
    @UiThread
    protected void endCheck(){
        if(_progressDialog.isShowing())
            _progressDialog.dismiss();

        // The handler is invoked directly with a null message on the current thread instead of
        // being queued.
        if (_endHandler != null) {
            _endHandler.handleMessage(null);
        }
    }

    /**
     * path must end with a separator, since the file name is appended to it as is.
     */
    public void installApk(String path) {
        _context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path + _apkName
                + ".apk")), "application/vnd.android.package-archive"));
    }

}
