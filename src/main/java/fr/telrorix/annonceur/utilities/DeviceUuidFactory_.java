/*
 * Builds a DeviceUuidFactory tied to a Context. It copies that context into the inherited context
 * field and then runs the inherited AfterInjection hook, so the hook already sees the context;
 * rebind repeats both steps for a new context.
 */
package fr.telrorix.annonceur.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class DeviceUuidFactory_
    extends DeviceUuidFactory
{


    private DeviceUuidFactory_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    /**
     * Needs an Activity context, because any other context makes this cast throw
     * ClassCastException.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity _activity = ((Activity) context_);
        }
        DeviceUuidFactory_.this.context = context_;
        AfterInjection();
    }

    public static DeviceUuidFactory_ getInstance_(Context context) {
        return new DeviceUuidFactory_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private Context context_;

}
