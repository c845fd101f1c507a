/*
 * Wraps one target and an int kind in a Runnable so callers can post a single action to a handler
 * or the UI thread. The kind picks the branch in run, and that branch casts target to the type it
 * expects. Branches report success or not-implemented to a method result, finish an overlay
 * schedule, return a network-capability snapshot, dispatch lifecycle events, sweep collected
 * webview instances and set up an audio codec session. A target whose type does not match its kind
 * throws ClassCastException when run.
 */
package app.bridge;

import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.y_2;

import com.cloudwebrtc.webrtc.record.FrameCapturer;
import com.tallarel.x0413.VoiceRoomForegroundService;

import callbacks.MessageReply;
import channel.BasicMessageChannel;
import connectivity.PendingListResult;
import encoder.AudioCodecSession;
import encoder.CodecCallback;
import engine.EngineHolder;
import format.EncoderConfig;
import messaging.MessageCodec;
import network.NetworkCapabilitiesMapper;
import plugin.MethodResult;
import webview.InstanceManager;
import webview.InstanceManagerApi;
import webview.InstanceReference;
import webview.RemoveReferenceMessage;

// 按 kind 分派的单参数动作。
public final class ActionTask implements Runnable {
    /**
     * Values 0 to 10 have their own case; every other value, negatives included, falls to the
     * codec-session setup in default.
     */
    public final int kind;
    /**
     * Its runtime type must match what the chosen kind casts it to.
     */
    public final Object target;

    public ActionTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((MethodResult) target).success(true);
                break;
            case 1:
                VoiceRoomForegroundService self = (VoiceRoomForegroundService) target;
                // The scheduled flag is cleared first. The overlay is started only while the service
                // is still running.
                self.overlayScheduled = false;
                if (VoiceRoomForegroundService.running) {
                    self.startOverlay();
                }
                break;
            case 2:
                PendingListResult pending = (PendingListResult) target;
                // The holder's context field is cast directly to ConnectivityManager, so it must
                // hold that system service rather than a plain Context.
                ConnectivityManager connectivityManager = (ConnectivityManager) pending.holder.context;
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                // The snapshot describes whichever network is active when the task runs, not when
                // it was posted.
                Object snapshot = NetworkCapabilitiesMapper.toMap(capabilities);
                pending.result.success(snapshot);
                break;
            case 3:
                ((EngineHolder) target).engine.flutterJni.prefetchDefaultFontManager();
                break;
            case 4:
                y_2 provider = (y_2) target;
                LifecycleRegistry registry = provider.k;
                // ON_PAUSE is sent only when g is 0, and h records that it was sent so the stop
                // check below can require it.
                if (provider.g == 0) {
                    provider.h = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                // ON_STOP follows only when f is 0 and h is set, so in this branch stop is never
                // dispatched before a recorded pause; i then marks that stop was sent.
                if (provider.f == 0 && provider.h) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    provider.i = true;
                }
                break;
            case 5:
                InstanceManager manager = (InstanceManager) target;
                // Once the manager is released, the sweep is skipped and so is the repost below,
                // which ends the periodic cleanup.
                if (!manager.released) {
                    // 清理已被回收的实例，并通知 Dart 侧移除对应的强引用
                    InstanceReference reference;
                    // poll does not block, so the loop drains only references already enqueued and
                    // stops when the queue is empty.
                    while ((reference = (InstanceReference) manager.referenceQueue.poll()) != null) {
                        // A null id means the reference was not tracked or was already removed, so
                        // nothing is sent for it.
                        Long id = (Long) manager.instanceIds.remove(reference);
                        if (id != null) {
                            manager.weakInstances.remove(id);
                            manager.strongInstances.remove(id);
                            Long releasedId = id;
                            InstanceManagerApi hostApi = (InstanceManagerApi) manager.host.api;
                            RemoveReferenceMessage message = new RemoveReferenceMessage(releasedId);
                            // A channel is built for each removed id, which is sent as a
                            // one-element list; the reply goes to a MessageReply that holds the
                            // same id.
                            new BasicMessageChannel(
                                    hostApi.binaryMessenger,
                                    "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                    (MessageCodec) InstanceManagerApi.codecHolder.getCodec(),
                                    null).send(kotlin.collections.CollectionsKt.listOf(releasedId), new MessageReply(2, message));
                        }
                    }
                    // Reposting itself keeps the sweep periodic: it runs again after
                    // cleanupInterval milliseconds for as long as the manager stays unreleased.
                    manager.handler.postDelayed(manager.cleanupRunnable, manager.cleanupInterval);
                }
                break;
            case 6: FrameCapturer.a((FrameCapturer) target); break;
            case 7: ((MethodResult) target).notImplemented(); break;
            case 8: ((T0.g_2) target).endOfStream(); break;
            case 9: ((io.flutter.plugin.platform.p_2) target).e(false); break;
            // Kind 10 does nothing.
            case 10: break;
            default: {
                AudioCodecSession session = (AudioCodecSession) target;
                MediaFormat format = session.format;
                // 16 位 PCM：每秒字节数换算为每微秒字节数
                float bytesPerSecondPerChannel = (16 / 8.0f) * format.getInteger("sample-rate");
                // For example, 48000 Hz stereo gives 2 × 48000 × 2 × 1e-6 = 0.192 bytes per
                // microsecond.
                session.bytesPerMicrosecond = bytesPerSecondPerChannel * format.getInteger("channel-count") * 1.0E-6f;
                android.media.MediaCodec codec = null;
                try {
                    // An unknown codec name throws here, which reaches the catch with codec still
                    // null.
                    codec = android.media.MediaCodec.createByCodecName(session.codecName);
                    // setCallback comes before configure so the codec runs in asynchronous mode,
                    // and its events are delivered on the session's own looper.
                    codec.setCallback(new CodecCallback(session), new Handler(session.getLooper()));
                    // Flag 1 is MediaCodec.CONFIGURE_FLAG_ENCODE, which configures the codec as an
                    // encoder.
                    codec.configure(format, null, null, 1);
                    codec.start();
                    EncoderConfig config = session.encoderFactory.create(session.frameSink.config);
                    // The codec and its config are stored only after every step has succeeded, so
                    // a failure leaves these session fields untouched.
                    session.codec = codec;
                    session.encoderConfig = config;
                } catch (Exception e) {
                    // A codec that was created before the failure is released here, and the error
                    // is then passed to session.fail.
                    if (codec != null) {
                        codec.release();
                    }
                    session.fail(e);
                }
                break;
            }
        }
    }
}
