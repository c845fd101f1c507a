/*
 * Drives MainActivity's app method channel through DartSide as Dart would, then checks each reply
 * and what the call left behind: window flags, stored preferences, requested permissions, started
 * activities, inserted media rows and cache files. Each test launches a fresh activity through
 * DartSide, which first resets the static service state. Replies are n_2 objects, read after
 * DartSide.call has waited for them to finish.
 */
package com.tallarel.x0413;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import S0.n_2;

@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
    static final String APP = DartSide.APP;
    /**
     * These are only the first four bytes of a PNG signature. That is enough for saveImage and
     * shareImage to succeed below.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    /**
     * A null link launches with a plain MAIN intent. Otherwise the link is the data of a VIEW
     * intent, as a tapped invite link would be.
     */
    static DartSide launch(String link) {
        return new DartSide(link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Each call takes one started activity off the queue. It returns null once none is left, which
     * onlyHttpsUrlsAreOpened relies on.
     */
    static Intent nextActivity(DartSide dart) {
        return shadowOf(dart.activity).getNextStartedActivity();
    }

    @Test
    public void initialInviteIsHandedOutOnce() {
        DartSide dart = launch("yuyinfang://room/42");
        assertEquals("yuyinfang://room/42", dart.call(APP, "getInitialRoomInvite").result);
        // The launch invite is used up by the first read.
        assertNull(dart.call(APP, "getInitialRoomInvite").result);
    }

    @Test
    public void laterInviteGoesToDartAndBlankIsIgnored() {
        DartSide dart = launch(null);
        // The surrounding spaces are trimmed before the invite is forwarded. A link of only spaces
        // sends nothing, so exactly one message reaches Dart.
        dart.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(" yuyinfang://room/7 ")));
        dart.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("  ")));
        assertEquals(1, dart.messenger.sentToDart.size());
        assertArrayEquals(new Object[]{DartSide.INVITE, "roomInvite", "yuyinfang://room/7"}, dart.messenger.sentToDart.get(0));
        // A forwarded invite is also kept for getInitialRoomInvite.
        assertEquals("yuyinfang://room/7", dart.call(APP, "getInitialRoomInvite").result);
    }

    @Test
    public void privacyProtectionSetsSecureFlagAndIsReappliedOnResume() {
        DartSide dart = launch(null);
        assertEquals(true, dart.call(APP, "setPrivacyProtectionEnabled", "enabled", true).result);
        assertTrue(dart.activity.getPrefs().getBoolean("settings.privacyProtectionEnabled", false));
        // The flag is cleared by hand and the activity paused and resumed, which shows that resume
        // sets it again from the stored setting.
        dart.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dart.controller.pause().resume();
        assertTrue((dart.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(true, dart.call(APP, "setPrivacyProtectionEnabled", "enabled", false).result);
        assertEquals(0, dart.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void flutterPreferenceCountsUntilTheAppStoresItsOwn() {
        DartSide dart = launch(null);
        // Only the Flutter-prefixed key is set here, and isPrivacyEnabled takes it as true. Once
        // the app's own preferences hold the key, their false wins.
        dart.activity.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.settings.privacyProtectionEnabled", true).commit();
        assertTrue(dart.activity.isPrivacyEnabled("settings.privacyProtectionEnabled"));
        dart.activity.getPrefs().edit().putBoolean("settings.privacyProtectionEnabled", false).commit();
        assertFalse(dart.activity.isPrivacyEnabled("settings.privacyProtectionEnabled"));
    }

    @Test
    public void notificationPermissionIsAskedOnceAndAnswered() {
        DartSide dart = launch(null);
        assertEquals(true, dart.call(APP, "areNotificationsEnabled").result);
        // The request stays open until the permission result arrives.
        n_2 request = dart.call(APP, "requestNotificationPermission");
        assertFalse(request.done);
        // The result below has to come back with this same request code to answer the open
        // request.
        assertEquals(4104, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
        // A second request while one is open fails at once and leaves the first one waiting.
        assertEquals("NOTIFICATION_PERMISSION_PENDING", dart.call(APP, "requestNotificationPermission").errorCode);
        dart.activity.onRequestPermissionsResult(4104, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(true, request.result);
        n_2 denied = dart.call(APP, "requestNotificationPermission");
        // Empty results, as when the request is interrupted, count as denied.
        dart.activity.onRequestPermissionsResult(4104, new String[0], new int[0]);
        assertEquals(false, denied.result);
    }

    @Test
    public void pendingNotificationRequestIsAnsweredWhenTheActivityIsDestroyed() {
        DartSide dart = launch(null);
        n_2 request = dart.call(APP, "requestNotificationPermission");
        // Destroying the activity answers the open request with an error, so the waiting Dart call
        // still gets a reply.
        dart.controller.pause().stop().destroy();
        assertEquals("ACTIVITY_DESTROYED", request.errorCode);
    }

    @Test
    public void notificationSettingsOpenTheAppsPage() {
        DartSide dart = launch(null);
        assertEquals(true, dart.call(APP, "openNotificationSettings").result);
        Intent settings = nextActivity(dart);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.tallarel.x0413", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void overlaySettingNeedsThePermission() {
        DartSide dart = launch(null);
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(false, dart.call(APP, "canDrawOverlays").result);
        // Without the overlay permission, enabling the overlay is refused with an error code,
        // while opening the permission page still works.
        assertEquals("OVERLAY_PERMISSION_REQUIRED", dart.call(APP, "setVoiceRoomOverlayEnabled", "enabled", true).errorCode);
        assertEquals(true, dart.call(APP, "openOverlayPermissionSettings").result);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity(dart).getAction());
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, dart.call(APP, "setVoiceRoomOverlayEnabled", "enabled", true).result);
        assertTrue(dart.activity.getPrefs().getBoolean("settings.voiceRoomOverlayEnabled", false));
        assertEquals(true, dart.call(APP, "setVoiceRoomOverlayEnabled", "enabled", false).result);
        assertFalse(dart.activity.getPrefs().getBoolean("settings.voiceRoomOverlayEnabled", true));
    }

    @Test
    public void saveImageWritesThePngUnderACleanName() {
        DartSide dart = launch(null);
        // The path part of the name is dropped and .png is added: ../x/poster is saved as
        // poster.png under Pictures/yuyinfang.
        assertEquals(true, dart.call(APP, "saveImage", "fileName", "../x/poster", "pngBytes", PNG).result);
        ContentValues values = shadowOf(dart.activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("poster.png", values.getAsString("_display_name"));
        assertEquals("Pictures/yuyinfang", values.getAsString("relative_path"));
        // Empty bytes and missing bytes both fail. The missing case is checked by its message.
        assertEquals("SAVE_FAILED", dart.call(APP, "saveImage", "fileName", "a.png", "pngBytes", new byte[0]).errorCode);
        assertEquals("PNG data is empty", dart.call(APP, "saveImage", "fileName", "a.png").errorMessage);
    }

    @Test
    public void shareImageSharesAFileProviderUri() throws IOException {
        DartSide dart = launch(null);
        // The PNG is written to share/card.png in the cache. The chooser's inner intent carries
        // that file's FileProvider content URI as its stream.
        assertEquals(true, dart.call(APP, "shareImage", "fileName", "card", "pngBytes", PNG, "title", "Share").result);
        Intent chooser = nextActivity(dart);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.tallarel.x0413.fileprovider/share/card.png", uri.toString());
        File shared = new File(dart.activity.getCacheDir(), "share/card.png");
        try (FileInputStream in = new FileInputStream(shared)) {
            assertArrayEquals(PNG, in.readAllBytes());
        }
        assertEquals("SHARE_FAILED", dart.call(APP, "shareImage", "fileName", "card").errorCode);
    }

    @Test
    public void shareImageToAMissingPackageFails() {
        DartSide dart = launch(null);
        // With checkActivities on, Robolectric fails starts of activities that nothing resolves,
        // so the unknown package cannot be reached.
        shadowOf(dart.activity.getApplication()).checkActivities(true);
        n_2 reply = dart.call(APP, "shareImage", "fileName", "card.png", "pngBytes", PNG, "packageName", "com.example.missing");
        assertEquals("SHARE_TARGET_UNAVAILABLE", reply.errorCode);
    }

    @Test
    public void shareTextGoesThroughAChooserToThePackage() {
        DartSide dart = launch(null);
        // The text and the target package go on the inner intent, which is wrapped in a chooser.
        assertEquals(true, dart.call(APP, "shareText", "text", "join me", "packageName", "com.example.chat").result);
        Intent send = nextActivity(dart).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("join me", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.example.chat", send.getPackage());
    }

    @Test
    public void onlyHttpsUrlsAreOpened() {
        DartSide dart = launch(null);
        assertEquals(true, dart.call(APP, "openUrl", "url", "https://example.com/update").result);
        assertEquals(Uri.parse("https://example.com/update"), nextActivity(dart).getData());
        // openExternalUrl rejects an http URL with INVALID_UPDATE_URL and starts no activity.
        assertEquals("INVALID_UPDATE_URL", dart.call(APP, "openExternalUrl", "url", "http://example.com").errorCode);
        assertNull(nextActivity(dart));
    }

    @Test
    public void cacheIsMeasuredAndCleared() throws IOException {
        DartSide dart = launch(null);
        // The nested file checks that the size is summed through subfolders.
        File nested = new File(dart.activity.getCacheDir(), "a/b");
        nested.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(nested, "blob"))) {
            out.write(new byte[1000]);
        }
        long before = (Long) dart.call(APP, "getCacheSize").result;
        assertTrue(before >= 1000);
        // clearCache returns the bytes it freed, equal to the size measured just before. It
        // empties the cache folder but keeps the folder itself.
        assertEquals(before, dart.call(APP, "clearCache").result);
        assertEquals(0L, dart.call(APP, "getCacheSize").result);
        assertTrue(dart.activity.getCacheDir().isDirectory());
        // A folder that does not exist measures zero instead of failing.
        assertEquals(0L, MainActivity.directorySize(new File(dart.activity.getCacheDir(), "missing")));
    }

    @Test
    public void appInfoComesFromTheManifest() {
        DartSide dart = launch(null);
        Map<?, ?> info = (Map<?, ?>) dart.call(APP, "getAppInfo").result;
        assertEquals("android", info.get("platform"));
        assertEquals("1.0.0", info.get("version"));
        // The build number comes back as a long, not an int.
        assertEquals(1L, info.get("buildNumber"));
        // The update folder must exist by the time its path is returned.
        assertTrue(new File((String) info.get("updateDirectory")).isDirectory());
    }
}
