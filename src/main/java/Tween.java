/**
 * Fixed-point (24.8) movement between two points, linear or eased.
 */
public final class Tween {

    // --- Fixed-Point Position State (24.8 format) ---
    private int currentX, currentY;   // Current coordinates
    private int targetX, targetY;     // Destination coordinates
    
    // --- Velocity Management ---
    private int stepX, stepY;         // Fixed-point pixels moved per frame
    private int stepLimitX, stepLimitY;       // Step limits for easing
    
    // --- State & Timing ---
    private int accel, frames;        // Vertical acceleration and delay frames
    private byte mode = 0;                // Current animation style

    // --- Constructors ---
    public Tween() {
        setPosition(0, 0, 0, 0, 0);
    }

    public Tween(int startX, int startY) {
        setPosition(startX, startY, startX, startY, 0);
    }

    public Tween(int x1, int y1, int x2, int y2, int duration) {
        setPosition(x1, y1, x2, y2, duration);
    }

    // --- Core Logic ---

    /**
     * Sets start/end points and calculates default velocity (the "base" step).
     */
    public final void setPosition(int x1, int y1, int x2, int y2, int duration) {
        // Example: 10 px is stored as 2560.
        this.currentX = x1 << 8;
        this.currentY = y1 << 8;
        moveTo(x2, y2, duration);
    }

    /**
     * Recalculates target and updates the underlying "base" speed.
     */
    public final void moveTo(int x2, int y2, int duration) {
        this.targetX = x2 << 8;
        this.targetY = y2 << 8;

        if (duration > 0) {
            // Both shifts cancel, so this is delta / duration in 24.8. Going 0 to 100 px over 10
            // frames gives a step of 2560 (10 px). The extra shift caps the pixel distance below
            // 32768.
            this.stepX = ((this.targetX - this.currentX) << 8) / (duration << 8);
            this.stepY = ((this.targetY - this.currentY) << 8) / (duration << 8);
        } else {
            this.stepX = this.stepY = 0;
        }

        this.stepLimitX = this.stepX;
        this.stepLimitY = this.stepY;
        setMode((byte) 0); // Reset to linear on new movement
    }

    /**
     * Configures the easing algorithm before or during motion.
     */
    public final void setMode(final byte newMode) {
        this.mode = newMode;
        
        switch (this.mode) {

            case 1: // Accelerate: start at a tenth of the step, up to ten times it
                // 2560 is 10.0 in 24.8, so a step of 2560 starts at 256 with a limit of 25600.
                // This rescales the current step, so a second call compounds it.
                stepLimitX = (stepX * 2560) >> 8;
                stepLimitY = (stepY * 2560) >> 8;
                stepX = ((stepX << 8) / 2560);
                stepY = ((stepY << 8) / 2560);
                break;

            case 2: // Decelerate: start at ten times the step, down to it
                // The step becomes ten times larger, and the floor returns to the base step.
                stepX = (stepX * 2560) >> 8;
                stepY = (stepY * 2560) >> 8;
                stepLimitX = ((stepX << 8) / 2560);
                stepLimitY = ((stepY << 8) / 2560);
                break;
        }
    }

    /**
     * Main heartbeat. Call once per frame.
     * @return true if movement has reached the target.
     */
    public final boolean update() {
        // frames drops on every call, so movement resumes once it reaches 0 or below.
        if (--frames > 0) {
            return false; // Still delayed
        }

        if (currentX == targetX && currentY == targetY) {
            return true; // Already there
        }

        boolean finishedX = false, finishedY = false;

        // Snap-to-Target Logic
        if (stepX >= 0 ? (currentX + stepX >= targetX) : (currentX + stepX <= targetX)) {
            currentX = targetX;
            finishedX = true;
        } else {
            currentX += stepX;
        }

        if (mode == 3) { // Vertical acceleration: direction taken from accel
            // The finish test follows accel's sign, because stepY may start in the opposite
            // direction.
            if (accel >= 0 ? (currentY + stepY >= targetY) : (currentY + stepY <= targetY)) {
                currentY = targetY;
                finishedY = true;
            } else {
                currentY += stepY;
            }
        } else {
            if (stepY >= 0 ? (currentY + stepY >= targetY) : (currentY + stepY <= targetY)) {
                currentY = targetY;
                finishedY = true;
            } else {
                currentY += stepY;
            }
        }

        // Mode-Specific "Curve" Logic
        switch (mode) {
            case 2: // Decelerate: step halves down to the base step
                stepX >>= 1;
                stepY >>= 1;
                // Example: 25600 halves to 12800, 6400 and 3200, then clamps to 2560. Shifting a
                // negative step rounds toward minus infinity.
                if ((stepX >= 0 && stepX < stepLimitX) || (stepX < 0 && stepX > stepLimitX)) stepX = stepLimitX;
                if ((stepY >= 0 && stepY < stepLimitY) || (stepY < 0 && stepY > stepLimitY)) stepY = stepLimitY;
                break;

            case 1: // Accelerate: step doubles up to the limit
                stepX <<= 1;
                stepY <<= 1;
                // Example: 256 doubles up to 16384, then 32768 clamps to 25600.
                if ((stepX >= 0 && stepX > stepLimitX) || (stepX < 0 && stepX < stepLimitX)) stepX = stepLimitX;
                if ((stepY >= 0 && stepY > stepLimitY) || (stepY < 0 && stepY < stepLimitY)) stepY = stepLimitY;
                break;

            case 3: // Gravity / Acceleration
                stepY += accel;
                break;
        }

        // If only one axis finished here, the next call's equality check returns true.
        return (finishedX && finishedY);
    }

    /**
     * Returns integer position.
     */
    public final int getX() { return currentX >> 8; }
    public final int getY() { return currentY >> 8; }
}
