/*
 * Sprite keeps an array of frames and steps through it on the track that setTrack sets. update
 * turns elapsed milliseconds into whole 100 ms steps and keeps the remainder in time. At either
 * end a looping track wraps; a non-looping one clamps to the end frame and sets done. draw shows
 * the current frame anchored bottom centre, or a grey box of the same size when state is 3. Every
 * size comes from frame 0, so all frames are taken to share it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames played on a track, drawn centred on x with the bottom edge at y. State 3 draws it greyed
 * out.
 */
public final class Sprite {

    private static final int FRAME_MS = 100;
    private final Image[] frames;
    private int frame;
    private int step;
    private boolean loop;
    private boolean done;
    private int time;
    private int state;

    /**
     * loop: whether the track wraps around until setTrack says otherwise.
     */
    public Sprite(Image[] frames, boolean loop) {
        this.frames = frames;
        this.loop = loop;
    }

    public Sprite(Image image, boolean loop) {
        this(new Image[] {image}, loop);
    }

    /**
     * Starts at frame first and moves step frames every 100 ms.
     */
    public void setTrack(int first, int step, boolean loop) {
        this.frame = first;
        this.step = step;
        this.loop = loop;
        this.done = false;
        this.time = 0;
    }

    public void update(int dt) {
        int n = this.frames.length;
        // The remainder carries over: 30 ms in time plus a dt of 250 gives two steps and leaves
        // 80. Once done is set, no more steps are taken, though time still adds up.
        for (this.time += dt; this.time >= Sprite.FRAME_MS && !this.done; this.time -= Sprite.FRAME_MS) {
            this.frame += this.step;
            if (this.frame < 0 || this.frame >= n) {
                if (this.loop) {
                    // Works for steps below zero too: with 4 frames, frame -1 becomes (-1 % 4 + 4)
                    // % 4 = 3, and frame 5 becomes 1.
                    this.frame = (this.frame % n + n) % n;
                } else {
                    // Clamping keeps draw from indexing outside the array after the last step.
                    this.frame = this.frame < 0 ? 0 : n - 1;
                    this.done = true;
                }
            }
        }
    }

    public boolean isDone() {
        return this.done;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void draw(Graphics g, int x, int y) {
        if (this.state == 3) {
            int w = this.getWidth();
            int h = this.getHeight();
            g.setColor(0x606060);
            g.fillRect(x - w / 2, y - h, w, h);
            g.setColor(0x909090);
            g.drawRect(x - w / 2, y - h, w - 1, h - 1);
        } else {
            g.drawImage(this.frames[this.frame], x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Half the width.
     */
    public int getSpan() {
        return this.getWidth() / 2;
    }

    public int getWidth() {
        return this.frames[0].getWidth();
    }

    public int getHeight() {
        return this.frames[0].getHeight();
    }
}
