/*
 * Robolectric tests of the Android start-up path. A GameActivity taken through its lifecycle must
 * host an FPackGame listener inside a GLSurfaceView, with no file loader and no ad service.
 * MailSupport must start a chooser that wraps a SENDTO mail intent. AndroidWakeLock must set and
 * clear the window's keep-screen-on flag. Each test builds its own activity.
 */
package org.welvidex.fpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.I18NBundle;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.welvidex.android.AndroidWakeLock;
import org.welvidex.util2.ExceptionLogger;

@RunWith(RobolectricTestRunner.class)
public class AndroidStartTest {
    private static GameActivity activity() {
        // setup() drives the activity through create, start and resume, so the view tree exists.
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Depth-first search of the view tree for any GLSurfaceView.
     */
    private static boolean holdsGlView(View view) {
        if (view instanceof GLSurfaceView) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (holdsGlView(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startsWithTheLibgdxViewAroundTheGameAndNoSignInWithoutPlayServices() {
        GameActivity activity = activity();
        assertTrue(activity.getApplicationListener() instanceof FPackGame);
        assertTrue(holdsGlView(activity.getWindow().getDecorView()));
        assertNull(activity.fileLoader);
        assertNull(((FPackGame) activity.getApplicationListener()).adService);
    }

    @Test
    public void contactStartsAMailToSupportWithTheGivenContent() throws Exception {
        Activity activity = activity();
        File strings = File.createTempFile("strings", ".properties");
        // Properties files are read as ISO-8859-1, so the text is written in that encoding.
        java.nio.file.Files.write(strings.toPath(), "contact.mail=Write to us".getBytes("ISO-8859-1"));
        // createBundle takes the base path and adds the locale suffix and extension itself, so the
        // ".properties" ending is cut off.
        String base = strings.getPath().substring(0, strings.getPath().length() - ".properties".length());
        I18NBundle bundle = I18NBundle.createBundle(new FileHandle(base));

        // The screen name and player id are expected at the end of the mail subject, each after "
        // - ".
        new MailSupport(activity, new ExceptionLogger()).put(bundle, "Menu", "player-7");

        // Robolectric records started intents instead of launching them.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Write to us", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the mail intent in its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@games.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - Menu - player-7"));
    }

    @Test
    public void wakeLockKeepsTheScreenOnOnlyWhileEnabled() {
        Activity activity = activity();
        AndroidWakeLock wakeLock = new AndroidWakeLock(activity);
        wakeLock.setEnabled(true);
        assertTrue(keepsScreenOn(activity));
        wakeLock.setEnabled(false);
        assertFalse(keepsScreenOn(activity));
    }

    private static boolean keepsScreenOn(Activity activity) {
        // The window flags are a bit set; only the keep-screen-on bit is tested.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
