/*
 * Holds a receiver and one data value and, when run, delivers the data to the receiver in the way
 * chosen by kind. The branches cover method-result errors and successes, a webview JavaScript
 * channel message sent to Dart, a typeface for a weakly held view, audio buffers queued for a
 * codec session, a complete blocking recording loop, and event-sink forwarding of audio bytes,
 * recorder state and errors. Each branch casts target and data to its own types, so whoever
 * creates the dispatcher must pair both objects with the kind.
 */
package app.bridge;

import android.graphics.Typeface;
import android.media.MediaFormat;
import android.os.Build;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;
import com.cloudwebrtc.webrtc.utils.AnyThreadResult;
import com.cloudwebrtc.webrtc.utils.AnyThreadSink;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import callbacks.CallbackErrors;
import channel.BasicMessageChannel;
import connectivity.PendingListResult;
import encoder.AudioCodecSession;
import encoder.AudioFrameSink;
import encoder.PendingBuffer;
import font.FontRequest;
import kotlin.Pair;
import messaging.BinaryMessenger;
import messaging.MessageCodec;
import notification.NotificationBuilderWrapper;
import pigeon.ApiWrapper;
import plugin.MethodResult;
import recorder.AudioRecorder;
import recorder.RecorderState;
import recording.RecordingSession;
import stream.AudioDataSink;
import support.ReplyHandler;
import text.TypefaceUpdate;
import webview.ApiContext;
import webview.InstanceManager;
import webview.JavaScriptChannelHandle;
import widget.TypefaceTarget;

// 按 kind 分派的 Runnable：target 为接收方，data 为要交给它的数据。
public final class ResultDispatcher implements Runnable {
    /**
     * Values 0 to 13 have their own case; any other value treats target as a notification wrapper
     * and data as an Exception.
     */
    public final int kind;
    public final Object target;
    public final Object data;

    public ResultDispatcher(int kind, Object target, Object data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (kind) {
            // data must be an Exception; its message, which may be null, becomes the error message
            // under a fixed code.
            case 0:
                ((MethodResult) target).error(
                        "CACHE_OPERATION_FAILED",
                        ((Exception) data).getMessage(),
                        null);
                break;
            // data is the already formatted error text that RoutedTask's install branch builds.
            case 1:
                ((MethodResult) target).error(
                        "INSTALL_APK_FAILED",
                        "安装包校验或写入失败：" + (String) data,
                        null);
                break;
            case 2:
                ((MethodResult) target).success(((ByteArrayOutputStream) data).toByteArray());
                break;
            case 3:
                ((PendingListResult) target).result.success((ArrayList) data);
                break;
            case 4: {
                JavaScriptChannelHandle channel = (JavaScriptChannelHandle) target;
                String messageArg = (String) data;
                ApiContext api = channel.api;
                ResultMapper callback = new ResultMapper(1);
                ApiWrapper registrar = api.registrar;
                // Only channels still registered in the instance manager are forwarded; otherwise
                // a missing-instance failure is built and nothing is sent.
                if (!((InstanceManager) registrar.instanceManager).containsInstance(channel)) {
                    CallbackErrors.failure("missing-instance-error",
                            "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    BinaryMessenger messenger = (BinaryMessenger) registrar.binaryMessenger;
                    MessageCodec codec = registrar.getCodec();
                    // The arguments go as a two-element list of the channel and the message text,
                    // and the reply is routed through a ReplyHandler that wraps the ResultMapper.
                    new BasicMessageChannel(messenger,
                            "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                            codec, null).send(
                            kotlin.collections.ArraysKt.asList(new Object[]{channel, messageArg}),
                            new ReplyHandler(9, callback));
                }
                break;
            }
            case 5: AudioSwitchManager.a((AudioSwitchManager) target, (Class) data); break;
            case 6: AnyThreadResult.b((AnyThreadResult) target, data); break;
            case 7: AnyThreadSink.a((AnyThreadSink) target, data); break;
            case 8: {
                FontRequest request = (FontRequest) target;
                Typeface typeface = (Typeface) data;
                WeakReference targetRef = (WeakReference) request.targetRef;
                // The view is held weakly; if it has been collected, the typeface is dropped and
                // nothing is posted.
                TypefaceTarget view = (TypefaceTarget) targetRef.get();
                if (view != null) {
                    // Typeface.create with an explicit weight exists from API 28 on; older devices
                    // get the loaded typeface unchanged.
                    if (Build.VERSION.SDK_INT >= 28) {
                        int weight = request.fontWeight;
                        // A weight of -1 skips the re-derivation. For example, weight 700 with
                        // style 3 gives 3 & 2 = 2, which yields a bold italic typeface.
                        if (weight != -1) {
                            // 按请求的字重与斜体标志（位 2）重新派生字体
                            typeface = Typeface.create(typeface, weight, (request.style & 2) != 0);
                        }
                    }
                    // The update is posted to the TextView so that it is applied on the view's
                    // thread rather than here.
                    view.textView.post(new TypefaceUpdate(targetRef, typeface));
                }
                break;
            }
            case 9: {
                AudioCodecSession session = (AudioCodecSession) target;
                PendingBuffer buffer = (PendingBuffer) data;
                // Buffers that arrive after the session has stopped are discarded instead of
                // queued.
                if (!session.stopped) {
                    session.pendingBuffers.add(buffer);
                    // processInput runs only when inputIndex is non-negative; otherwise the buffer
                    // stays queued for a later call.
                    if (session.inputIndex >= 0) {
                        session.processInput();
                    }
                }
                break;
            }
            case 10: {
                AudioCodecSession session = (AudioCodecSession) target;
                // Unlike kind 9, the semaphore is stored even when the session has already
                // stopped.
                session.drainPermit = (Semaphore) data;
                if (session.inputIndex >= 0) {
                    session.processInput();
                }
                break;
            }
            case 11: {
                RecordingSession session = (RecordingSession) target;
                CountDownLatch startedLatch = (CountDownLatch) data;
                AudioRecorder recorder = null;
                AudioFrameSink encoder = null;
                try {
                    // The provider returns the frame sink paired with its MediaFormat, and the
                    // recorder is built from the same config and format.
                    Pair created = session.encoderProvider().create(session.config, session);
                    AudioFrameSink createdEncoder = (AudioFrameSink) created.getFirst();
                    encoder = createdEncoder;
                    MediaFormat format = (MediaFormat) created.getSecond();
                    recorder = new AudioRecorder(session.config, format);
                    recorder.audioRecord.startRecording();
                    encoder.start();
                    session.recorder = recorder;
                    // The session is marked started only after both recording and encoding are
                    // running.
                    session.notifyStarted();
                    // This releases the thread waiting for start. The finally block counts down
                    // again so a waiter is also freed when startup throws, and an extra countDown
                    // on a latch already at zero has no effect.
                    startedLatch.countDown();
                    // The loop blocks the running thread for the whole recording, so this kind has
                    // to run on a thread of its own.
                    while (session.isActive()) {
                        // Pausing takes effect only when pauseCallback is set; after acquire
                        // returns, the loop checks isActive again before the next read.
                        if (session.pauseCallback != null && session.paused.get()) {
                            // 暂停时通知状态并阻塞，直到被释放后继续读取
                            session.listener.stateListener.onStateChanged(RecorderState.PAUSE);
                            session.resumeSignal.acquire();
                            continue;
                        }
                        byte[] bytes = recorder.read();
                        // Empty reads are skipped, so the encoder is never given a zero-length
                        // buffer.
                        if (bytes.length == 0) {
                            continue;
                        }
                        encoder.encode(bytes);
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupted acquire, ends the loop and is
                    // reported to the listener.
                    session.listener.onError(e);
                } finally {
                    startedLatch.countDown();
                    // Either recorder or encoder may still be null here if creation failed before
                    // it was assigned.
                    session.recorder = null;
                    session.release(recorder, encoder);
                }
                break;
            }
            case 12: {
                AudioDataSink sink = (AudioDataSink) target;
                byte[] bytes = (byte[]) data;
                T0.g_2 eventSink = (T0.g_2) sink.eventSink;
                // If no sink is listening, the bytes are dropped.
                if (eventSink != null) {
                    eventSink.success(bytes);
                }
                break;
            }
            case 13: {
                NotificationBuilderWrapper wrapper = (NotificationBuilderWrapper) target;
                RecorderState state = (RecorderState) data;
                T0.g_2 eventSink = (T0.g_2) wrapper.eventSink;
                if (eventSink != null) {
                    // Only the state's value is sent, not the enum itself.
                    eventSink.success(state.value);
                }
                break;
            }
            default: {
                NotificationBuilderWrapper wrapper = (NotificationBuilderWrapper) target;
                Exception error = (Exception) data;
                T0.g_2 eventSink = (T0.g_2) wrapper.eventSink;
                if (eventSink != null) {
                    // Errors go out with code -1, the exception message and the exception itself
                    // as details.
                    eventSink.error("-1", error.getMessage(), error);
                }
                break;
            }
        }
    }
}
