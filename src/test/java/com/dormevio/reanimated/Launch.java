/*
 * Opens the game and runs its delayed setup twice within one test, so the second round starts from
 * the files the first round left. For each round it prints the title, message and positive-button
 * label of every dialog shown in that round. It then lists each regular file under the app's
 * external files directory with its size. The shown-dialogs list keeps growing across both rounds,
 * so each round counts it first and prints only the entries added after that count.
 */
package com.dormevio.reanimated;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static com.dormevio.reanimated.MainActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

// The start: opens the game twice as Android's launcher does and prints what
// the user sees. Run with: mvn -B test -Dtest=Launch
@RunWith ( RobolectricTestRunner.class )
public class Launch
{
    @Test
    public void openTheGameTwice () throws Exception
    {
        for ( String opening : new String[] { "First opening", "Opening again" } )
        {
            System.out.println ( "== " + opening );
            // The count taken here marks where this round's dialogs begin in the shared list.
            int before = ShadowDialog.getShownDialogs ().size ();
            open ();
            AlertDialog progress = startSetup ();
            // startSetup returns null when no dialog appeared, for example when the data is
            // already unpacked, so there is nothing to wait for.
            if ( progress != null ) finishSetup ( progress );

            List<Dialog> shown = ShadowDialog.getShownDialogs ();
            if ( shown.size () == before ) System.out.println ( "no dialog" );
            // With before = 1 and three dialogs shown, the sublist holds indices 1 and 2, which
            // are exactly the dialogs shown in this round.
            for ( Dialog dialog : shown.subList ( before, shown.size () ) )
            {
                // Each new dialog is cast to AlertDialog, so any other dialog type would throw
                // ClassCastException here.
                ShadowAlertDialog alert = shadowOf ( (AlertDialog) dialog );
                Button button = ( (AlertDialog) dialog ).getButton ( AlertDialog.BUTTON_POSITIVE );
                // Each message line is indented by two spaces. The button label is appended only
                // when a positive button exists and its text is not empty.
                System.out.println ( "dialog: " + alert.getTitle () + "\n  " +
                        alert.getMessage ().toString ().replace ( "\n", "\n  " ) +
                        ( button != null && button.getText ().length () > 0
                          ? "\n  [" + button.getText () + "]" : "" ) );
            }

            Path root = files ().toPath ();
            System.out.println ( "files in " + root + ":" );
            // try-with-resources closes the directory walk. Sorting prints the files in path
            // order.
            try ( Stream<Path> all = Files.walk ( root ) )
            {
                all.filter ( Files::isRegularFile ).sorted ().forEach ( path ->
                        System.out.println ( "  " + root.relativize ( path ) + " (" + path.toFile ().length () + " bytes)" ) );
            }
        }
    }
}
