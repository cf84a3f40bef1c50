import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvasScreen
extends GameCanvas
implements Runnable {
    public static int LEFT_SOFTKEY = -6;
    public static int RIGHT_SOFTKEY = -7;
    public MainMidlet host;
    private Lifecycle overlay;
    public Painter renderer;
    public SoundPlayer soundPlayer;
    public TextLayout labelSource;
    public BitmapFont font;
    private Thread loopThread;
    private Thread gameThread;
    private byte running;
    private long frameStart;
    private long frameTime;
    public long tick;
    public int width;
    public int height;
    public int menuTop;
    private boolean paused;
    public boolean started;
    public long startTime;
    private byte mode;
    private int repeatDelay;
    private int[] repeatLimits;
    private boolean compactKeys;
    private boolean keyConsumed;
    private char heldKeys;
    private char pressedKeys;
    private char lastKey;
    private long lastKeyTime;
    private int previousKeypadKey;
    public int keypadKey;
    public int repeatCount;
    private int labelFont;
    public int shadowFont;
    public int barColor;
    private String leftLabel;
    private int leftLabelIndex;
    private int leftX;
    private int leftY;
    private Tween leftBar;
    private int leftPendingIndex;
    private int leftOffset;
    private String rightLabel;
    private int rightLabelIndex;
    private int rightX;
    private int rightY;
    private Tween rightBar;
    private int rightPendingIndex;
    private int rightOffset;
    private String centerLabel;
    private int centerLabelIndex;
    private int centerX;
    private int centerY;
    private Tween centerBar;
    private int centerPendingIndex;
    private int centerOffset;

    public GameCanvasScreen(MainMidlet mainMidlet) {
        super(false);
        // Detect device-specific soft key codes from their key names
        int keyCode = -127;
        while (keyCode < 127) {
            try {
                if (this.getKeyName(keyCode).toUpperCase().indexOf("SOFT") >= 0) {
                    if (this.getKeyName(keyCode).indexOf("1") >= 0) {
                        LEFT_SOFTKEY = keyCode;
                    }
                    if (this.getKeyName(keyCode).indexOf("2") >= 0) {
                        RIGHT_SOFTKEY = keyCode;
                    }
                }
            }
            catch (Exception exception) {}
            ++keyCode;
        }
        this.host = mainMidlet;
        this.overlay = null;
        this.renderer = new Painter(this.host, this);
        this.soundPlayer = new SoundPlayer(this.host.engine);
        this.soundPlayer.loadSounds();
        this.labelSource = null;
        this.font = this.renderer.textStyle;
        this.loopThread = null;
        this.gameThread = null;
        this.running = 0;
        this.frameStart = 0L;
        this.frameTime = 0L;
        this.tick = 0L;
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.menuTop = this.height;
        this.paused = false;
        this.started = false;
        this.startTime = System.currentTimeMillis();
        this.setMode((byte)0, 0);
        this.setRepeatLimits(true, 5);
        this.resetKeyState();
        this.resetLabels();
        this.setSoftKeyPosition(4096, 1, this.height - 1);
        this.setSoftKeyPosition(8192, this.width - 1, this.height - 1);
        this.setSoftKeyPosition(16384, this.width >> 1, this.height - 1);
        this.collectGarbage();
    }

    public final synchronized void startLoop() {
        if (this.loopThread == null) {
            this.loopThread = new Thread(this);
            this.loopThread.start();
        }
        this.paused = false;
    }

    public final void stopSounds() {
        this.soundPlayer.stopAll();
    }

    public final void run() {
        try {
            this.gameThread = Thread.currentThread();
            this.running = 1;
            while (this.running == 1) {
                this.frameStart = System.currentTimeMillis();
                while (!this.started && System.currentTimeMillis() - this.startTime < 2000L) {
                    Thread.yield();
                }
                if (!this.started) {
                    this.started = true;
                    this.width = this.getWidth();
                    this.height = this.getHeight();
                }
                this.updateKeyRepeat();
                this.renderFrame();
                this.frameTime = System.currentTimeMillis() - this.frameStart;
                try {
                    // Keep each frame at least 50 ms long
                    if (50L > this.frameTime) {
                        Thread.sleep(50L - this.frameTime);
                        continue;
                    }
                    Thread.yield();
                }
                catch (Exception exception) {}
            }
        }
        catch (Exception exception) {
        }
        catch (Throwable throwable) {
            try {
                System.gc();
                System.gc();
                Thread.yield();
            }
            catch (Exception exception) {}
        }
        this.running = 0;
    }

    public final void setLabelFont(int fontId) {
        this.labelFont = fontId;
        if (this.font != null) {
            this.menuTop = this.height - this.font.getLineHeight(this.labelFont);
        }
        this.setSoftKeyPosition(4096, 1, this.height - 1);
        this.setSoftKeyPosition(8192, this.width - 1, this.height - 1);
        this.setSoftKeyPosition(16384, this.width >> 1, this.height - 1);
        --this.menuTop;
        this.shadowFont = 0;
    }

    // 4096 = left soft key label, 8192 = right soft key label, anything else = center label
    private void setSoftKeyPosition(int softKey, int x, int y) {
        if (softKey == 4096) {
            this.leftX = x;
            this.leftY = y;
            return;
        }
        if (softKey == 8192) {
            this.rightX = x;
            this.rightY = y;
            return;
        }
        this.centerX = x;
        this.centerY = y;
    }

    public final void updateLabel(int softKey, int textId) {
        Tween tween;
        int startX;
        int startY;
        int endX;
        int endY;
        int duration;
        if (softKey == 4096) {
            int n8;
            if (this.leftBar == null) {
                this.leftBar = new Tween();
            }
            this.leftPendingIndex = textId;
            this.leftOffset = this.font.getLineHeight(this.labelFont);
            if (this.leftPendingIndex == this.leftLabelIndex && this.leftBar.getY() == this.leftY) {
                tween = this.leftBar;
                startX = this.leftX;
                startY = this.leftY;
                endX = this.leftX;
                endY = this.leftY;
                n8 = 1;
            } else {
                if (this.leftLabelIndex < 0 || this.leftPendingIndex == this.leftLabelIndex) {
                    this.leftLabelIndex = this.leftPendingIndex;
                    this.leftLabel = this.labelSource.getString(this.leftLabelIndex);
                    tween = this.leftBar;
                    startX = this.leftX;
                    startY = this.height + this.leftOffset;
                    endX = this.leftX;
                    endY = this.leftY;
                } else if (this.leftBar.getY() == this.leftY) {
                    tween = this.leftBar;
                    startX = this.leftX;
                    startY = this.leftY;
                    endX = this.leftX;
                    endY = this.height + this.leftOffset;
                } else {
                    tween = this.leftBar;
                    startX = this.leftX;
                    startY = this.leftBar.getY();
                    endX = this.leftX;
                    endY = this.height + this.leftOffset;
                }
                n8 = 5;
            }
            duration = n8;
        } else if (softKey == 8192) {
            int n9;
            if (this.rightBar == null) {
                this.rightBar = new Tween();
            }
            this.rightPendingIndex = textId;
            this.rightOffset = this.font.getLineHeight(this.labelFont);
            if (this.rightPendingIndex == this.rightLabelIndex && this.rightBar.getY() == this.rightY) {
                tween = this.rightBar;
                startX = this.rightX;
                startY = this.rightY;
                endX = this.rightX;
                endY = this.rightY;
                n9 = 1;
            } else {
                if (this.rightLabelIndex < 0 || this.rightPendingIndex == this.rightLabelIndex) {
                    this.rightLabelIndex = this.rightPendingIndex;
                    this.rightLabel = this.labelSource.getString(this.rightLabelIndex);
                    tween = this.rightBar;
                    startX = this.rightX;
                    startY = this.height + this.rightOffset;
                    endX = this.rightX;
                    endY = this.rightY;
                } else if (this.rightBar.getY() == this.rightY) {
                    tween = this.rightBar;
                    startX = this.rightX;
                    startY = this.rightY;
                    endX = this.rightX;
                    endY = this.height + this.rightOffset;
                } else {
                    tween = this.rightBar;
                    startX = this.rightX;
                    startY = this.rightBar.getY();
                    endX = this.rightX;
                    endY = this.height + this.rightOffset;
                }
                n9 = 5;
            }
            duration = n9;
        } else {
            if (this.centerBar == null) {
                this.centerBar = new Tween();
            }
            this.centerPendingIndex = textId;
            this.centerOffset = this.font.getLineHeight(this.labelFont);
            if (this.centerPendingIndex == this.centerLabelIndex && this.centerBar.getY() == this.centerY) {
                return;
            }
            if (this.centerLabelIndex < 0 || this.centerPendingIndex == this.centerLabelIndex) {
                this.centerLabelIndex = this.centerPendingIndex;
                this.centerLabel = this.labelSource.getString(this.centerLabelIndex);
                tween = this.centerBar;
                startX = this.centerX;
                startY = this.height + this.centerOffset;
                endX = this.centerX;
                endY = this.centerY;
            } else if (this.centerBar.getY() == this.centerY) {
                tween = this.centerBar;
                startX = this.centerX;
                startY = this.centerY;
                endX = this.centerX;
                endY = this.height + this.centerOffset;
            } else {
                tween = this.centerBar;
                startX = this.centerX;
                startY = this.centerBar.getY();
                endX = this.centerX;
                endY = this.height + this.centerOffset;
            }
            duration = 5;
        }
        tween.setPosition(startX, startY, endX, endY, duration);
    }

    public final boolean hasLabel(int softKey) {
        if (softKey == 4096) {
            if (this.leftLabel != null) {
                return true;
            }
        } else if (softKey == 8192) {
            if (this.rightLabel != null) {
                return true;
            }
        } else if (softKey == 16384 && this.centerLabel != null) {
            return true;
        }
        return false;
    }

    public final void clearLabel(int softKey) {
        Tween tween;
        int startX;
        int startY;
        int endX;
        int bottomY;
        int labelOffset;
        if (softKey == 4096) {
            if (this.leftLabelIndex < 0 || this.leftLabel == null) {
                return;
            }
            this.leftPendingIndex = -1;
            if (this.leftBar != null && this.leftBar.getY() == this.leftY) {
                tween = this.leftBar;
                startX = this.leftX;
                startY = this.leftY;
                endX = this.leftX;
                bottomY = this.height;
                labelOffset = this.leftOffset;
            } else {
                tween = this.leftBar;
                startX = this.leftX;
                startY = this.leftBar.getY();
                endX = this.leftX;
                bottomY = this.height;
                labelOffset = this.leftOffset;
            }
        } else if (softKey == 8192) {
            if (this.rightLabelIndex < 0 || this.rightLabel == null) {
                return;
            }
            this.rightPendingIndex = -1;
            if (this.rightBar != null && this.rightBar.getY() == this.rightY) {
                tween = this.rightBar;
                startX = this.rightX;
                startY = this.rightY;
                endX = this.rightX;
                bottomY = this.height;
                labelOffset = this.rightOffset;
            } else {
                tween = this.rightBar;
                startX = this.rightX;
                startY = this.rightBar.getY();
                endX = this.rightX;
                bottomY = this.height;
                labelOffset = this.rightOffset;
            }
        } else {
            if (this.centerLabelIndex < 0 || this.centerLabel == null) {
                return;
            }
            this.centerPendingIndex = -1;
            if (this.centerBar != null && this.centerBar.getY() == this.centerY) {
                tween = this.centerBar;
                startX = this.centerX;
                startY = this.centerY;
                endX = this.centerX;
                bottomY = this.height;
                labelOffset = this.centerOffset;
            } else {
                tween = this.centerBar;
                startX = this.centerX;
                startY = this.centerBar.getY();
                endX = this.centerX;
                bottomY = this.height;
                labelOffset = this.centerOffset;
            }
        }
        tween.setPosition(startX, startY, endX, bottomY + labelOffset, 5);
    }

    private void resetLabels() {
        this.barColor = -1;
        this.leftLabel = null;
        this.rightLabel = null;
        this.centerLabel = null;
        this.leftLabelIndex = -1;
        this.rightLabelIndex = -1;
        this.centerLabelIndex = -1;
        this.leftBar = null;
        this.rightBar = null;
        this.centerBar = null;
        this.leftPendingIndex = -1;
        this.rightPendingIndex = -1;
        this.centerPendingIndex = -1;
    }

    private void drawLabels() {
        int leftDrawX = 1;
        int leftDrawY = this.height - 1;
        int rightDrawX = this.width - 1;
        int rightDrawY = this.height - 1;
        int centerDrawX = this.width >> 1;
        int centerDrawY = this.height - 1;
        if (this.leftBar != null) {
            // Once the old label has slid out, swap in the pending one and slide it back in
            if (this.leftBar.update() && this.leftLabelIndex != this.leftPendingIndex && this.leftBar.getY() == this.height + this.leftOffset) {
                if (this.leftPendingIndex >= 0) {
                    this.leftLabelIndex = this.leftPendingIndex;
                    this.leftLabel = this.labelSource.getString(this.leftLabelIndex);
                    this.leftBar.setPosition(this.leftX, this.height + this.leftOffset, this.leftX, this.leftY, 5);
                } else {
                    this.leftLabelIndex = -1;
                    this.leftLabel = null;
                }
            }
            leftDrawX = this.leftBar.getX();
            leftDrawY = this.leftBar.getY();
        }
        if (this.rightBar != null) {
            if (this.rightBar.update() && this.rightLabelIndex != this.rightPendingIndex && this.rightBar.getY() == this.height + this.rightOffset) {
                if (this.rightPendingIndex >= 0) {
                    this.rightLabelIndex = this.rightPendingIndex;
                    this.rightLabel = this.labelSource.getString(this.rightLabelIndex);
                    this.rightBar.setPosition(this.rightX, this.height + this.rightOffset, this.rightX, this.rightY, 5);
                } else {
                    this.rightLabelIndex = -1;
                    this.rightLabel = null;
                }
            }
            rightDrawX = this.rightBar.getX();
            rightDrawY = this.rightBar.getY();
        }
        if (this.centerBar != null) {
            if (this.centerBar.update() && this.centerLabelIndex != this.centerPendingIndex && this.centerBar.getY() == this.height + this.centerOffset) {
                if (this.centerPendingIndex >= 0) {
                    this.centerLabelIndex = this.centerPendingIndex;
                    this.centerLabel = this.labelSource.getString(this.centerLabelIndex);
                    this.centerBar.setPosition(this.centerX, this.height + this.centerOffset, this.centerX, this.centerY, 5);
                } else {
                    this.centerLabelIndex = -1;
                    this.centerLabel = null;
                }
            }
            centerDrawX = this.centerBar.getX();
            centerDrawY = this.centerBar.getY();
        }
        if (this.barColor >= 0) {
            this.renderer.drawRect(0, (byte)1, this.menuTop - 1, (byte)8, this.width, this.height - this.menuTop + 1, this.barColor, true, 0);
        }
        if (this.centerLabel != null) {
            this.renderer.drawText(this.centerLabel, this.shadowFont, centerDrawX + 1, (byte)4, centerDrawY + 1, (byte)16);
            this.renderer.drawText(this.centerLabel, this.labelFont, centerDrawX, (byte)4, centerDrawY, (byte)16);
        }
        if (this.leftLabel != null) {
            this.renderer.drawText(this.leftLabel, this.shadowFont, leftDrawX + 1, (byte)1, leftDrawY + 1, (byte)16);
            this.renderer.drawText(this.leftLabel, this.labelFont, leftDrawX, (byte)1, leftDrawY, (byte)16);
        }
        if (this.rightLabel != null) {
            this.renderer.drawText(this.rightLabel, this.shadowFont, rightDrawX + 1, (byte)2, rightDrawY + 1, (byte)16);
            this.renderer.drawText(this.rightLabel, this.labelFont, rightDrawX, (byte)2, rightDrawY, (byte)16);
        }
    }

    public final void setMode(byte mode, int repeatDelay) {
        this.mode = mode;
        this.repeatDelay = repeatDelay;
        if (this.repeatDelay < 0) {
            this.repeatDelay = 0;
        }
        this.resetKeyState();
    }

    public final void setRepeatLimits(boolean compactKeys, int limit) {
        this.compactKeys = compactKeys;
        if (limit < 1) {
            limit = 1;
        }
        this.repeatLimits = new int[12];
        int i = 0;
        while (i < this.repeatLimits.length) {
            this.repeatLimits[i] = limit;
            ++i;
        }
        this.resetKeyState();
    }

    public final void setRepeatLimitsFromLengths(boolean compactKeys, char[][] keyMap) {
        this.compactKeys = compactKeys;
        this.repeatLimits = new int[keyMap.length];
        int i = 0;
        while (i < this.repeatLimits.length) {
            if (keyMap[i] != null) {
                this.repeatLimits[i] = keyMap[i].length < 1 ? 1 : keyMap[i].length;
            } else {
                this.repeatLimits[i] = 0;
            }
            ++i;
        }
        this.resetKeyState();
    }

    public static boolean checkTouchSupport() {
        return false;
    }

    public final boolean isTouchSupported() {
        return GameCanvasScreen.checkTouchSupport();
    }

    private void updateKeyRepeat() {
        switch (this.mode) {
            case 0: {
                int limit;
                this.pressedKeys = this.heldKeys;
                if ((this.pressedKeys & this.lastKey) == 0) return;
                if ((limit = this.currentRepeatLimit()) > 0) {
                    if (this.repeatCount >= limit) {
                        this.repeatCount = 1;
                        return;
                    }
                    ++this.repeatCount;
                    return;
                }
                this.repeatCount = 0;
                return;
            }
            case 1: {
                if (this.lastKey == '\u1000' || this.lastKey == '\u2000') {
                    if ((this.heldKeys & this.lastKey) != 0) {
                        this.pressedKeys = this.lastKey;
                    }
                    return;
                }
                if ((this.heldKeys & this.lastKey) == 0) return;
                if (this.tick - this.lastKeyTime < this.repeatDelay) return;
                this.pressedKeys |= this.lastKey;
                if (this.keypadKey >= 0) {
                    int limit;
                    if ((limit = this.currentRepeatLimit()) > 0) {
                        if (this.repeatCount >= limit) {
                            this.repeatCount = 1;
                        } else {
                            ++this.repeatCount;
                        }
                    } else {
                        this.repeatCount = 0;
                    }
                }
                this.lastKeyTime = this.tick;
                return;
            }
        }
    }

    public final boolean consumeKey(char key, boolean clear) {
        boolean pressed = false;
        if (key > '\u0000' && (this.pressedKeys & key) == key) {
            if (clear || key == '\u1000' || key == '\u2000') {
                this.pressedKeys = (char)(this.pressedKeys & ~ key);
                this.heldKeys = (char)(this.heldKeys & ~ key);
                if (key == '\u1000' || key == '\u2000') {
                    this.resetKeyState();
                }
            }
            if (this.mode == 1) {
                this.keyConsumed = true;
            }
            pressed = true;
        }
        return pressed;
    }

    private int currentRepeatLimit() {
        int limit = 1;
        if (this.keypadKey == 2048) {
            limit = this.repeatLimits[11];
        } else if (this.keypadKey == 512) {
            limit = this.repeatLimits[10];
        } else if (this.keypadKey >= 0) {
            limit = this.repeatLimits[this.keypadKey];
        }
        return limit;
    }

    public final void resetKeyState() {
        this.heldKeys = 0;
        this.pressedKeys = 0;
        this.lastKey = 0;
        this.lastKeyTime = 0L;
        this.keypadKey = -1;
        this.repeatCount = 0;
        this.keyConsumed = false;
    }

    public final void keyPressed(int keyCode) {
        char key;
        if ((key = this.mapKeyCode(keyCode)) == '\u1000' && this.leftBar.getY() != this.leftY) {
            return;
        }
        if (key == '\u2000' && this.rightBar.getY() != this.rightY) {
            return;
        }
        this.repeatCount = this.previousKeypadKey != this.keypadKey ? 1 : (this.currentRepeatLimit() > 0 ? (this.repeatCount >= this.currentRepeatLimit() ? 1 : this.repeatCount + 1) : 0);
        this.previousKeypadKey = this.keypadKey;
        if (key != this.lastKey) {
            this.heldKeys = (char)(this.heldKeys | key);
            this.pressedKeys = this.heldKeys;
            this.lastKey = key;
            this.lastKeyTime = this.tick;
        }
    }

    public final void keyReleased(int keyCode) {
        char key = this.mapKeyCode(keyCode);
        this.heldKeys = (char)(this.heldKeys & ~ key);
        this.pressedKeys = this.heldKeys;
        this.lastKey = 0;
        this.keypadKey = -1;
    }

    // Maps a device key code to a key bit; tries keypad digits, then soft keys, then game actions
    private char mapKeyCode(int keyCode) {
        int matched = 1;
        int key = 0;
        switch (keyCode) {
            case KEY_POUND: {
                key = this.compactKeys ? 2048 : 32768;
                this.keypadKey = 2048;
                break;
            }
            case KEY_STAR: {
                key = this.compactKeys ? 512 : 32768;
                this.keypadKey = 512;
                break;
            }
            case KEY_NUM0: {
                key = this.compactKeys ? 1024 : 32768;
                this.keypadKey = 0;
                break;
            }
            case KEY_NUM1: {
                key = this.compactKeys ? 1 : 32768;
                this.keypadKey = 1;
                break;
            }
            case KEY_NUM2: {
                key = this.compactKeys ? 2 : 32768;
                this.keypadKey = 2;
                break;
            }
            case KEY_NUM3: {
                key = this.compactKeys ? 4 : 32768;
                this.keypadKey = 3;
                break;
            }
            case KEY_NUM4: {
                key = this.compactKeys ? 8 : 32768;
                this.keypadKey = 4;
                break;
            }
            case KEY_NUM5: {
                key = this.compactKeys ? 16 : 32768;
                this.keypadKey = 5;
                break;
            }
            case KEY_NUM6: {
                key = this.compactKeys ? 32 : 32768;
                this.keypadKey = 6;
                break;
            }
            case KEY_NUM7: {
                key = this.compactKeys ? 64 : 32768;
                this.keypadKey = 7;
                break;
            }
            case KEY_NUM8: {
                key = this.compactKeys ? 128 : 32768;
                this.keypadKey = 8;
                break;
            }
            case KEY_NUM9: {
                key = this.compactKeys ? 256 : 32768;
                this.keypadKey = 9;
                break;
            }
            default: {
                matched = 0;
            }
        }
        if (matched == 0) {
            matched = 1;
            if (keyCode == LEFT_SOFTKEY) {
                if (this.leftLabel != null) {
                    key = 4096;
                }
            } else if (keyCode == RIGHT_SOFTKEY) {
                if (this.rightLabel != null) {
                    key = 8192;
                }
            } else {
                matched = 0;
            }
        }
        if (matched == 0) {
            try {
                switch (this.getGameAction(keyCode)) {
                    case UP: {
                        key = 2;
                        break;
                    }
                    case LEFT: {
                        key = 8;
                        break;
                    }
                    case RIGHT: {
                        key = 32;
                        break;
                    }
                    case DOWN: {
                        key = 128;
                        break;
                    }
                    case FIRE: {
                        key = 16;
                        break;
                    }
                }
            }
            catch (Exception exception) {
                key = 0;
            }
        }
        return (char)key;
    }

    private synchronized void renderFrame() {
        ++this.tick;
        this.renderer.paint(this.getGraphics());
        if (this.overlay != null) {
            try {
                this.overlay.runFrame();
            }
            catch (Exception exception) {}
        }
        this.drawLabels();
        this.flushGraphics();
        if (this.keyConsumed && this.mode == 1) {
            this.pressedKeys = 0;
            this.keyConsumed = false;
        }
    }

    public final void hideNotify() {
        if (!this.paused) {
            this.paused = true;
            if (this.overlay != null) {
                this.overlay.pause();
            }
            this.resetKeyState();
            this.stopSounds();
        }
    }

    public final void showNotify() {
        this.resetKeyState();
        this.startLoop();
        this.paused = false;
    }

    public final void setOverlay(Lifecycle overlay, boolean releasePrevious) {
        if (this.overlay != null && releasePrevious) {
            this.overlay.release();
        }
        this.overlay = overlay;
    }

    public final void sizeChanged(int w, int h) {
        this.width = w;
        this.height = h;
        this.menuTop = this.height;
        this.setLabelFont(this.labelFont);
        this.started = true;
        if (this.renderer != null) {
            this.renderer.setBounds(0, 0, this.width, this.height);
        }
    }

    public final void setFullScreen(boolean fullScreen) {
        this.setFullScreenMode(fullScreen);
    }

    public final void collectGarbage() {
        try {
            System.gc();
            System.gc();
            Thread.yield();
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public static void log(String message) {
        System.out.println(message);
    }

    public final void dismissOverlay() {
        if (this.overlay != null) {
            this.overlay.release();
        }
    }

}
