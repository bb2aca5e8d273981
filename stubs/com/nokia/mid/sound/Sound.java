package com.nokia.mid.sound;

/**
 * Stand-in for the phone's sound device (Nokia UI API), which no registry serves. It keeps the
 * state and gain the game sets and plays nothing.
 */
public class Sound {
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;
  public static final int FORMAT_TONE = 1;
  public static final int FORMAT_WAV = 2;

  private int state = SOUND_STOPPED;
  private int gain;

  public Sound(byte[] data, int type) {
    init(data, type);
  }

  public void init(byte[] data, int type) {
    state = SOUND_STOPPED;
  }

  public void play(int loops) {
    state = SOUND_PLAYING;
  }

  public void stop() {
    state = SOUND_STOPPED;
  }

  public int getState() {
    return state;
  }

  public void setGain(int gain) {
    this.gain = gain;
  }
}
