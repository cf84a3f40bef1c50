/*
 * Checks Calculator fed one token at a time through addToken, then compares its running result,
 * its bracketed expression text and what removeLastToken returns.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The numbers round's line: left-to-right evaluation, '=' and undo. */
public class CalculatorTest {
    private static Calculator line(Object... tokens) {
        Calculator c = new Calculator();
        // Each token is cast to a Character or an Integer so that addToken gets a char or an int.
        for (Object t : tokens) c.addToken(t instanceof Character ? (Character) t : (Integer) t);
        return c;
    }

    @Test
    public void evaluatesLeftToRightWithoutPrecedence() {
        // There is no precedence: 2 + 3 gives 5, then 5 * 4 gives 20, and each step wraps the
        // earlier expression in brackets.
        Calculator c = line(2, '+', 3, '*', 4, '=');
        assertEquals(20, c.result);
        assertEquals("((2 + 3) * 4) = 20", c.expression);
        assertEquals(3, line(7, '/', 2, '=').result);
        // Division truncates (7 / 2 is 3), and a zero divisor gives 0 instead of an exception.
        assertEquals(0, line(9, '/', 0, '=').result);
    }

    @Test
    public void undoRestoresOperandOperatorAndRunningResult() {
        Calculator c = line(2, '+', 3, '*', 4);
        assertEquals(4, c.removeLastToken());
        assertEquals(5, c.result);
        // Removing an operator returns -1 and leaves the expression ending at the operand before
        // it; once every token is gone, the next removal returns -2.
        assertEquals(-1, c.removeLastToken());
        assertEquals("(2 + 3)", c.expression);
        assertEquals(3, c.removeLastToken());
        assertEquals(-1, c.removeLastToken());
        assertEquals(2, c.removeLastToken());
        assertEquals(-2, c.removeLastToken());
    }
}
