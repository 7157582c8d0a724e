package stubs;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

// Stand-in for the game's native engine: a plain Robolectric shadow of
// NativeActivity. Its onCreate runs Activity's own onCreate and shows a
// plain View instead of loading and starting the native library.
@Implements ( NativeActivity.class )
public class ShadowNativeActivity extends ShadowActivity
{
    @RealObject
    private NativeActivity activity;

    @Implementation
    protected void onCreate ( Bundle savedInstanceState )
    {
        reflector ( ActivityReflector.class, activity ).onCreate ( savedInstanceState );
        activity.setContentView ( new View ( activity ) );
    }

    @ForType ( Activity.class )
    interface ActivityReflector
    {
        @Direct
        void onCreate ( Bundle savedInstanceState );
    }
}
