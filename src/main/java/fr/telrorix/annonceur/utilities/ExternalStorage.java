package fr.telrorix.annonceur.utilities;

import android.os.Environment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Storage roots searched by the SD source: the primary external storage, then the cards listed in
 * SECONDARY_STORAGE.
 */
public class ExternalStorage {

    public static String[] getStorageDirectories() {
        final List<String> result = new ArrayList<String>();
        result.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        final String secondary = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondary)) {
            for (final String path : secondary.split(":")) {
                if (!result.contains(path)) {
                    result.add(path);
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }
}
