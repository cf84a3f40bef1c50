/**
 * View lifecycle, score and state contract; the state and mode bytes are opaque here.
 */
public interface GameView {
    void draw();

    void confirmSkip();

    void update();

    void prepareRound(boolean reset, boolean opponentPicks);

    void setState(byte state);

    void pauseRound();

    void resumeRound();

    boolean acceptsInput();

    byte getPreviousState();

    byte getState();

    int getOpponentScore();

    int getPlayerScore();

    void release();
}
