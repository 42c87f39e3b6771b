/*
 * Converts between raw 16-bit mono PCM at 8000 Hz and AMR-NB data using the platform MediaCodec,
 * with one codec for each direction. Each codec is built lazily on first use, started, and kept in
 * a static field, so every later encode or decode call reuses the same running codec. A call hands
 * its whole input to the codec as a single input buffer. It then polls for output with a 30 ms
 * timeout and copies bytes until an expected size is reached or the codec has nothing more to
 * give. A codec that cannot be created yields an empty array, as does any exception in encode.
 */
package com.example.opencore_amr;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;

import io.flutter.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class AmrCodec {

    // 12.2kbps
    static int BIT_RATE = 12200;
    static int CHANNEL_COUNT = 1;
    /**
     * Mono 16-bit samples at this rate make 20 ms of audio 160 samples, which is the 320 bytes
     * that encode treats as one frame.
     */
    static int SAMPLE_RATE = 8000;

    /**
     * Set only by getEncoder and never cleared here, so one started encoder serves every encode
     * call.
     */
    static MediaCodec encoder;
    static MediaCodec decoder;

    /**
     * Returns null only when the codec cannot be created; the field is set only after configure
     * and start have returned.
     */
    private static MediaCodec getEncoder() {
        if (encoder == null) {
            MediaCodec codec;
            try {
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            MediaFormat mediaFormat = new MediaFormat();
            mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AMR_NB);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNEL_COUNT);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            // Declares 16-bit PCM input, which the 320-byte frame arithmetic in encode depends on.
            mediaFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            // Asks for input buffers of up to 8192 bytes, because encode puts its whole trimmed
            // input into one buffer.
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            encoder = codec;
        }
        return encoder;
    }

    private static MediaCodec getDecoder() {
        if (decoder == null) {
            MediaCodec codec;
            try {
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            MediaFormat mediaFormat = new MediaFormat();
            mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AMR_NB);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNEL_COUNT);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);

            // Flag 0 instead of CONFIGURE_FLAG_ENCODE makes this codec a decoder.
            codec.configure(mediaFormat, null, null, 0);
            codec.start();
            decoder = codec;
        }
        return decoder;

    }

    public static byte[] encode(byte[] data) {
        try {
            MediaCodec encoder = getEncoder();
            if (encoder == null) {
                Log.e("encode()", "getEncoder() == null");
                return new byte[0];
            }

            // 只编码完整的320字节PCM帧
            int dataLength;
            if (data.length % 320 != 0) {
                // Example: 1000 bytes gives 1000 - 40 = 960, which is three whole frames, and the
                // trailing 40 bytes are dropped.
                dataLength = data.length - data.length % 320;
            } else {
                dataLength = data.length;
            }
            // Input shorter than one frame, including empty input, returns without touching the
            // codec.
            if (dataLength == 0) {
                return new byte[0];
            }


            ByteBuffer[] inputBuffers = encoder.getInputBuffers();
            ByteBuffer[] outputBuffers = encoder.getOutputBuffers();

            //获取可用的输入buffer的索引
            int inputIndex = encoder.dequeueInputBuffer(-1);
            if (inputIndex >= 0) {
                //根据索引获取可用的buffer
                ByteBuffer buffer = inputBuffers[inputIndex];
                //buffer重置
                buffer.clear();
                buffer.put(data, 0, dataLength);
                //将数据提交给编码器
                encoder.queueInputBuffer(inputIndex, 0, dataLength, 0, 0);
            }

            // Expects one tenth of the PCM size, because each 320-byte frame becomes 32 bytes at
            // 12.2 kbit/s; 960 bytes of PCM therefore expect 96 bytes.
            byte[] encode = new byte[dataLength / 10];
            int encodeIndex = 0;
            while (true) {
                //获取数据对象结构
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                //获取可用的输出buffer的索引
                int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 30000);
                // Nothing more within 30 ms: the codec gave less than expected, so return what came.
                if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return Arrays.copyOf(encode, encodeIndex);
                }
                // The index is negative here, so nothing is copied on this pass and the refreshed
                // array is used from the next poll on.
                if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = encoder.getOutputBuffers();
                }
                if (outputIndex >= 0) {
                    //根据索引获取可用的buffer
                    ByteBuffer buffer = outputBuffers[outputIndex];
                    int len = buffer.remaining();
                    buffer.get(encode, encodeIndex, len);
                    encodeIndex += len;
                    buffer.clear();

                    // Hands the buffer back to the codec, which otherwise would run out of output
                    // buffers on later calls.
                    encoder.releaseOutputBuffer(outputIndex, false);

                    // The loop ends once the expected byte count has been collected.
                    if (encodeIndex >= encode.length) {
                        break;
                    }
                }
            }

            return encode;
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null".
            Log.e("encode()", String.valueOf(e.getMessage()));
            return new byte[0];
        }
    }

    /**
     * Has no catch, unlike encode, so exceptions from the codec reach the caller.
     */
    public static byte[] decode(byte[] data) {
        MediaCodec decoder = getDecoder();
        if (decoder == null) {
            Log.e("decode()", "getDecoder() == null");
            return new byte[0];
        }

        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        ByteBuffer[] outputBuffers = decoder.getOutputBuffers();

        //获取可用的输入buffer的索引
        int inputIndex = decoder.dequeueInputBuffer(-1);
        if (inputIndex >= 0) {
            //根据索引获取可用的buffer
            ByteBuffer buffer = inputBuffers[inputIndex];
            //buffer重置
            buffer.clear();
            // The input goes in unsplit, so it should hold whole AMR frames and must fit one input
            // buffer.
            buffer.put(data);
            //将数据提交给解码器
            decoder.queueInputBuffer(inputIndex, 0, data.length, 0, 0);
        }

        // Starts at ten times the input to match 12.2 kbit/s frames, where 32 bytes decode to 320
        // bytes of PCM.
        byte[] decode = new byte[data.length * 10];
        int decodeIndex = 0;
        int outputIndex;
        while(true) {
            //获取数据对象结构
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            //获取可用的输出buffer的索引
            outputIndex = decoder.dequeueOutputBuffer(info, 30000);
            // INFO_TRY_AGAIN_LATER ends decoding. Other negative codes just poll again.
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }
            if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = decoder.getOutputBuffers();
            }
            if (outputIndex >= 0) {
                //根据索引获取可用的buffer
                ByteBuffer buffer = outputBuffers[outputIndex];
                int len = buffer.remaining();
                // Lower bit rates give more than ten times their size, at most 320 bytes per input
                // byte (a one-byte no-data frame).
                if (decodeIndex + len > decode.length) {
                    // Grows only once, straight to the 320-fold cap; for example, 10 input bytes
                    // start with 100 bytes of room and grow to 3200.
                    decode = Arrays.copyOf(decode, data.length * 320);
                }
                buffer.get(decode, decodeIndex, len);
                decodeIndex += len;

                decoder.releaseOutputBuffer(outputIndex, false);

                // A full array stops the loop without waiting for the 30 ms timeout.
                if (decodeIndex >= decode.length) {
                    break;
                }
            }
        }
        // Shorter when the input held fewer whole frames than its size suggests.
        return Arrays.copyOf(decode, decodeIndex);
    }

}
