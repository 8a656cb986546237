/*
 * Builds a Licence for a Context by giving it a preferences store and a device UUID factory, both
 * made from that context; rebind makes both again for a new context.
 */
package fr.telrorix.annonceur.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import fr.telrorix.annonceur.preferences.Preferences_;

public final class Licence_
    extends Licence
{


    private Licence_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        // Only an Activity context passes the call on to the UUID factory, whose own
        // afterSetContentView_ does nothing further.
        if (context_ instanceof Activity) {
            ((DeviceUuidFactory_) deviceUuidFactory).afterSetContentView_();
            return ;
        }
    }

    /**
     * Needs an Activity context, because the cast throws otherwise.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity _activity = ((Activity) context_);
        }
        Licence_.this.preferences = new Preferences_(context_);
        deviceUuidFactory = DeviceUuidFactory_.getInstance_(context_);
    }

    public static Licence_ getInstance_(Context context) {
        return new Licence_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private Context context_;

}
