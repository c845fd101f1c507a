package com.tallarel.x0413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import S0.n_2;

@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
    static final String APP = "com.tallarel.x0413/app";

    @Test
    public void initialInviteIsHandedOutOnce() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("yuyinfang://room/42"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        n_2 first = activity.flutterEngine.messenger.invokeMethod(APP, "getInitialRoomInvite", null);
        assertEquals("yuyinfang://room/42", first.result);
        assertNull(activity.flutterEngine.messenger.invokeMethod(APP, "getInitialRoomInvite", null).result);
    }
}
