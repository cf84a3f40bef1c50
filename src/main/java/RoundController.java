import java.util.Random;

public final class RoundController {
    private int level;
    public FormulaSearch solver;
    private int target;
    public int answer;
    private int[] hand;
    public String formula;
    private boolean locked;
    private GameScreen host;
    // Per level: weights for a zero, a negative and a positive score
    private static final int[][] outcomeWeights = {
            {30, 30, 40},
            {25, 25, 50},
            {20, 20, 60},
            {15, 15, 70},
            {10, 10, 80}
    };
    // Per level: weights for picking a word of length 4 to 9
    private static final int[][] lengthWeights = {
            {55, 25, 10, 5, 3, 2},
            {25, 40, 17, 10, 5, 3},
            {15, 15, 40, 15, 10, 5},
            {8, 10, 17, 40, 15, 10},
            {5, 5, 10, 20, 40, 20}
    };
    // Per level: weights for the score ranges 1-5, 6-10, ... 26-30
    private static final int[][] valueWeights = {
            {1, 6, 8, 15, 30, 40},
            {2, 8, 10, 20, 40, 20},
            {3, 12, 15, 40, 20, 10},
            {5, 15, 40, 20, 15, 5},
            {15, 40, 20, 15, 9, 1}
    };

    public RoundController(GameScreen host) {
        this.host = host;
        this.level = 1;
        new Random(System.currentTimeMillis());
    }

    public final void unlock() {
        this.locked = false;
    }

    public final void updateLevel(int skill, int difficulty) {
        // The sum is capped at 5, and a sum below 1 leaves the level unchanged. For example, 2 + 4
        // gives level 5.
        int newLevel = skill + difficulty;

        // Clamp to 5 if too high
        if (newLevel > 5) {
            newLevel = 5;
        }

        // Only levels 1-5 are applied
        if (newLevel >= 1 && newLevel <= 5) {
            this.level = newLevel;
        }
    }

    public final String pickWord(String[] words) {
        if (words == null) {
            return null;
        }

        // Which word lengths (4 to 9) are available; with none, no word is picked
        boolean[] available = new boolean[6];
        boolean any = false;
        for (int i = 0; i < words.length; i++) {
            if (words[i].length() >= 4 && words[i].length() <= 9) {
                available[words[i].length() - 4] = true;
                any = true;
            }
        }
        if (!any) {
            return null;
        }

        int targetLength = 0;
        int found = 0;

        int roll = this.host.random.nextInRange(0, 100);
        if (roll < 6 - this.level) {
            return null;
        }

        // Roll a weighted length until one is available
        while (found == 0) {
            int lengthRoll = this.host.random.nextInRange(0, 99);
            int threshold = 0;
            targetLength = 0;

            for (int i = 0; i < 6; i++) {
                // Each weight row sums to 100. At level 1 a lengthRoll of 70 passes 55 and stops at 80,
                // giving length 5.
                threshold += lengthWeights[this.level - 1][i];

                if (lengthRoll < threshold) {
                    targetLength = i + 4; // Index 0 is length 4, index 1 is length 5, etc.
                    found = 1;
                    break;
                }
            }

            if (!available[targetLength - 4]) {
                found = 0;
            }
        }

        // Find the target word
        for (int i = 0; i < words.length; i++) {
            if (words[i].length() == targetLength) {
                return words[i];
            }
        }

        return null;
    }

    public final int rollScore() {
        int outcomeType = this.host.random.nextInRange(0, 100);
        int finalValue = 0;

        int currentThreshold = 0;

        if (outcomeType < outcomeWeights[this.level - 1][0]) {
            return 0; // No change
        }

        int rangeRoll = this.host.random.nextInRange(0, 100);

        for (int i = 0; i < 6; i++) {
            currentThreshold += valueWeights[this.level - 1][i];

            if (rangeRoll < currentThreshold) {
                // Index 0 = 1-5, Index 1 = 6-10, ..., Index 5 = 26-30
                finalValue = (i * 5) + this.host.random.nextInRange(1, 5);

                break;
            }
        }

        // The sign comes from outcomeType against the summed zero and negative weights.
        if (outcomeType < (outcomeWeights[this.level - 1][0] + outcomeWeights[this.level - 1][1])) {
            finalValue *= -1; // Loss
        }

        return finalValue;
    }

    public final void deal(int[] hand, int target) {
        this.hand = hand;
        this.target = target;
        this.formula = null; // a round without a search has no formula, not the last round's
        int roll = this.host.random.nextInRange(0, 100);

        if (roll < (6 - this.level)) {
            // No search: the target only takes the level's cost
            this.target -= (5 - (this.level - 1)) * 3;
            return;
        }

        evaluate(this.target - (5 - (this.level - 1)) * 3);
    }

    private void evaluate(int target) {
        if (this.locked) {
            return;
        }
        try {
            this.solver = new FormulaSearch(this.host.ctx);
            this.solver.search(this.hand, target);
        } catch (Exception e) {
            this.solver = null; // no search runs, so the round has no formula
        }
    }

    public final void commit() {
        // This needs a solver from a searched deal, and it clears it, so a second commit without
        // a new search has none to read.
        this.answer = this.solver.resultValue;
        this.formula = this.solver.resultFormula;
        this.solver = null;
        this.host.ctx.collectGarbage();
    }
}
