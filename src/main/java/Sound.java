import javax.microedition.media.Manager;

/**
 * A short tone through MMAPI. A phone or machine without audio plays nothing and the game goes on.
 */
public final class Sound {

    public static final Sound music = new Sound(76, 120);

    private final int note;
    private final int duration;

    private Sound(int note, int duration) {
        this.note = note;
        this.duration = duration;
    }

    public void play() {
        try {
            // playTone takes a MIDI note number, a length in ms and a volume from 0 to 100.
            Manager.playTone(this.note, this.duration, 60);
        } catch (Throwable e) {
            // No audio: the dialog still shows.
        }
    }
}
