/*
 * Checks what the game does when its packed data lacks the engine library. The nested runner
 * points Robolectric at a different resource APK, and the single test drives the shared helpers
 * open, startSetup and finishSetup in that order. After the progress dialog closes, a separate
 * "Setup failed" dialog must appear and no library file may be left behind. Its positive button
 * must then finish the activity.
 */
package com.dormevio.reanimated;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Properties;

import static android.os.Looper.getMainLooper;
import static com.dormevio.reanimated.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Runs the game from an APK whose game data lacks the library.
@RunWith ( IncompleteDataTest.IncompleteApk.class )
public class IncompleteDataTest
{
    // Robolectric creates this runner through the @RunWith on the enclosing class and passes the
    // test class to it.
    public static class IncompleteApk extends RobolectricTestRunner
    {
        public IncompleteApk ( Class<?> test ) throws InitializationError
        {
            super ( test );
        }

        @Override
        protected Properties getBuildSystemApiProperties ()
        {
            // a copy: Robolectric shares its loaded properties between runners
            Properties properties = new Properties ();
            properties.putAll ( super.getBuildSystemApiProperties () );
            // Only the resource APK path changes. Every other build property is inherited from the
            // parent runner.
            properties.setProperty ( "android_resource_apk", "target/incomplete.apk" );
            return properties;
        }
    }

    @Test
    public void incompleteDataEndsInSetupFailed () throws Exception
    {
        MainActivity activity = open ();
        AlertDialog progress = startSetup ();
        finishSetup ( progress );

        // The failure dialog is shown after the progress dialog, so it must be the latest one and
        // a different object.
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog ();
        assertNotSame ( progress, failed );
        assertEquals ( "Setup failed", shadowOf ( failed ).getTitle ().toString () );
        String message = shadowOf ( failed ).getMessage ().toString ();
        assertTrue ( message.contains ( "The game data inside this APK is incomplete." ) );
        assertTrue ( message.contains ( "Free some storage space and open the game again." ) );
        // The missing library must not be partly written into the files directory.
        assertFalse ( new File ( files (), "libDormeVio32.so" ).exists () );

        failed.getButton ( AlertDialog.BUTTON_POSITIVE ).performClick ();
        // Idling the main looper runs the work the click posted, which must happen before
        // isFinishing is checked.
        shadowOf ( getMainLooper () ).idle ();
        assertTrue ( activity.isFinishing () );
    }
}
