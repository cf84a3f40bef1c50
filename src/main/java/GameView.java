/**
 * View lifecycle, size and state contract; the state and mode bytes are opaque here.
 */
public interface GameView {
    void pause();

    void reset();

    void resume();

    void setFlags(boolean flag, boolean flag1);

    void setState(byte b);

    void start();

    void stop();

    boolean isActive2();

    byte getMode();

    byte getState();

    int getHeight();

    int getWidth();

    void refresh();
}
