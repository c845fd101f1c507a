/*
 * Answers platform calls from two channels: the mode chosen at construction routes each call
 * either to the voice room audio controls in onMethodCall or to the general app commands in
 * dispatchCall. Each branch switches on the call name, does its Android work on the hosting
 * MainActivity, and replies through result with success, error or notImplemented. Some branches
 * instead hand result to a RoutedTask on a new thread, or park it for a permission callback. Voice
 * room start, stop and mute share state: static fields of VoiceRoomForegroundService guarded by
 * its sessionLock, the activity's notificationsRequested flag, and its preferences.
 */
package app.bridge;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.tallarel.x0413.MainActivity;
import com.tallarel.x0413.VoiceRoomForegroundService;
import com.tallarel.x0413.VoiceRoomOverlayService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import plugin.MethodResult;
import support.LogTag;

public final class NativeBridgeHandler implements T0.p_2 {
    /**
     * Fixed at construction; zero selects dispatchCall, any other value selects the voice room
     * branch in onMethodCall.
     */
    public final int mode;
    /**
     * Every branch works through this activity, for preferences, window flags, starting activities
     * and services, and the stored invite link and pending permission result.
     */
    public final MainActivity activity;

    /**
     * The same activity can back both handlers, each built with a different mode, so they share
     * its notificationsRequested flag and preferences.
     */
    public NativeBridgeHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Errors from the voice room branch are caught below and reported as RTC_AUDIO; dispatchCall
     * does its own error handling.
     */
    @Override
    public final void onMethodCall(final T0.o_2 method, final MethodResult result) {
        // Mode 0 serves the app channel; any other mode serves the voice room audio channel.
        switch (mode) {
            // Returning right after dispatchCall keeps the app commands from falling into the
            // audio switch below.
            case 0:
                dispatchCall(method, result);
                return;
            default:
                break;
        }
        // The call name is read once; a null name or an unmatched name falls through to
        // notImplemented after the switch.
        final MainActivity main = activity;
        try {
            final String name = method.a;
            if (name != null) {
                switch (name) {
                    case "updateVoiceRoomAudio":
                        // The value is compared to true, so a missing or non-boolean microphone
                        // value means playback-only mode and skips the permission check.
                        final boolean microphone = Intrinsics.areEqual(method.a("microphone"), true);
                        // Record audio is checked only when the microphone is requested; the call
                        // fails before any session token is taken.
                        if (microphone && ContextCompat.checkSelfPermission(main, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            // Clearing the flag on failure keeps the overlay logic elsewhere from
                            // treating audio as active.
                            main.notificationsRequested = false;
                            ((S0.n_2) result).error("MICROPHONE_PERMISSION_REQUIRED", "Record audio permission is required for microphone mode", null);
                            return;
                        }
                        long localToken;
                        // The token is bumped only when no session is active, so repeated update
                        // calls during one session reuse it. Example: token 5 is active, and
                        // another update keeps 5. A stop moves it to 6 and marks the session
                        // inactive. The next update sees inactive and moves it to 7.
                        synchronized (VoiceRoomForegroundService.sessionLock) {
                            if (!VoiceRoomForegroundService.sessionActive) {
                                // Instead of overflowing to Long.MIN_VALUE, the counter restarts
                                // at 1 after Long.MAX_VALUE.
                                VoiceRoomForegroundService.activeSessionToken = VoiceRoomForegroundService.activeSessionToken == Long.MAX_VALUE ? 1L : (VoiceRoomForegroundService.activeSessionToken + 1);
                                VoiceRoomForegroundService.sessionActive = true;
                            }
                            // The token is read inside the lock, so the intent carries exactly the
                            // value this call saw, even if a concurrent stop bumps it afterwards.
                            localToken = VoiceRoomForegroundService.activeSessionToken;
                        }
                        // The service receives the mode and the token together; the same token is
                        // used to cancel the session if the start fails.
                        final Intent serviceIntent = new Intent(main, VoiceRoomForegroundService.class).putExtra("microphone", microphone).putExtra("session_token", localToken);
                        try {
                            // From API 26 a service that must run in the foreground is started
                            // with startForegroundService, which requires it to call
                            // startForeground promptly; older releases use plain startService.
                            if (Build.VERSION.SDK_INT >= 26) {
                                ContextCompat.startForegroundService(main, serviceIntent);
                            } else {
                                main.startService(serviceIntent);
                            }
                        } catch (RuntimeException e) {
                            // Undoing the session through sessionLock.cancel with this call's
                            // token comes before the error reply, so the failed start does not
                            // leave the session marked active.
                            VoiceRoomForegroundService.sessionLock.cancel(localToken);
                            main.notificationsRequested = false;
                            ((S0.n_2) result).error("FOREGROUND_SERVICE_START_FAILED", "Unable to start the voice room foreground service", null);
                            return;
                        }
                        // The flag is set only after the service start succeeded; the mute and
                        // overlay branches consult it.
                        main.notificationsRequested = true;
                        // The overlay is started only when its preference is on and the overlay
                        // permission is still held at this moment.
                        if (main.isPrivacyEnabled("settings.voiceRoomOverlayEnabled") && Settings.canDrawOverlays(main)) {
                            LogTag.startOverlayService(main);
                        }
                        ((S0.n_2) result).success(null);
                        return;
                    // Stopping always succeeds: it marks the session inactive and stops both
                    // services as needed.
                    case "stopVoiceRoomAudio":
                        // The flag is cleared before the lock, so a concurrent overlay toggle sees
                        // audio as inactive.
                        main.notificationsRequested = false;
                        synchronized (VoiceRoomForegroundService.sessionLock) {
                            VoiceRoomForegroundService.sessionActive = false;
                            // Bumping the token on stop makes any token handed out by an earlier
                            // start differ from the current one. confirmedSessionToken is reset to
                            // -1 and running is cleared in the same locked step.
                            VoiceRoomForegroundService.activeSessionToken = VoiceRoomForegroundService.activeSessionToken == Long.MAX_VALUE ? 1L : (VoiceRoomForegroundService.activeSessionToken + 1);
                            VoiceRoomForegroundService.confirmedSessionToken = -1L;
                            VoiceRoomForegroundService.running = false;
                        }
                        // stopService is called even if the service already stopped; the static
                        // flags above were cleared first.
                        main.stopService(new Intent(main, VoiceRoomForegroundService.class));
                        if (!main.notificationsRequested && !VoiceRoomForegroundService.running) {
                            main.stopService(new Intent(main, VoiceRoomOverlayService.class));
                        } else {
                            LogTag.startOverlayService(main);
                        }
                        ((S0.n_2) result).success(null);
                        return;
                    // The muted value is stored even when no audio is active, and the call always
                    // replies success, even if delivery to the service fails.
                    case "setVoiceRoomPlaybackMuted":
                        final boolean muted = Intrinsics.areEqual(method.a("muted"), true);
                        AudioStateStore.setPlaybackMuted(main, muted);
                        if (main.notificationsRequested || VoiceRoomForegroundService.running) {
                            AudioStateStore.setPlaybackMuted(main, muted);
                            // The intent is sent only to a running service, so muting never starts
                            // the service by itself.
                            if (VoiceRoomForegroundService.running) {
                                final Intent muteIntent = new Intent(main, VoiceRoomForegroundService.class).putExtra("playback_muted", muted);
                                try {
                                    main.startService(muteIntent);
                                } catch (IllegalStateException e) {
                                    try {
                                        if (Build.VERSION.SDK_INT >= 26) {
                                            ContextCompat.startForegroundService(main, muteIntent);
                                        } else {
                                            main.startService(muteIntent);
                                        }
                                    } catch (RuntimeException ignored) {
                                    }
                                } catch (SecurityException securityException) {
                                }
                            }
                        }
                        ((S0.n_2) result).success(null);
                        return;
                }
            }
            ((S0.n_2) result).notImplemented();
        } catch (Exception e) {
            // The message may be null; it is passed as-is with the RTC_AUDIO code.
            final String message = e.getMessage();
            ((S0.n_2) result).error("RTC_AUDIO", message, null);
        }
    }

    /**
     * Handles the general app commands; each case replies and returns, except the cache and
     * install cases, which hand result to a RoutedTask thread, and the permission request, which
     * parks it on the activity.
     */
    private final void dispatchCall(final T0.o_2 method, final MethodResult result) {
        final MainActivity main = activity;
        final String name = method.a;
        // A null call name cannot match any case, so it is answered like an unknown name.
        if (name == null) {
            ((S0.n_2) result).notImplemented();
            return;
        }
        // These two locals are reused across several cases; notificationEnabled also carries
        // overlay and install-permission booleans.
        String fileName;
        boolean notificationEnabled;
        switch (name) {
            case "setVoiceRoomOverlayEnabled":
                // Anything other than a boolean true, including a missing value, is treated as
                // disabling the overlay.
                final boolean overlayEnabled = Intrinsics.areEqual(method.a("enabled"), true);
                // Enabling needs the draw-over-apps permission up front; disabling is always
                // allowed.
                if (overlayEnabled && !Settings.canDrawOverlays(main)) {
                    ((S0.n_2) result).error("OVERLAY_PERMISSION_REQUIRED", "Display over other apps permission is required", null);
                } else {
                    // commit() is used rather than apply() so the write result can be checked
                    // before any service is touched.
                    if (!main.getPrefs().edit().putBoolean("settings.voiceRoomOverlayEnabled", overlayEnabled).commit()) {
                        ((S0.n_2) result).error("OVERLAY_PREFERENCE_FAILED", "Unable to persist the voice room overlay preference", null);
                    } else {
                        // While audio is active the overlay has to come up right away; otherwise the preference is rolled back.
                        if (overlayEnabled && (main.notificationsRequested || VoiceRoomForegroundService.running) && !(main.isPrivacyEnabled("settings.voiceRoomOverlayEnabled") && Settings.canDrawOverlays(main) && LogTag.startOverlayService(main))) {
                            // Rolling back to false keeps the stored preference from claiming an
                            // overlay that failed to start.
                            main.getPrefs().edit().putBoolean("settings.voiceRoomOverlayEnabled", false).commit();
                            ((S0.n_2) result).error("OVERLAY_SERVICE_FAILED", "Unable to start the voice room overlay service", null);
                        } else {
                            if (!overlayEnabled) {
                                // When audio is still active, the else branch calls
                                // LogTag.startOverlayService rather than stopping the overlay
                                // service.
                                if (!main.notificationsRequested && !VoiceRoomForegroundService.running) {
                                    main.stopService(new Intent(main, VoiceRoomOverlayService.class));
                                } else {
                                    LogTag.startOverlayService(main);
                                }
                            }
                            boolean overlayActive = false;
                            // The reply is true only when the stored preference matches the
                            // request, and an enabled overlay also still has its permission.
                            // Example: enabling succeeds but the permission is revoked meanwhile,
                            // so the reply is false.
                            if (main.isPrivacyEnabled("settings.voiceRoomOverlayEnabled") == overlayEnabled && (!overlayEnabled || Settings.canDrawOverlays(main))) {
                                overlayActive = true;
                            }

                            ((S0.n_2) result).success(overlayActive);
                        }
                    }
                }
                return;
            case "saveImage":
                // A missing file name becomes the empty string, which leads to the default name
                // below.
                fileName = (String) method.a("fileName");
                if (fileName == null) {
                    fileName = "";
                }

                final byte[] imageBytes = (byte[]) method.a("pngBytes");
                // Null or zero-length data is rejected with SAVE_FAILED before any file or media
                // entry is created.
                if (imageBytes != null && imageBytes.length != 0) {
                    try {
                        // getName() keeps only the last path segment, so directory parts in the
                        // name cannot move the file. Example: "a/b/promo" becomes "promo", then
                        // "promo.png".
                        String imageName = new File(fileName).getName();
                        if (StringsKt.isBlank(imageName)) {
                            imageName = "promotion.png";
                        }

                        // The suffix check ignores case, so "SHOT.PNG" is kept as it is, while
                        // "shot" becomes "shot.png".
                        if (!StringsKt.endsWith(imageName, ".png", true)) {
                            imageName = imageName + ".png";
                        }

                        Uri imageUri;
                        ContentValues contentValues;
                        // Below API 29, the file is written into the app's own external Pictures
                        // directory, under the "yuyinfang" subdirectory, and the media scanner is
                        // asked to index it. From API 29, the image goes through MediaStore
                        // instead.
                        if (Build.VERSION.SDK_INT < 29) {
                            File pictureDir = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "yuyinfang");
                            pictureDir.mkdirs();
                            // mkdirs() returns false when the directory already exists, so the
                            // check is on isDirectory() instead.
                            if (!pictureDir.isDirectory()) {
                                throw new IOException("Unable to create picture directory");
                            }

                            File pictureFile = new File(pictureDir, imageName);
                            FilesKt.writeBytes(pictureFile, imageBytes);
                            MediaScannerConnection.scanFile(main, new String[]{pictureFile.getAbsolutePath()}, new String[]{"image/png"}, null);
                        } else {
                            contentValues = new ContentValues();
                            contentValues.put("_display_name", imageName);
                            contentValues.put("mime_type", "image/png");
                            contentValues.put("relative_path", Environment.DIRECTORY_PICTURES + "/yuyinfang");
                            // The entry is inserted as pending so the gallery hides it until the
                            // bytes are written. It is cleared below, after the stream closes.
                            contentValues.put("is_pending", 1);
                            imageUri = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            if (imageUri == null) {
                                throw new IOException("Unable to create gallery image");
                            }

                            try {
                                OutputStream imageStream = main.getContentResolver().openOutputStream(imageUri);
                                if (imageStream == null) {
                                    throw new IOException("Unable to open gallery image");
                                }

                                try {
                                    imageStream.write(imageBytes);
                                } catch (Throwable throwable) {
                                    // closeFinally closes the stream while keeping the write
                                    // failure as the exception that propagates.
                                    CloseableKt.closeFinally(imageStream, throwable);
                                    throw throwable;
                                }

                                imageStream.close();
                                contentValues.clear();
                                contentValues.put("is_pending", 0);
                                main.getContentResolver().update(imageUri, contentValues, null, null);
                            } catch (Exception exception) {
                                // Any failure after the insert deletes the half-written entry
                                // before the exception reaches the outer SAVE_FAILED handler.
                                main.getContentResolver().delete(imageUri, null, null);
                                throw exception;
                            }
                        }

                        ((S0.n_2) result).success(true);
                    } catch (Exception exception) {
                        String saveMessage = exception.getMessage();
                        ((S0.n_2) result).error("SAVE_FAILED", saveMessage, null);
                    }
                } else {
                    ((S0.n_2) result).error("SAVE_FAILED", "PNG data is empty", null);
                }

                return;
            case "shareImage":
                String title = (String) method.a("title");
                if (title == null) {
                    // A missing title falls back to a fixed default title string, which also
                    // serves as the chooser title.
                    title = "分享";
                }

                fileName = (String) method.a("fileName");
                if (fileName == null) {
                    fileName = "";
                }

                final byte[] shareImageBytes = (byte[]) method.a("pngBytes");
                String packageName = (String) method.a("packageName");
                if (shareImageBytes != null && shareImageBytes.length != 0) {
                    try {
                        // Shared images go into the cache "share" directory; a later share with
                        // the same name overwrites the earlier file.
                        File shareDir = new File(main.getCacheDir(), "share");
                        shareDir.mkdirs();
                        if (!shareDir.isDirectory()) {
                            throw new IllegalStateException("Unable to create share cache directory");
                        }

                        // Same name cleanup as for saving, with "share.png" as the blank default.
                        String shareFileName = new File(fileName).getName();
                        if (StringsKt.isBlank(shareFileName)) {
                            shareFileName = "share.png";
                        }

                        if (!StringsKt.endsWith(shareFileName, ".png", true)) {
                            shareFileName = shareFileName + ".png";
                        }

                        File shareFile = new File(shareDir, shareFileName);
                        FilesKt.writeBytes(shareFile, shareImageBytes);
                        // The authority is the package name plus ".fileprovider". It has to match
                        // a FileProvider declared for this app, and the cache path must be covered
                        // by its paths, or getUriForFile throws and the call fails with
                        // SHARE_FAILED.
                        Uri shareUri = FileProvider.getUriForFile(main, main.getApplicationContext().getPackageName() + ".fileprovider", shareFile);
                        // With a target package, the share intent built by
                        // MainActivity.buildShareIntent is started directly with no chooser. If
                        // that app cannot handle it, the reply is SHARE_TARGET_UNAVAILABLE rather
                        // than a fallback.
                        if (packageName != null && !StringsKt.isBlank(packageName)) {
                            try {
                                main.startActivity(MainActivity.buildShareIntent(shareUri, title, main, packageName));
                            } catch (ActivityNotFoundException ignored) {
                                ((S0.n_2) result).error("SHARE_TARGET_UNAVAILABLE", "Requested share target is unavailable", null);
                                return;
                            }
                        } else {
                            // Without a target package, the user picks the receiving app from a
                            // system chooser.
                            main.startActivity(Intent.createChooser(MainActivity.buildShareIntent(shareUri, title, main, null), title));
                        }

                        ((S0.n_2) result).success(true);
                    } catch (Exception exception) {
                        String message = exception.getMessage();
                        ((S0.n_2) result).error("SHARE_FAILED", message, null);
                    }
                } else {
                    ((S0.n_2) result).error("SHARE_FAILED", "PNG data is empty", null);
                }

                return;
            case "shareText":
                // Text and title default to the empty string and a fixed default title when their
                // values are missing.
                String text = (String) method.a("text");
                if (text == null) {
                    text = "";
                }

                String dialogTitle = (String) method.a("title");
                if (dialogTitle == null) {
                    dialogTitle = "分享";
                }

                String targetPackage = (String) method.a("packageName");
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", text);
                sendIntent.putExtra("android.intent.extra.TITLE", dialogTitle);
                // A blank package name is treated as no target.
                if (targetPackage != null && !StringsKt.isBlank(targetPackage)) {
                    sendIntent.setPackage(targetPackage);
                }

                try {
                    main.startActivity(Intent.createChooser(sendIntent, dialogTitle));
                    ((S0.n_2) result).success(true);
                } catch (Exception exception) {
                    // If starting with a target package fails, a second attempt drops the package.
                    // Example: the requested app is not installed, so the chooser opens with all
                    // text receivers.
                    if (targetPackage != null && !StringsKt.isBlank(targetPackage)) {
                        try {
                            // This rebuilt intent is the same as sendIntent, just without
                            // setPackage.
                            Intent chooserIntent = new Intent("android.intent.action.SEND");
                            chooserIntent.setType("text/plain");
                            chooserIntent.putExtra("android.intent.extra.TEXT", text);
                            chooserIntent.putExtra("android.intent.extra.TITLE", dialogTitle);
                            main.startActivity(Intent.createChooser(chooserIntent, dialogTitle));
                            ((S0.n_2) result).success(true);
                        } catch (Exception chooserException) {
                            String chooserMessage = chooserException.getMessage();
                            ((S0.n_2) result).error("SHARE_FAILED", chooserMessage, null);
                        }
                    } else {
                        String sendMessage = exception.getMessage();
                        ((S0.n_2) result).error("SHARE_FAILED", sendMessage, null);
                    }
                }

                return;
            case "openExternalUrl":
            case "openUrl":
                String url = (String) method.a("url");
                // A missing url parses as an empty Uri with no scheme, which then fails the HTTPS
                // check.
                Uri updateUri = Uri.parse(url != null ? url : "");
                String scheme = updateUri.getScheme();
                if (scheme != null) {
                    scheme = scheme.toLowerCase(Locale.ROOT);
                } else {
                    scheme = null;
                }

                if (Intrinsics.areEqual(scheme, "https")) {
                    try {
                        main.startActivity(new Intent("android.intent.action.VIEW", updateUri));
                        ((S0.n_2) result).success(true);
                    } catch (Exception exception) {
                        String openMessage = exception.getMessage();
                        ((S0.n_2) result).error("OPEN_URL_FAILED", openMessage, null);
                    }
                } else {
                    ((S0.n_2) result).error("INVALID_UPDATE_URL", "Update URL must use HTTPS", null);
                }

                return;
            case "getInitialRoomInvite":
                // The link is handed out once: it is cleared after the reply, so a second call
                // gets null.
                String inviteLink = main.initialLink;
                ((S0.n_2) result).success(inviteLink);
                main.initialLink = null;
                return;
            case "setPrivacyProtectionEnabled":
                boolean privacyEnabled = Intrinsics.areEqual(method.a("enabled"), true);
                // The previous value is read first so it can be restored if the window does not
                // take the new flag.
                boolean previousPrivacyPreference = main.isPrivacyEnabled("settings.privacyProtectionEnabled");
                if (!main.getPrefs().edit().putBoolean("settings.privacyProtectionEnabled", privacyEnabled).commit()) {
                    ((S0.n_2) result).error("PRIVACY_PREFERENCE_FAILED", "Unable to persist the privacy protection preference", null);
                } else {
                    // After applying, the flag is read back from the window rather than assumed.
                    // If it does not match the request, both the preference and the window flag go
                    // back to their earlier state, and the reply is false.
                    main.setSecureFlag(privacyEnabled);
                    // 8192 is WindowManager.LayoutParams.FLAG_SECURE
                    boolean secureFlagSet = (main.getWindow().getAttributes().flags & 8192) != 0;
                    boolean privacyApplied;
                    if (secureFlagSet == privacyEnabled) {
                        privacyApplied = true;
                    } else {
                        privacyApplied = false;
                    }

                    if (!privacyApplied) {
                        main.getPrefs().edit().putBoolean("settings.privacyProtectionEnabled", previousPrivacyPreference).commit();
                        main.setSecureFlag(previousPrivacyPreference);
                    }

                    ((S0.n_2) result).success(privacyApplied);
                }

                return;
            case "areNotificationsEnabled":
                notificationEnabled = NotificationManagerCompat.from(main).areNotificationsEnabled();
                ((S0.n_2) result).success(notificationEnabled);
                return;
            case "requestNotificationPermission":
                // A runtime request is needed only on API 33 and later, and only while the
                // permission is missing; otherwise the reply is the current notification state.
                if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(main, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // Only one request can be outstanding; a second call while the first is
                    // waiting gets NOTIFICATION_PERMISSION_PENDING.
                    if (main.pendingPermissionResult != null) {
                        ((S0.n_2) result).error("NOTIFICATION_PERMISSION_PENDING", "A notification permission request is already active", null);
                        return;
                    }

                    // result is not answered here; it stays on the activity until the request
                    // started with code 4104 completes.
                    main.pendingPermissionResult = (S0.n_2) result;
                    main.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4104);
                } else {
                    notificationEnabled = NotificationManagerCompat.from(main).areNotificationsEnabled();
                    ((S0.n_2) result).success(notificationEnabled);
                }

                return;
            case "openNotificationSettings":
                // The list is tried in order: from API 26, the app's own notification settings
                // page comes first, with the general app details page as the fallback.
                Uri packageUri = Uri.parse("package:" + main.getPackageName());
                ArrayList<Intent> settingsIntents = new ArrayList<>();
                if (Build.VERSION.SDK_INT >= 26) {
                    Intent packagePageIntent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                    packagePageIntent.putExtra("android.provider.extra.APP_PACKAGE", main.getPackageName());
                    settingsIntents.add(packagePageIntent);
                }

                settingsIntents.add(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri));
                Iterator<Intent> settingsIterator = settingsIntents.iterator();
                boolean startedNotificationSettings = false;

                // The loop stops at the first screen that starts. Screens that are missing or
                // refused are skipped, and the reply is false only if none of them opened.
                while (settingsIterator.hasNext()) {
                    Intent settingsIntent = settingsIterator.next();

                    try {
                        main.startActivity(settingsIntent);
                        startedNotificationSettings = true;
                        break;
                    } catch (ActivityNotFoundException notificationException) {
                        continue;
                    } catch (SecurityException securityException) {
                        continue;
                    }
                }

                ((S0.n_2) result).success(startedNotificationSettings);
                return;
            case "canDrawOverlays":
                notificationEnabled = Settings.canDrawOverlays(main);
                ((S0.n_2) result).success(notificationEnabled);
                return;
            case "openOverlayPermissionSettings":
                // When the permission is already held, no settings screen is opened and the reply
                // is true at once.
                if (Settings.canDrawOverlays(main)) {
                    ((S0.n_2) result).success(true);
                } else {
                    // Three screens are tried in order: the overlay permission page for this
                    // package, the general overlay permission page, then the app details page.
                    Intent[] overlayIntents = new Intent[3];
                    Uri overlayPackageUri = Uri.parse("package:" + main.getPackageName());
                    overlayIntents[0] = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlayPackageUri);
                    overlayIntents[1] = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                    overlayIntents[2] = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", overlayPackageUri);
                    Iterator overlayIterator = ArraysKt.toList(overlayIntents).iterator();
                    boolean startedOverlaySettings;

                    while (true) {
                        if (!overlayIterator.hasNext()) {
                            startedOverlaySettings = false;
                            break;
                        }

                        Intent overlayIntent = (Intent) overlayIterator.next();

                        try {
                            main.startActivity(overlayIntent);
                            startedOverlaySettings = true;
                            break;
                        } catch (ActivityNotFoundException activityNotFoundException) {
                            continue;
                        } catch (SecurityException securityException) {
                            continue;
                        }
                    }

                    ((S0.n_2) result).success(startedOverlaySettings);
                }

                return;
            case "canInstallPackages":
                notificationEnabled = false;
                // Below API 26 there is no per-app install-unknown-apps permission to check, so
                // the answer is true.
                if (Build.VERSION.SDK_INT < 26 || main.getPackageManager().canRequestPackageInstalls()) {
                    notificationEnabled = true;
                }

                ((S0.n_2) result).success(notificationEnabled);
                return;
            case "openInstallPermissionSettings":
                // Below API 26 there is no such settings page, so the call reports success without
                // opening anything.
                if (Build.VERSION.SDK_INT < 26) {
                    ((S0.n_2) result).success(true);
                    return;
                }

                try {
                    main.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + main.getPackageName())));
                    ((S0.n_2) result).success(true);
                } catch (Exception installPermissionException) {
                    String installPermissionMessage = installPermissionException.getMessage();
                    ((S0.n_2) result).error("INSTALL_PERMISSION_FAILED", installPermissionMessage, null);
                }

                return;
            case "clearCache":
                // The work runs on a new thread; this branch sends no reply itself, because result
                // is passed on to the RoutedTask.
                CacheSizeTask clearTask = new CacheSizeTask(main, 2);
                Thread clearCacheThread = new Thread(new RoutedTask(clearTask, main, (S0.n_2) result, 0));
                clearCacheThread.start();
                return;
            case "installApk":
                // A missing path becomes the empty string, which cannot be a readable file and
                // fails the check below.
                String apkPath = (String) method.a("filePath");
                if (apkPath == null) {
                    apkPath = "";
                }

                try {
                    File requestedApk = new File(apkPath);
                    // Canonicalizing resolves ".." and symbolic links before the prefix test.
                    // Example: "cache/updates/../x.apk" resolves outside the directory and is
                    // rejected.
                    File canonicalApk = requestedApk.getCanonicalFile();
                    File updateCacheDir = new File(main.getCacheDir(), "updates");
                    File canonicalUpdateCacheDir = updateCacheDir.getCanonicalFile();
                    // The trailing separator stops sibling directories from matching. Example:
                    // "cache/updates2/a.apk" does not start with "cache/updates/".
                    String updateCachePrefix = canonicalUpdateCacheDir.getPath() + File.separator;
                    // The file must exist, be readable and non-empty, lie under the canonical
                    // updates cache directory, and end in ".apk" in any case. Anything else
                    // throws, and the catch below reports it.
                    if (!canonicalApk.isFile() || !canonicalApk.canRead() || canonicalApk.length() <= 0L || !StringsKt.startsWith(canonicalApk.getPath(), updateCachePrefix, false) || !StringsKt.endsWith(canonicalApk.getName(), ".apk", true)) {
                        throw new IllegalArgumentException("Verified APK is outside the update directory");
                    }

                    // The install goes ahead only when installs are allowed: below API 26 no check
                    // is needed, otherwise the app must be able to request package installs.
                    if (Build.VERSION.SDK_INT < 26 || main.getPackageManager().canRequestPackageInstalls()) {
                        Thread installThread = new Thread(new RoutedTask(main, canonicalApk, (S0.n_2) result));
                        installThread.start();
                        // break leaves the switch without replying here; the RoutedTask thread
                        // holds result from now on.
                        break;
                    }

                    ((S0.n_2) result).error("INSTALL_PERMISSION_REQUIRED", "Install unknown apps permission is required", null);
                } catch (Exception installException) {
                    // The error text joins the exception's simple class name with its message, or
                    // "unknown error" when there is none. A fixed prefix string is then placed in
                    // front.
                    String failureName = installException.getClass().getSimpleName();
                    String failureMessage = installException.getMessage();
                    failureMessage = failureName + ": " + (failureMessage != null ? failureMessage : "unknown error");
                    failureMessage = "无法准备安装包：" + failureMessage;
                    ((S0.n_2) result).error("INSTALL_APK_FAILED", failureMessage, null);
                }

                return;
            case "getCacheSize":
                // Like clearCache, but CacheSizeTask gets the value 1; the reply likewise comes
                // through the RoutedTask on a new thread.
                CacheSizeTask sizeTask = new CacheSizeTask(main, 1);
                Thread cacheSizeThread = new Thread(new RoutedTask(sizeTask, main, (S0.n_2) result, 0));
                cacheSizeThread.start();
                break;
            case "getAppInfo":
                try {
                    PackageInfo packageInfo = main.getPackageManager().getPackageInfo(main.getPackageName(), 0);
                    // From API 28, the build number is the full long version code; older releases
                    // use the int versionCode.
                    long buildNumber = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                    File updateDir = new File(main.getCacheDir(), "updates");
                    // This creates the same cache "updates" directory that installApk requires
                    // APKs to come from, and its absolute path is returned as updateDirectory.
                    updateDir.mkdirs();
                    if (!updateDir.isDirectory()) {
                        throw new IllegalStateException("Unable to create update cache directory");
                    }

                    // The platform string is chosen by a static check on MainActivity.
                    String platform = MainActivity.isHarmonyOs() ? "harmony" : "android";
                    Pair platformEntry = new Pair("platform", platform);
                    String versionName = packageInfo.versionName;
                    String version = versionName == null ? "" : versionName;
                    Pair[] appInfoEntries = new Pair[4];
                    appInfoEntries[0] = platformEntry;
                    appInfoEntries[1] = new Pair("version", version);
                    Long boxedBuildNumber = buildNumber;
                    appInfoEntries[2] = new Pair("buildNumber", boxedBuildNumber);
                    appInfoEntries[3] = new Pair("updateDirectory", updateDir.getAbsolutePath());
                    // The reply is a map with four keys: platform, version (empty when versionName
                    // is null), buildNumber as a Long, and updateDirectory.
                    Map appInfo = MapsKt.mapOf(appInfoEntries);
                    ((S0.n_2) result).success(appInfo);
                } catch (Exception appInfoException) {
                    String appInfoMessage = appInfoException.getMessage();
                    ((S0.n_2) result).error("APP_INFO_FAILED", appInfoMessage, null);
                }

                return;
            default:
                ((S0.n_2) result).notImplemented();
        }
    }
}
