/*
 * Declares the keys, types and fallback values the app keeps in the application's default shared
 * preferences. These cover a script path, two play directories, a licence key and two timestamps.
 * They also cover FTP, SMB and SD card connection details, each with an on/off flag, and a sync
 * frequency. Preferences_ reads and writes each setting under the same method name.
 */
package fr.telrorix.annonceur.preferences;

import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultLong;
import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultString;
import com.googlecode.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(
        value = SharedPref.Scope.APPLICATION_DEFAULT
        
)
public interface Preferences{
    
    @DefaultString("")
    String lastScriptPath();
    
    @DefaultString("")
    String licenceCle();
    
    @DefaultString("")
    String directoryInPlay();
    
    @DefaultString("")
    String directoryToPlay();
    
    /**
     * Carries no default annotation, so Preferences_ falls back to 0L here, as for
     * lastModifiedDateFile.
     */
    long lastUpdated();
    
    @DefaultLong(0)
    long lastModifiedDateFile();
    
    // connection
    
    @DefaultString("21")
    String ftpPort();
    
    @DefaultString("")
    String ftpPath();
    
    @DefaultString("")
    String ftpHost();
    
    @DefaultString("")
    String ftpUsername();
    
    @DefaultString("")
    String ftpPassword();
    
    @DefaultString("")
    String smbPath();
    
    @DefaultString("")
    String smbHost();
    
    @DefaultString("")
    String smbUsername();
    
    @DefaultString("")
    String smbPassword();
    
    @DefaultBoolean(false)
    boolean useSmb();
    
    @DefaultBoolean(false)
    boolean useFtp();
    
    @DefaultBoolean(false)
    boolean useSd();
    
    @DefaultString("")
    String sdPath();
    
    /**
     * Kept as text with an empty default, so callers must parse it and handle the empty case.
     */
    @DefaultString("")
    String syncFrequency();

}
