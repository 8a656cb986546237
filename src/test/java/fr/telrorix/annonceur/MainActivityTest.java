package fr.telrorix.annonceur;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import fr.telrorix.annonceur.main.MainActivity_;
import fr.telrorix.annonceur.preferences.SettingsActivity_;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void noSourceShowsNoActiveHostThenOpensSettings() {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        TextView problem = activity.findViewById(R.id.textViewProblem);
        assertEquals(activity.getString(R.string.no_active_host), problem.getText().toString());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(SettingsActivity_.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
