/**
 * Runs one round of a numbers game as a state machine driven by byte codes. A worker thread deals
 * tiles onto a 5x5 board, six tiles are picked into slots, a target is rolled, and the player then
 * builds arithmetic lines from the slots and from earlier results to get as close to the target as
 * they can. update() runs once per frame to read keys and advance states, draw() paints whatever
 * the current state shows, and setState() does each state's one-time entry work such as dialogs,
 * timers and snapshots. The equation list holds finished lines and their results in alternating
 * order, with the line being typed last; applyCell(), finishEntry(), resetEntry() and
 * updateCompletion() keep that list in step with slots, inEntry, inputLocked and complete. After
 * the two entry phases (states 5 and 7), states 8 to 12 compare the player's best value with the
 * opponent solver's answer, award scores and show the hint that FormulaSearch found.
 */
public final class EquationGame implements Runnable, GameView, ChangeListener {

    /**
     * The four large tiles, which run() shuffles into board cells 1 to 4. shuffle() permutes this
     * static array in place, so its order carries over into the next game.
     */
    private static final int[] largeTiles = {25, 50, 75, 100};
    /**
     * Twenty small tiles, two of each value from 1 to 10, shuffled into board cells 5 to 24;
     * together with the empty cell 0 they fill all 25 cells.
     */
    private static final int[] tileValues = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Seconds allowed in state 5, indexed by display.difficulty and passed to display.startTimer.
     */
    public static final int[] timeLimits = {60, 45, 30};
    /**
     * Seconds allowed in state 7, indexed the same way; it differs from timeLimits only at index 2
     * (25 against 30).
     */
    public static final int[] shortTimeLimits = {60, 45, 25};

    /**
     * The operator row in the order the cursor walks it. '=' is the last entry and closes the
     * current line instead of being added as a token.
     */
    public static final char[] operators = {'+', '-', '/', '*', '='};

    private GameScreen display;
    private GameCanvasScreen canvas;
    /**
     * Background thread created on entering state 1 to fill the board through run(); it is cleared
     * again in state 2 and by release().
     */
    private Thread worker;
    /**
     * Holds each finished line at an even index and its result at the odd index after it, with
     * currentEntry as the last item, so the item count is always odd.
     */
    private ItemList equationList;
    /**
     * Builds the open line from tokens; its expression text and result are read again after every
     * addToken or removeLastToken.
     */
    private Calculator expression;
    private TextLabel currentEntry; // element currently being built up in the equation list

    /**
     * Starts at 0 each round. Because the target is at least 100, the first result that is nearer
     * to the target than 0 replaces it.
     */
    private int bestValue; // closest result to the target reached so far

    /**
     * Text id chosen by confirmSkip() for the state 100 dialog; update() compares it again to
     * decide where confirming leads.
     */
    private int pendingMessage;
    /**
     * Read by update(), draw() and run(). It is changed through setState(), except when the state
     * 100 dialog is cancelled, which writes it directly.
     */
    public byte state;
    /**
     * State before the last setState call. draw() and isBoardVisible() use it while state 100 is
     * showing, and cancelling that dialog restores it.
     */
    public byte previousState;
    /**
     * 25 cells of the 5x5 board in row-major order, addressed as row * 5 + col; 0 marks a cell
     * that is empty or already taken.
     */
    private int[] board;
    /**
     * Six picked numbers. 0 means not yet picked, -1 means already used in the open line, and a
     * positive value is available.
     */
    private int[] slots;
    /**
     * Copy of slots taken on entering state 5 or 7.
     */
    private int[] pickedNumbers;
    /**
     * In number mode it indexes slots and in operator mode it indexes operators; while tiles are
     * being picked it counts how many slots are filled.
     */
    private int cursor; // current cursor / selected number
    private boolean inEntry; // true while a number is to be picked, false while an operator is
    private byte cursorCol; // number board
    private byte cursorRow;
    /**
     * Set by updateCompletion() when no slot holds a positive number; after that only stored
     * results can be picked.
     */
    private boolean inputLocked;
    /**
     * Set by updateCompletion(); it is true only when inputLocked holds and no result label is
     * still selectable.
     */
    private boolean complete;
    private int target; // target number that is to be reached
    /**
     * Moment state 3 began; the target keeps rolling for 3000 ms from it.
     */
    private long startTime;
    /**
     * Ensures one hint search per round; it is cleared on entering state 26.
     */
    private boolean hintStarted;
    private FormulaSearch hint;
    /**
     * Best value at the end of state 7, written only by finishRound(); states 10, 11 and 12
     * compare it with the opponent's answer and with the hint.
     */
    private int playerAnswer;
    public int playerScore; // scores for the last played round (for carrying results between states)
    public int opponentScore;
    private boolean multiplayer;
    private byte[] cursorCols; // remembered cursor positions (for replay in multiplayer)
    private byte[] cursorRows;
    /**
     * Position in cursorCols and cursorRows, used while recording picks in state 101 and while
     * replaying them in state 24.
     */
    private int replayIndex;
    /**
     * Written by the worker thread at the end of run() and polled by update() in state 1; volatile
     * makes the frame loop see the change.
     */
    private volatile boolean started;
    /**
     * Formula and value copied from a finished FormulaSearch; they are compared with playerAnswer
     * in state 12.
     */
    private String hintText;
    private int hintValue;

    /**
     * Sprite drawn next to the selected list item while the list has focus.
     */
    private AnimatedSprite banner;

    /**
     * Wrapped text for the best-result box, built by the first draw() that shows the board and
     * reused after that.
     */
    public String[] labels = null;

    /**
     * Applies fixed canvas settings and calls prepareRound(), which ends in setState(1), so a new
     * game starts in state 1 with the worker thread already dealing.
     */
    public EquationGame(GameScreen display, GameCanvasScreen canvas, boolean multiplayer) {
        this.display = display;
        this.canvas = canvas;
        this.canvas.shadowFont = 0;
        this.canvas.barColor = 6095103;
        this.prepareRound(true, multiplayer);
    }

    /**
     * Per-frame step. Each case polls keys, dialog expiry or time for the current state and calls
     * setState() to move on; the case for states 5 and 7 does all of the line editing.
     */
    public final void update() {
        switch (this.state) {
            case 1:
                // Nothing happens until run() has filled the board. In multiplayer the game moves
                // on to state 23 in the first frame after dealing, unless a confirm key or dialog
                // expiry already led to state 2.
                if (started) {
                    if (canvas.consumeKey('\u1000', true) || display.isDialogExpired()) {
                        setState((byte) 2);
                    } else if (multiplayer) {
                        setState((byte) 23);
                    }
                }
                break;
            case 3:
                // The target is rolled again in every frame of state 3, so the number on screen
                // keeps changing; the value from the last frame, the one that moves to state 4, is
                // kept.
                target = display.random.nextInRange(100, 999);
                if (System.currentTimeMillis() - startTime < 3000L) break;
                setState((byte) 4);
                break;
            case 4:
                // Confirming or letting the target dialog expire leads to state 26, which hands
                // slots and target to the opponent solver.
                if (!(canvas.consumeKey('\u1000', true) || display.isDialogExpired())) break;
                setState((byte) 26);
                break;
            case 5:
            case 7: {
                equationList.update();

                // The equation line just above the selected result is drawn in font -2 while the
                // list has focus; every other finished line uses font 0. The loop visits only even
                // indices below getItemCount() - 1, so currentEntry is never touched here.
                int lastIndex = equationList.selectedIndex - 1;
                for (int idx = 0; idx < equationList.getItemCount() - 1; idx += 2) {
                    TextLabel label = (TextLabel) equationList.getItem(idx);
                    if (equationList.enabled && idx == lastIndex) {
                        label.setFocusFont((byte) -2);
                        label.setNormalFont((byte) -2);
                    } else {
                        label.setFocusFont((byte) 0);
                        label.setNormalFont((byte) 0);
                    }
                }
                // Laid out again because the fonts may have changed the label sizes.
                equationList.arrangeItems(false);

                // A negative lastSecondTick means no timer runs, so the timer starts once per
                // entry phase. State 5 uses timeLimits and state 7 uses shortTimeLimits, so
                // display.difficulty must stay within 0..2.
                if (display.lastSecondTick < 0L) {
                    display.startTimer(30, this.state == 5 ? timeLimits[display.difficulty] : shortTimeLimits[display.difficulty], this.state == 5);
                }

                // A finished search is copied into hintText and hintValue and then dropped, so
                // this copy happens once.
                if (hint != null && hint.finished) { // ready hint
                    hintText = hint.resultFormula;
                    hintValue = hint.resultValue;
                    hint = null;
                    canvas.collectGarbage();
                }

                // The hint search starts at most once per round, and only while
                // display.cursor.solver is null. It searches the slots as they are in that frame.
                // State 26 clears hintStarted.
                if (display.opponentAi.solver == null) {
                    if (!hintStarted) {
                        hintStarted = true;
                        hint = new FormulaSearch(canvas);
                        hint.search(slots, target);
                    }
                } else if (display.opponentAi.solver.finished) {
                    display.opponentAi.commit();
                }

                if (canvas.consumeKey('\u0010', false)) { // add a number or an operator to the expression
                    // Confirm acts when the cursor slot holds a number, when the operator row is
                    // showing, or when the list has focus; on a used or empty slot it is ignored.
                    if (slots[cursor] > 0 || !inEntry || equationList.enabled) {
                        applyCell();
                    }
                } else if (canvas.consumeKey('\b', false)) { // move cursor left
                    // Left is ignored while the list has focus in number mode.
                    if (!equationList.enabled || !inEntry) {
                        if (inEntry) {
                            // With no slot left there is nowhere to move the cursor, so it stays
                            // put.
                            if (!inputLocked) {
                                --cursor;
                                // Wrapping past the first slot gives focus to the list, but only
                                // if it holds more than the typing line, that is, at least one
                                // result.
                                if (cursor < 0) {
                                    cursor = slots.length - 1;
                                    equationList.setEnabled(equationList.getItemCount() > 1);
                                }
                                // Skips used slots. The scan ends because inputLocked is false,
                                // which means at least one slot is still positive.
                                while (slots[cursor] < 0) {
                                    --cursor;
                                    if (cursor < 0) {
                                        cursor = slots.length - 1;
                                        equationList.setEnabled(equationList.getItemCount() > 1);
                                    }
                                }
                                if (equationList.enabled) equationList.selectItem(0);
                            }
                        } else {
                            --cursor;
                            if (cursor < 0) cursor = operators.length - 1;
                        }
                    }
                } else if (canvas.consumeKey(' ', false)) { // move cursor right
                    // Right while the list has focus gives focus back to the slot row, unless no
                    // slot is left to go to.
                    if (equationList.enabled && inEntry) {
                        if (!inputLocked) {
                            equationList.setEnabled(false);
                        }
                    } else if (inEntry) {
                        if (!inputLocked) {
                            ++cursor;
                            if (cursor >= slots.length) {
                                cursor = 0;
                                equationList.setEnabled(equationList.getItemCount() > 1);
                            }
                            while (slots[cursor] < 0) {
                                ++cursor;
                                if (cursor >= slots.length) {
                                    cursor = 0;
                                    equationList.setEnabled(equationList.getItemCount() > 1);
                                }
                            }
                            if (equationList.enabled) equationList.selectItem(0);
                        }
                    } else {
                        // The operator cursor wraps around the five entries of operators.
                        ++cursor;
                        if (cursor >= operators.length) cursor = 0;
                    }
                } else if (canvas.consumeKey('\u2000', false)) { // go back one token (number or operator) in the expression
                    if (!inEntry) {
                        boolean found = false;
                        // In operator mode the last token is the number just added, and its value
                        // is returned here so it can be given back.
                        int value = expression.removeLastToken();
                        for (int i = 0; i < equationList.getItemCount(); i++) { // restore the corresponding result, if possible
                            if (i % 2 == 0) continue; // results are listed at odd indices in the item list
                            TextLabel label = (TextLabel) equationList.getItem(i);
                            // A result whose selectable flag is still set is available and is skipped.
                            // Only a consumed result with the removed value is made available
                            // again, and its highlight fonts are restored.
                            if (label.selectable) continue;
                            try {
                                int v = Integer.parseInt(label.getText());
                                if (v == value) {
                                    label.selectable = true;
                                    label.setNormalFont((byte) -3);
                                    label.setFocusFont((byte) -4);
                                    equationList.arrangeItems(false);
                                    found = true;
                                    break;
                                }
                            } catch (Exception ex) {
                            }
                        }
                        // The value did not come from a stored result, so it goes back into the
                        // first taken slot (-1) whose original value in pickedNumbers matches it.
                        if (!found) {
                            for (int i = 0; i < pickedNumbers.length; i++) {
                                if (pickedNumbers[i] == value && slots[i] < 0) {
                                    slots[i] = value;
                                    break;
                                }
                            }
                        }

                        inEntry = true;
                        updateCompletion();
                        // The cursor is set to -1 and then stepped to 0, and from there to the
                        // first positive slot. No wrap is needed, because with inputLocked false
                        // such a slot exists at or after index 0.
                        cursor = -1;
                        if (!inputLocked) {
                            ++cursor;
                            if (cursor >= slots.length) cursor = 0;
                            while (slots[cursor] < 0) {
                                ++cursor;
                            }
                        } else equationList.setEnabled(equationList.getItemCount() > 1);
                    } else {
                        // Only a return of -1 switches back to operator selection, with the cursor on
                        // the first operator. Any other value leaves number selection active.
                        if (expression.removeLastToken() == -1) {
                            inEntry = false;
                            cursor = 0;
                        }
                    }
                    updateCompletion();
                    // The prefix is the line number: with one finished line, its result and the
                    // typing line, the count is 3, so 3 >> 1 = 1 and the text starts with "2) ".
                    currentEntry.setText(new StringBuffer().append(Integer.toString((equationList.getItemCount() >> 1) + 1)).append(") ").append(expression.expression).toString());
                }

                // pick a stored result by its number
                int actionIndex;
                // Action n, from 1 up to the number of stored results, takes the n-th result,
                // which sits at index 2n - 1: n = 2 reads item 3. A result is only taken while its
                // selectable flag is set, and clearing the flag marks it consumed.
                if (inEntry && (actionIndex = canvas.keypadKey) >= 1 && actionIndex <= equationList.getItemCount() >> 1) {
                    try {
                        TextLabel label = (TextLabel) equationList.getItem((actionIndex << 1) - 1);
                        if (label.selectable) {
                            int value = Integer.parseInt(label.getText());
                            expression.addToken(value);
                            currentEntry.setText(new StringBuffer().append(Integer.toString((equationList.getItemCount() >> 1) + 1)).append(") ").append(expression.expression).toString());
                            label.setEnabled(false);
                            label.selectable = false;
                            label.setNormalFont((byte) 0);
                            label.setFocusFont((byte) 0);
                            equationList.setEnabled(false);
                            equationList.arrangeItems(false);

                            inEntry = false;
                            cursor = 0;
                            updateCompletion();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Keypad value 512 ends the line. In state 5 it closes the open line as an attempt
                // and stays in the phase; in state 7 it ends the whole round through
                // finishRound().
                if (canvas.keypadKey == 512) {
                    if (this.state == 5) {
                        finishEntry(true);
                        return;
                    }
                    finishRound();
                }
                break;
            }
            case 6:
                // After the state 5 time-out dialog, state 27 shows its message and then leads to
                // the second phase, state 7.
                if (!(canvas.consumeKey('\u1000', true) || display.isDialogExpired())) break;
                setState((byte) 27);
                break;
            case 8:
                // In state 8, confirming goes on to the opponent's result. The other key resumes
                // the timer and re-enters state 7, whose entry work creates a new Calculator and
                // snapshots the current slots into pickedNumbers again.
                if (canvas.consumeKey('\u1000', true)) {
                    setState((byte) 9);
                    return;
                }
                if (canvas.consumeKey('\u2000', true)) {
                    display.resumeTimer();
                    setState((byte) 7);
                }
                break;
            case 9:
                if (!(canvas.consumeKey('\u1000', true) || display.isDialogExpired())) break;
                setState((byte) 10);
                break;
            case 10:
                if (!(canvas.consumeKey('\u1000', true) || display.isDialogExpired())) break;
                setState((byte) 11);
                break;
            case 11:
                if (!(canvas.consumeKey('\u1000', true) || display.isDialogExpired())) break;
                setState((byte) 12);
                break;
            case 12:
                // Leaving state 12 waits only for a key, not for dialog expiry. It moves to state
                // 20, for which this class does no entry work.
                if (canvas.consumeKey('\u1000', true)) {
                    setState((byte) 20);
                }
                break;
            case 21:
                if (!(canvas.consumeKey('\u1000', true) || display.isDialogExpired())) break;
                setState((byte) 22);
                break;
            case 23:
                // Multiplayer continues from the opponent dialog into tile picking, state 101.
                if (!(canvas.consumeKey('\u1000', true) || display.isDialogExpired())) break;
                setState((byte) 101);
                break;
            case 24:
                // Replays the picks recorded in state 101, one on each tick not divisible by 10.
                // Each pick moves the cursor to the recorded cell and takes its tile; after
                // slots.length picks, moveToNextCell() switches to state 3, which stops the
                // replay.
                if (canvas.tick % 10L != 0L) {
                    cursorCol = cursorCols[replayIndex];
                    cursorRow = cursorRows[replayIndex];
                    ++replayIndex;

                    moveToNextCell();
                }
                break;
            case 25:
                // State 25 follows a time-out in state 7 and goes to state 9 without passing
                // through finishRound(), so playerAnswer keeps the last value finishRound() set,
                // or 0 from prepareRound().
                if (canvas.consumeKey('\u1000', true)) {
                    setState((byte) 9);
                }
                break;
            case 26:
                if (!(canvas.consumeKey('\u1000', true) || display.isDialogExpired())) break;
                // The timer is reset here so that state 5 finds lastSecondTick negative and starts
                // a fresh timer.
                display.resetTimer();
                setState((byte) 5);
                break;
            case 27:
                if (!(canvas.consumeKey('\u1000', true) || display.isDialogExpired())) break;
                setState((byte) 7);
                break;
            case 100:
                if (canvas.consumeKey('\u1000', true)) {
                    // pendingMessage, set by confirmSkip(), picks where confirming goes: from state 2 to
                    // tile picking (101), from state 7 to state 9, otherwise to state 6.
                    if (pendingMessage == 720917) setState((byte) 101);
                    else if (pendingMessage == 720918) setState((byte) 6);
                    else setState((byte) 9);

                    return;
                }
                // Cancel returns to the state before the dialog without entering it again, so the
                // open line and its numbers are kept, and restores labels and timer through resumeRound().
                if (canvas.consumeKey('\u2000', true)) {
                    state = previousState;
                    resumeRound();
                    display.closeDialog();
                }
                break;
        }
    }

    /**
     * Handles confirm in three modes. With list focus, the selected result becomes a number token;
     * in number mode, the slot under the cursor does; in operator mode, the operator under the
     * cursor is added, or '=' closes the line.
     */
    private void applyCell() {
        if (equationList.enabled && inEntry) {
            // The result label is consumed: it is disabled, loses selectable, and is drawn in font
            // 0 so it no longer looks pickable.
            TextLabel label = (TextLabel) equationList.getItem(equationList.selectedIndex);
            int value = Integer.parseInt(label.getText());
            expression.addToken(value);
            currentEntry.setText(new StringBuffer().append(Integer.toString((equationList.getItemCount() >> 1) + 1)).append(") ").append(expression.expression).toString());
            label.setEnabled(false);
            label.selectable = false;
            label.setNormalFont((byte) 0);
            label.setFocusFont((byte) 0);
            equationList.arrangeItems(false);

            inEntry = false;

            cursor = 0;
            updateCompletion();

            equationList.setEnabled(false);
            // When nothing is left to pick, the attempt ends at once, without waiting for '='.
            if (complete) {
                finishEntry(true);
            }
        } else if (inEntry) {
            if (slots[cursor] > 0) { // there's a number there
                expression.addToken(slots[cursor]);
                currentEntry.setText(new StringBuffer().append(Integer.toString((equationList.getItemCount() >> 1) + 1)).append(") ").append(expression.expression).toString());
                equationList.arrangeItems(false);

                // -1 marks the slot as used, so the cursor scans skip it and draw() shows nothing
                // there.
                slots[cursor] = -1;
                inEntry = false;

                cursor = 0;
                updateCompletion();
                if (complete) {
                    finishEntry(true);
                }
            }
        } else {
            if (operators[cursor] == '=') {
                // The non-short-circuit | ends the attempt when nothing is left or when the line
                // already equals the target; for example, with target 500 and a line result of 500
                // it calls finishEntry(true). Otherwise finishEntry(false) keeps the result as a
                // new pickable item.
                finishEntry(complete | expression.result == target);
            } else if (!complete) {
                expression.addToken(operators[cursor]);
                currentEntry.setText(new StringBuffer().append(Integer.toString((equationList.getItemCount() >> 1) + 1)).append(") ").append(expression.expression).toString());
                equationList.arrangeItems(false);
            }

            if (!complete) {
                // After an operator, the mode goes back to numbers with the cursor on the first
                // unused slot; the scan wraps and ends because inputLocked is false.
                inEntry = true;

                cursor = 0;
                updateCompletion();
                if (!inputLocked) {
                    while (slots[cursor] < 0) {
                        ++cursor;
                        if (cursor >= slots.length) cursor = 0;
                    }
                }
            }

            // With no slot left, the list gets focus so the next number must come from a stored
            // result.
            if (inputLocked) equationList.setEnabled(true);
        }
    }

    /*
     * updates several internal flags based on the state of `slots[]`
     */
    private void updateCompletion() {
        // inputLocked means no slot holds a positive number. complete additionally needs no result
        // label with selectable set, so a row of used numbers with a result still available is not
        // complete.
        inputLocked = true;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] > 0) {
                inputLocked = false;
            }
        }
        if (inputLocked) {
            // No slot can be selected in this case, so the cursor is parked on 0.
            cursor = 0;

            complete = true;
            for (int i = 0; i < equationList.getItemCount(); i++) {
                if (i % 2 == 0) continue; // results are listed at odd indices in the item list
                TextLabel label = (TextLabel) equationList.getItem(i);
                if (label.selectable) {
                    complete = false; // some of the results haven't been used yet
                }
            }
        } else {
            complete = false;
        }
    }

    /**
     * The first branch closes a non-empty line while an operator is expected. The second branch
     * runs when nothing is typed and endAttempt is set: it counts the most recent stored result
     * and starts over.
     */
    private void finishEntry(boolean endAttempt) {
        if (!inEntry && !expression.expression.equals("")) { // finish currently built expression
            // Adds '=' (char code 61) as the closing token before the result and the text are
            // read.
            expression.addToken(61);

            // endAttempt ends the attempt: the result counts toward bestValue, the list is cleared and
            // every number is put back from pickedNumbers. Without endAttempt, the line's result is kept as
            // a new pickable result below the line.
            if (endAttempt) {
                int result = expression.result;
                // Only a strictly nearer result replaces bestValue, so ties keep the earlier one.
                // For example, with target 500 and bestValue 480 (20 away), a result of 515 (15
                // away) replaces it.
                if (Math.abs(target - result) < Math.abs(target - bestValue)) {
                    bestValue = result;
                }

                equationList.clearItems();
                // The list is emptied and every picked number comes back; a fresh typing line is
                // appended below.
                System.arraycopy(pickedNumbers, 0, slots, 0, slots.length);
            } else {
                String expr = expression.expression;
                // Splits at the last space. For text ending in " = 7", resultText is "7" and
                // equationText is everything before that last space.
                String resultText = expr.substring(expr.lastIndexOf(' ') + 1);
                String equationText = expr.substring(0, expr.lastIndexOf(' ')); // full text up to the last space

                // The typing line becomes a finished line showing the equation only; it is
                // disabled and no longer selectable.
                currentEntry.setText(new StringBuffer().append(Integer.toString((equationList.getItemCount() >> 1) + 1)).append(") ").append(equationText).toString());
                currentEntry.setInsets(0, 0, 0, 0);
                currentEntry.selectable = false;
                currentEntry.setEnabled(false);
                currentEntry.setNormalFont((byte) 0);

                // A new label for the result, appended at the odd index after its line.
                currentEntry = new TextLabel(canvas, equationList.width - 5, resultText, (byte) -4, (byte) -3);
                currentEntry.setInsets(0, 0, 0, 0);
                equationList.addItem(currentEntry);
                equationList.arrangeItems(false);

                currentEntry.setEnabled(false);
            }

            // A new empty typing line is always appended last, keeping the line/result/typing
            // layout of the list.
            currentEntry = new TextLabel(canvas, equationList.width - 5, "", (byte) -2, (byte) -2);
            currentEntry.setInsets(2, 2, 2, 2);
            equationList.addItem(currentEntry);
            equationList.arrangeItems(true);
            equationList.selectItem(equationList.indexOf(currentEntry));

            currentEntry.selectable = false;
            cursor = 0;
            inEntry = true;
            updateCompletion();

            // Moves the cursor to the first unused slot. The loop also stops at slots.length, and
            // it is skipped when no slot is left.
            if (!inputLocked) {
                while (cursor < slots.length) {
                    if (slots[cursor] < 0) {
                        cursor++;
                    } else break;
                }
            }

            expression.reset();
        } else if (inEntry && expression.expression.equals("") && endAttempt) {
            // The item at getItemCount() - 2 is the last stored result; with five items it is item
            // 3. When only the typing line exists, nothing happens.
            if (equationList.getItemCount() > 1) {
                TextLabel label = (TextLabel) equationList.getItem(equationList.getItemCount() - 2);
                try {
                    int value = Integer.parseInt(label.getText());
                    if (Math.abs(target - value) < Math.abs(target - bestValue)) {
                        bestValue = value;
                    }
                } catch (Exception e) { }
                // Starts a new attempt with all numbers back and an empty list.
                resetEntry();
            }
        }
    }

    /**
     * Clears all lines, puts back every number from pickedNumbers and adds an empty typing line
     * without focus. It is used when state 6 is entered and after an attempt is counted.
     */
    private void resetEntry() {
        equationList.clearItems();

        System.arraycopy(this.pickedNumbers, 0, this.slots, 0, this.slots.length);
        updateCompletion();

        this.currentEntry = new TextLabel(this.canvas, this.equationList.width - 5, "", (byte) -2, (byte) -2);
        this.currentEntry.selectable = false;
        this.currentEntry.setEnabled(false);
        this.equationList.addItem(this.currentEntry);
        this.equationList.arrangeItems(false);
        this.equationList.selectItem(this.equationList.indexOf(this.currentEntry));
        this.equationList.setEnabled(false);

        this.cursor = 0;
        this.inEntry = true;
        this.expression.reset();
    }

    /**
     * Closes any open line as an attempt, so bestValue includes it, and then state 8 shows that
     * value as the player's answer.
     */
    private void finishRound() {
        finishEntry(true);

        playerAnswer = bestValue;

        setState((byte) 8);
    }

    /**
     * Paints one frame. It draws the best-result box and equation list in the states where the
     * board is visible, tokens or the 5x5 board depending on state, the slot or operator row, and
     * the target box. In states 5 and 7 it also checks the timer and changes state.
     */
    public final void draw() {
        Painter painter = canvas.renderer;
        int charWidth = painter.textStyle.charWidth(-3, '_');
        int charHeight = painter.textStyle.getLineHeight(-3);
        // Centers a 5 by 5 grid of charWidth by charHeight cells; for example, with a width of 240
        // and charWidth 12, the grid starts at 120 - 30 = 90.
        int startX = (canvas.width >> 1) - (charWidth * 5 >> 1);
        int startY = (canvas.height >> 1) - (charHeight * 5 >> 1);
        int rowStartX = startX;

        // best result box
        if (isBoardVisible()) {
            // Wrapped once and cached in labels, because draw() runs every frame.
            if (labels == null) labels = canvas.host.textSource.wrapId(851971, (byte) -2, 0, display.getBoxWidth());

            int boxHeight = painter.textStyle.getLineHeight(-2) * labels.length + painter.textStyle.getLineHeight(-3);
            int boxWidth = painter.textStyle.maxStringWidth(-2, labels);
            int boxY = (canvas.height >> 1) + (display.getTokenHeight() >> 1) + 16;
            int boxX = (canvas.width >> 1) - (canvas.width >> 2);

            // Three filled rectangles, each inset by 2 pixels from the one before, form a framed
            // box; the same pattern frames the board, the rows and the target.
            painter.drawRect(boxX, (byte) 4, boxY - 6, (byte) 8, boxWidth + 12, boxHeight + 12, 0xC8B9B4, true, 0);
            painter.drawRect(boxX, (byte) 4, boxY - 4, (byte) 8, boxWidth + 8, boxHeight + 8, 0x0202EE, true, 0);
            painter.drawRect(boxX, (byte) 4, boxY - 2, (byte) 8, boxWidth + 4, boxHeight + 4, 0xFDDEB0, true, 0);
            painter.drawLines(labels, -2, boxX, (byte) 4, boxY, (byte) 8, (byte) 4);
            int labelsY = boxY + painter.textStyle.getLineHeight(-2) * labels.length;

            painter.drawText(Integer.toString(bestValue), -3, boxX, (byte) 4, labelsY, (byte) 8);
        }

        if (this.state == 100 && previousState == 7 || this.state == 100 && previousState == 5 || this.state == 6 || this.state == 9 || this.state == 10 || this.state == 11 || this.state == 12 || this.state == 8) {
            display.drawTokens(painter, (canvas.width >> 1) - (canvas.width >> 2), 4, (canvas.height >> 1) + 10, 4, false);
        } else if (this.state != 27 && this.state != 25) {
            // The state 5 time-out is detected here rather than in update(): the open line is
            // closed as an attempt and the game moves to state 6 for the rest of this frame.
            if (isBoardVisible() && this.state == 5) {
                display.drawTokens(painter, (canvas.width >> 1) - (canvas.width >> 2), 4, (canvas.height >> 1) + 10, 4, false);
                if (display.getTimeLeft() < 0) {
                    finishEntry(true);
                    setState((byte) 6);
                    return;
                }
            } else if (this.state == 7) {
                display.drawTokens(painter, (canvas.width >> 1) - (canvas.width >> 2), 4, (canvas.height >> 1) + 10, 4, true);
                // A time-out in state 7 leads to state 25 without counting the open line.
                if (display.getTimeLeft() < 0) {
                    setState((byte) 25);
                }
            } else if (this.state == 1 || this.state == 2 || this.state == 3 || this.state == 4 || this.state == 100 || this.state == 23 || this.state == 24 || this.state == 26) {
                painter.drawRect(startX - 6, (byte) 1, startY - 6, (byte) 8, charWidth * 5 + 12, charHeight * 5 + 12, 0xC8B9B4, true, 0);
                painter.drawRect(startX - 4, (byte) 1, startY - 4, (byte) 8, charWidth * 5 + 8, charHeight * 5 + 8, 0x0202EE, true, 0);
                painter.drawRect(startX - 2, (byte) 1, startY - 2, (byte) 8, charWidth * 5 + 4, charHeight * 5 + 4, 0xFDDEB0, true, 0);

                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 5; col++) {
                        if (board[row * 5 + col] > 0) {
                            if (row == cursorRow && col == cursorCol) {
                                painter.drawChar('_', -4, startX, (byte) 1, startY, (byte) 8);
                            } else {
                                painter.drawChar('_', -3, startX, (byte) 1, startY, (byte) 8);
                            }
                        }

                        startX += charWidth;
                    }
                    startX = rowStartX;
                    startY += charHeight;
                }
            }
        } else {
            display.drawTokens(painter, (canvas.width >> 1) - (canvas.width >> 2), 4, (canvas.height >> 1) + 10, 4, true);
        }

        int rowY = painter.textStyle.getLineHeight(-5) + 18;

        // The slot row shows outside the entry phases, in number mode, and in state 27; in
        // operator mode the operator row replaces it.
        if ((this.state != 5 && this.state != 7) || inEntry || this.state == 27) { // numbers selection row
            int x = rowStartX - (charWidth >> 1);
            painter.drawRect(x - 6, (byte) 1, rowY - 6, (byte) 8, charWidth * slots.length + 12, charHeight + 12, 0xC8B9B4, true, 0);
            painter.drawRect(x - 4, (byte) 1, rowY - 4, (byte) 8, charWidth * slots.length + 8, charHeight + 8, 0x0202EE, true, 0);
            painter.drawRect(x - 2, (byte) 1, rowY - 2, (byte) 8, charWidth * slots.length + 4, charHeight + 4, 0xFDDEB0, true, 0);

            for (int idx = 0; idx < slots.length; idx++) {
                int font = -3;
                // The cursor highlight appears only in the entry states and only while the list
                // does not have focus.
                if ((this.state == 5 || this.state == 7) && cursor == idx && !equationList.enabled) {
                    font = -4;
                }
                // 0 draws '_', values 1 to 9 draw their digits, and each other listed value draws
                // one fixed character. Any other value, such as -1 for a used slot, draws nothing
                // but still takes a column, so positions stay aligned with slot indexes.
                switch (slots[idx]) {
                    case 0:
                        painter.drawChar('_', font, x, (byte) 1, rowY, (byte) 8);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        painter.drawText(Integer.toString(slots[idx]), font, x, (byte) 1, rowY, (byte) 8);
                        break;
                    case 10:
                        painter.drawChar('|', font, x, (byte) 1, rowY, (byte) 8);
                        break;
                    case 25:
                        painter.drawChar('$', font, x, (byte) 1, rowY, (byte) 8);
                        break;
                    case 50:
                        painter.drawChar('%', font, x, (byte) 1, rowY, (byte) 8);
                        break;
                    case 75:
                        painter.drawChar('@', font, x, (byte) 1, rowY, (byte) 8);
                        break;
                    case 100:
                        painter.drawChar('^', font, x, (byte) 1, rowY, (byte) 8);
                        break;
                    default:
                        break;
                }
                x += charWidth;
            }
        } else if ((this.state == 5 || this.state == 7) && !inEntry) { // operators selection row
            // The operator row is centered on the canvas rather than aligned with the board.
            int x = (canvas.width >> 1) - (operators.length * charWidth >> 1);
            painter.drawRect(x - 6, (byte) 1, rowY - 6, (byte) 8, charWidth * operators.length + 12, charHeight + 12, 0xC8B9B4, true, 0);
            painter.drawRect(x - 4, (byte) 1, rowY - 4, (byte) 8, charWidth * operators.length + 8, charHeight + 8, 0x0202EE, true, 0);
            painter.drawRect(x - 2, (byte) 1, rowY - 2, (byte) 8, charWidth * operators.length + 4, charHeight + 4, 0xFDDEB0, true, 0);

            for (int idx = 0; idx < operators.length; idx++) {
                int font = -3;
                if (cursor == idx) {
                    font = -4;
                }
                painter.drawChar(operators[idx], font, x, (byte) 1, rowY, (byte) 8);
                x += charWidth;
            }
        }

        // Shift binds more loosely than minus, so this is (width - text width) >> 1, which centers
        // the padded target text.
        int targetX = canvas.width - painter.textStyle.stringWidth(-5, formatNumber(target)) >> 1;
        int spaceWidth = painter.textStyle.stringWidth(-5, " ");
        int lineHeight = painter.textStyle.getLineHeight(-5);
        rowY -= 12;

        // The target box is three space widths wide, matching the three characters from
        // formatNumber().
        painter.drawRect(targetX - 6, (byte) 1, rowY - 6 - lineHeight, (byte) 8, spaceWidth * 3 + 12, lineHeight + 12, 0xC8B9B4, true, 0);
        painter.drawRect(targetX - 4, (byte) 1, rowY - 4 - lineHeight, (byte) 8, spaceWidth * 3 + 8, lineHeight + 8, 0x0202EE, true, 0);
        painter.drawRect(targetX - 2, (byte) 1, rowY - 2 - lineHeight, (byte) 8, spaceWidth * 3 + 4, lineHeight + 4, 0xFDDEB0, true, 0);
        painter.drawText(formatNumber(target), -5, canvas.width >> 1, (byte) 4, rowY, (byte) 16);

        if (isBoardVisible()) {
            equationList.paint();
            if (equationList.enabled) {
                Widget selectedItem = equationList.getItem(equationList.selectedIndex);

                // The banner is drawn at the list's left edge, level with the middle of the
                // selected item.
                banner.drawMappedFrame(equationList.getX(), 2, selectedItem.getY() + (selectedItem.getHeight() >> 1), 4, 3, 0);
            }
        }
    }

    /**
     * True for states 5 to 12, 25 and 27, and for state 100 when it was opened from state 5 or 7.
     */
    private boolean isBoardVisible() {
        if (this.state != 5 && this.state != 7 && this.state != 6 && this.state != 9 && this.state != 11 && this.state != 10 && this.state != 12 && this.state != 8 && this.state != 25 && this.state != 27 && (this.state != 100 || previousState != 5) && (this.state != 100 || previousState != 7)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Moves the board cursor with wrap-around in 0..4 and keeps stepping in the same direction
     * past cells holding 0. For example, from row 0, col 4, moving right wraps to col 0, which is
     * the empty cell 0, so the cursor lands on col 1.
     */
    public final void moveCursor(int dx, int dy) {
        if (dx != 0) {
            cursorCol += dx;
            if (cursorCol < 0) {
                cursorCol = 4;
            } else {
                if (cursorCol >= 5) {
                    cursorCol = 0;
                }
            }
            if (board[cursorRow * 5 + cursorCol] == 0) {
                moveCursor(dx, 0); // keep moving with the same delta past empty cells
            }
        }
        if (dy != 0) {
            cursorRow += dy;
            if (cursorRow < 0) {
                cursorRow = 4;
            } else {
                if (cursorRow >= 5) {
                    cursorRow = 0;
                }
            }
            if (board[cursorRow * 5 + cursorCol] == 0) {
                moveCursor(0, dy); // keep moving with the same delta past empty cells
            }
        }
    }

    /**
     * Takes the tile under the cursor into the next slot, then moves the cursor on. It is used by
     * the automatic picking in state 101 and by the replay in state 24.
     */
    public final void moveToNextCell() {
        int currentCell = cursorRow * 5 + cursorCol;

        if (board[currentCell] > 0 && cursor < slots.length) { // take the current tile into the next slot
            slots[cursor++] = board[currentCell];
            board[currentCell] = 0;
        }

        // move to the next cell that still holds a tile
        byte col = cursorCol;
        byte row = cursorRow;
        int cellIndex = row * 5 + col;
        // Scans in row-major order with wrap-around. The cell just taken is now 0, so the scan
        // moves past it to the next tile.
        while (board[cellIndex] <= 0) {
            if (++col >= 5) {
                col = 0;
                if (++row >= 5) {
                    row = 0;
                }
            }
            cellIndex = row * 5 + col;
        }
        cursorCol = col;
        cursorRow = row;

        if (cursor >= slots.length) { // last number selected
            setState((byte) 3);
        }
    }

    /**
     * Records the old state and then does the one-time entry work for the new one. Label 16384 is
     * cleared on every change, and each state shown here re-sets its own labels.
     */
    public final void setState(byte state) {
        previousState = this.state;
        this.state = state;
        canvas.clearLabel(16384);

        switch (this.state) {
            case 1:
                display.closeDialog();
                display.resetTimer();

                canvas.clearLabel(4096);
                canvas.clearLabel(8192);

                started = false;

                // The worker runs run(), which deals only while state is still 1, so this thread
                // must start after state is set.
                worker = new Thread(this);
                worker.start();

                if (!multiplayer) {
                    display.showMessage(851969, 786452, 3000, display.hintSprite);
                }
                return;
            case 2:
                canvas.updateLabel(4096, 4);
                canvas.clearLabel(8192);

                worker = null;

                // Column 1 of row 0 is the first cell holding a tile, because cell 0 is left
                // empty.
                cursorCol = 1;
                cursorRow = 0;
                display.closeDialog();
                return;
            case 3:
                canvas.clearLabel(4096);
                // Target 0 and the new start time begin the roll in update().
                target = 0;
                startTime = System.currentTimeMillis();
                return;
            case 4: {
                canvas.updateLabel(4096, 1);
                canvas.clearLabel(16384);
                canvas.clearLabel(8192);

                // Shows the rolled target in a dialog that expires after 3000 ms.
                String[] lines = canvas.host.textSource.wrapText(canvas.host.textSource.replaceCharById(851970, '%', Integer.toString(target)), (byte) -2, 0, (canvas.width >> 1) + (canvas.width >> 2));
                String[] buttons = canvas.host.textSource.wrapId(786452, (byte) -2, 0, canvas.width >> 2);
                display.showDialog(lines, buttons, 3000, display.hintSprite);
                display.setDialogPosition(canvas.width >> 1, display.getDialogHeight() >> 1);
                return;
            }
            case 5:
            case 7:
                canvas.updateLabel(4096, 4);
                canvas.updateLabel(16384, 0);
                canvas.updateLabel(8192, 5);
                display.closeDialog();
                cursor = 0;
                inEntry = true;

                // Each phase starts with a new Calculator and a new snapshot; state 7 finds all
                // numbers in slots again because state 6 ran resetEntry().
                expression = new Calculator();
                // pickedNumbers keeps the picked numbers for this phase, and slots is restored from it
                // on reset and on undo.
                pickedNumbers = new int[slots.length];
                System.arraycopy(slots, 0, pickedNumbers, 0, slots.length);
                return;
            case 6: {
                canvas.updateLabel(4096, 1);
                canvas.clearLabel(8192);

                // The time-out dialog shows the player's name, and resetEntry() clears the lines
                // before the second phase.
                String[] lines = canvas.host.textSource.wrapText(new StringBuffer().append(canvas.host.textSource.replaceCharById(851973, '%', this.display.playerProfile.name)).append("\r").toString(), (byte) -2, 0, (canvas.width >> 1) + (canvas.width >> 2));
                String[] buttons = canvas.host.textSource.wrapId(786452, (byte) -2, 0, canvas.width >> 2);
                this.display.showDialog(lines, buttons, 3000, this.display.hintSprite);
                display.resetTimer();
                resetEntry();
                return;
            }
            case 8: {
                canvas.updateLabel(4096, 6);
                canvas.updateLabel(8192, 7);

                String[] lines = canvas.host.textSource.wrapText(canvas.host.textSource.replaceCharById(851976, '%', Integer.toString(playerAnswer)), (byte) -2, 0, (canvas.width >> 1) + (canvas.width >> 2));
                String[] buttons = canvas.host.textSource.wrapId(786452, (byte) -2, 0, canvas.width >> 2);
                // The answer dialog has expiry -1 and the timer is paused, so only a key press
                // leaves state 8.
                this.display.showDialog(lines, buttons, -1, this.display.hintSprite);
                display.pauseTimer();
                return;
            }
            case 9: {
                canvas.updateLabel(4096, 1);
                canvas.clearLabel(8192);

                String[] lines = canvas.host.textSource.wrapText(canvas.host.textSource.replaceCharById(851974, '%', this.display.opponentProfile.name), (byte) -2, 0, (canvas.width >> 1) + (canvas.width >> 2));
                String[] buttons = canvas.host.textSource.wrapId(786452, (byte) -2, 0, canvas.width >> 2);
                this.display.showDialog(lines, buttons, 3000, this.display.hintSprite);
                display.resetTimer();
                return;
            }
            case 10: {
                canvas.updateLabel(4096, 1);
                canvas.clearLabel(8192);

                String[] lines;
                // Without an opponent formula the opponent's answer is set to 0. Otherwise the
                // player being strictly nearer decides which message is shown: the opponent's
                // answer or the opponent's formula.
                if (display.opponentAi.formula != null) {
                    if (Math.abs(playerAnswer - target) < Math.abs(display.opponentAi.answer - target)) {
                        lines = canvas.host.textSource.wrapText(canvas.host.textSource.replaceCharById(851985, '%', Integer.toString(display.opponentAi.answer)), (byte) -2, 0, (canvas.width >> 1) + (canvas.width >> 2));
                    } else {
                        lines = canvas.host.textSource.wrapText(canvas.host.textSource.replaceCharById(851975, '%', display.opponentAi.formula), (byte) -2, 0, (canvas.width >> 1) + (canvas.width >> 2));
                    }
                } else {
                    display.opponentAi.answer = 0;
                    lines = canvas.host.textSource.wrapId(851981, (byte) -2, 0, (canvas.width >> 1) + (canvas.width >> 2));
                }
                String[] buttons = canvas.host.textSource.wrapText(display.opponentProfile.name, (byte) -2, 0, canvas.width >> 2);
                this.display.showDialog(lines, buttons, 3000, display.opponentProfile.getSprite());
                display.resetTimer();
                return;
            }
            case 11: {
                canvas.updateLabel(4096, 1);
                canvas.clearLabel(8192);

                TextLayout layout = canvas.host.textSource;
                playerScore = 0;
                opponentScore = 0;
                String message;
                // Both answers equal to the target give 10 points each. Otherwise only one side
                // can score, and only within 10 of the target: 10 for an exact hit, 7 for 1 to 4
                // away, 5 for 5 to 10 away.
                if (playerAnswer == this.display.opponentAi.answer && playerAnswer == target) {
                    playerScore = 10;
                    opponentScore = 10;
                    message = layout.replaceCharById(720920, '%', Integer.toString(playerScore));
                } else {
                    int playerError = Math.abs(playerAnswer - target);
                    int opponentError = Math.abs(display.opponentAi.answer - target);
                    // The player scores only when strictly nearer than the opponent. For example,
                    // with target 500, 497 against 510 gives the player 7 and the opponent 0.
                    if (playerError < opponentError && playerError <= 10) {
                        playerScore = playerError == 0 ? 10 : (playerError < 5 ? 7 : 5);
                        message = layout.replaceCharById(851977, '%', display.playerProfile.name);
                        message = TextLayout.replaceChar(message, '^', Integer.toString(playerScore));
                        message = TextLayout.replaceChar(message, '*', Integer.toString(playerAnswer));
                    } else if (opponentError <= 10) {
                        opponentScore = opponentError == 0 ? 10 : (opponentError < 5 ? 7 : 5);
                        message = layout.replaceCharById(851977, '%', display.opponentProfile.name);
                        message = TextLayout.replaceChar(message, '^', Integer.toString(opponentScore));
                        message = TextLayout.replaceChar(message, '*', Integer.toString(display.opponentAi.answer));
                    } else {
                        message = layout.getString(720930);
                    }
                }
                this.display.showDialog(canvas.host.textSource.wrapText(message, (byte) -2, 0, (canvas.width >> 1) + (canvas.width >> 2)), canvas.host.textSource.wrapId(786452, (byte) -2, 0, canvas.width >> 2), 3000, this.display.hintSprite);
                return;
            }
            case 12: {
                canvas.updateLabel(4096, 1);
                canvas.clearLabel(8192);

                int playerError = Math.abs(playerAnswer - target);
                int hintError = Math.abs(hintValue - target);
                String[] lines;
                // Without a hint text there is a separate message. If the player was strictly
                // nearer than the hint, one message is shown; otherwise the hint formula is shown,
                // with the message chosen by whether the hint hit the target exactly.
                if (hintText != null && !hintText.equals("")) {
                    if (playerError < hintError) {
                        lines = canvas.host.textSource.wrapId(851984, (byte) -2, 0, (canvas.width >> 1) + (canvas.width >> 2));
                    } else {
                        int messageId;
                        if (target != hintValue) {
                            messageId = 851979;
                        } else {
                            messageId = 851978;
                        }
                        lines = canvas.host.textSource.wrapText(canvas.host.textSource.replaceCharById(messageId, '%', hintText), (byte) -2, 0, (canvas.width >> 1) + (canvas.width >> 2));
                    }
                } else {
                    lines = canvas.host.textSource.wrapId(851980, (byte) -2, 0, (canvas.width >> 1) + (canvas.width >> 2));
                }

                String[] buttons = canvas.host.textSource.wrapId(786453, (byte) -2, 0, canvas.width >> 2);
                this.display.showDialog(lines, buttons, -1, display.iconSprite);
                display.resetTimer();
                return;
            }
            case 21:
                canvas.updateLabel(4096, 1);
                canvas.clearLabel(8192);
                display.showMessage(720906, -1, 3000, null);
                return;
            case 23: {
                // In multiplayer, a dialog naming the opponent comes before tile picking.
                canvas.updateLabel(4096, 1);
                canvas.clearLabel(8192);

                String text = canvas.host.textSource.replaceCharById(720925, '%', this.display.opponentProfile.name);
                this.display.showDialog(canvas.host.textSource.wrapText(text, (byte) -2, 0, (canvas.width >> 1) + (canvas.width >> 2)), canvas.host.textSource.wrapId(786452, (byte) -2, 0, canvas.width >> 2), 3000, this.display.hintSprite);
                return;
            }
            case 24:
                display.closeDialog();
                return;
            case 25:
                canvas.updateLabel(4096, 1);
                canvas.clearLabel(8192);
                // Key state is reset so a key still held from entry does not confirm this dialog
                // at once.
                display.showMessage(786449, 786452, -1, display.hintSprite);
                canvas.resetKeyState();
                return;
            case 26:
                canvas.updateLabel(4096, 1);
                canvas.clearLabel(16384);
                canvas.clearLabel(8192);
                display.showMessage(851982, -1, -1, null);
                display.setDialogPosition(canvas.width >> 1, display.getDialogHeight() >> 1);
                // The opponent solver starts on the fresh numbers and target. Clearing hintStarted
                // lets state 5 start a new hint search once display.cursor.solver is null.
                display.opponentAi.deal(slots, target);
                hintStarted = false;
                return;
            case 27:
                canvas.updateLabel(4096, 1);
                canvas.clearLabel(16384);
                canvas.clearLabel(8192);
                display.showMessage(851983, -1, -1, null);
                display.setDialogPosition(canvas.width >> 1, canvas.height >> 2);
                return;
            case 100:
                // The dialog shows the text id chosen by confirmSkip().
                canvas.updateLabel(4096, 6);
                canvas.updateLabel(8192, 7);
                display.showMessage(pendingMessage, -1, -1, null);
                return;
            case 101:
                canvas.clearLabel(4096);
                canvas.clearLabel(8192);
                // In multiplayer, cursorCols and cursorRows record one cell position for each
                // slot, to be replayed in state 24.
                if (multiplayer) {
                    replayIndex = 0;
                    cursorCols = new byte[slots.length];
                    cursorRows = new byte[slots.length];
                }
                // pick the tiles at random
                while (this.state == 101) {
                    int col = display.random.nextInRange(0, 4);
                    int row = display.random.nextInRange(0, 4);
                    if (multiplayer) {
                        int pickCol;
                        int pickRow;
                        boolean taken;
                        // Draws cells until one is neither recorded yet nor empty; recorded cells
                        // must be checked because the board is not changed while recording.
                        do {
                            pickCol = display.random.nextInRange(0, 4);
                            pickRow = display.random.nextInRange(0, 4);
                            taken = false;
                            for (int k = 0; k < replayIndex; k++) {
                                if (pickCol == cursorCols[k] && pickRow == cursorRows[k]) {
                                    taken = true;
                                    break;
                                }
                            }
                        } while (taken || board[pickRow * 5 + pickCol] <= 0);
                        cursorCols[replayIndex] = (byte) pickCol;
                        cursorRows[replayIndex] = (byte) pickRow;
                        replayIndex++;
                        // After slots.length positions, replayIndex and cursor restart at 0 so
                        // state 24 can replay into the slots from the start.
                        if (replayIndex >= cursorCols.length) {
                            replayIndex = 0;
                            cursor = 0;
                            setState((byte) 24);
                        }
                        continue;
                    }
                    // Draws again until the cell holds a tile.
                    while (board[row * 5 + col] <= 0) {
                        col = display.random.nextInRange(0, 4);
                        row = display.random.nextInRange(0, 4);
                    }
                    cursorCol = (byte) col;
                    cursorRow = (byte) row;
                    moveToNextCell();
                }
                display.closeDialog();
                return;
            default:
                return;
        }
    }

    /**
     * Body of the worker thread. In state 1 it fills board cells 1 onward with shuffled tiles and
     * sets started last, so update() never sees a half-filled board.
     */
    public final void run() {
        switch (this.state) {
            case 1:
                int[] shuffledLargeTiles = shuffle(largeTiles);
                System.arraycopy(shuffledLargeTiles, 0, board, 1, shuffledLargeTiles.length);
                int[] shuffledTiles = shuffle(tileValues);

                // Small tiles start at index largeTiles.length + 1 = 5, right after the large
                // tiles.
                System.arraycopy(shuffledTiles, 0, board, largeTiles.length + 1, shuffledTiles.length);
                started = true;

                if (!multiplayer) {
                    canvas.updateLabel(4096, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a fresh equation list with one empty typing line, an empty board and six empty slots,
     * and resets the round values. state is set to 0 first, so setState(1) at the end records 0 as
     * previousState.
     */
    public final void prepareRound(boolean restart, boolean multiplayer) {
        state = 0;
        int charHeight = canvas.renderer.textStyle.getLineHeight(-3);
        canvas.renderer.textStyle.stringWidth(-3, " ");
        int top = (canvas.height >> 1) - (charHeight * 5 >> 1) + 6;

        // The list fills the right half of the canvas, from the top of the board grid down to
        // canvas.menuTop.
        equationList = new ItemList(canvas, (canvas.width >> 1) + 5, top, (canvas.width >> 1) - 10, canvas.menuTop - top - 3, false, (byte) 1, (byte) 8);
        equationList.loadImage(20, -1);
        equationList.setVerticalAlign((byte) 8, (byte) 1);

        equationList.setCustomKeys('\b', ' ');
        equationList.setListener(this);

        currentEntry = new TextLabel(canvas, equationList.width - 5, "", (byte) -2, (byte) -2);
        currentEntry.selectable = false;
        currentEntry.setEnabled(false);
        currentEntry.setInsets(2, 2, 2, 2);
        equationList.addItem(currentEntry);
        equationList.arrangeItems(false);

        currentEntry.selectable = false;
        currentEntry.setEnabled(false);
        equationList.setEnabled(false);

        display.getTokenHeight();

        worker = null;

        // cell 0 stays empty, then the large tiles and the number tiles
        board = new int[largeTiles.length + tileValues.length + 1];

        for (int idx = 0; idx < board.length; idx++) {
            board[idx] = 0; // empty cell
        }

        slots = new int[6];
        for (int idx = 0; idx < slots.length; idx++) {
            slots[idx] = 0; // empty number slot
        }

        cursor = 0;
        target = 0;
        startTime = -1L;
        this.multiplayer = multiplayer;
        bestValue = 0;
        playerAnswer = 0; // a round that times out without an answer must not score the last one

        banner = new AnimatedSprite(canvas, 6);

        setState((byte) 1);
    }

    // moves two random entries (never index 0) to the front, swapping the old first entry in
    private int[] shuffle(int[] data) {
        int firstIndex;
        int secondIndex;
        int secondValue;
        int firstValue;
        // Index 0 is rejected and secondIndex must differ from firstIndex, so data needs at least three entries or
        // the second loop never ends. The array passed in is permuted in place and returned, so
        // the static largeTiles and tileValues tables keep their new order for the next game.
        // Example: {25, 50, 75, 100} with firstIndex = 2 and secondIndex = 3 becomes {75, 50, 100, 25}.
        while ((firstIndex = this.display.random.nextInRange(0, data.length - 1)) == 0) {
        }
        firstValue = data[firstIndex];
        while ((secondIndex = this.display.random.nextInRange(0, data.length - 1)) == 0 || secondIndex == firstIndex) {
        }
        secondValue = data[secondIndex];
        data[secondIndex] = data[0];
        data[firstIndex] = secondValue;
        data[0] = firstValue;
        return data;
    }

    /**
     * Pads to three digits from the hundreds, tens and units: 7 gives "007" and 345 gives "345".
     * Values of 1000 or more give more digits, for example 1234 gives "1234".
     */
    private static String formatNumber(int value) {
        StringBuffer digits = new StringBuffer();
        digits.append(value / 100);
        int mod = value % 100;
        digits.append(mod / 10);
        digits.append(mod % 10);
        return digits.toString();
    }

    /**
     * Input is taken only while tiles are being picked (state 2) and during the two entry phases.
     */
    public final boolean acceptsInput() {
        if (this.state != 2 && this.state != 5 && this.state != 7) {
            return false;
        }
        return true;
    }

    /**
     * Pauses the timer and hides label 16384; resumeRound() undoes both.
     */
    public final void pauseRound() {
        display.pauseTimer();
        canvas.clearLabel(16384);
    }

    /**
     * Resumes the timer and restores the labels of state 2 or of the entry states; other states
     * keep their labels.
     */
    public final void resumeRound() {
        display.resumeTimer();

        if (this.state == 2) {
            canvas.updateLabel(4096, 4);
            canvas.updateLabel(8192, 0);
        } else if (this.state == 7 || this.state == 5) {
            canvas.updateLabel(4096, 4);
            canvas.updateLabel(16384, 0);
            canvas.updateLabel(8192, 5);
        }
    }

    /**
     * Picks the dialog text for the current state and opens state 100; update() later maps the
     * same id to the state that confirming leads to.
     */
    public final void confirmSkip() {
        if (this.state == 2) {
            this.pendingMessage = 720917;
        } else if (this.state == 7) {
            this.pendingMessage = 720919;
        } else {
            this.pendingMessage = 720918;
        }
        setState((byte) 100);
    }

    public final int getPlayerScore() {
        return playerScore;
    }

    public final int getOpponentScore() {
        return opponentScore;
    }

    public final byte getState() {
        return state;
    }

    public final byte getPreviousState() {
        return previousState;
    }

    public final boolean isActive() {
        return true;
    }

    /**
     * An event with code 0 from the list takes focus back from it, but only while slots still hold
     * numbers to pick.
     */
    public final void notifyChange(Widget widget, byte event) {
        if (event == 0 && widget == equationList && !inputLocked) {
            equationList.setEnabled(false);
        }
    }

    /**
     * Drops every reference the round holds and resets the banner; the object is not usable again
     * until prepareRound() rebuilds its arrays.
     */
    public final void release() {
        worker = null;

        if (equationList != null) {
            equationList.release();
            equationList = null;
        }

        expression = null;
        currentEntry = null;
        board = null;
        slots = null;
        pickedNumbers = null;
        hint = null;
        cursorCols = null;
        cursorRows = null;
        hintText = null;

        if (banner != null) {
            banner.reset();
            banner = null;
        }
    }
}
