// Stand-in for the Nokia phone API (com.nokia.mid.sound), which no registry serves. The speaker is
// the device's, so nothing is heard: play and stop only change the state (0 playing, 1 stopped)
// and tell the listener, as the phone does.
package com.nokia.mid.sound;

public class Sound {
    private SoundListener listener;
    private int state = 1;

    /**
     * The data and type are ignored here, whereas the phone's Sound prepares playback from them.
     */
    public Sound(byte[] data, int type) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        System.out.println("Sound ---- play");
        setState(0);
    }

    public void stop() {
        System.out.println("Sound ---- stop");
        setState(1);
    }

    private void setState(int state) {
        this.state = state;
        if (listener != null)
            listener.soundStateChanged(this, state);
    }
}
