/*
 * Converts meeting recordings between WAV and AAC by streaming buffers through MediaCodec, and
 * compresses a stored meeting's clips in place. decode feeds a file through MediaExtractor and a
 * decoder into a WAV file. encode reads WAV samples into an AAC encoder and writes the output
 * through MediaMuxer into an MPEG-4 file. compress runs encode and then decode on each eligible
 * clip as a round-trip check, and only then updates the Store record and deletes the original.
 * decode and encode delete their output file when they do not finish.
 */
package com.dalvavo.meet;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

// 녹음 파일을 버퍼 단위로 스트리밍하며 변환한다.
final class AudioFiles {
  /**
   * Returns a ".wav" source unchanged; any other source is decoded to one fixed cache file, so
   * each call overwrites the previous result.
   */
  static File pcm(Context context, File source) throws Exception {
    if (source.getName().endsWith(".wav")) return source;
    File out = new File(context.getCacheDir(), "speech-decoded.wav");
    decode(source, out);
    return out;
  }

  static void decode(File source, File wav) throws Exception {
    MediaExtractor extractor = new MediaExtractor();
    MediaCodec decoder = null;
    boolean complete = false;
    try (RandomAccessFile output = new RandomAccessFile(wav, "rw")) {
      extractor.setDataSource(source.getAbsolutePath());
      MediaFormat format = extractor.getTrackFormat(0);
      extractor.selectTrack(0);
      decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      decoder.configure(format, null, null, 0);
      decoder.start();
      output.setLength(0);
      // Writes a header with a zero data length as a placeholder, so samples can be appended
      // before their total size is known.
      Wav.header(output, 0);
      // A five-minute wall-clock limit guards against a codec that never reports end of stream.
      long pcmBytes = 0, deadline = System.currentTimeMillis() + 5 * 60 * 1000L;
      boolean inputDone = false, outputDone = false;
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      while (!outputDone) {
        if (System.currentTimeMillis() > deadline) throw new IOException("오디오 복원 시간 초과");
        if (!inputDone) {
          int inputIndex = decoder.dequeueInputBuffer(10000);
          if (inputIndex >= 0) {
            ByteBuffer input = decoder.getInputBuffer(inputIndex);
            int size = extractor.readSampleData(input, 0);
            if (size < 0) {
              // Once the extractor has no more samples, an empty buffer flagged end-of-stream
              // tells the decoder to flush; the loop keeps draining output until that flag comes
              // back.
              decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inputDone = true;
            } else {
              decoder.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
              extractor.advance();
            }
          }
        }
        int index = decoder.dequeueOutputBuffer(info, 10000);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat outputFormat = decoder.getOutputFormat();
          // The decoded stream must already match the WAV layout written here: Wav.RATE, one
          // channel and 16-bit PCM. When the encoding key is absent it is accepted, since 16-bit
          // is the MediaCodec default.
          if (outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) != Wav.RATE ||
              outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != 1 ||
              (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
               outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT))
            throw new IOException("지원하지 않는 오디오 형식");
        }
        if (index >= 0) {
          ByteBuffer data = decoder.getOutputBuffer(index);
          // Only the bytes from info.offset up to info.offset + info.size are valid output.
          data.position(info.offset);
          data.limit(info.offset + info.size);
          byte[] chunk = new byte[info.size];
          data.get(chunk);
          output.write(chunk);
          pcmBytes += chunk.length;
          outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
          decoder.releaseOutputBuffer(index, false);
        }
      }
      // A result under 2 bytes holds not even one 16-bit sample.
      if (pcmBytes < 2) throw new IOException("압축 오디오가 비어 있습니다.");
      // Rewrites the header with the real data length, then syncs so the finished file is on disk
      // before success is reported.
      Wav.header(output, pcmBytes);
      output.getFD().sync();
      complete = true;
    } finally {
      if (decoder != null) { try { decoder.stop(); } catch (Exception ignored) {} decoder.release(); }
      extractor.release();
      // On any failure, the partly written WAV is removed so no truncated file is left behind.
      if (!complete) wav.delete();
    }
  }

  static void encode(File wav, File compressed) throws Exception {
    MediaCodec encoder = null;
    MediaMuxer muxer = null;
    boolean muxerStarted = false, complete = false;
    try (RandomAccessFile input = new RandomAccessFile(wav, "r")) {
      // Skips the 44-byte WAV header so only sample bytes reach the encoder.
      input.seek(44);
      MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, Wav.RATE, 1);
      format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      format.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
      format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);
      encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
      encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      encoder.start();
      muxer = new MediaMuxer(compressed.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      int track = -1;
      long read = 0, deadline = System.currentTimeMillis() + 5 * 60 * 1000L;
      boolean inputDone = false, outputDone = false;
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      while (!outputDone) {
        if (System.currentTimeMillis() > deadline) throw new IOException("오디오 압축 시간 초과");
        if (!inputDone) {
          int inputIndex = encoder.dequeueInputBuffer(10000);
          if (inputIndex >= 0) {
            ByteBuffer target = encoder.getInputBuffer(inputIndex);
            target.clear();
            // Clearing the lowest bit keeps each read even, so a 16-bit sample is never split
            // across buffers; for example, 8191 bytes of room gives a 8190-byte chunk.
            byte[] chunk = new byte[Math.min(8192, target.remaining()) & ~1];
            int size = input.read(chunk);
            // Turns bytes queued so far into microseconds at 32000 bytes per second; after 64000
            // bytes, pts is 2,000,000.
            long pts = read * 1_000_000L / 32000L;
            if (size < 0) {
              encoder.queueInputBuffer(inputIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inputDone = true;
            } else {
              target.put(chunk, 0, size);
              encoder.queueInputBuffer(inputIndex, 0, size, pts, 0);
              read += size;
            }
          }
        }
        int index = encoder.dequeueOutputBuffer(info, 10000);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          // The muxer can only get its track from the encoder's actual output format, so it starts
          // here. Sample data that arrives before this point is rejected below.
          track = muxer.addTrack(encoder.getOutputFormat());
          muxer.start();
          muxerStarted = true;
        }
        if (index >= 0) {
          ByteBuffer data = encoder.getOutputBuffer(index);
          // Codec-config buffers carry setup data that is already in the output format, so their
          // size is zeroed to keep them out of the muxed samples.
          if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
          if (info.size > 0) {
            if (!muxerStarted) throw new IOException("압축 형식 초기화 실패");
            data.position(info.offset);
            data.limit(info.offset + info.size);
            muxer.writeSampleData(track, data, info);
          }
          outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
          encoder.releaseOutputBuffer(index, false);
        }
      }
      muxer.stop();
      muxerStarted = false;
      complete = true;
    } finally {
      if (encoder != null) { try { encoder.stop(); } catch (Exception ignored) {} encoder.release(); }
      if (muxer != null) {
        // stop is attempted only on a muxer that was started and not yet stopped in the normal
        // path.
        if (muxerStarted) try { muxer.stop(); } catch (Exception ignored) {}
        muxer.release();
      }
      if (!complete) compressed.delete();
    }
  }

  static JSONObject compress(Context context, String id) throws Exception {
    JSONObject meeting = Store.read(context, id);
    // Clips may still be written while a meeting is active, so compression is refused until it
    // ends.
    if (meeting.optBoolean("active")) throw new IOException("미팅 종료 후 압축하세요.");
    long saved = 0;
    JSONArray clips = meeting.optJSONArray("clips");
    if (clips == null) return meeting;
    try {
      for (int i = 0; i < clips.length(); i++) {
        JSONObject clip = clips.getJSONObject(i);
        File source = new File(Store.dir(context, id), clip.getString("file"));
        // Only WAV clips of at least 32000 bytes are compressed; others, including clips already
        // converted to .m4a, are skipped.
        if (!source.getName().endsWith(".wav") || source.length() < 32000) continue;
        // Requires room for the source size plus 8 MiB before the encoded and check files are
        // written.
        if (context.getFilesDir().getUsableSpace() < source.length() + 8 * 1024 * 1024L)
          throw new IOException("압축 검증을 위한 여유 공간이 부족합니다.");
        File compressed = new File(source.getParentFile(), source.getName() + ".m4a");
        File check = new File(context.getCacheDir(), "compression-check.wav");
        try {
          encode(source, compressed);
          decode(compressed, check);
          // The round trip must decode to within 16000 bytes of the original length and must
          // actually be smaller. For example, a 3,200,044-byte source that decodes to 3,199,000
          // bytes passes.
          if (Math.abs(check.length() - source.length()) > 16000 || compressed.length() >= source.length())
            throw new IOException("압축 검증 실패: 원본을 유지합니다.");
          try (RandomAccessFile audio = new RandomAccessFile(compressed, "rw")) { audio.getFD().sync(); }
          long delta = source.length() - compressed.length();
          clip.put("file", compressed.getName()); clip.put("encoding", "AAC-LC 32kbps");
          clip.put("originalBytes", source.length()); clip.put("bytes", compressed.length());
          // Metadata is saved to point at the compressed file before the original is deleted, so
          // the record never names a missing file.
          Store.save(context, meeting);
          if (!source.delete()) throw new IOException("압축본은 저장했지만 원본 정리가 필요합니다.");
          // Counted only after the delete succeeds, so a clip whose original remains adds nothing
          // to the savings total.
          saved += delta;
        } finally { check.delete(); }
      }
    } finally {
      // Adds to any total from earlier runs, also when a later clip fails.
      meeting.put("compressionSavedBytes", meeting.optLong("compressionSavedBytes") + saved);
      Store.save(context, meeting);
    }
    return meeting;
  }
}
