/*
 * Tests how the game unpacks its data on first launch, after a version change, when setup is
 * already done, and when a read fails partway. The static helpers are also imported by the other
 * test classes. They are used in a fixed order: open creates the activity, startSetup runs the
 * delayed setup on the main looper, and finishSetup waits for the worker thread to dismiss the
 * progress dialog. File checks resolve against the external files directory, and a custom
 * AssetManager shadow makes reads of HD textures fail.
 */
package com.dormevio.reanimated;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith ( RobolectricTestRunner.class )
public class MainActivityTest
{
    // Tests compare this value with the text stored in the data_version file.
    static final String VERSION = "3"; // versionCode of src/main/AndroidManifest.xml

    // Opens the game as the launcher does: create, start, resume, visible.
    static MainActivity open ()
    {
        return Robolectric.buildActivity ( MainActivity.class ).setup ().get ();
    }

    // Runs the 500 ms delayed setup; returns the first dialog it showed, or null.
    static AlertDialog startSetup ()
    {
        // Counting the dialogs before the clock moves lets the method return only a dialog shown
        // by the setup itself.
        int before = ShadowDialog.getShownDialogs ().size ();
        // This advances the main looper's clock by 500 ms and runs every task that falls due in
        // that time.
        shadowOf ( getMainLooper () ).idleFor ( Duration.ofMillis ( 500 ) );
        List<Dialog> shown = ShadowDialog.getShownDialogs ();
        return shown.size () == before ? null : (AlertDialog) shown.get ( before );
    }

    // Waits for the worker thread until the progress dialog is dismissed.
    static void finishSetup ( AlertDialog progress ) throws InterruptedException
    {
        // The loop polls up to 3000 times at 10 ms, about 30 seconds, and idles the main looper
        // each time so a dismissal posted by the worker can take effect.
        for ( int i = 0; progress.isShowing () && i < 3000; i++ )
        {
            Thread.sleep ( 10 );
            shadowOf ( getMainLooper () ).idle ();
        }
        // Fails if the dialog is still showing when the poll limit runs out.
        assertFalse ( progress.isShowing () );
    }

    static File files ()
    {
        // Passing null returns the app's own external files directory, which every path in these
        // tests is relative to.
        return RuntimeEnvironment.getApplication ().getExternalFilesDir ( null );
    }

    static String read ( File file ) throws Exception
    {
        return new String ( Files.readAllBytes ( file.toPath () ) );
    }

    static void write ( File file, String text ) throws Exception
    {
        // Parent directories are created first so that nested paths such as
        // assets/published/old.dat can be written.
        file.getParentFile ().mkdirs ();
        Files.write ( file.toPath (), text.getBytes () );
    }

    @Test
    public void firstLaunchUnpacksTheGameUnderAProgressDialog () throws Exception
    {
        MainActivity activity = open ();
        assertEquals ( "com.dormevio.reanimated", activity.getPackageName () );
        // The splash image must already be present after open, before the delayed setup runs.
        assertTrue ( new File ( files (), "splash.png" ).isFile () );

        AlertDialog progress = startSetup ();
        String message = shadowOf ( progress ).getMessage ().toString ();
        assertTrue ( message.startsWith ( "Preparing the game files" ) );
        // When the progress dialog first appears, its megabyte counter reads zero.
        assertTrue ( message.endsWith ( "\n0 MB" ) );

        finishSetup ( progress );
        assertTrue ( new File ( files (), "libDormeVio32.so" ).isFile () );
        assertTrue ( new File ( files (), "assets/published/level1.dat" ).isFile () );
        assertTrue ( new File ( files (), "texture_hd/hd.dat" ).isFile () );
        assertEquals ( VERSION, read ( new File ( files (), "data_version" ) ) );
        // No game_tmp entry may remain after a successful unpack.
        assertFalse ( new File ( files (), "game_tmp" ).exists () );
        // A successful setup shows no dialog after the progress dialog.
        assertSame ( progress, ShadowDialog.getLatestDialog () );
    }

    @Test
    public void versionUpdateUnpacksTheDataAgain () throws Exception
    {
        // These files imitate an install whose data came from version "2", with an old library and
        // a file that no longer belongs.
        write ( new File ( files (), "libDormeVio32.so" ), "old library" );
        write ( new File ( files (), "data_version" ), "2" );
        write ( new File ( files (), "assets/published/old.dat" ), "old" );

        open ();
        // Opening the activity alone removes the outdated library, before the delayed setup has
        // run.
        assertFalse ( new File ( files (), "libDormeVio32.so" ).exists () );

        finishSetup ( startSetup () );
        assertEquals ( "stand-in engine library\n", read ( new File ( files (), "libDormeVio32.so" ) ) );
        // The stale file being gone shows that the published assets were replaced, not merged.
        assertFalse ( new File ( files (), "assets/published/old.dat" ).exists () );
        assertTrue ( new File ( files (), "assets/published/level1.dat" ).isFile () );
        assertEquals ( VERSION, read ( new File ( files (), "data_version" ) ) );
    }

    @Test
    public void finishedSetupIsNotRepeated () throws Exception
    {
        // A current data_version, a library file and the assets/published directory together are
        // enough for setup to be skipped.
        write ( new File ( files (), "libDormeVio32.so" ), "library" );
        write ( new File ( files (), "data_version" ), VERSION );
        new File ( files (), "assets/published" ).mkdirs ();

        open ();
        // No dialog appears, the library keeps its old contents, and texture_hd is never created.
        assertNull ( startSetup () );
        assertEquals ( "library", read ( new File ( files (), "libDormeVio32.so" ) ) );
        assertFalse ( new File ( files (), "texture_hd" ).exists () );
    }

    @Test
    public void launchGoesFullScreen ()
    {
        MainActivity activity = open ();
        // The window must be allowed to draw into the display cutout area in every orientation.
        assertEquals ( WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                       activity.getWindow ().getAttributes ().layoutInDisplayCutoutMode );
    }

    // Reading the packed HD textures fails, as a bad read or full storage does while unpacking.
    @Implements ( AssetManager.class )
    public static class UnreadableHdTextures extends ShadowArscAssetManager14
    {
        // A concurrent set lets handles be added and looked up from different threads without a
        // lock.
        private static final Set<Long> hd = ConcurrentHashMap.newKeySet ();

        @Implementation
        protected static long nativeOpenAsset ( long manager, String path, int mode ) throws FileNotFoundException
        {
            // The real asset is opened first, and its handle is recorded only for paths under
            // texture_hd/.
            long asset = ShadowArscAssetManager14.nativeOpenAsset ( manager, path, mode );
            if ( path.startsWith ( "texture_hd/" ) ) hd.add ( asset );
            return asset;
        }

        @Implementation
        protected static int nativeAssetRead ( long asset, byte[] buffer, int offset, int length ) throws IOException
        {
            // Every read of a recorded handle throws, while all other assets read normally.
            if ( hd.contains ( asset ) ) throw new IOException ( "Read error" );
            return ShadowArscAssetManager14.nativeAssetRead ( asset, buffer, offset, length );
        }
    }

    @Test
    @Config ( shadows = UnreadableHdTextures.class )
    public void readErrorWhileUnpackingEndsInSetupFailed () throws Exception
    {
        open ();
        AlertDialog progress = startSetup ();
        finishSetup ( progress );

        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog ();
        assertNotSame ( progress, failed );
        // The failure dialog's message starts with the IOException's own message.
        assertTrue ( shadowOf ( failed ).getMessage ().toString ().startsWith ( "Read error" ) );
        // A failed unpack must leave neither the library nor data_version behind.
        assertFalse ( new File ( files (), "libDormeVio32.so" ).exists () );
        assertFalse ( new File ( files (), "data_version" ).exists () );
    }
}
