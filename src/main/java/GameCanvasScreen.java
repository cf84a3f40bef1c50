import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvasScreen
extends GameCanvas
implements Runnable {
    public static int LEFT_SOFTKEY = -6;
    public static int RIGHT_SOFTKEY = -7;
    public MainMidlet host;
    private Lifecycle overlay;
    public Painter renderer;
    public SoundPlayer scheduler;
    public TextLayout labelSource;
    public BitmapFont layout;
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
    private int previousAction;
    public int currentAction;
    public int repeatCount;
    private int scrollOffset;
    public int scrollPosition;
    public int selection;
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
        int n = -127;
        while (n < 127) {
            try {
                if (this.getKeyName(n).toUpperCase().indexOf("SOFT") >= 0) {
                    if (this.getKeyName(n).indexOf("1") >= 0) {
                        LEFT_SOFTKEY = n;
                    }
                    if (this.getKeyName(n).indexOf("2") >= 0) {
                        RIGHT_SOFTKEY = n;
                    }
                }
            }
            catch (Exception exception) {}
            ++n;
        }
        this.host = mainMidlet;
        this.overlay = null;
        this.renderer = new Painter(this.host, this);
        this.scheduler = new SoundPlayer(this.host.engine);
        this.scheduler.loadSounds();
        this.labelSource = null;
        this.layout = this.renderer.textStyle;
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

    public final void stopScheduler() {
        this.scheduler.stopAll();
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

    public final void setScrollOffset(int n) {
        this.scrollOffset = n;
        if (this.layout != null) {
            this.menuTop = this.height - this.layout.getLineHeight(this.scrollOffset);
        }
        this.setSoftKeyPosition(4096, 1, this.height - 1);
        this.setSoftKeyPosition(8192, this.width - 1, this.height - 1);
        this.setSoftKeyPosition(16384, this.width >> 1, this.height - 1);
        --this.menuTop;
        this.scrollPosition = 0;
    }

    // 4096 = left soft key label, 8192 = right soft key label, anything else = center label
    private void setSoftKeyPosition(int n, int n2, int n3) {
        if (n == 4096) {
            this.leftX = n2;
            this.leftY = n3;
            return;
        }
        if (n == 8192) {
            this.rightX = n2;
            this.rightY = n3;
            return;
        }
        this.centerX = n2;
        this.centerY = n3;
    }

    public final void updateLabel(int n, int n2) {
        Tween tween;
        int n3;
        int n4;
        int n5;
        int n6;
        int n7;
        if (n == 4096) {
            int n8;
            if (this.leftBar == null) {
                this.leftBar = new Tween();
            }
            this.leftPendingIndex = n2;
            this.leftOffset = this.layout.getLineHeight(this.scrollOffset);
            if (this.leftPendingIndex == this.leftLabelIndex && this.leftBar.getY() == this.leftY) {
                tween = this.leftBar;
                n3 = this.leftX;
                n4 = this.leftY;
                n5 = this.leftX;
                n6 = this.leftY;
                n8 = 1;
            } else {
                if (this.leftLabelIndex < 0 || this.leftPendingIndex == this.leftLabelIndex) {
                    this.leftLabelIndex = this.leftPendingIndex;
                    this.leftLabel = this.labelSource.getString(this.leftLabelIndex);
                    tween = this.leftBar;
                    n3 = this.leftX;
                    n4 = this.height + this.leftOffset;
                    n5 = this.leftX;
                    n6 = this.leftY;
                } else if (this.leftBar.getY() == this.leftY) {
                    tween = this.leftBar;
                    n3 = this.leftX;
                    n4 = this.leftY;
                    n5 = this.leftX;
                    n6 = this.height + this.leftOffset;
                } else {
                    tween = this.leftBar;
                    n3 = this.leftX;
                    n4 = this.leftBar.getY();
                    n5 = this.leftX;
                    n6 = this.height + this.leftOffset;
                }
                n8 = 5;
            }
            n7 = n8;
        } else if (n == 8192) {
            int n9;
            if (this.rightBar == null) {
                this.rightBar = new Tween();
            }
            this.rightPendingIndex = n2;
            this.rightOffset = this.layout.getLineHeight(this.scrollOffset);
            if (this.rightPendingIndex == this.rightLabelIndex && this.rightBar.getY() == this.rightY) {
                tween = this.rightBar;
                n3 = this.rightX;
                n4 = this.rightY;
                n5 = this.rightX;
                n6 = this.rightY;
                n9 = 1;
            } else {
                if (this.rightLabelIndex < 0 || this.rightPendingIndex == this.rightLabelIndex) {
                    this.rightLabelIndex = this.rightPendingIndex;
                    this.rightLabel = this.labelSource.getString(this.rightLabelIndex);
                    tween = this.rightBar;
                    n3 = this.rightX;
                    n4 = this.height + this.rightOffset;
                    n5 = this.rightX;
                    n6 = this.rightY;
                } else if (this.rightBar.getY() == this.rightY) {
                    tween = this.rightBar;
                    n3 = this.rightX;
                    n4 = this.rightY;
                    n5 = this.rightX;
                    n6 = this.height + this.rightOffset;
                } else {
                    tween = this.rightBar;
                    n3 = this.rightX;
                    n4 = this.rightBar.getY();
                    n5 = this.rightX;
                    n6 = this.height + this.rightOffset;
                }
                n9 = 5;
            }
            n7 = n9;
        } else {
            int n10;
            if (this.centerBar == null) {
                this.centerBar = new Tween();
            }
            this.centerPendingIndex = n2;
            this.centerOffset = this.layout.getLineHeight(this.scrollOffset);
            if (this.centerPendingIndex == this.centerLabelIndex && this.centerBar.getY() == this.centerY) {
                return;
            }
            if (this.centerLabelIndex < 0 || this.centerPendingIndex == this.centerLabelIndex) {
                this.centerLabelIndex = this.centerPendingIndex;
                this.centerLabel = this.labelSource.getString(this.centerLabelIndex);
                tween = this.centerBar;
                n3 = this.centerX;
                n4 = this.height + this.centerOffset;
                n5 = this.centerX;
                n6 = this.centerY;
            } else if (this.centerBar.getY() == this.centerY) {
                tween = this.centerBar;
                n3 = this.centerX;
                n4 = this.centerY;
                n5 = this.centerX;
                n6 = this.height + this.centerOffset;
            } else {
                tween = this.centerBar;
                n3 = this.centerX;
                n4 = this.centerBar.getY();
                n5 = this.centerX;
                n6 = this.height + this.centerOffset;
            }
            n7 = n10 = 5;
        }
        tween.setPosition(n3, n4, n5, n6, n7);
    }

    public final boolean hasLabel(int n) {
        if (n == 4096) {
            if (this.leftLabel != null) {
                return true;
            }
        } else if (n == 8192) {
            if (this.rightLabel != null) {
                return true;
            }
        } else if (n == 16384 && this.centerLabel != null) {
            return true;
        }
        return false;
    }

    public final void clearLabel(int n) {
        Tween tween;
        int n2;
        int n3;
        int n4;
        int n5;
        int n6;
        if (n == 4096) {
            if (this.leftLabelIndex < 0 || this.leftLabel == null) {
                return;
            }
            this.leftPendingIndex = -1;
            if (this.leftBar != null && this.leftBar.getY() == this.leftY) {
                tween = this.leftBar;
                n2 = this.leftX;
                n3 = this.leftY;
                n4 = this.leftX;
                n5 = this.height;
                n6 = this.leftOffset;
            } else {
                tween = this.leftBar;
                n2 = this.leftX;
                n3 = this.leftBar.getY();
                n4 = this.leftX;
                n5 = this.height;
                n6 = this.leftOffset;
            }
        } else if (n == 8192) {
            if (this.rightLabelIndex < 0 || this.rightLabel == null) {
                return;
            }
            this.rightPendingIndex = -1;
            if (this.rightBar != null && this.rightBar.getY() == this.rightY) {
                tween = this.rightBar;
                n2 = this.rightX;
                n3 = this.rightY;
                n4 = this.rightX;
                n5 = this.height;
                n6 = this.rightOffset;
            } else {
                tween = this.rightBar;
                n2 = this.rightX;
                n3 = this.rightBar.getY();
                n4 = this.rightX;
                n5 = this.height;
                n6 = this.rightOffset;
            }
        } else {
            if (this.centerLabelIndex < 0 || this.centerLabel == null) {
                return;
            }
            this.centerPendingIndex = -1;
            if (this.centerBar != null && this.centerBar.getY() == this.centerY) {
                tween = this.centerBar;
                n2 = this.centerX;
                n3 = this.centerY;
                n4 = this.centerX;
                n5 = this.height;
                n6 = this.centerOffset;
            } else {
                tween = this.centerBar;
                n2 = this.centerX;
                n3 = this.centerBar.getY();
                n4 = this.centerX;
                n5 = this.height;
                n6 = this.centerOffset;
            }
        }
        tween.setPosition(n2, n3, n4, n5 + n6, 5);
    }

    private void resetLabels() {
        this.selection = -1;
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
        int n = 1;
        int n2 = this.height - 1;
        int n3 = this.width - 1;
        int n4 = this.height - 1;
        int n5 = this.width >> 1;
        int n6 = this.height - 1;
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
            n = this.leftBar.getX();
            n2 = this.leftBar.getY();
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
            n3 = this.rightBar.getX();
            n4 = this.rightBar.getY();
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
            n5 = this.centerBar.getX();
            n6 = this.centerBar.getY();
        }
        if (this.selection >= 0) {
            this.renderer.drawRect(0, (byte)1, this.menuTop - 1, (byte)8, this.width, this.height - this.menuTop + 1, this.selection, true, 0);
        }
        if (this.centerLabel != null) {
            this.renderer.drawText(this.centerLabel, this.scrollPosition, n5 + 1, (byte)4, n6 + 1, (byte)16);
            this.renderer.drawText(this.centerLabel, this.scrollOffset, n5, (byte)4, n6, (byte)16);
        }
        if (this.leftLabel != null) {
            this.renderer.drawText(this.leftLabel, this.scrollPosition, n + 1, (byte)1, n2 + 1, (byte)16);
            this.renderer.drawText(this.leftLabel, this.scrollOffset, n, (byte)1, n2, (byte)16);
        }
        if (this.rightLabel != null) {
            this.renderer.drawText(this.rightLabel, this.scrollPosition, n3 + 1, (byte)2, n4 + 1, (byte)16);
            this.renderer.drawText(this.rightLabel, this.scrollOffset, n3, (byte)2, n4, (byte)16);
        }
    }

    public final void setMode(byte by, int n) {
        this.mode = by;
        this.repeatDelay = n;
        if (this.repeatDelay < 0) {
            this.repeatDelay = 0;
        }
        this.resetKeyState();
    }

    public final void setRepeatLimits(boolean bl, int n) {
        this.compactKeys = bl;
        if (n < 1) {
            n = 1;
        }
        this.repeatLimits = new int[12];
        int n2 = 0;
        while (n2 < this.repeatLimits.length) {
            this.repeatLimits[n2] = n;
            ++n2;
        }
        this.resetKeyState();
    }

    public final void setRepeatLimitsFromLengths(boolean bl, char[][] arrc) {
        this.compactKeys = bl;
        this.repeatLimits = new int[arrc.length];
        int n = 0;
        while (n < this.repeatLimits.length) {
            if (arrc[n] != null) {
                this.repeatLimits[n] = arrc[n].length < 1 ? 1 : arrc[n].length;
            } else {
                this.repeatLimits[n] = 0;
            }
            ++n;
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
                int n;
                this.pressedKeys = this.heldKeys;
                if ((this.pressedKeys & this.lastKey) == 0) return;
                if ((n = this.currentRepeatLimit()) > 0) {
                    if (this.repeatCount >= n) {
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
                if (this.tick - this.lastKeyTime < (long)this.repeatDelay) return;
                this.pressedKeys |= this.lastKey;
                if (this.currentAction >= 0) {
                    int n;
                    if ((n = this.currentRepeatLimit()) > 0) {
                        if (this.repeatCount >= n) {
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

    public final boolean consumeKey(char c, boolean bl) {
        boolean bl2 = false;
        if (c > '\u0000' && (this.pressedKeys & c) == c) {
            if (bl || c == '\u1000' || c == '\u2000') {
                this.pressedKeys = (char)(this.pressedKeys & ~ c);
                this.heldKeys = (char)(this.heldKeys & ~ c);
                if (c == '\u1000' || c == '\u2000') {
                    this.resetKeyState();
                }
            }
            if (this.mode == 1) {
                this.keyConsumed = true;
            }
            bl2 = true;
        }
        return bl2;
    }

    private int currentRepeatLimit() {
        int n = 1;
        if (this.currentAction == 2048) {
            n = this.repeatLimits[11];
        } else if (this.currentAction == 512) {
            n = this.repeatLimits[10];
        } else if (this.currentAction >= 0) {
            n = this.repeatLimits[this.currentAction];
        }
        return n;
    }

    public final void resetKeyState() {
        this.heldKeys = 0;
        this.pressedKeys = 0;
        this.lastKey = 0;
        this.lastKeyTime = 0L;
        this.currentAction = -1;
        this.repeatCount = 0;
        this.keyConsumed = false;
    }

    public final void keyPressed(int n) {
        char c;
        if ((c = this.mapKeyCode(n)) == '\u1000' && this.leftBar.getY() != this.leftY) {
            return;
        }
        if (c == '\u2000' && this.rightBar.getY() != this.rightY) {
            return;
        }
        int n2 = this.previousAction != this.currentAction ? 1 : (this.currentRepeatLimit() > 0 ? (this.repeatCount >= this.currentRepeatLimit() ? 1 : this.repeatCount + 1) : 0);
        this.repeatCount = n2;
        this.previousAction = this.currentAction;
        if (c != this.lastKey) {
            this.heldKeys = (char)(this.heldKeys | c);
            this.pressedKeys = this.heldKeys;
            this.lastKey = c;
            this.lastKeyTime = this.tick;
        }
    }

    public final void keyReleased(int n) {
        char c = this.mapKeyCode(n);
        this.heldKeys = (char)(this.heldKeys & ~ c);
        this.pressedKeys = this.heldKeys;
        this.lastKey = 0;
        this.currentAction = -1;
    }

    // Maps a device key code to a key bit; tries keypad digits, then soft keys, then game actions
    private char mapKeyCode(int n) {
        int matched = 1;
        int c = 0;
        switch (n) {
            case 35: {
                c = this.compactKeys ? 2048 : 32768;
                this.currentAction = 2048;
                break;
            }
            case 42: {
                c = this.compactKeys ? 512 : 32768;
                this.currentAction = 512;
                break;
            }
            case 48: {
                c = this.compactKeys ? 1024 : 32768;
                this.currentAction = 0;
                break;
            }
            case 49: {
                c = this.compactKeys ? 1 : 32768;
                this.currentAction = 1;
                break;
            }
            case 50: {
                c = this.compactKeys ? 2 : 32768;
                this.currentAction = 2;
                break;
            }
            case 51: {
                c = this.compactKeys ? 4 : 32768;
                this.currentAction = 3;
                break;
            }
            case 52: {
                c = this.compactKeys ? 8 : 32768;
                this.currentAction = 4;
                break;
            }
            case 53: {
                c = this.compactKeys ? 16 : 32768;
                this.currentAction = 5;
                break;
            }
            case 54: {
                c = this.compactKeys ? 32 : 32768;
                this.currentAction = 6;
                break;
            }
            case 55: {
                c = this.compactKeys ? 64 : 32768;
                this.currentAction = 7;
                break;
            }
            case 56: {
                c = this.compactKeys ? 128 : 32768;
                this.currentAction = 8;
                break;
            }
            case 57: {
                c = this.compactKeys ? 256 : 32768;
                this.currentAction = 9;
                break;
            }
            default: {
                matched = 0;
            }
        }
        if (matched == 0) {
            matched = 1;
            if (n == LEFT_SOFTKEY) {
                if (this.leftLabel != null) {
                    c = 4096;
                }
            } else if (n == RIGHT_SOFTKEY) {
                if (this.rightLabel != null) {
                    c = 8192;
                }
            } else {
                matched = 0;
            }
        }
        if (matched == 0) {
            try {
                switch (this.getGameAction(n)) {
                    case 1: {
                        c = 2;
                        break;
                    }
                    case 2: {
                        c = 8;
                        break;
                    }
                    case 5: {
                        c = 32;
                        break;
                    }
                    case 6: {
                        c = 128;
                        break;
                    }
                    case 8: {
                        c = 16;
                        break;
                    }
                }
            }
            catch (Exception exception) {
                c = 0;
            }
        }
        return (char)c;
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
            this.stopScheduler();
        }
    }

    public final void showNotify() {
        this.resetKeyState();
        this.startLoop();
        this.paused = false;
    }

    public final void setOverlay(Lifecycle lifecycle, boolean bl) {
        if (this.overlay != null && bl) {
            this.overlay.release();
        }
        this.overlay = lifecycle;
    }

    public final void sizeChanged(int n, int n2) {
        this.width = n;
        this.height = n2;
        this.menuTop = this.height;
        this.setScrollOffset(this.scrollOffset);
        this.started = true;
        if (this.renderer != null) {
            this.renderer.setBounds(0, 0, this.width, this.height);
        }
    }

    public final void setFullScreen(boolean bl) {
        this.setFullScreenMode(bl);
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

    public static void log(String string) {
        System.out.println(string);
    }

    public final void dismissOverlay() {
        if (this.overlay != null) {
            this.overlay.release();
        }
    }

}
