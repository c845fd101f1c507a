/*
 * Runs one background or callback job chosen by kind, with payload, subject and extra carrying its
 * inputs. Kind 0 runs a cache function and posts its long result or error to the UI thread. Kind 1
 * checks an APK's signature and installs it through a PackageInstaller session, reporting through
 * ActionTask and ResultDispatcher. Kind 2 delivers a pending audio playback event if its sink is
 * still active, kinds 3 and 4 forward WebViewClient callbacks to Dart, and the remaining kinds
 * call WebRTC renderer helpers.
 */
package app.bridge;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.tallarel.x0413.MainActivity;
import com.tallarel.x0413.VoiceRoomForegroundService;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import org.webrtc.EglRenderer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;

import callbacks.CallbackErrors;
import channel.BasicMessageChannel;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import messaging.BinaryMessenger;
import messaging.MessageCodec;
import pigeon.ApiWrapper;
import plugin.MethodResult;
import support.ReplyHandler;
import webview.ApiContext;
import webview.CallbackAdapter;
import webview.InstanceManager;
import webview.WebViewClientHandle;

// 按 kind 分派的后台/回调任务；payload、subject、extra 的含义由各分支决定。
public final class RoutedTask implements Runnable {
    /**
     * Values 0 to 6 have their own case; any other value goes to the video file renderer in
     * default.
     */
    public final int kind;
    public final Object subject;
    public final Object payload;
    public final Object extra;

    /**
     * This constructor always sets kind 1, so it only builds install tasks; every other kind uses
     * the four-argument constructor.
     */
    public RoutedTask(MainActivity activity, File apk, MethodResult result) {
        this.kind = 1;
        this.subject = activity;
        this.payload = apk;
        this.extra = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Function0 task = (Function0) payload;
                Activity activity = (MainActivity) subject;
                MethodResult result = (MethodResult) extra;
                try {
                    // The function must return a Number. A SharedPreferences from CacheSizeTask
                    // kind 0 would fail this cast and be reported as an error.
                    long value = ((Number) task.invoke()).longValue();
                    // Both the success path and the failure path post to the UI thread, so the
                    // result is answered there even though invoke runs on the current thread.
                    activity.runOnUiThread(new LongResultCallback(result, value));
                } catch (Exception e) {
                    // The exception's message reaches Flutter as a CACHE_OPERATION_FAILED error
                    // through ResultDispatcher kind 0.
                    activity.runOnUiThread(new ResultDispatcher(0, result, e));
                }
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) subject;
                File apk = (File) payload;
                MethodResult result = (MethodResult) extra;
                try {
                    // If the signature check throws, it does so before any session exists, so
                    // there is no session to abandon.
                    activity.verifyApkSignature(apk);
                    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams params =
                            new PackageInstaller.SessionParams(
                                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Tying the session to this app's own package name lets it install only an
                    // update of the app itself.
                    params.setAppPackageName(activity.getPackageName());
                    params.setSize(apk.length());
                    if (Build.VERSION.SDK_INT >= 31) {
                        // From API 31 the session asks to install without user confirmation; if
                        // the system still requires it, InstallResultReceiver launches the
                        // confirmation screen.
                        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                    }
                    if (Build.VERSION.SDK_INT >= 33) {
                        params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
                    }

                    // From here on, any failure must abandon this session, which the catch below
                    // does.
                    int sessionId = installer.createSession(params);
                    boolean submitted = false;
                    try {
                        // The APK is written as a single entry named base.apk with its exact
                        // length, and fsync forces it to storage before commit.
                        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                            try (FileInputStream input = new FileInputStream(apk);
                                 OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                                kotlin.io.ByteStreamsKt.copyTo(input, output, kotlin.io.ConstantsKt.DEFAULT_BUFFER_SIZE);
                                session.fsync(output);
                            }

                            Intent receiver = new Intent(activity, InstallResultReceiver.class);
                            receiver.setAction("com.tallarel.x0413.action.INSTALL_COMMIT");
                            // From API 31 a PendingIntent must declare its mutability;
                            // FLAG_MUTABLE lets the installer add the status extras that
                            // InstallResultReceiver reads.
                            int updateFlags = PendingIntent.FLAG_UPDATE_CURRENT
                                    | (Build.VERSION.SDK_INT >= 31
                                    ? PendingIntent.FLAG_MUTABLE
                                    : 0);
                            PendingIntent callback = PendingIntent.getBroadcast(
                                    activity,
                                    sessionId,
                                    receiver,
                                    updateFlags);
                            session.commit(callback.getIntentSender());
                            // This is set only after commit returns, so a failure while writing or
                            // committing abandons the session, while a committed session is left
                            // alone.
                            submitted = true;
                        }
                    } catch (Throwable failure) {
                        // 会话未提交成功时放弃该会话，再把原异常交给外层上报
                        if (!submitted) {
                            installer.abandonSession(sessionId);
                        }
                        throw failure;
                    }
                    // Success here means the session was committed, not that installation
                    // finished; the outcome arrives later at InstallResultReceiver.
                    activity.runOnUiThread(new ActionTask(0, result));
                } catch (Exception e) {
                    // For example, an IOException with a null message becomes "IOException:
                    // unknown error".
                    String errorMessage = e.getClass().getSimpleName()
                            + ": "
                            + (e.getMessage() != null ? e.getMessage() : "unknown error");
                    activity.runOnUiThread(new ResultDispatcher(1, result, errorMessage));
                }
                break;
            }
            case 2: {
                T0.g_2 sink = (T0.g_2) payload;
                PendingEvent event = (PendingEvent) subject;
                Context appContext = (Context) extra;
                T0.g_2 currentSink;
                // The active sink is read under the store's lock, but the comparison and the
                // delivery below run outside it.
                synchronized (AudioStateStore.lock) {
                    currentSink = AudioStateStore.activeSink;
                }
                // If a different sink has become active, this event is not sent to the stale one:
                // the newer sink gets the stored pending event replayed instead, and with no
                // active sink nothing happens.
                if (currentSink != sink) {
                    if (currentSink != null) {
                        AudioStateStore.replayPendingEvent(currentSink);
                    }
                    break;
                }
                try {
                    Pair[] fields = new Pair[4];
                    fields[0] = new Pair("type", "playback");
                    fields[1] = new Pair("muted", event.muted);
                    fields[2] = new Pair("reason", event.reason);
                    fields[3] = new Pair("muteMicrophone", event.muteMicrophone);
                    // The event goes out as a four-entry map of type playback plus muted, reason
                    // and muteMicrophone.
                    sink.success(kotlin.collections.MapsKt.mapOf(fields));
                    // The stored event is cleared by this event's sequence only after the sink
                    // accepted the delivery.
                    AudioStateStore.clearPendingIfSequence(appContext, event.sequence);
                } catch (RuntimeException e) {
                    // A sink that throws stops being the active sink. While the voice room service
                    // is running the event is stored again for a later replay; otherwise the
                    // stored event is cleared.
                    AudioStateStore.clearActiveSink(sink);
                    if (VoiceRoomForegroundService.running) {
                        AudioStateStore.storePendingEvent(
                                appContext, event.muted, event.reason, event.muteMicrophone);
                    } else {
                        AudioStateStore.clearPendingEvent(appContext);
                    }
                }
                break;
            }
            case 3: {
                WebViewClientHandle webViewClient = (WebViewClientHandle) payload;
                WebView webView = (WebView) subject;
                ClientCertRequest clientCertRequest = (ClientCertRequest) extra;
                ApiContext api = webViewClient.api;
                ResultMapper callback = new ResultMapper(3);
                ApiWrapper registrar = api.registrar;
                // Clients no longer registered in the instance manager get no message, only a
                // missing-instance failure.
                if (!((InstanceManager) registrar.instanceManager).containsInstance(webViewClient)) {
                    CallbackErrors.failure("missing-instance-error",
                            "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    BinaryMessenger messenger = (BinaryMessenger) registrar.binaryMessenger;
                    MessageCodec codec = registrar.getCodec();
                    // The message is a three-element list of the client, the web view and the
                    // certificate request, answered through ReplyHandler kind 29.
                    new BasicMessageChannel(messenger,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                            codec, null).send(
                            kotlin.collections.ArraysKt.asList(new Object[]{webViewClient, webView, clientCertRequest}),
                            new ReplyHandler(29, callback));
                }
                break;
            }
            case 4: {
                WebViewClientHandle webViewClient = (WebViewClientHandle) payload;
                WebView webView = (WebView) subject;
                WebResourceRequest request = (WebResourceRequest) extra;
                ApiContext api = webViewClient.api;
                ResultMapper callback = new ResultMapper(3);
                ApiWrapper registrar = api.registrar;
                if (!((InstanceManager) registrar.instanceManager).containsInstance(webViewClient)) {
                    CallbackErrors.failure("missing-instance-error",
                            "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    BinaryMessenger messenger = (BinaryMessenger) registrar.binaryMessenger;
                    MessageCodec codec = registrar.getCodec();
                    // Same arguments and guard as kind 3, but the reply goes through a
                    // CallbackAdapter rather than a ReplyHandler.
                    new BasicMessageChannel(messenger,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                            codec, null).send(
                            kotlin.collections.ArraysKt.asList(new Object[]{webViewClient, webView, request}),
                            new CallbackAdapter(0, callback));
                }
                break;
            }
            // The WebRTC kinds pass the three fields on in payload, subject, extra order, so the
            // constructor must place each object in the slot that is cast here.
            case 5: EglRenderer.f((EglRenderer) payload, (CountDownLatch) subject, (EglRenderer.FrameListener) extra); break;
            case 6: EglRenderer.b((EglRenderer) payload, (CountDownLatch) subject, (EglRenderer.RenderListener) extra); break;
            default: VideoFileRenderer.d((VideoFileRenderer) payload, (VideoFrame.I420Buffer) subject, (VideoFrame) extra); break;
        }
    }

    /**
     * The argument order here (payload, subject, extra, kind) differs from the field declaration
     * order.
     */
    public RoutedTask(Object payload, Object subject, Object extra, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.subject = subject;
        this.extra = extra;
    }
}
