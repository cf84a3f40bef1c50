import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Lifecycle, ChangeListener {

    // Round indices per layout: the first three start an equation round, the last one is the final round.
    public static final byte[][] stops = {{1, 3, 5, 6}, {2, 5, 8, 9}, {4, 9, 13, 14}};

    public Countdown app;
    public GameCanvasScreen ctx;
    private byte state;                  // sub-mode: 0 Countdown1, 1 Equation, 2 Countdown2
    private GameView mode;               // active sub-mode screen
    public RandomSource random;
    public WordSearchSolver wordSolver;
    public PlayerProfile playerProfile;          // this side's profile
    public PlayerProfile opponentProfile;  // the other side's profile
    public AnimatedSprite hintSprite;
    public AnimatedSprite iconSprite;
    public int score1;
    public int score2;
    public int round;
    public int level;
    public RoundController opponentAi;
    private Image background;            // pre-rendered background tile strip
    private TimedMenu dialog;
    private int dialogX;
    private int dialogY;
    private ItemList buttonPanel;
    private TextLabel resumeButton;
    private TextLabel skipButton;
    private TextLabel endMatchButton;
    private ChoiceText soundChoice;
    public boolean fullMatch;
    public boolean careerMatch;
    private boolean endMatchConfirmOpen;            // quit confirmation dialog is showing
    private Image tokenImage;
    private AnimatedSprite timerSprite;
    private AnimatedSprite timerBarSprite;
    private boolean quickMode;
    public byte secondsLeft;
    public byte realSecondsLeft;
    public int tickMs;                   // milliseconds per secondsLeft decrement
    public long lastSecondTick;
    public long lastRealSecondTick;
    public long pausedAt;
    public byte savedSeconds;
    public byte savedRealSeconds;
    public int savedTickMs;
    public long savedLastSecond;
    public long savedLastRealSecond;
    public long savedAt;
    public byte difficulty;             // row of stops in use
    public boolean lastResult;
    private boolean warned = false;      // warning sound already scheduled this round
    private int leftCenterX;
    private int leftBgY;
    private int leftScoreX;
    private int leftScoreY;
    private int rightCenterX;
    private int rightBgY;
    private int rightScoreX;
    private int rightScoreY;
    private int boardWidth;
    private int boardHeight;
    private int scoreWidth;
    private int headerHeight;
    private int labelWidth;
    private String score1Text = null;
    private int shownScore1 = 0;
    private String score2Text = null;
    private int shownScore2 = 0;

    private static final byte STATE_COUNTDOWN1 = 0;
    private static final byte STATE_EQUATION = 1;
    private static final byte STATE_COUNTDOWN2 = 2;
    private static final byte STATE_FULL_MATCH = 3;
    private static final byte STATE_CAREER = 4;

    public GameScreen(Countdown app, GameCanvasScreen screen) {
        this.app = app;
        this.ctx = screen;
        screen.setOverlay(this, true);
        screen.setMode((byte) 1, 10);

        screen.menuTop = screen.height - screen.renderer.textStyle.getLineHeight(-1);

        resetRound();

        state = -1;
        opponentAi = new RoundController(this);
        random = new RandomSource();
        dialog = new TimedMenu(screen);

        buildBackground();
        buttonPanel = new ItemList(screen, (screen.width >> 3), 25, screen.width - (screen.width >> 2),
                screen.menuTop - 50, true, (byte) 4, (byte) 4);
        resumeButton = new TextLabel(screen, buttonPanel.width, 8, (byte) -4, (byte) -3);
        buttonPanel.addItem(resumeButton);
        skipButton = new TextLabel(screen, buttonPanel.width, 14, (byte) -4, (byte) -3);
        buttonPanel.addItem(skipButton);
        soundChoice = new ChoiceText(screen, new String[]{"~", "#"}, screen.width - 10, (byte) -4, (byte) -3, true);
        soundChoice.setPrefix(app.textSource.getString(196620) + " ", (byte) -4, (byte) -3);
        buttonPanel.addItem(soundChoice);
        endMatchButton = new TextLabel(screen, buttonPanel.width, 9, (byte) -4, (byte) -3);
        buttonPanel.addItem(endMatchButton);
        buttonPanel.arrangeItems(true);
        buttonPanel.setEnabled(false);
        buttonPanel.setListener(this);
        endMatchConfirmOpen = false;

        tokenImage = screen.host.engine.getImage(21);
        timerSprite = new AnimatedSprite(screen, 29);
        timerBarSprite = new AnimatedSprite(screen, 30);
        hintSprite = new AnimatedSprite(screen, 26);
        iconSprite = new AnimatedSprite(screen, 27);
        warned = false;
        screen.soundPlayer.ensurePrepared(23);

        scoreWidth = screen.renderer.textStyle.stringWidth(-5, "000");
    }

    private void buildBackground() {
        Image tile = ctx.host.engine.getImage(17);
        background = SpriteLoader.createImage(ctx.width, ctx.height);
        Graphics g = background.getGraphics();
        for (int y = 0; y < ctx.menuTop; y++)
            g.drawImage(tile, ctx.width >> 1, y, Graphics.HCENTER | Graphics.TOP);
    }

    // Shows a text message and, if resultCode >= 0, a list of choices below it.
    public final void showMessage(int textId, int choicesId, int timeout, AnimatedSprite sprite) {
        showDialog(ctx.host.textSource.wrapId(textId, (byte) -2, 0, (ctx.width >> 1) + (ctx.width >> 2)),
                   choicesId >= 0 ? ctx.host.textSource.wrapId(choicesId, (byte) -2, 0, ctx.width >> 2) : null,
                   timeout, sprite);
    }

    public final void showDialog(String[] text, String[] choices, int timeout, AnimatedSprite animSprite) {
        GameCanvasScreen.log(("SB: " + text[0]));
        dialog.reset();
        dialog.open(text, (byte) -2, 5, timeout);
        if (choices != null) {
            dialog.openSubmenu(choices, (byte) -2, animSprite);
        }
        dialogX = ctx.width >> 1;
        dialogY = ctx.height >> 1;
        dialog.createScrollbar(6, -1);
        GameCanvasScreen.log("SB - end");
    }

    public final void setDialogPosition(int x, int y) {
        dialogX = x;
        dialogY = y;
    }

    public final int getDialogHeight() {
        return dialog.getHeight();
    }

    public final boolean isDialogExpired() {
        return dialog.isSettled() && dialog.isExpired();
    }

    public final void closeDialog() {
        if (dialog != null) {
            dialog.reset();
        }
    }

    // Tears down the current sub-mode and builds the requested one.
    // 3 continues the match with a fresh round, 4 resumes a saved match.
    public final void setState(int request) {
        state = (byte) request;
        closeDialog();
        if (mode != null) {
            mode.release();
            mode = null;
            try {
                System.gc();
                System.gc();
                Thread.yield();
            } catch (Exception ignore) {}
        }
        difficulty = app.difficulty;
        soundChoice.setSelectedIndex(app.isMusicOn ? 0 : 1);
        if (state == STATE_FULL_MATCH) {
            state = STATE_COUNTDOWN1;
            int savedLevel = level;
            resetRound();
            level = savedLevel;
            fullMatch = true;
        } else if (state == STATE_CAREER) {
            resetRound();
            round = playerProfile.phase;
            level = playerProfile.stage;
            difficulty = (byte) playerProfile.careerDifficulty;
            if (round > 0) {
                score1 = playerProfile.getCurrentValue();
                score2 = playerProfile.getTargetScore(app);
            }
            if (round == stops[difficulty][0] || round == stops[difficulty][1] || round == stops[difficulty][2]) {
                state = STATE_EQUATION;
            } else if (round == stops[difficulty][3]) {
                state = STATE_COUNTDOWN2;
            } else {
                state = STATE_COUNTDOWN1;
            }
            fullMatch = true;
            careerMatch = true;
        }
        switch (state) {
            case STATE_COUNTDOWN1:
                mode = new CountdownGame(this, ctx, false, true, (round % 2) != 0);
                opponentAi.unlock();
                opponentAi.updateLevel(opponentProfile.speed, difficulty);
                break;
            case STATE_EQUATION:
                mode = new EquationGame(this, ctx, (round % 2) != 0);
                opponentAi.unlock();
                opponentAi.updateLevel(opponentProfile.accuracy, difficulty);
                break;
            case STATE_COUNTDOWN2:
                mode = new CountdownGame(this, ctx, true, true, (round % 2) != 0);
                opponentAi.unlock();
                opponentAi.updateLevel(opponentProfile.power, difficulty);
                break;
            default:
                break;
        }
        boardWidth = playerProfile.getSprite().frameWidth;
        boardHeight = playerProfile.getSprite().frameHeight;
    }

    // Per-tick logic: round timer and its sounds, pause menu and quit dialog, then the sub-mode.
    private void updateGame() {
        if (pausedAt < 0L && realSecondsLeft >= 0 && secondsLeft >= 0) {
            if (System.currentTimeMillis() - lastRealSecondTick >= 1000L) {
                realSecondsLeft--;
                lastRealSecondTick += 1000L;
            }
            if (System.currentTimeMillis() - lastSecondTick >= tickMs) {
                secondsLeft--;
                lastSecondTick += tickMs;
            }
            if (app.isMusicOn) {
                if (realSecondsLeft <= 6 && (quickMode || realSecondsLeft <= 0)) {
                    if (realSecondsLeft <= 0) {
                        ctx.soundPlayer.stop(23);
                        ctx.soundPlayer.stop(65560);
                    } else if (!warned && !ctx.soundPlayer.isPlaying(23)) {
                        ctx.soundPlayer.play(23);
                        ctx.soundPlayer.stop(65560);
                        ctx.soundPlayer.setVolume(23, 50);
                        warned = true;
                    }
                } else if (!ctx.soundPlayer.isPlaying(65560)) {
                    ctx.soundPlayer.playSound(65560, -1, 0, false);
                    ctx.soundPlayer.setVolume(65560, 25);
                }
            }
        }
        if (endMatchConfirmOpen) {
            if (ctx.consumeKey('\u1000', true)) {
                mode.setState(careerMatch ? (byte) 22 : (byte) 21);
                if (fullMatch) {
                    if (careerMatch) {
                        playerProfile.phase = round;
                        playerProfile.stage = level;
                        playerProfile.recordStageScores(score1, score2, app, false);
                    } else {
                        lastResult = playerProfile.recordDuration(level, score1);
                        playerProfile.recordPhaseD(score1 > score2);
                        opponentProfile.recordPhaseD(score1 <= score2);
                    }
                } else if (state == STATE_COUNTDOWN1) {
                    lastResult = playerProfile.recordScore(round, score1);
                } else if (state == STATE_COUNTDOWN2) {
                    lastResult = playerProfile.recordLevel(round);
                    playerProfile.setMinimum(((CountdownGame) mode).answerTime);
                } else {
                    lastResult = playerProfile.recordHits(round, score1);
                }
                endMatchConfirmOpen = false;
            } else if (ctx.consumeKey('\u2000', true)) {
                buttonPanel.setEnabled(false);
                endMatchConfirmOpen = false;
                closeDialog();
                mode.resumeRound();
            }
        } else if (buttonPanel.enabled) {
            buttonPanel.update();
            if (ctx.consumeKey('\u2000', true)) {
                buttonPanel.setEnabled(false);
                mode.resumeRound();
            }
        } else if (mode.acceptsInput() && ctx.consumeKey('\u1000', true)) {
            openMenu();
        }
        if (!buttonPanel.enabled && !endMatchConfirmOpen) {
            mode.update();
            byte modeState = mode.getState();
            switch (state) {
                case STATE_COUNTDOWN1:
                    switch (modeState) {
                        case 1:
                            if (!((CountdownGame) mode).drawRefused) {
                                if (ctx.consumeKey('\b', false)) {
                                    ((CountdownGame) mode).consonantTurn = false;
                                } else if (ctx.consumeKey(' ', false)) {
                                    ((CountdownGame) mode).consonantTurn = true;
                                } else if (ctx.consumeKey('\u0010', false) || ctx.consumeKey('\u2000', false)) {
                                    ((CountdownGame) mode).dealLetter();
                                }
                            }
                            break;
                        case 20:
                            score1 += mode.getPlayerScore();
                            score2 += mode.getOpponentScore();
                            playerProfile.recordPhaseA(mode.getPlayerScore() > mode.getOpponentScore());
                            if (fullMatch) {
                                round++;
                                if (round != stops[difficulty][0] && round != stops[difficulty][1]
                                        && round != stops[difficulty][2]) {
                                    mode.prepareRound(false, (round % 2) != 0);
                                } else {
                                    setState(STATE_EQUATION);
                                }
                                if (careerMatch) {
                                    playerProfile.phase = round;
                                    playerProfile.stage = level;
                                    playerProfile.recordStageScores(score1, score2, app, false);
                                    app.saveProfiles();
                                }
                                break;
                            }
                            if (mode.getPlayerScore() <= 0) {
                                mode.setState((byte) 21);
                                lastResult = playerProfile.recordScore(round, score1);
                                break;
                            }
                            round++;
                            mode.prepareRound(false, (round % 2) != 0);
                            break;
                        case 22:
                            if (careerMatch) {
                                app.advanceState(2);
                            } else {
                                app.advanceState(lastResult ? 35 : score1 == 0 ? 45 : 36);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_EQUATION:
                    switch (modeState) {
                        case 2:
                            if (ctx.consumeKey('\b', false)) {
                                ((EquationGame) mode).moveCursor(-1, 0);
                            } else if (ctx.consumeKey(' ', false)) {
                                ((EquationGame) mode).moveCursor(1, 0);
                            } else if (ctx.consumeKey('\u0002', false)) {
                                ((EquationGame) mode).moveCursor(0, -1);
                            } else if (ctx.consumeKey('\u0080', false)) {
                                ((EquationGame) mode).moveCursor(0, 1);
                            } else if (ctx.consumeKey('\u0010', false)) {
                                ((EquationGame) mode).moveToNextCell();
                            }
                            break;
                        case 20:
                            score1 += mode.getPlayerScore();
                            score2 += mode.getOpponentScore();
                            playerProfile.recordPhaseB(mode.getPlayerScore() > mode.getOpponentScore());
                            if (fullMatch) {
                                round++;
                                if (round == stops[difficulty][3]) {
                                    setState(STATE_COUNTDOWN2);
                                } else {
                                    setState(STATE_COUNTDOWN1);
                                }
                                if (careerMatch) {
                                    playerProfile.phase = round;
                                    playerProfile.stage = level;
                                    playerProfile.recordStageScores(score1, score2, app, false);
                                    app.saveProfiles();
                                }
                                break;
                            }
                            if (mode.getPlayerScore() <= 0) {
                                mode.setState((byte) 21);
                                lastResult = playerProfile.recordHits(round, score1);
                                break;
                            }
                            round++;
                            mode.prepareRound(false, (round % 2) != 0);
                            break;
                        case 22:
                            if (careerMatch) {
                                app.advanceState(2);
                            } else {
                                app.advanceState(lastResult ? 35 : score1 == 0 ? 45 : 36);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_COUNTDOWN2:
                    switch (modeState) {
                        case 20:
                            score1 += mode.getPlayerScore();
                            score2 += mode.getOpponentScore();
                            playerProfile.recordPhaseC(mode.getPlayerScore() > mode.getOpponentScore());
                            playerProfile.setMinimum(((CountdownGame) mode).answerTime);
                            if (fullMatch) {
                                // A tie replays the final round.
                                if (score1 == score2) {
                                    mode.prepareRound(true, (round % 2) != 0);
                                    return;
                                }
                                if (careerMatch) {
                                    playerProfile.recordStageScores(score1, score2, app, true);
                                    if (score1 > score2) {
                                        level++;
                                    }
                                    round = 0;
                                    playerProfile.phase = round;
                                    playerProfile.stage = level;
                                    app.saveProfiles();
                                    if (score1 > score2) {
                                        app.advanceState(level == 8 ? 23 : 20);
                                    } else {
                                        app.advanceState(score1 == 0 ? 44 : 21);
                                    }
                                    return;
                                }
                                if (score1 > score2) {
                                    playerProfile.recordPhaseD(true);
                                    opponentProfile.recordPhaseD(false);
                                    level++;
                                    setState(STATE_FULL_MATCH);
                                    return;
                                }
                                mode.setState((byte) 21);
                                lastResult = playerProfile.recordDuration(level, score1);
                                playerProfile.recordPhaseD(score1 > score2);
                                opponentProfile.recordPhaseD(score1 <= score2);
                                return;
                            }
                            if (mode.getPlayerScore() <= 0) {
                                mode.setState((byte) 21);
                                lastResult = playerProfile.recordLevel(round);
                                return;
                            }
                            round++;
                            mode.prepareRound(true, (round % 2) != 0);
                            return;
                        case 22:
                            if (careerMatch) {
                                app.advanceState(2);
                            } else {
                                app.advanceState(lastResult ? 35 : score1 == 0 ? 45 : 36);
                            }
                            break;
                        case 32:
                            if (ctx.consumeKey('\u1000', true)) {
                                if (fullMatch && score1 != score2) {
                                    mode.setState((byte) 102);
                                    return;
                                }
                                mode.setState((byte) 20);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void startTimer(int seconds, int totalSeconds, boolean quick) {
        secondsLeft = (byte) seconds;
        realSecondsLeft = (byte) totalSeconds;
        tickMs = ((realSecondsLeft << 16) / (secondsLeft << 8) * 256000) >> 16;
        lastSecondTick = System.currentTimeMillis();
        lastRealSecondTick = System.currentTimeMillis();
        quickMode = quick;
        warned = false;
    }

    public final void pauseTimer() {
        pausedAt = System.currentTimeMillis();
        ctx.soundPlayer.stop(65560);
        ctx.soundPlayer.stop(23);
    }

    public final void resumeTimer() {
        lastSecondTick += (System.currentTimeMillis() - pausedAt);
        lastRealSecondTick += (System.currentTimeMillis() - pausedAt);
        pausedAt = -1L;
    }

    public final void setSecondsLeft(int seconds) {
        secondsLeft = (byte) seconds;
    }

    public final int getTimeLeft() {
        if (secondsLeft > 0) return secondsLeft;
        return lastSecondTick < 0L ? 0 : -1;
    }

    public final int getBoxWidth() {
        return Painter.imageWidth(tokenImage) << 1;
    }

    public final int getTokenHeight() {
        return Painter.imageHeight(tokenImage);
    }

    // Draws the token with the timer sprites next to it, and optionally a label over it.
    public final void drawTokens(Painter painter, int x, int xAnchor, int y, int yAnchor, boolean showLabel) {
        int tokenX = Painter.alignX(x, xAnchor, getBoxWidth());
        int tokenY = Painter.alignY(y, yAnchor, getTokenHeight());
        painter.drawImageAnchored(tokenImage, tokenX, (byte) 1, tokenY, (byte) 2);
        tokenX += Painter.imageWidth(tokenImage);
        int midY = tokenY + (Painter.imageHeight(tokenImage) >> 1);
        int timerFrame = secondsLeft < 0 ? 0 : secondsLeft >= 15 && secondsLeft <= 30 ? 30 - secondsLeft + 1 : 17;
        timerSprite.drawMappedFrame(tokenX, 1, midY, 16, timerFrame, 0);
        int timerBarFrame = (secondsLeft < 0 || secondsLeft >= 19) ? 0 : (secondsLeft > 0 ? (19 - secondsLeft) : 19);
        timerBarSprite.drawMappedFrame(tokenX, 1, midY, 8, timerBarFrame, 0);
        if (showLabel)
            drawLabel(painter, app.textSource.getString(720910), tokenX, midY, 0);
    }

    private static void drawLabel(Painter g, String text, int x, int y, int yOffset) {
        int w = g.textStyle.stringWidth(-2, text) + 16;
        int h = g.textStyle.getLineHeight(-2);
        h += h >> 1;
        g.drawRoundRect(x, 4, y + yOffset, 4, w, h, w >> 1, h >> 1, 0xFFFFFF, true, 0);
        g.drawRoundRect(x, 4, y + yOffset, 4, w, h, w >> 1, h >> 1, 0x000000, false, 0);
        g.drawText(text, -2, x, (byte) 4, y + yOffset, (byte) 4);
    }

    public final void notifyChange(Widget target, byte op) {
        if (op == 2) return;
        if (target == resumeButton) {
            buttonPanel.setEnabled(false);
            mode.resumeRound();
        } else if (target == skipButton) {
            buttonPanel.setEnabled(false);
            mode.confirmSkip();
        } else if (target == endMatchButton) {
            endMatchConfirmOpen = true;
            showMessage(720915, -1, -1, null);
            buttonPanel.setEnabled(false);
            ctx.updateLabel(4096, 6);
            ctx.updateLabel(8192, 7);
        } else if (target == soundChoice) {
            app.isMusicOn = soundChoice.selectedIndex == 0;
        }
    }

    public final void saveTimer() {
        savedSeconds = secondsLeft;
        savedRealSeconds = realSecondsLeft;
        savedTickMs = tickMs;
        savedLastSecond = lastSecondTick;
        savedLastRealSecond = lastRealSecondTick;
        savedAt = System.currentTimeMillis();
    }

    public final void restoreTimer() {
        secondsLeft = savedSeconds;
        realSecondsLeft = savedRealSeconds;
        tickMs = savedTickMs;
        lastSecondTick = savedLastSecond;
        lastRealSecondTick = savedLastRealSecond;
        lastSecondTick += System.currentTimeMillis() - savedAt;
        lastRealSecondTick += System.currentTimeMillis() - savedAt;
        savedAt = -1L;
        pausedAt = -1L;
    }

    public final void resetTimer() {
        secondsLeft = -1;
        realSecondsLeft = -1;
        tickMs = 0;
        lastSecondTick = -1L;
        lastRealSecondTick = -1L;
        pausedAt = -1L;
        ctx.soundPlayer.stop(65560);
        ctx.soundPlayer.stop(23);
    }

    public final int getPhase() {
        return careerMatch ? STATE_CAREER : fullMatch ? STATE_FULL_MATCH : state;
    }

    public final int getRoundNumber() {
        return fullMatch ? level : round;
    }

    private void resetRound() {
        fullMatch = false;
        careerMatch = false;
        level = 0;
        round = 0;
        score1 = 0;
        score2 = 0;
        closeDialog();
        resetTimer();
    }

    private void openMenu() {
        if (mode.acceptsInput() && !buttonPanel.enabled) {
            buttonPanel.setEnabled(true);
            mode.pauseRound();
            ctx.updateLabel(4096, 0);
            ctx.updateLabel(8192, 3);
        }
    }

    public final void pause() {
        openMenu();
    }

    public final boolean isActive() {
        return true;
    }

    public final void release() {
        if (mode != null) {
            mode.release();
            mode = null;
        }
        random = null;
        wordSolver = null;
        playerProfile = null;
        opponentProfile = null;
        if (hintSprite != null) {
            hintSprite.reset();
            hintSprite = null;
        }
        if (iconSprite != null) {
            iconSprite.reset();
            iconSprite = null;
        }
        opponentAi = null;
        background = null;
        dialog = null;
        if (buttonPanel != null) {
            buttonPanel.release();
            buttonPanel = null;
        }
        resumeButton = null;
        skipButton = null;
        endMatchButton = null;
        soundChoice = null;
        tokenImage = null;
        if (timerSprite != null) {
            timerSprite.reset();
            timerSprite = null;
        }
        if (timerBarSprite != null) {
            timerBarSprite.reset();
            timerBarSprite = null;
        }
    }

    // Runs one tick and draws the screen: both boards, the round label, the menu and the dialog.
    public final void runFrame() {
        try {
            Painter g = ctx.renderer;
            BitmapFont fontSmall = g.textStyle;
            updateGame();

            g.drawImageAnchored(background, ctx.width >> 1, (byte) 4, ctx.height >> 1, (byte) 4);

            mode.draw();

            // ----- Player board -----
            headerHeight = fontSmall.getLineHeight(-2) + 7;
            labelWidth = fontSmall.stringWidth(-2, playerProfile.name);
            leftCenterX = ((scoreWidth > boardWidth ? scoreWidth : boardWidth) >> 1) + 2;
            leftBgY = headerHeight + 7 + (boardHeight >> 1);

            g.drawText(playerProfile.name, -2, leftCenterX + 1, (byte) 4, 6, (byte) 8);
            g.drawText(playerProfile.name, -1, leftCenterX, (byte) 4, 5, (byte) 8);
            g.drawRect(leftCenterX, (byte) 4, leftBgY, (byte) 4, boardWidth, boardHeight,
                    0x8962B3, true, 0);
            g.drawRect(leftCenterX, (byte) 4, leftBgY, (byte) 4, boardWidth + 2,
                    boardHeight + 2, 0xFE0103, false, 0);
            playerProfile.getSprite().draw(leftCenterX, 4, leftBgY, 4, 0);

            if (fullMatch) {
                g.setPadding(1);
                g.fillColor = 0xFE0103;
                if (mode.getState() == 102) {
                    if (shownScore1 != score1 + mode.getPlayerScore()) {
                        shownScore1 = score1 + mode.getPlayerScore();
                        score1Text = null;
                    }
                } else if (shownScore1 != score1) {
                    shownScore1 = score1;
                    score1Text = null;
                }
                if (score1Text == null) {
                    score1Text = Integer.toString(shownScore1);
                    if (shownScore1 < 10) score1Text = "0" + score1Text;
                    if (shownScore1 < 100) score1Text = "0" + score1Text;
                }
                leftScoreX = leftCenterX;
                leftScoreY = headerHeight + 7 + boardHeight + 1;
                g.drawText(score1Text, -5, leftScoreX, (byte) 4, leftScoreY, (byte) 8);
                g.reset();
            }

            // ----- Opponent board mirrors the player's. -----
            labelWidth = fontSmall.stringWidth(-2, opponentProfile.name);
            rightCenterX = ctx.width - ((scoreWidth > boardWidth ? scoreWidth : boardWidth) >> 1) - 2;
            rightBgY = headerHeight + 7 + (boardHeight >> 1);

            g.drawText(opponentProfile.name, -2, rightCenterX + 1, (byte) 4, 6, (byte) 8);
            g.drawText(opponentProfile.name, -1, rightCenterX, (byte) 4, 5, (byte) 8);
            g.drawRect(rightCenterX, (byte) 4, rightBgY, (byte) 4, boardWidth, boardHeight,
                    0x8962B3, true, 0);
            g.drawRect(rightCenterX, (byte) 4, rightBgY, (byte) 4, boardWidth + 2,
                    boardHeight + 2, 0xFE0103, false, 0);
            opponentProfile.getSprite().draw(rightCenterX, 4, rightBgY, 4, 0);

            if (fullMatch) {
                g.setPadding(1);
                g.fillColor = 0xFE0103;
                if (mode.getState() == 102) {
                    if (shownScore2 != score2 + mode.getOpponentScore()) {
                        shownScore2 = score2 + mode.getOpponentScore();
                        score2Text = null;
                    }
                } else if (shownScore2 != score2) {
                    shownScore2 = score2;
                    score2Text = null;
                }
                if (score2Text == null) {
                    score2Text = Integer.toString(shownScore2);
                    if (shownScore2 < 10) score2Text = "0" + score2Text;
                    if (shownScore2 < 100) score2Text = "0" + score2Text;
                }
                rightScoreX = rightCenterX;
                rightScoreY = headerHeight + 7 + boardHeight + 1;
                g.drawText(score2Text, -5, rightScoreX, (byte) 4, rightScoreY, (byte) 8);
                g.reset();
            }

            // ----- Center round label -----
            String stateLabel = fullMatch
                    ? ctx.host.textSource.getString(720908) + " " + Integer.toString(level + 1)
                    : ctx.host.textSource.getString(720909) + " " + Integer.toString(round);
            if (playerProfile.stage >= 8 && careerMatch) {
                stateLabel = ctx.host.textSource.getString(720912) + " " + stateLabel;
            }
            labelWidth = fontSmall.stringWidth(-1, stateLabel);
            headerHeight = fontSmall.getLineHeight(-1);
            int labelY = getTokenHeight() + 8;
            // In the equation round the label moves to the bottom in some sub-mode states.
            if (state == STATE_EQUATION) {
                byte s = mode.getState();
                labelY = (s == 0 || s == 1 || s == 2 || s == 3 || s == 23 || s == 24
                    || s == 101 || s == 4 || s == 26 || (s == 100 && mode.getPreviousState() == 2))
                    ? ctx.menuTop - fontSmall.getLineHeight(-3) - 9
                    : fontSmall.getLineHeight(-5) + fontSmall.getLineHeight(-3) + 30;
            }
            g.drawRect(ctx.width >> 1, (byte) 4, labelY - 6, (byte) 8,
                    labelWidth + 12, headerHeight + 12, 0xC8B9B4, true, 0);
            g.drawRect(ctx.width >> 1, (byte) 4, labelY - 4, (byte) 8,
                    labelWidth + 8, headerHeight + 8, 0x0202EE, true, 0);
            g.drawRect(ctx.width >> 1, (byte) 4, labelY - 2, (byte) 8,
                    labelWidth + 4, headerHeight + 4, 0xFDDEB0, true, 0);
            g.drawText(stateLabel, -2, ctx.width >> 1, (byte) 4, labelY, (byte) 8);

            // Round counter under the open menu.
            if (buttonPanel.enabled && fullMatch) {
                g.setPadding(2);
                g.fillColor = 0xFDDEB0;
                String roundLabel = ctx.host.textSource.getString(720907)
                        + " " + Integer.toString(round + 1) + "/" + Integer.toString(stops[difficulty][3] + 1);

                g.drawRect(ctx.width >> 1, (byte) 4, ctx.menuTop,
                        (byte) 16, fontSmall.stringWidth(-2, roundLabel) + 12, headerHeight + 12,
                        0xC8B9B4, true, 0);
                g.drawRect(ctx.width >> 1, (byte) 4, ctx.menuTop - 2,
                        (byte) 16, fontSmall.stringWidth(-2, roundLabel) + 8, headerHeight + 8,
                        0x0202EE, true, 0);
                g.drawText(roundLabel, -2, ctx.width >> 1, (byte) 4, ctx.menuTop - 4,
                        (byte) 16);
                g.reset();
            }

            // ----- Dialog -----
            dialog.draw(dialogX, (byte) 4, dialogY, (byte) 4);

            if (buttonPanel.enabled) {
                buttonPanel.drawOutline(0x555555, true);
                buttonPanel.drawOutline(0xFFFFFF, false);
                buttonPanel.paint();
            }
        } catch (Exception ignore) {
        }
    }
}
