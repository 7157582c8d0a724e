package com.dormevio.reanimated;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Dead Space: Reanimated.
//
// The game files are packed inside the APK as assets/game/ and
// assets/texture_hd/ and they get unpacked on the first launch:
//
//   <Android/data/.../files>/
//       libDormeVio32.so     <- written only when setup finished
//       assets/published/...
//       texture_hd/...
//
// The version code of the APK is written next to the data.
// A version code change removes the old library, so the data gets
// unpacked again. Nothing is extracted when a finished setup already
// exists.
//
public class MainActivity extends NativeActivity
{
    private static final String STAMP = "data_version";

    private Handler ui;   // main thread, setup UI
    private File files;   // <ExternalFiles>

    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {
        files = getExternalFilesDir ( null );
        dropStaleData ();
        // splash files are copied before the native activity starts; their errors are ignored
        try
        {
            copyFiles ( "splash", files, null );
        }
        catch ( IOException ignored ) {}
        super.onCreate ( savedInstanceState );
        immersive ();
        ui = new Handler ( Looper.getMainLooper () );
        ui.postDelayed ( this::setupIfNeeded, 500 );
    }

    @Override
    public void onWindowFocusChanged ( boolean hasFocus )
    {
        super.onWindowFocusChanged ( hasFocus );
        if ( hasFocus ) immersive ();
    }

    @Override
    protected void onResume ()
    {
        super.onResume ();
        immersive ();
    }

    private interface Progress
    {
        void at ( long bytes );
    }

    private String dataVersion ()
    {
        try
        {
            return String.valueOf (
                    getPackageManager ().getPackageInfo ( getPackageName (), 0 ).versionCode );
        }
        catch ( Exception e )
        {
            return "0";
        }
    }


    // When the stamp does not match this version, the library is removed
    // before the engine opens the files.
    private void dropStaleData ()
    {
        File library = files == null ? null : new File ( files, "libDormeVio32.so" );
        if ( library == null ||
             !library.exists () ) return; // fresh or cleaned install
        String have = "";
        try ( InputStream in = new FileInputStream (
                  new File ( files, STAMP ) ) )
        {
            byte[] buf = new byte[16];
            int n = in.read ( buf );
            if ( n > 0 ) have = new String ( buf, 0, n ).trim ();
        }
        catch ( IOException ignored ) {}

        // delete only the main library when the version is not the current one.
        if ( !have.equals ( dataVersion () ) )
        {
            library.delete ();
        }
    }


    private boolean ready ()
    {
        return files != null &&
               new File ( files, "libDormeVio32.so" ).exists () &&
               new File ( files, "assets/published" ).isDirectory ();
    }


    // Unpack the game data on a worker thread; a dialog shows the progress.
    private void setupIfNeeded ()
    {
        if ( isFinishing () || ready () ) return;

        AlertDialog dlg = new AlertDialog.Builder ( this )
                .setTitle ( "Dead Space Reanimated" )
                .setMessage ( "Preparing the game files (only after installing or updating)\u2026\n0 MB" )
                .setCancelable ( false )
                .create ();
        dlg.show ();

        new Thread ( () ->
        {
            String error = null;
            try
            {
                unpackGame ( dlg );
            }
            catch ( Exception e )
            {
                error = e.getMessage () != null ? e.getMessage () : e.toString ();
            }
            final String fail = error;
            ui.post ( () ->
            {
                dlg.dismiss ();
                if ( fail != null )
                {
                    new AlertDialog.Builder ( this )
                            .setTitle ( "Setup failed" )
                            .setMessage ( fail + "\n\nFree some storage space and open the game again." )
                            .setCancelable ( false )
                            .setPositiveButton ( "Close", ( d, w ) -> finish () )
                            .show ();
                }
            } );
        } ).start ();
    }


    // staged unpacking — the native library only appears for a finished setup.
    private void unpackGame ( AlertDialog dlg ) throws IOException
    {
        File tmp = new File ( files, "game_tmp" );
        deleteRec ( tmp );
        tmp.mkdirs ();

        long[] gameBytes = { 0 };
        copyFiles ( "game", tmp, bytes ->
        {
            gameBytes[0] = bytes;
            report ( dlg, bytes );
        } );
        if ( !new File ( tmp, "libDormeVio32.so" ).exists () ||
             !new File ( tmp, "assets/published" ).isDirectory () )
        {
            throw new IOException ( "The game data inside this APK is incomplete." );
        }

        File hd = new File ( files, "texture_hd" );
        deleteRec ( hd );
        copyFiles ( "texture_hd", hd, bytes -> report ( dlg, gameBytes[0] + bytes ) );

        // old assets are removed before the new ones are moved in.
        File assets = new File ( files, "assets" );
        deleteRec ( assets );
        if ( !new File ( tmp, "assets" ).renameTo ( assets ) )
        {
            throw new IOException ( "Could not move the assets folder." );
        }
        try ( FileOutputStream out = new FileOutputStream ( new File ( files, STAMP ) ) )
        {
            out.write ( dataVersion ().getBytes () );
        }

        // the library is moved last; ready() treats it as the mark of a finished setup.
        File so = new File ( tmp, "libDormeVio32.so" );
        if ( !so.renameTo ( new File ( files, "libDormeVio32.so" ) ) )
        {
            throw new IOException ( "Could not write libDormeVio32.so." );
        }
        deleteRec ( tmp );
    }


    // Copies an asset tree; a read or write error is thrown, else the copied byte count is returned.
    private long copyFiles ( String srcDir, File dest, Progress progress ) throws IOException
    {
        if ( files == null ) return 0;
        long[] bytes = { 0 };
        copyTree ( getAssets (), srcDir, dest, bytes, progress );
        return bytes[0];
    }


    private void copyTree ( AssetManager am,
                            String srcDir,
                            File dest,
                            long[] bytes,
                            Progress progress ) throws IOException
    {
        String[] children = am.list ( srcDir );
        if ( children == null ||
             children.length == 0 )
        {
            // it is a file
            InputStream in;
            try
            {
                in = am.open ( srcDir );
            }
            catch ( IOException e )
            {
                return; // neither a folder nor a file
            }
            try
            {
                long size = in.available ();
                if ( dest.exists () &&
                     dest.length () == size &&
                     size > 0 )
                {
                    bytes[0] += size;
                    return; // already copied
                }
                File parent = dest.getParentFile ();
                if ( parent != null )
                {
                    parent.mkdirs ();
                }
                try ( FileOutputStream out = new FileOutputStream ( dest ) )
                {
                    byte[] buf = new byte[64 * 1024];
                    int read;
                    while ( ( read = in.read ( buf ) ) > 0 )
                    {
                        out.write ( buf, 0, read );
                        bytes[0] += read;
                    }
                }
            }
            finally
            {
                in.close ();
            }
            if ( progress != null )
            {
                progress.at ( bytes[0] );
            }
            return;
        }
        for ( String child : children )
        {
            copyTree ( am,
                       srcDir + "/" + child,
                       new File ( dest, child ),
                       bytes,
                       progress );
        }
    }


    private long lastMb = -1;

    private void report ( AlertDialog dlg, long bytes )
    {
        long mb = bytes >> 20;
        if ( mb == lastMb ) return;
        lastMb = mb;
        String message = "Preparing the game files (only after installing or updating)\u2026\n" + mb + " MB";
        ui.post ( () -> dlg.setMessage ( message ) );
    }


    private static void deleteRec ( File path )
    {
        if ( path == null ||
             !path.exists () ) return;

        File[] children = path.listFiles ();
        if ( children != null )
        {
            for ( File child : children )
            {
                deleteRec ( child );
            }
        }
        path.delete ();
    }


    // Full-screen gameplay; notches can use the whole screen.
    private void immersive ()
    {
        Window window = getWindow ();

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
        {
            WindowManager.LayoutParams params = window.getAttributes ();
            params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes ( params );
        }

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
        {
            window.setDecorFitsSystemWindows ( false );
            WindowInsetsController controller = window.getInsetsController ();
            if ( controller != null )
            {
                controller.hide ( WindowInsets.Type.systemBars () );
                controller.setSystemBarsBehavior (
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE );
            }
        }
        else
        {
            window.getDecorView ().setSystemUiVisibility (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE );
        }
    }
}
