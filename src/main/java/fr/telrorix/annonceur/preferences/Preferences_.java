/*
 * Gives typed read and write access to the settings declared in Preferences, all held in the
 * context's default SharedPreferences. Reading goes through the outer class: each accessor pairs a
 * key string with its fallback and returns a field object bound to that key. Writing goes through
 * edit(), whose editor exposes the same keys without fallbacks. Its field setters return the
 * editor, so several writes can be chained on one instance. Reader and editor wrap the same
 * SharedPreferences, so both sides address the same stored keys.
 */
package fr.telrorix.annonceur.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.EditorHelper;
import com.googlecode.androidannotations.api.sharedpreferences.LongPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.LongPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefField;

public final class Preferences_
    extends SharedPreferencesHelper
{

    /**
     * Uses the default preferences for the context, matching the application-default scope in
     * Preferences, so instances built from any context of the same app see the same values.
     */
    public Preferences_(Context context) {
        super(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Builds a new editor over the SharedPreferences this helper holds; chain setters on one
     * editor to keep related changes together.
     */
    public Preferences_.PreferencesEditor_ edit() {
        return new PreferencesEditor_(getSharedPreferences());
    }

    public StringPrefField directoryInPlay() {
        return stringField("directoryInPlay", "");
    }

    public StringPrefField directoryToPlay() {
        return stringField("directoryToPlay", "");
    }

    public StringPrefField ftpHost() {
        return stringField("ftpHost", "");
    }

    public StringPrefField ftpPassword() {
        return stringField("ftpPassword", "");
    }

    public StringPrefField ftpPath() {
        return stringField("ftpPath", "");
    }

    /**
     * The port is stored as text; with nothing saved it reads as "21", the standard FTP control
     * port, and callers must convert it to a number themselves.
     */
    public StringPrefField ftpPort() {
        return stringField("ftpPort", "21");
    }

    public StringPrefField ftpUsername() {
        return stringField("ftpUsername", "");
    }

    /**
     * Key strings here must match those in PreferencesEditor_ exactly, e.g. "lastModifiedDateFile"
     * at both sites; a mismatch would write one key and read another.
     */
    public LongPrefField lastModifiedDateFile() {
        return longField("lastModifiedDateFile", 0L);
    }

    public StringPrefField lastScriptPath() {
        return stringField("lastScriptPath", "");
    }

    /**
     * Falls back to 0L when unset; SharedPreferences keeps values by type, so writing this key as
     * anything but a long would make a later read fail with a ClassCastException.
     */
    public LongPrefField lastUpdated() {
        return longField("lastUpdated", 0L);
    }

    public StringPrefField licenceCle() {
        return stringField("licenceCle", "");
    }

    public StringPrefField sdPath() {
        return stringField("sdPath", "");
    }

    public StringPrefField smbHost() {
        return stringField("smbHost", "");
    }

    public StringPrefField smbPassword() {
        return stringField("smbPassword", "");
    }

    public StringPrefField smbPath() {
        return stringField("smbPath", "");
    }

    public StringPrefField smbUsername() {
        return stringField("smbUsername", "");
    }

    /**
     * The fallback is an empty string, so an unset frequency reads as "" rather than null.
     */
    public StringPrefField syncFrequency() {
        return stringField("syncFrequency", "");
    }

    /**
     * The three transport flags each default to false, so with nothing saved no FTP, SD or SMB
     * source is enabled; nothing here stops more than one from being true at once.
     */
    public BooleanPrefField useFtp() {
        return booleanField("useFtp", false);
    }

    public BooleanPrefField useSd() {
        return booleanField("useSd", false);
    }

    public BooleanPrefField useSmb() {
        return booleanField("useSmb", false);
    }

    /**
     * Write-side companion of Preferences_: the generic parameter lets each field's setter return
     * this editor, so calls such as ftpHost().put(...).ftpPort().put(...) chain on one instance.
     */
    public static final class PreferencesEditor_
        extends EditorHelper<Preferences_.PreferencesEditor_>
    {

        /**
         * Package-private, so code outside this package must obtain an editor through
         * Preferences_.edit().
         */
        PreferencesEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        /**
         * Editor fields take only a key, because a fallback matters only when reading.
         */
        public StringPrefEditorField<Preferences_ .PreferencesEditor_> directoryInPlay() {
            return stringField("directoryInPlay");
        }

        public StringPrefEditorField<Preferences_ .PreferencesEditor_> directoryToPlay() {
            return stringField("directoryToPlay");
        }

        public StringPrefEditorField<Preferences_ .PreferencesEditor_> ftpHost() {
            return stringField("ftpHost");
        }

        public StringPrefEditorField<Preferences_ .PreferencesEditor_> ftpPassword() {
            return stringField("ftpPassword");
        }

        public StringPrefEditorField<Preferences_ .PreferencesEditor_> ftpPath() {
            return stringField("ftpPath");
        }

        public StringPrefEditorField<Preferences_ .PreferencesEditor_> ftpPort() {
            return stringField("ftpPort");
        }

        public StringPrefEditorField<Preferences_ .PreferencesEditor_> ftpUsername() {
            return stringField("ftpUsername");
        }

        /**
         * Written as a long, matching the longField read of the same key in the outer class.
         */
        public LongPrefEditorField<Preferences_ .PreferencesEditor_> lastModifiedDateFile() {
            return longField("lastModifiedDateFile");
        }

        public StringPrefEditorField<Preferences_ .PreferencesEditor_> lastScriptPath() {
            return stringField("lastScriptPath");
        }

        public LongPrefEditorField<Preferences_ .PreferencesEditor_> lastUpdated() {
            return longField("lastUpdated");
        }

        public StringPrefEditorField<Preferences_ .PreferencesEditor_> licenceCle() {
            return stringField("licenceCle");
        }

        public StringPrefEditorField<Preferences_ .PreferencesEditor_> sdPath() {
            return stringField("sdPath");
        }

        public StringPrefEditorField<Preferences_ .PreferencesEditor_> smbHost() {
            return stringField("smbHost");
        }

        public StringPrefEditorField<Preferences_ .PreferencesEditor_> smbPassword() {
            return stringField("smbPassword");
        }

        public StringPrefEditorField<Preferences_ .PreferencesEditor_> smbPath() {
            return stringField("smbPath");
        }

        public StringPrefEditorField<Preferences_ .PreferencesEditor_> smbUsername() {
            return stringField("smbUsername");
        }

        public StringPrefEditorField<Preferences_ .PreferencesEditor_> syncFrequency() {
            return stringField("syncFrequency");
        }

        /**
         * Boolean keys mirror the outer class's booleanField keys; when adding a setting, keep its
         * name in step here, in the outer class and in Preferences.
         */
        public BooleanPrefEditorField<Preferences_ .PreferencesEditor_> useFtp() {
            return booleanField("useFtp");
        }

        public BooleanPrefEditorField<Preferences_ .PreferencesEditor_> useSd() {
            return booleanField("useSd");
        }

        public BooleanPrefEditorField<Preferences_ .PreferencesEditor_> useSmb() {
            return booleanField("useSmb");
        }

    }

}
