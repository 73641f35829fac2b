// Stand-in for the phone's AAC encoder and decoder, which Robolectric's ShadowMediaCodec takes
// through addEncoder/addDecoder. It really shrinks 16-bit PCM by keeping each sample's high byte,
// and the decoder restores 16-bit samples from those bytes.
package host;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaCodec;

public final class AacCodec {
    private AacCodec() {}

    /** ShadowMediaCodec forgets its codecs after each test, so each test registers them again. */
    public static void register() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 4096, (in, out) -> {
            while (in.remaining() >= 2) { in.get(); out.put(in.get()); }
        }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 8192, (in, out) -> {
            while (in.hasRemaining()) { out.put((byte) 0); out.put(in.get()); }
        }));
    }
}
