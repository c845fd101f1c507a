/*
 * Drives the app's update-install channel under Robolectric, checking each refusal path and the
 * path that commits an installer session. The SignedArchives shadow takes over archive parsing so
 * that the JAR signers of AndroidManifest.xml become the package's signing info. The apk helper
 * builds an archive with aapt, signed adds a v1 signature from a key cached per signer name, and
 * the tests pass the resulting paths to installApk. Each test then reads the one reply the call
 * produced, either result or errorCode and errorMessage, and checks the installer's session list
 * to see whether anything was committed.
 */
package com.tallarel.x0413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.nio.file.Files;

import S0.n_2;
import app.bridge.InstallResultReceiver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateInstallTest.SignedArchives.class)
public class UpdateInstallTest {
    /**
     * Passed as the first argument of every dart.call in this class, so each call reaches the same
     * handler in the harness.
     */
    static final String APP = DartSide.APP;

    /**
     * Robolectric's parser reads no certificates, so this plays the platform's part for archives:
     * the JAR signers of AndroidManifest.xml become the signing info, and an unsigned archive is
     * refused, as the platform refuses it.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class SignedArchives extends ShadowApplicationPackageManager {
        /**
         * Parses with flags 0 so the superclass does its ordinary manifest read. Signing data is
         * added only when the caller asked for GET_SIGNING_CERTIFICATES; a null from the parser,
         * or a call without that flag, is returned unchanged.
         */
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            PackageInfo info = super.getPackageArchiveInfo(path, 0);
            if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) {
                return info;
            }
            try (JarFile jar = new JarFile(path)) {
                JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
                try (InputStream in = jar.getInputStream(manifest)) {
                    // A JarEntry's certificates are available only after its stream has been read
                    // to the end, because verification completes there. Without this read,
                    // getCertificates would give null even for a signed archive.
                    in.readAllBytes();
                }
                Certificate[] certificates = manifest.getCertificates();
                // Null means the manifest entry carries no signature, so the archive is reported
                // as unreadable; the unsigned-build refusal test depends on this.
                if (certificates == null) {
                    return null;
                }
                // One Signature per certificate. A key made by signed has a single self-signed
                // certificate, so this array has length one.
                Signature[] signers = new Signature[certificates.length];
                for (int i = 0; i < certificates.length; i++) {
                    signers[i] = new Signature(certificates[i].getEncoded());
                }
                SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
                ShadowSigningInfo shadow = Shadow.extract(signing);
                // Current signers and past signing certificates share one array, which gives a
                // signing history with no key rotation.
                shadow.setSignatures(signers);
                shadow.setPastSigningCertificates(signers);
                info.signingInfo = signing;
                return info;
            } catch (IOException | CertificateEncodingException e) {
                return null;
            }
        }
    }

    /** Builds an unsigned APK with Debian's aapt, as the build makes its own resources. */
    static File apk(File dir, String name, String packageName, int versionCode) throws Exception {
        // The manifest goes in a fresh temp directory because aapt's -M option takes a file path.
        // versionName copies versionCode, so versionCode 2 gives versionName "2".
        File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionCode + "\"><application/></manifest>");
        File out = new File(dir, name);
        // -I points at the framework resources so the android: attributes resolve. -f overwrites
        // an existing output file, so a test can reuse a name.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        // A nonzero exit fails the test here rather than later as an unreadable archive.
        assertEquals(0, aapt.waitFor());
        return out;
    }

    /** Signs an APK with a key made once for the tests (a v1 JAR signature). */
    static File signed(File apk, String signer) throws Exception {
        // keytool and jarsigner come from the JDK that runs the tests, not from PATH.
        String bin = System.getProperty("java.home") + "/bin/";
        // One keystore per signer name, reused while it exists. Two builds signed as "release"
        // therefore share a key, and "other" gets a different one.
        File keys = new File(System.getProperty("java.io.tmpdir"), "x0413-" + signer + ".jks");
        if (!keys.exists()) {
            run(bin + "keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass", "test-only", "-keypass", "test-only",
                    "-alias", "update", "-dname", "CN=" + signer, "-keyalg", "RSA", "-keysize", "2048", "-validity", "1000");
        }
        // Signs in place with the alias created above, so the method returns the same file it was
        // given.
        run(bin + "jarsigner", "-keystore", keys.getPath(), "-storepass", "test-only", apk.getPath(), "update");
        return apk;
    }

    static void run(String... command) throws Exception {
        // Only the exit code is checked. stderr is merged into stdout and both are discarded, so a
        // verbose tool cannot stall on a full pipe.
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    /**
     * A fresh DartSide whose package manager reports the install right, so installApk gets past
     * its permission refusal.
     */
    static DartSide allowedToInstall() {
        DartSide dart = new DartSide(new Intent(Intent.ACTION_MAIN));
        shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        return dart;
    }

    /**
     * Without the install right, canInstallPackages is false and installApk answers
     * INSTALL_PERMISSION_REQUIRED. Opening the settings starts the unknown-sources screen, and
     * granting the right flips the answer to true.
     */
    @Test
    public void installPermissionIsReportedAndItsSettingsOpen() throws IOException {
        DartSide dart = new DartSide(new Intent(Intent.ACTION_MAIN));
        shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(false, dart.call(APP, "canInstallPackages").result);
        File update = new File(dart.activity.getCacheDir(), "updates/a.apk");
        update.getParentFile().mkdirs();
        // One byte is enough, because the expected refusal is the permission code and not a
        // parsing failure.
        try (FileOutputStream out = new FileOutputStream(update)) {
            out.write(1);
        }
        assertEquals("INSTALL_PERMISSION_REQUIRED", dart.call(APP, "installApk", "filePath", update.getPath()).errorCode);
        assertEquals(true, dart.call(APP, "openInstallPermissionSettings").result);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(dart.activity).getNextStartedActivity().getAction());
        shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, dart.call(APP, "canInstallPackages").result);
    }

    /**
     * Each case must answer INSTALL_APK_FAILED and leave no installer session: a sibling folder
     * whose name begins with "updates", a non-apk extension, a zero-length apk, and a path that
     * climbs out with "..".
     */
    @Test
    public void onlyApksInsideTheUpdateFolderAreAccepted() throws IOException {
        DartSide dart = allowedToInstall();
        File updates = new File(dart.activity.getCacheDir(), "updates");
        File sibling = new File(dart.activity.getCacheDir(), "updates2");
        updates.mkdirs();
        sibling.mkdirs();
        for (File bad : new File[]{new File(sibling, "a.apk"), new File(updates, "a.zip"), new File(updates, "empty.apk")}) {
            try (FileOutputStream out = new FileOutputStream(bad)) {
                out.write(bad.getName().equals("empty.apk") ? new byte[0] : new byte[]{1});
            }
            n_2 reply = dart.call(APP, "installApk", "filePath", bad.getPath());
            // The file name is the assertion message, so a failure names the case.
            assertEquals(bad.getName(), "INSTALL_APK_FAILED", reply.errorCode);
        }
        // Resolves to the sibling folder's a.apk even though the string begins with the updates
        // path.
        assertEquals("INSTALL_APK_FAILED", dart.call(APP, "installApk", "filePath", updates.getPath() + "/../updates2/a.apk").errorCode);
        assertTrue(dart.activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    /**
     * Three refusals, each checked by its message: a signed archive for another package, a signed
     * build 1 that is not newer than the running app, and an unsigned build 2.
     */
    @Test
    public void anotherPackageOrAnOlderVersionIsRefused() throws Exception {
        DartSide dart = allowedToInstall();
        File updates = new File(dart.activity.getCacheDir(), "updates");
        updates.mkdirs();
        n_2 other = dart.call(APP, "installApk", "filePath", signed(apk(updates, "other.apk", "com.example.other", 9), "release").getPath());
        assertEquals("INSTALL_APK_FAILED", other.errorCode);
        assertTrue(other.errorMessage, other.errorMessage.contains("SecurityException: APK 包名不匹配"));
        n_2 same = dart.call(APP, "installApk", "filePath", signed(apk(updates, "same.apk", "com.tallarel.x0413", 1), "release").getPath());
        assertTrue(same.errorMessage, same.errorMessage.contains("APK 版本号不高于当前应用"));
        // Unsigned, so SignedArchives returns null for GET_SIGNING_CERTIFICATES and the app's
        // metadata read fails.
        n_2 unsigned = dart.call(APP, "installApk", "filePath", apk(updates, "new.apk", "com.tallarel.x0413", 2).getPath());
        assertTrue(unsigned.errorMessage, unsigned.errorMessage.contains("系统无法读取 APK 元数据"));
    }

    @Test
    public void aNewerBuildWithTheSameSignerIsCommitted() throws Exception {
        DartSide dart = allowedToInstall();
        File updates = new File(dart.activity.getCacheDir(), "updates");
        updates.mkdirs();
        // The installed app becomes a signed build 1; the update is build 2 with the same key.
        PackageInfo installed = dart.activity.getPackageManager().getPackageArchiveInfo(
                signed(apk(updates, "v1.apk", "com.tallarel.x0413", 1), "release").getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        // Makes the signed build 1, signing info included, the installed record of this package,
        // which the update's signer is compared with.
        shadowOf(dart.activity.getPackageManager()).installPackage(installed);
        // Build 2 signed with the "other" key, so its signer differs from the installed one.
        n_2 foreign = dart.call(APP, "installApk", "filePath", signed(apk(updates, "v2b.apk", "com.tallarel.x0413", 2), "other").getPath());
        assertTrue(foreign.errorMessage, foreign.errorMessage.contains("APK 签名与当前应用不一致"));
        PackageInstaller installer = dart.activity.getPackageManager().getPackageInstaller();
        assertTrue(installer.getAllSessions().isEmpty());
        File update = signed(apk(updates, "v2.apk", "com.tallarel.x0413", 2), "release");
        assertEquals(true, dart.call(APP, "installApk", "filePath", update.getPath()).result);
        // The foreign attempt left no session, so the first session in the list belongs to the
        // committed update.
        assertEquals("com.tallarel.x0413", installer.getAllSessions().get(0).getAppPackageName());
    }

    /**
     * On STATUS_PENDING_USER_ACTION, InstallResultReceiver must start the confirm intent with
     * NEW_TASK, since it is started from the application context. On STATUS_SUCCESS it must start
     * nothing.
     */
    @Test
    public void receiverStartsTheInstallersConfirmation() {
        DartSide dart = new DartSide(new Intent(Intent.ACTION_MAIN));
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent status = new Intent("com.tallarel.x0413.action.INSTALL_COMMIT")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        new InstallResultReceiver().onReceive(dart.activity.getApplication(), status);
        Intent started = shadowOf(dart.activity.getApplication()).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The same intent is reused with its status overwritten. The confirm extra is still
        // present, so any start here would mean the status was ignored.
        new InstallResultReceiver().onReceive(dart.activity.getApplication(), status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals(null, shadowOf(dart.activity.getApplication()).getNextStartedActivity());
    }
}
