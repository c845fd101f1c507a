/*
 * Activity that wires the embedded engine's channels to Android features. configureFlutterEngine
 * registers the app, voice room audio, playback event and room invite channels, and stores the
 * room invite channel in eventSink so onNewIntent can forward trimmed deep links, which are also
 * kept in initialLink next to the launch link captured in onCreate. The window's secure flag
 * follows a privacy preference on create and resume, and onStart and onStop report foreground
 * state to VoiceRoomForegroundService.sessionLock. pendingPermissionResult is answered once, by
 * onRequestPermissionsResult or by onDestroy. Helpers list, size and delete cache directories,
 * build image share intents and check an APK against the installed app's package name, version and
 * signers.
 */
package com.tallarel.x0413;

import app.bridge.AudioStateStore;
import app.bridge.CacheSizeTask;
import app.bridge.ResultMapper;

import embedding.BaseActivity;
import engine.EngineHolder;

import plugin.MethodResult;

import session.SessionLock;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.core.app.NotificationManagerCompat;

import app.bridge.AudioStateStreamHandler;
import app.bridge.NativeBridgeHandler;
import messaging.EventChannel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class MainActivity extends BaseActivity {
    /**
     * Built by CacheSizeTask(this, 0) on the first getPrefs call and reused afterwards.
     */
    public final Lazy preferencesHolder = LazyKt.lazy(new CacheSizeTask(this, 0));
    /**
     * Answered at most once: onRequestPermissionsResult completes it with a boolean, onDestroy
     * with an error, and both clear it afterwards.
     */
    public MethodResult pendingPermissionResult;
    public static final int DEFAULT_VALUE;
    public boolean notificationsRequested;
    /**
     * Room invite channel; stays null until configureFlutterEngine assigns it, and onNewIntent
     * skips sending while it is null.
     */
    public SessionLock eventSink;
    /**
     * Most recent non-empty link: the raw launch data string from onCreate, or a trimmed one from
     * onNewIntent.
     */
    public String initialLink;

    public MainActivity() {
    }

    static {
        DEFAULT_VALUE = 0;
    }

    public final ArrayList<File> getCacheDirs() throws IOException {
        File cacheDirInternal = getCacheDir();
        File cacheDirExternal = getExternalCacheDir();
        ArrayList<File> cacheDirs = CollectionsKt.arrayListOf(new File[]{cacheDirInternal, cacheDirExternal});
        // The list starts as the given directories and then has their canonical forms appended, so
        // originals come first.
        ArrayList<File> canonicalFiles = new ArrayList<File>(cacheDirs);

        for (File file: cacheDirs) {
            canonicalFiles.add(file.getCanonicalFile());
        }

        HashSet<String> seen = new HashSet();
        ArrayList distinct = new ArrayList();
        // Duplicates are removed by path string, keeping the first occurrence: a directory whose
        // canonical path equals its given path appears once, while one reached through a link
        // yields both entries.
        for (File file : canonicalFiles) {
            if (seen.add(file.getPath())) {
                distinct.add(file);
            }
        }
        return distinct;
    }

    public final SharedPreferences getPrefs() {
        return (SharedPreferences) preferencesHolder.getValue();
    }

    /**
     * Deletes everything below root but leaves root itself in place.
     */
    public static void deleteRecursively(File root) throws IOException {
        // listFiles returns null when root is not a readable directory, in which case nothing is
        // deleted.
        File[] children = root.listFiles();
        if (children != null) {
            int index = 0;
            for(int count = children.length; index < count; ++index) {
                File child = children[index];
                if (child.isDirectory()) {
                    deleteRecursively(child);
                }

                // A failed delete counts as an error only if the entry still exists afterwards, so
                // an entry that vanishes meanwhile is ignored; the first entry that cannot be
                // deleted aborts with IOException, leaving later siblings in place.
                if (child.exists() && (!child.delete() && child.exists())) {
                    throw new IOException("Unable to delete cache entry: " + child.getAbsolutePath());
                }
            }
        }
    }

    public static final Intent buildShareIntent(Uri shareUri, String displayName, MainActivity activity, String packageName) {
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("image/png");
        shareIntent.putExtra("android.intent.extra.STREAM", shareUri);
        shareIntent.putExtra("android.intent.extra.TITLE", displayName);
        shareIntent.setClipData(ClipData.newUri(activity.getContentResolver(), displayName, shareUri));
        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which, with the ClipData above, lets the
        // receiver read the shared URI.
        shareIntent.addFlags(1);
        boolean blank;
        // A null or blank package leaves the intent open to any handler; otherwise only that
        // package can receive it.
        if (packageName != null) {
            if (!StringsKt.isBlank(packageName)) {
                blank = false;
            } else {
                blank = true;
            }

            if (!blank) {
                shareIntent.setPackage(packageName);
            }
        }

        return shareIntent;
    }

    public final PackageInfo getPackageInfoCompat(String appPath) throws PackageManager.NameNotFoundException {
        // On API 28 and later this is GET_SIGNING_CERTIFICATES, which fills signingInfo; earlier
        // versions use GET_SIGNATURES, which fills signatures.
        int flags = Build.VERSION.SDK_INT >= 28 ? 134217728 : 64;
        // Paths ending in ".apk", in any letter case, are parsed as archive files and yield null
        // when unreadable; anything else is looked up as an installed package name and throws
        // NameNotFoundException when absent.
        return StringsKt.endsWith(appPath, ".apk", true) ?
                getPackageManager().getPackageArchiveInfo(appPath, flags) :
                getPackageManager().getPackageInfo(appPath, flags);
    }

    public final boolean isPrivacyEnabled(String key) {
        // The activity's own preferences win when they hold the key; otherwise the engine-side
        // store is read, where keys carry a "flutter." prefix, so
        // "settings.privacyProtectionEnabled" becomes "flutter.settings.privacyProtectionEnabled".
        // A key missing from both reads as false.
        if (getPrefs().contains(key)) {
            return getPrefs().getBoolean(key, false);
        } else {
            SharedPreferences stored = getSharedPreferences("FlutterSharedPreferences", 0);
            return stored.getBoolean("flutter." + key, false);
        }
    }

    /**
     * Maps each signature to its SHA-256 digest rendered by ResultMapper(0) and joined with no
     * separator or limit; the LinkedHashSet keeps first-seen order and drops repeated signers, and
     * an empty array gives an empty set.
     */
    public static LinkedHashSet<String> getSignatureHashes(Signature[] signatures) throws NoSuchAlgorithmException {
        LinkedHashSet<String> sha256Set = new LinkedHashSet<>();

        for (Signature s : signatures) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(s.toByteArray());
            Intrinsics.checkNotNullExpressionValue(hash, "digest(...)");

            String hex = ArraysKt.joinToString(hash, "", "", "", -1, "...", new ResultMapper(0));
            sha256Set.add(hex);
        }
        return sha256Set;
    }

    /**
     * Checks, in order: the archive is readable, its package name matches this app, the installed
     * package is readable, the archive's version code is higher, and the signers agree. The first
     * failed check throws, so reaching the end means every check passed.
     */
    public final void verifyApkSignature(File file) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        String absolutePath = file.getAbsolutePath();
        Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
        // The file name must end in ".apk" to be parsed as an archive; any other path is looked up
        // as a package name instead.
        PackageInfo archiveInfo = this.getPackageInfoCompat(absolutePath);
        if (archiveInfo == null) {
            throw new IllegalArgumentException("系统无法读取 APK 元数据");
        } else {
            if (!Intrinsics.areEqual(archiveInfo.packageName, this.getPackageName())) {
                throw new SecurityException("APK 包名不匹配：" + archiveInfo.packageName + " != " + this.getPackageName());
            } else {
                String packageName = this.getPackageName();
                Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
                PackageInfo installedInfo = this.getPackageInfoCompat(packageName);
                if (installedInfo == null) {
                    throw new IllegalStateException("系统无法读取当前应用签名");
                } else {
                    long updateVersion;
                    if (Build.VERSION.SDK_INT >= 28) {
                        updateVersion = archiveInfo.getLongVersionCode();
                    } else {
                        updateVersion = (long) archiveInfo.versionCode;
                    }

                    long installedVersion;
                    if (Build.VERSION.SDK_INT >= 28) {
                        installedVersion = installedInfo.getLongVersionCode();
                    } else {
                        installedVersion = (long) installedInfo.versionCode;
                    }

                    // The version must be strictly higher: with 42 installed, an archive at 42 is
                    // rejected and one at 43 passes.
                    if (updateVersion <= installedVersion) {
                        throw new IllegalArgumentException("APK 版本号不高于当前应用");
                    } else {
                        Set<String> currentHashes;
                        Set<String> updateHashes;
                        if (Build.VERSION.SDK_INT >= 28) {

                            SigningInfo installedSigning = installedInfo.signingInfo;
                            if (installedSigning == null) {
                                throw new SecurityException("无法读取当前应用签名");
                            } else {
                                SigningInfo archiveSigning = archiveInfo.signingInfo;
                                if (archiveSigning == null) {
                                    throw new SecurityException("无法读取 APK 签名");
                                } else {
                                    Signature[] signers = installedSigning.getApkContentsSigners();
                                    Intrinsics.checkNotNullExpressionValue(signers, "getApkContentsSigners(...)");

                                    currentHashes = getSignatureHashes(signers);
                                    signers = archiveSigning.getApkContentsSigners();

                                    Intrinsics.checkNotNullExpressionValue(signers, "getApkContentsSigners(...)");

                                    updateHashes = getSignatureHashes(signers);

                                    // Single signers may have rotated keys, so the update's certificate history must include the current signer.
                                    boolean signatureMatched;
                                    // Here both sides have one signer. With multiple signers on
                                    // either side, the two signer sets must be equal, ignoring
                                    // order.
                                    if (!installedSigning.hasMultipleSigners() && !archiveSigning.hasMultipleSigners()) {
                                        signers = archiveSigning.getSigningCertificateHistory();
                                        Intrinsics.checkNotNullExpressionValue(signers, "getSigningCertificateHistory(...)");
                                        signatureMatched = getSignatureHashes(signers).containsAll(currentHashes);
                                    } else {
                                        signatureMatched = currentHashes.equals(updateHashes);
                                    }

                                    // containsAll of an empty set is true, so the emptiness checks
                                    // stop a match built from no signers at all.
                                    if (!signatureMatched || currentHashes.isEmpty() || updateHashes.isEmpty()) {
                                        throw new SecurityException("APK 签名与当前应用不一致");
                                    }
                                }
                            }
                        } else {
                            Signature[] installedSignatures = installedInfo.signatures;
                            // Before API 28, missing signatures count as an empty set, which the
                            // check below rejects; otherwise both signer sets must be equal.
                            currentHashes = getSignatureHashes(installedSignatures == null ? new Signature[0] : installedSignatures);

                            Signature[] archiveSignatures = archiveInfo.signatures;
                            updateHashes = getSignatureHashes(archiveSignatures == null ? new Signature[0] : archiveSignatures);
                            if (currentHashes.isEmpty() || !currentHashes.equals(updateHashes)) {
                                throw new SecurityException("APK 签名与当前应用不一致");
                            }
                        }
                    }
                }
            }
        }
    }

    public static boolean isHarmonyOs() {
        String platformVersion = "";
        try {
            // When the vendor BuildEx class and its getOsBrand method exist, their answer decides
            // the result: the brand must equal "harmony", ignoring case, and a null brand gives
            // false.
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Method getOsBrand = buildEx.getMethod("getOsBrand");
            Object brand = getOsBrand.invoke((Object) null);
            String brandName = brand != null ? brand.toString() : null;

            return StringsKt.equals(brandName, "harmony", true);
        } catch (Exception brandError) {
            // Without the brand API, a non-blank HarmonyOS platform version marks the device.
            try {
                // Reads the platform version through the hidden SystemProperties.get by
                // reflection; any failure leaves the value blank, which returns false.
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                Method get = systemProperties.getMethod("get", String.class);
                Object value = get.invoke(null, "hw_sc.build.platform.version");

                String version = value != null ? value.toString() : null;
                if (version != null) {
                    platformVersion = version;
                }
            } catch (Exception propertyError) {
            }

            return !StringsKt.isBlank(platformVersion);
        }
    }

    public final void onCreate(Bundle savedInstanceState) {
        Intent launchIntent = getIntent();
        String dataString;
        if (launchIntent != null) {
            dataString = launchIntent.getDataString();
        } else {
            dataString = null;
        }

        // The launch link is stored as is, without trimming, and may be null; it is recorded
        // before super.onCreate runs.
        this.initialLink = dataString;
        super.onCreate(savedInstanceState);
        // The flag is applied here and again in onResume, so a preference change takes effect when
        // the activity returns to the foreground.
        this.setSecureFlag(this.isPrivacyEnabled("settings.privacyProtectionEnabled"));
    }

    public final void onDestroy() {
        try {
            // A waiting permission call gets an error instead of never completing; an
            // IllegalStateException from answering it is swallowed so teardown continues.
            MethodResult pendingResult = this.pendingPermissionResult;
            if (pendingResult != null) {
                pendingResult.error("ACTIVITY_DESTROYED", "The activity was destroyed before notification permission completed", (Object) null);
            }
        } catch (IllegalStateException ignored) {

        }

        this.pendingPermissionResult = null;
        // Advances the counter that configureFlutterEngine also increments, under the same lock,
        // so the value held by the last AudioStateStreamHandler no longer matches the current
        // sequence, and the active sink is dropped.
        synchronized (AudioStateStore.lock) {
            AudioStateStore.sequence += 1L;
            AudioStateStore.activeSink = null;
        }
        super.onDestroy();
    }

    public final void setSecureFlag(boolean secured) {
        Window window = getWindow();
        if (secured) {
            // 8192 is FLAG_SECURE, which keeps window content out of screenshots and non-secure
            // displays.
            window.setFlags(8192, 8192);
        } else {
            window.clearFlags(8192);
        }
    }

    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this one rather than the
        // launch intent.
        this.setIntent(intent);
        String dataStringVar = intent.getDataString();
        String trimmed;
        String link;
        if (dataStringVar != null) {
            trimmed = StringsKt.trim(dataStringVar).toString();
        } else {
            trimmed = null;
        }

        link = trimmed;
        if (trimmed == null) {
            link = "";
        }

        // Null or whitespace-only links are ignored, leaving the previous initialLink unchanged;
        // otherwise the link is stored and sent as "roomInvite" when the channel exists.
        if (link.length() != 0) {
            this.initialLink = link;
            SessionLock channel = this.eventSink;
            if (channel != null) {
                channel.send("roomInvite", link, null);
            }

        }
    }

    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 4104 is handled here; other codes are left to the base class.
        if (requestCode != 4104) {
            return;
        }

        Integer result;
        // An empty result array, as when the request is interrupted, counts as not granted.
        if (grantResults.length == 0) {
            result = null;
        } else {
            result = grantResults[0];
        }

        boolean granted = false;
        // Result 0 is PERMISSION_GRANTED; the answer is true only when that grant is given and
        // notifications are also enabled for the app.
        if (result != null && result == 0
                && NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            granted = true;
        }

        MethodResult pendingResult = this.pendingPermissionResult;
        if (pendingResult != null) {
            // The boolean is delivered to the waiting caller once, then the field is cleared so a
            // later callback finds nothing to answer.
            pendingResult.success(granted);
        }

        this.pendingPermissionResult = null;
    }


    public final void onResume() {
        super.onResume();
        setSecureFlag(isPrivacyEnabled("settings.privacyProtectionEnabled"));
    }

    public final void onStart() {
        super.onStart();
        // Foreground state is reported as true after the base start completes.
        VoiceRoomForegroundService.sessionLock.updateAppState(this, true);
    }

    public final void onStop() {
        // Reported as false before the base stop runs.
        VoiceRoomForegroundService.sessionLock.updateAppState(this, false);
        super.onStop();
    }

    /**
     * Registers the app's channels on the engine: the app channel, the voice room audio channel,
     * the playback event channel and the room invite channel that onNewIntent sends on.
     */
    @Override
    public final void configureFlutterEngine(EngineHolder engine) {
        new SessionLock(engine.messenger, "com.tallarel.x0413/app").setMethodCallHandler(new NativeBridgeHandler(this, 0));
        new SessionLock(engine.messenger, "com.tallarel.x0413/voice_room_audio").setMethodCallHandler(new NativeBridgeHandler(this, 1));
        long sequence;
        // The incremented sequence is taken under the lock shared with onDestroy and handed to the
        // new stream handler.
        synchronized (AudioStateStore.lock) {
            sequence = ++AudioStateStore.sequence;
        }
        new EventChannel(engine.messenger, "com.tallarel.x0413/playback_events").setStreamHandler(new AudioStateStreamHandler(sequence));
        // Assigned last; until this runs, links from onNewIntent are kept only in initialLink.
        this.eventSink = new SessionLock(engine.messenger, "com.tallarel.x0413/room_invite");
    }

    /**
     * Bytes of all files below root; 0 when it is missing.
     */
    public static long directorySize(File root) {
        // listFiles is null for a plain file, whose length counts, and for a missing or unreadable
        // directory, which counts as 0.
        File[] children = root.listFiles();
        if (children == null) {
            return root.isFile() ? root.length() : 0L;
        }
        long size = 0L;
        for (File child : children) {
            // Sums recursively, so a directory with files of 100 and 50 bytes and a subdirectory
            // holding 25 bytes totals 175.
            size += directorySize(child);
        }
        return size;
    }

}
