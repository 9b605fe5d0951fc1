/*
 * Plays a bundled alert sound through the Java Sound API, loading the WAV resource and opening a
 * new Clip on every playSound call. Any failure while loading or starting playback is rethrown as
 * an unchecked exception.
 */
package com.jaltarex.agent.helper;

import java.net.URL;
import java.util.Objects;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

public class SoundHelper {

    private static final SoundHelper INSTANCE = new SoundHelper();

    private SoundHelper() {
    }

    public static SoundHelper getInstance() {
        return INSTANCE;
    }

    public void playSound() {
        try {
            URL url = Objects.requireNonNull(this.getClass().getResource("/com/jaltarex/agent/sounds/ui-alert.wav"));
            AudioInputStream audioIn = AudioSystem.getAudioInputStream(url);
            Clip clip = AudioSystem.getClip();
            clip.open(audioIn);
            // After open, the clip holds the loaded audio, so the stream can be closed.
            audioIn.close();
            // release the audio line once the sound has played
            clip.addLineListener(event -> {
                if (event.getType() == LineEvent.Type.STOP) {
                    clip.close();
                }
            });
            // The STOP listener is registered before this call, so the clip is closed when
            // playback ends.
            clip.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
