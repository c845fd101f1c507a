/*
 * Immutable value holding one stored playback event as read back from preferences: the mute flag,
 * the reason, the microphone-mute request and the sequence number it was stored under. Equality,
 * hashing and toString all use these four fields.
 */
package app.bridge;

public final class PendingEvent {
    public final boolean muted;
    public final String reason;
    public final boolean muteMicrophone;
    /**
     * This equals the pendingSequence value read when the event was built.
     */
    public final long sequence;

    public PendingEvent(boolean z, String str, boolean z2, long j) {
        this.muted = z;
        this.reason = str;
        this.muteMicrophone = z2;
        this.sequence = j;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingEvent)) {
            return false;
        }
        PendingEvent pendingEvent = (PendingEvent) obj;
        if (this.muted != pendingEvent.muted) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.reason, pendingEvent.reason)) {
            return false;
        }
        if (this.muteMicrophone != pendingEvent.muteMicrophone) {
            return false;
        }
        if (this.sequence != pendingEvent.sequence) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashing calls reason.hashCode, so reason must not be null.
        int hashCode = ((Boolean.hashCode(this.muted) * 31) + this.reason.hashCode()) * 31;
        return Long.hashCode(this.sequence) + ((hashCode + Boolean.hashCode(this.muteMicrophone)) * 31);
    }

    @Override
    public final String toString() {
        boolean z = this.muted;
        String str = this.reason;
        boolean z2 = this.muteMicrophone;
        long j = this.sequence;
        return "PendingEvent(muted=" + z + ", reason=" + str + ", muteMicrophone=" + z2 + ", sequence=" + j + ")";
    }
}
