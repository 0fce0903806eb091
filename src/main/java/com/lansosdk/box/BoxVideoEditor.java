package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Stream-copy muxing and audio joining. */
public class BoxVideoEditor {

    public BoxVideoEditor() {
    }

    /**
     * Runs the argument vectors the SDK builds, all stream copies of one video and one audio track:
     * "-i IN [-i IN] [-map N:a -map N:v] [-t SECONDS] -vcodec copy -acodec copy [-absf ..] -y OUT".
     * Without -map the first input with a video track gives the video and the first with an audio
     * track the audio; -t keeps the samples before that time. The last argument is the output.
     *
     * @return 0 on success, non-zero on failure
     */
    public int executeVideoEditor(String[] args) {
        List<String> inputs = new ArrayList<>();
        List<String> maps = new ArrayList<>();
        long limitUs = Long.MAX_VALUE;
        // Because of i + 1 < length, an option always has a value after it, and the last argument
        // is never read as an option. Each option consumes its value through ++i.
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-i".equals(args[i])) {
                inputs.add(args[++i]);
            } else if ("-map".equals(args[i])) {
                maps.add(args[++i]);
            } else if ("-t".equals(args[i])) {
                // -t is in seconds: "2.5" gives 2,500,000 µs.
                limitUs = (long) (Double.parseDouble(args[++i]) * 1000000);
            }
        }
        if (inputs.isEmpty()) {
            return 1;
        }
        // The output is always the last argument, whatever option comes before it.
        String outPath = args[args.length - 1];

        MediaExtractor video = null;
        MediaExtractor audio = null;
        MediaMuxer muxer = null;
        try {
            if (maps.isEmpty()) {
                // Without -map, video and audio may come from different inputs. The first input
                // with each kind wins.
                for (String input : inputs) {
                    if (video == null) {
                        video = openTrack(input, "video/");
                    }
                    if (audio == null) {
                        audio = openTrack(input, "audio/");
                    }
                }
            } else {
                for (String map : maps) {
                    // "1:a" picks inputs[1]. A missing colon or a bad index throws, and the catch
                    // below returns 1.
                    String input = inputs.get(Integer.parseInt(map.substring(0, map.indexOf(':'))));
                    if (map.endsWith(":v")) {
                        video = openTrack(input, "video/");
                    } else if (map.endsWith(":a")) {
                        audio = openTrack(input, "audio/");
                    }
                }
                // A -map that matches no stream fails the run, as the command-line editor does.
                if (video == null || audio == null) {
                    Log.e("BoxVideoEditor", "a mapped stream is missing");
                    return 1;
                }
            }
            // This can only happen without -map, when no input has either track.
            if (video == null && audio == null) {
                return 1;
            }

            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoTrack = -1;
            int audioTrack = -1;
            if (video != null) {
                // openTrack selected exactly one track, so the sample track index is that track.
                MediaFormat format = video.getTrackFormat(video.getSampleTrackIndex());
                if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                    // The orientation hint and all tracks must be set before muxer.start().
                    muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                }
                videoTrack = muxer.addTrack(format);
            }
            if (audio != null) {
                audioTrack = muxer.addTrack(audio.getTrackFormat(audio.getSampleTrackIndex()));
            }
            muxer.start();
            if (video != null) {
                // The whole video track is written, then the whole audio track. Samples are not
                // interleaved.
                copySamples(video, muxer, videoTrack, 0, limitUs);
            }
            if (audio != null) {
                copySamples(audio, muxer, audioTrack, 0, limitUs);
            }
            muxer.stop();
            return 0;
        } catch (Exception e) {
            Log.e("BoxVideoEditor", "stream copy to " + outPath + " failed: " + e);
            return 1;
        } finally {
            if (video != null) {
                video.release();
            }
            if (audio != null) {
                audio.release();
            }
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /**
     * Joins audio files of one format in the given order. Raw streams (.mp3, .aac) are joined byte by
     * byte; container files are stream-copied into one MP4 audio track, each file's samples shifted
     * to follow the one before.
     *
     * @return 0 on success, non-zero on failure
     */
    public int concatAudio(String[] inputs, String dstPath) {
        if (inputs == null || inputs.length == 0 || dstPath == null) {
            return 1;
        }
        String lower = dstPath.toLowerCase(Locale.US);
        // Raw streams have no container, so the files are appended byte by byte.
        if (lower.endsWith(".mp3") || lower.endsWith(".aac")) {
            try (FileOutputStream out = new FileOutputStream(dstPath)) {
                for (String input : inputs) {
                    try (FileInputStream in = new FileInputStream(input)) {
                        GlUtils.copyStream(in, 0, -1, out);
                    }
                }
                return 0;
            } catch (Exception e) {
                Log.e("BoxVideoEditor", "audio join to " + dstPath + " failed: " + e);
                // A failure part-way leaves a partly written file at dstPath.
                return 1;
            }
        }

        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int track = -1;
            long offsetUs = 0;
            for (String input : inputs) {
                MediaExtractor audio = openTrack(input, "audio/");
                if (audio == null) {
                    // Any input without an audio track fails the whole join. The muxer is still
                    // released in finally.
                    return 1;
                }
                try {
                    // The track and the start of the muxer come from the first file's format.
                    // Later files are written into that same track.
                    if (track < 0) {
                        track = muxer.addTrack(audio.getTrackFormat(audio.getSampleTrackIndex()));
                        muxer.start();
                    }
                    // Offsets accumulate: after a 3 s file, the next one's samples start at
                    // 3,000,000 µs.
                    offsetUs = copySamples(audio, muxer, track, offsetUs, Long.MAX_VALUE);
                } finally {
                    audio.release();
                }
            }
            muxer.stop();
            return 0;
        } catch (Exception e) {
            Log.e("BoxVideoEditor", "audio join to " + dstPath + " failed: " + e);
            return 1;
        } finally {
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /** An extractor on the first track of that kind ("video/" or "audio/"), selected; null if none. */
    private static MediaExtractor openTrack(String path, String mimePrefix) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        // When no track matches, the extractor is released here and null is returned.
        extractor.setDataSource(path);
        if (MediaProbe.selectTrack(extractor, mimePrefix) != null) {
            return extractor;
        }
        extractor.release();
        return null;
    }

    /**
     * Writes the selected track's samples before limitUs, shifted by offsetUs.
     *
     * @return where a following file's samples start: offsetUs plus the track's duration
     */
    private static long copySamples(MediaExtractor extractor, MediaMuxer muxer, int track, long offsetUs,
                                    long limitUs) {
        MediaFormat format = extractor.getTrackFormat(extractor.getSampleTrackIndex());
        // The buffer is the track's largest sample size when given, else 1 MiB (1,048,576 bytes).
        ByteBuffer buffer = ByteBuffer.allocate(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long lastUs = 0;
        long stepUs = 0;
        while (true) {
            buffer.clear();
            int size = extractor.readSampleData(buffer, 0);
            long timeUs = extractor.getSampleTime();
            // The copy ends at the end of the track or at the first sample at or after limitUs.
            if (size < 0 || timeUs >= limitUs) {
                break;
            }
            // The extractor's sync flag becomes the codec key-frame flag so the muxer marks sync
            // samples.
            int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            // Position and limit are set to exactly the sample's bytes before the muxer reads the
            // buffer.
            buffer.position(0);
            buffer.limit(size);
            info.set(0, size, offsetUs + timeUs, flags);
            muxer.writeSampleData(track, buffer, info);
            // stepUs is the gap between the last two samples. It stands in for the last sample's
            // length when the format has no duration.
            stepUs = timeUs - lastUs;
            lastUs = timeUs;
            extractor.advance();
        }
        if (format.containsKey(MediaFormat.KEY_DURATION)) {
            // This is the track's whole duration, even when limitUs cut the copy short.
            return offsetUs + format.getLong(MediaFormat.KEY_DURATION);
        }
        // With the last sample at 1,000,000 µs and samples 20,000 µs apart, this gives offsetUs +
        // 1,020,000.
        return offsetUs + lastUs + stepUs;
    }
}
