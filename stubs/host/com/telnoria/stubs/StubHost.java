/*
 * What a phone and the app's server give the app under Robolectric: the stand-in server, the
 * providers a device starts (picasso's, the media provider stand-in), mounted external storage
 * and audio decoders (a pass-through decoder for MP3 and AAC, as a device has decoders).
 */
package com.telnoria.stubs;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class StubHost {
    public static StubServer server;
    public static MediaStoreProvider mediaStore;

    private StubHost() {
    }

    public static void start() throws Exception {
        start(StubServer.ROOT);
    }

    /** The same, with the server serving the files of another folder. */
    public static void start(Path serverRoot) throws Exception {
        server = new StubServer(serverRoot);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.telnoria.radio.com.squareup.picasso");
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addDecoder("stub.mp3.decoder", MediaFormat.MIMETYPE_AUDIO_MPEG);
        addDecoder("stub.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC);
    }

    public static void stop() {
        if (server != null)
            server.stop();
        server = null;
        // ExoPlayer keeps decoder lookups in a static map that outlives each Robolectric test
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /** Runs the main looper, its clock moving on, until cond holds or the real time is up. */
    public static boolean runUntil(BooleanSupplier cond, long realTimeoutMs) {
        long deadline = System.currentTimeMillis() + realTimeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                return false;
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private static void addDecoder(String name, String mime) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build())
                .build());
        // copies the compressed bytes through as the decoded output
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }
}
