// Stand-in for the phone maker's tone API, which no registry serves: the members TerminatorBoard
// calls, playing nothing. TerminatorBoard only uses it where com.nokia.mid.sound.SoundListener
// exists, which is never here, so the emulator's AlertType sound plays instead.
package com.nokia.mid.sound;

public class Sound {

    public Sound(int frequency, long duration) {
    }

    public void init(int frequency, long duration) {
    }

    public void play(int loop) {
    }
}
