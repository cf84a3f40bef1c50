/**
 * Simple infix calculator implementation backed by token stacks. Supports
 * undo semantics by tracking both the numeric and textual representation of
 * the currently building expression.
 */
public final class Calculator {
    /**
     * The token and result arrays hold at most 13 entries, so an expression is limited to 13
     * tokens.
     */
    private int[] tokens = new int[13];
    private int[] results = new int[13];
    public String       expression;
    private int          tokenIndex;
    /**
     * 0 means evaluated, 1 means expecting an operand, and 2 means expecting an operator.
     */
    private int          state;
    public int                   result;
    private int                   depth;

    // Storage for operands and state machine indices.
    /** Prepares data structures and resets mutable fields. */
    public Calculator() {
        reset();
    }

    /** Clears all state and waits for the first operand. */
    public final void reset() {
        tokenIndex = 0;
        state = 1;
        expression = "";
        result = 0;
        depth = 0;
    }

    /**
     * Consumes a keypad token. Each call advances the state machine used to
     * evaluate expressions as the user types.
     *
     * @param token either a digit, operator character, or terminating {@code '='}.
     * @return {@code true} when the expression has been fully evaluated.
     */
    public final boolean addToken(int token) {
        if (state == 0) {
            return true;
        }

        tokens[tokenIndex] = token;
        if (state == 1) {
            // Evaluation is strictly left to right, with no precedence. Each operand wraps
            // everything so far in parentheses. For example, 2 + 3 * 4 becomes "((2 + 3) * 4)" =
            // 20.
            expression = new StringBuffer().append(expression).append(tokens[tokenIndex]).toString();
            if (tokenIndex == 0) {
                result = tokens[tokenIndex];
            } else {
                expression = new StringBuffer().append("(").append(expression).append(")").toString();
                switch ((char) tokens[tokenIndex - 1]) {
                    case '*':
                        result *= tokens[tokenIndex];
                        break;
                    case '+':
                        result += tokens[tokenIndex];
                        break;
                    case '-':
                        result -= tokens[tokenIndex];
                        break;
                    case '/':
                        // Integer division truncates toward zero, so 7 / 2 gives 3 and -7 / 2
                        // gives -3. Dividing by a kept result of 0 gives 0, as multiplying by it does.
                        result = tokens[tokenIndex] == 0 ? 0 : result / tokens[tokenIndex];
                }
            }

            // The running result after each operand is kept so undo can restore it.
            results[depth++] = result;
            state = 2;
        } else {
            char c = (char) tokens[tokenIndex];
            switch (c) {
                case '*':
                case '+':
                case '-':
                case '/':
                case '=':
                    expression = new StringBuffer().append(expression).append(' ').toString();
                    expression = new StringBuffer().append(expression).append(c).toString();
                    expression = new StringBuffer().append(expression).append(' ').toString();
                    break;
                default:
                    // Any other character is appended as typed and still counts as the operator
                    // step.
                    expression = new StringBuffer().append(expression).append(c).toString();
            }

            if (c == '=') {
                // The '=' slot holds the final result, and later calls return true without
                // changing anything.
                tokens[tokenIndex] = result;
                expression = new StringBuffer().append(expression).append(result).toString();
                state = 0;
                return true;
            }

            state = 1;
        }

        tokenIndex++;
        return false;
    }

    /**
     * Rewinds the most recent token. Allows the user interface to implement
     * undo-style behavior without reinitializing the entire calculator.
     *
     * @return the removed operand, {@code -1} when an operator was removed, or
     *     {@code -2} if no input existed.
     */
    public final int removeLastToken() {
        if (expression.length() == 0) {
            return -2;
        }

        int ret = -1;
        if (state == 1) {
            // Drops the trailing " op " by cutting at the last two spaces. For example, "(2 + 3) *
            // " becomes "(2 + 3)".
            expression = expression.substring(0, expression.lastIndexOf(' '));
            expression = expression.substring(0, expression.lastIndexOf(' '));
            state = 2;
        } else {
            depth--;
            if (depth == 0) {
                expression = "";
                result = 0;
            } else {
                // Strips the outer parentheses and the last operand. For example, "((2 + 3) * 4)"
                // becomes "(2 + 3) * ", and the result returns to 5.
                expression = expression.substring(1, expression.lastIndexOf(')'));
                result = results[depth - 1];
                expression = expression.substring(0, expression.lastIndexOf(' ') + 1);
            }

            state = 1;
            ret = tokens[tokenIndex - 1];
        }

        tokenIndex--;
        return ret;
    }
}
