package com.lansosdk.box;

public class AudioMix {

    /**
     * native 音频采样混合.
     */
    public static native int audioSampleMix(int channels, byte[] src_buffers, byte[] dst_buffer, float Q_quant_src,
                                            float Q_quant_dst, byte[] out_buffer);

    /**
     * native 调整采样音量.
     */
    public static native int adjustSampleVolume(int channels, byte[] buffers, float Q_quant, byte[] out_buffer);

    /**
     * 按双声道混合两路采样, 第二个音量系数固定为1.0.
     * 
     * @param buffer1
     * @param buffer2
     * @param mix2Q
     * @param out_buffer
     */
    public static int mixSamples(byte[] buffer1, byte[] buffer2, float mix2Q, byte[] out_buffer) {
        // Always stereo; only the first buffer's level can be set, the second stays at 1.0.
        return audioSampleMix(2, buffer1, buffer2, mix2Q, 1.0f, out_buffer);
    }

}
