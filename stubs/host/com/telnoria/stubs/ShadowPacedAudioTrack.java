/*
 * Stand-in for a device's speaker: Robolectric's AudioTrack takes all audio at once and reports
 * it played. This one takes no more than its buffer holds and plays it at the pace of the
 * clock, so a stream plays for as long as it lasts, as on a phone.
 */
package com.telnoria.stubs;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

@Implements(AudioTrack.class)
public class ShadowPacedAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long playedMs;
    private long playingSince = -1;

    private long playedFrames() {
        long ms = playedMs + (playingSince < 0 ? 0 : SystemClock.uptimeMillis() - playingSince);
        return ms * track.getSampleRate() / 1000;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) Math.min(super.getPlaybackHeadPosition(), playedFrames());
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer buffer, int position, int size, int format, boolean blocking) {
        int frameSize = track.getFormat().getFrameSizeInBytes();
        int pendingFrames = super.getPlaybackHeadPosition() - getPlaybackHeadPosition();
        int room = (native_get_buffer_size_frames() - pendingFrames) * frameSize;
        return room <= 0 ? 0 : super.native_write_native_bytes(buffer, position, Math.min(size, room), format, blocking);
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (playingSince < 0)
            playingSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        if (playingSince >= 0)
            playedMs += SystemClock.uptimeMillis() - playingSince;
        playingSince = -1;
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedMs = 0;
        if (playingSince >= 0)
            playingSince = SystemClock.uptimeMillis();
    }
}
