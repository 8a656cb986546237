package fr.telrorix.annonceur.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;

import com.googlecode.androidannotations.annotations.EBean;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * The tablet id: taken once from ANDROID_ID (or at random) and stored, so it stays the same at
 * every start. It is the input of the licence hash.
 */
@EBean
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";

    protected Context context;

    private UUID uuid;

    public void AfterInjection() {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
        final String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id != null) {
            uuid = UUID.fromString(id);
            return;
        }
        final String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        try {
            uuid = (androidId != null) ? UUID.nameUUIDFromBytes(androidId.getBytes("utf8")) : UUID.randomUUID();
        } catch (UnsupportedEncodingException e) {
            uuid = UUID.randomUUID();
        }
        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
