/*
 * Part of the start's stand-in for the system: keeps the picture-in-picture params each activity
 * gives it, as the system does, and prints when auto-enter changes (Robolectric drops them).
 */
package stubs;

import android.app.Activity;
import android.app.PictureInPictureParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
    private PictureInPictureParams pip;

    @Implementation
    protected void setPictureInPictureParams(PictureInPictureParams params) {
        if (pip == null || pip.isAutoEnterEnabled() != params.isAutoEnterEnabled()) {
            Start.out("pip auto-enter " + params.isAutoEnterEnabled());
        }
        pip = params;
    }
}
