// Stand-in for the vendor VAD library's Config (com.obmetor.rsvad), which no registry serves: the tuning fields the SDK sets.
package com.obmetor.rsvad;

public class Config {
    public float speech_noise_thres;
    public int min_speech_length;
    public int silence_detected_length;
    public int rule1_min_trailing_silence;
    public int rule2_min_trailing_silence;
    public int rule3_min_trailing_silence;
    public int rule4_min_trailing_silence;
    public int rule5_min_trailing_silence;
    public int rule6_min_trailing_silence;
}
