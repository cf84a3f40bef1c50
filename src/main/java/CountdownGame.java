/*
 * Runs one letters round or one conundrum round of a word game as a state machine keyed by byte
 * state numbers. update() is polled each frame: it applies any state queued by the worker thread,
 * reads keys for the current state and picks the next one. setState() then runs that state's entry
 * actions, such as soft-key labels, dialogs and scoring. draw() paints the board and moves
 * timed-out entry phases on. run() is a worker thread started from state 0 that prepares the word
 * solver and, in the conundrum, scrambles the solution. The entry buffer fields (roundLetters,
 * usedSlots, typedLetters, slotIndexes, typedCount, cursor) are shared by processKeys, draw and
 * the entry states. The constructor calls prepareRound before any update or draw, and release()
 * drops all of this until prepareRound runs again.
 */
import java.util.Vector;

public final class CountdownGame implements Runnable, GameView
{
  /**
   * Copies of each vowel in VOWELS, matched by index. They sum to 73, which becomes the size of
   * vowelPool in prepareRound.
   */
  private static final int[] VOWEL_COUNTS = {15,20,14,14,10};
  private static final char[] VOWELS = {'A','E','I','O','U'};
  /**
   * Copies of each consonant in CONSONANTS, matched by index (21 entries each). They sum to 82,
   * the size of consonantPool.
   */
  private static final int[] CONSONANT_COUNTS = {3,4,7,4,4,2,1,1,6,4,7,4,1,8,9,9,2,2,1,2,1};
  private static final char[] CONSONANTS = {'B','C','D','F','G','H','J','K','L','M','N','P','Q','R','S','T','V','W','X','Y','Z'};
  /**
   * Indexed by host.difficulty and passed as the second argument of startTimer when state 3 starts
   * its clock, so difficulty must lie in 0..2. ROUND_TIMES_SHORT serves the entry states 13, 15,
   * 27 and 28 the same way.
   */
  public static final int[] ROUND_TIMES = new int[] { 60,45,30 };
  public static final int[] ROUND_TIMES_SHORT = new int[] { 35,25,15 };

  private GameScreen host;
  private GameCanvasScreen controls;
  private ItemList itemList;
  /**
   * Text id that state 100 shows and then tests to choose where to go. States 4 and 7 set it to
   * 720926 or -1, and a value of -1 makes state 5 build the length message instead.
   */
  private int pendingMessage;
  
  private byte state;
  /**
   * Written by setState on every change. It is read by the entry actions of states 3 and 19 and by
   * resumeRound, and state 100 restores it into state directly.
   */
  private byte previousState;
  /**
   * A state the worker thread asks for, applied at the top of update(); -1 means nothing is
   * waiting.
   */
  private byte pendingState;
  /**
   * Letter pools built shuffled in prepareRound; a drawn letter is overwritten with 0, and ' '
   * appears only while a pool is being filled.
   */
  private char[] vowelPool;
  private char[] consonantPool;
  /**
   * The nine letters of the top row. '_' marks a slot not yet dealt, and in the conundrum this
   * array holds placeholders until state 2 ends.
   */
  private char[] roundLetters;
  /**
   * Conundrum only: the scrambled solution, built by run() and copied into roundLetters when state
   * 2 is left.
   */
  private char[] targetLetters;
  /**
   * One flag per roundLetters slot, true while that slot's letter sits in typedLetters. The number
   * of true flags equals typedCount.
   */
  private boolean[] usedSlots;
  private char[] typedLetters;
  /**
   * The real deal, held back while state 35 reveals it into roundLetters one slot per call.
   */
  private char[] savedLetters;
  private byte vowelsDrawn;
  private byte consonantsDrawn;
  private byte letterCount;
  private byte typedCount;
  private byte savedIndex;
  /**
   * For each typed position, the roundLetters index it came from, or -1 when empty, so that
   * deleting a letter frees the right slot.
   */
  private byte[] slotIndexes;
  /**
   * The word length the player claims, read from controls.keypadKey in states 4 and 7 and compared
   * with opponentLength throughout the turn order.
   */
  private int selectedLength;
  public String typedWord;
  /**
   * Index into roundLetters during entry. The movement code keeps it on a slot whose usedSlots
   * flag is false.
   */
  private byte cursor;
  private AnimatedSprite consonantPanel;
  private AnimatedSprite vowelPanel;
  /**
   * Chooses the pool dealLetter draws from, and which of the two panels draw() highlights in state
   * 1.
   */
  public boolean consonantTurn;
  private Thread worker;
  public String opponentWord;
  /**
   * Length of the opponent's word, or a random length from nextInRange(4,9) when opponentWord is
   * null.
   */
  public int opponentLength;
  /**
   * Makes state 2 choose the opponent's answer only once, however many frames it waits for the
   * key.
   */
  public boolean answerReady;
  /**
   * Conundrum answer taken from wordSolver.bestWord by run(); it is null until then, and
   * prepareRound clears it.
   */
  public String solution;
  /**
   * scoreA is the player's points for this round and scoreB the opponent's. In the conundrum a
   * value of 10 marks the winner.
   */
  private int scoreA;
  private int scoreB;
  private boolean isConundrum;
  private boolean opponentPicks;
  /**
   * Conundrum opponent plan from opponentAi.rollScore(). Its absolute value is the elapsed time at
   * which the opponent buzzes, and in state 25 a negative value is treated as a wrong answer. 0
   * means no buzz, and Integer.MAX_VALUE marks an opponent that has already answered.
   */
  private int computerGuess;
  /**
   * Public. It is set to 30 minus the time left when the player stops the clock in state 64, and
   * to 31 when a round starts or the player answers wrongly.
   */
  public int answerTime;
  /**
   * True while setState runs; update() returns early during that time.
   */
  private boolean busy;
  /**
   * Set by dealLetter when a draw would break the vowel or consonant quota. While it is true,
   * state 1 waits for key 4096 to dismiss the notice, and acceptsInput() reports false.
   */
  public boolean drawRefused;

  /**
   * Sets the shadow font and bar colour on the canvas, then prepareRound builds the letters, pools
   * and list and enters the first state.
   */
  public CountdownGame(GameScreen screen,GameCanvasScreen controls,boolean conundrum,boolean reset,boolean opponentPicks)
  {
    this.host = screen;
    this.controls = controls;
    this.isConundrum = conundrum;
    this.controls.shadowFont = 0;
    this.controls.barColor = 0x5D00FF;
    this.prepareRound(reset,opponentPicks);
  }

  /**
   * Most cases return while waiting for input; the rest set next and break so that setState(next)
   * runs once at the end. Key 4096 confirms dialogs, and host.isDialogExpired() lets timed dialogs
   * move on without a key.
   */
  public final void update()
  {
    if(this.pendingState >= 0)
    {
      // The worker's result is applied here, so the entry actions of that state run on the thread
      // that calls update().
      this.setState(this.pendingState);
      this.pendingState = -1;
    }

    if(this.busy)
    {
      return;
    }

    byte next;
    switch(this.state)
    {
      // State 0: the worker thread is working and no keys are read.
      case 0:
        return;
      case 1:
        // Letter picks are made by dealLetter calls from outside this method; here only a
        // refused-draw notice is dismissed, and the labels go back to what state 1's entry sets.
        if(this.drawRefused)
        {
          if(this.controls.consumeKey((char) 4096,true))
          {
            this.host.closeDialog();
            this.drawRefused = false;
            this.controls.updateLabel(4096,4);
            this.controls.updateLabel(8192,0);
          }
        }
        return;
      case 2:
        // Waits for the solver: started on the dealt letters in state 2's entry in the letters
        // round, or already finished by run() in the conundrum.
        if(this.host.wordSolver.finished)
        {
          if(!this.answerReady)
          {
            if(this.isConundrum)
            {
              this.computerGuess = this.host.opponentAi.rollScore();
            }
            else
            {
              this.opponentWord = this.host.opponentAi.pickWord(this.host.wordSolver.foundWords);
              // With no word from the opponent AI, a claimed length is still produced so that the
              // turn order in states 9 and 12 has a number to compare.
              this.opponentLength = this.opponentWord == null ? this.host.random.nextInRange(4,9) : this.opponentWord.length();
            }

            this.answerReady = true;
            this.controls.updateLabel(4096,1);
          }

          if(this.controls.consumeKey((char) 4096,true) || this.host.isDialogExpired())
          {
            this.host.resetTimer();
            this.setState((byte) 3);
            // targetLetters is only built in the conundrum, so the placeholder row is swapped for
            // the scrambled letters here, and the letters round keeps its dealt row.
            if(this.targetLetters != null)
            {
              this.roundLetters = this.targetLetters;
            }
          }
        }
        return;
      case 3:
        // Starts the main clock on the first frame in which the host reports lastSecondTick below
        // 0, as it does after the resetTimer call made when state 2 is left.
        if(this.host.lastSecondTick < 0L)
        {
          this.host.startTimer(30,ROUND_TIMES[this.host.difficulty],true);
        }

        // The buzz (key 16) counts only while label 16384 is showing. setState clears that label
        // on every change, and state 3's entry sets it again only if the previous state was not
        // 29, so a player who answered wrongly cannot buzz again.
        if(this.isConundrum && this.controls.consumeKey((char) 16,true) && this.controls.hasLabel(16384))
        {
          this.setState((byte) 64);
        }

        // Letters round with the word list focused: keys 8 and 32 hand focus back to the letters,
        // with the cursor on the last or first unused slot.
        if(!this.isConundrum && this.itemList.enabled)
        {
          this.itemList.update();
          if(this.controls.consumeKey((char) 8,true))
          {
            this.itemList.setEnabled(false);
            this.cursor = (byte)(this.roundLetters.length - 1);
            // Ends only if some slot is unused. This holds here because saveTypedWord and the
            // state 3 entry both clear the typed buffer.
            while(this.usedSlots[this.cursor])
            {
              this.cursor--;
              if(this.cursor < 0)
              {
                this.cursor = (byte)(this.roundLetters.length - 1);
              }
            }
          }
          else if(this.controls.consumeKey((char) 32,true))
          {
            this.itemList.setEnabled(false);
            this.cursor = 0;
            while(this.usedSlots[this.cursor])
            {
              this.cursor++;
              if(this.cursor >= this.roundLetters.length)
              {
                this.cursor = 0;
              }
            }
          }
        }

        if(this.isConundrum || !this.itemList.enabled)
        {
          this.processKeys();
        }

        if(this.isConundrum)
        {
          // the computer answers once its chosen time has passed
          int remaining;
          // Example: computerGuess 12 with 15 seconds left gives 12 < 30 - 15, so the opponent
          // buzzes (state 23); a value of -12 buzzes at the same moment. The values 0 and
          // MAX_VALUE never trigger.
          if((remaining = this.host.getTimeLeft()) > 0 && this.computerGuess != 0
            && this.computerGuess != Integer.MAX_VALUE && Math.abs(this.computerGuess) < 30 - remaining)
          {
            this.setState((byte) 23);
          }
        }

        return;
      case 4:
      case 7:
        // A length of 0, or key 8192, asks for confirmation of pendingMessage. Lengths 4 to 9
        // confirm the claim. Lengths 1 to 3 give the short-claim message in 6. Any other value
        // keeps the state.
        if((this.selectedLength = this.controls.keypadKey) == 0 || this.controls.consumeKey((char) 8192,true))
        {
          this.pendingMessage = 720926;
          this.setState((byte) 5);
        }
        else if(this.selectedLength >= 4 && this.selectedLength <= 9)
        {
          this.pendingMessage = -1;
          this.setState((byte) 5);
        }
        else if(this.selectedLength >= 0 && this.selectedLength <= 9)
        {
          this.setState((byte) 6);
        }

        // Runs on every pass through states 4 and 7, whichever branch was taken above.
        this.controls.resetKeyState();
        return;
      case 5:
        // Confirmation dialog: key 8192 goes back to the claim prompt (7), and key 4096 accepts.
        // With the 0-length message accepted, selectedLength stays 0, so state 9 sends the round
        // to 10 and the opponent shows first.
        if(this.controls.consumeKey((char) 8192,true))
        {
          next = 7;
        }
        else
        {
          if(!this.controls.consumeKey((char) 4096,true))
          {
            return;
          }

          next = 8;
        }
        break;
      case 6:
        // The short-claim notice returns to the claim prompt once dismissed.
        if(!this.controls.consumeKey((char) 4096,true))
        {
          return;
        }

        next = 7;
        break;
      case 8:
        // Shows that the opponent is claiming, then state 9 announces its length.
        if(!this.controls.consumeKey((char) 4096,true) && !this.host.isDialogExpired())
        {
          return;
        }

        next = 9;
        break;
      case 9:
        if(!this.controls.consumeKey((char) 4096,true) && !this.host.isDialogExpired())
        {
          return;
        }

        // Decides who shows a word first. A claim no longer than the opponent's opponentLength goes
        // first (11, then entry in 13). A longer claim waits until the opponent's word is revealed
        // through 10 and 12.
        if(this.selectedLength > 0 && this.selectedLength <= this.opponentLength)
        {
          next = 11;
        }
        else
        {
          next = 10;
        }
        break;
      case 10:
        if(!this.controls.consumeKey((char) 4096,true) && !this.host.isDialogExpired())
        {
          return;
        }

        next = 12;
        break;
      case 11:
        // Player shows first. resetTimer here lets state 13 start the short clock on its first
        // frame.
        if(!this.controls.consumeKey((char) 4096,true))
        {
          return;
        }

        this.host.resetTimer();
        next = 13;
        break;
      case 12:
        if(!this.controls.consumeKey((char) 4096,true) && !this.host.isDialogExpired())
        {
          return;
        }

        // Example: a claim of 5 against 6 went 9, 11, 13, 14 and 10 to get here, so the result
        // (19) follows. A claim of 7 against 6 went 9 and 10 first, so the player must now show
        // the word (11).
        next = this.selectedLength <= this.opponentLength ? (byte) 19 : (byte) 11;
        break;
      case 13:
      case 15:
        // Entry phase for the claimed word. The short clock starts on the first frame, and key 16
        // submits either the selected list item or the typed letters.
        if(this.host.lastSecondTick < 0L)
        {
          this.host.startTimer(30,ROUND_TIMES_SHORT[this.host.difficulty],false);
        }

        if(this.controls.consumeKey((char) 16,true))
        {
          if(this.itemList.enabled)
          {
            if(this.itemList.getItemCount() > 0)
            {
              this.typedWord = ((TextLabel) this.itemList.getItem(this.itemList.selectedIndex)).getText();
              // List items are stored as the nine typed characters padded with '_', then '_' and a
              // mark. Example: "TRAIN____" gives indexOf('_') = 5 and so "TRAIN".
              this.typedWord = this.typedWord.substring(0,this.typedWord.indexOf('_'));
            }
          }
          else
          {
            this.typedWord = new String(this.typedLetters,0,this.typedCount);
          }

          // An empty submission is ignored and the clock keeps running; otherwise the clock is
          // paused while state 14 asks for confirmation.
          if(this.typedWord != null && !this.typedWord.equals(""))
          {
            this.host.pauseTimer();
            this.setState((byte) 14);
          }
        }

        if(!this.itemList.enabled)
        {
          this.processKeys();
          return;
        }

        // With the list focused, keys 8 and 32 move focus to the letters. The search for an unused
        // slot gives focus back to the list when it wraps past an end and the list has items, for
        // example when all nine slots are used.
        if(this.controls.consumeKey((char) 8,false))
        {
          this.itemList.setEnabled(false);
          this.cursor = (byte)(this.roundLetters.length - 1);
          while(this.usedSlots[this.cursor])
          {
            this.cursor--;
            if(this.cursor < 0)
            {
              this.cursor = (byte)(this.roundLetters.length - 1);
              if(!this.isConundrum && this.itemList.getItemCount() > 0)
              {
                this.itemList.setEnabled(true);
                return;
              }
            }
          }
          return;
        }

        if(this.controls.consumeKey((char) 32,false))
        {
          this.itemList.setEnabled(false);
          this.cursor = 0;
          while(this.usedSlots[this.cursor])
          {
            this.cursor++;
            if(this.cursor >= this.roundLetters.length)
            {
              this.cursor = 0;
              if(!this.isConundrum && this.itemList.getItemCount() > 0)
              {
                this.itemList.setEnabled(true);
                return;
              }
            }
          }
          return;
        }

        this.itemList.update();
        return;
      case 14:
        // Key 8192 cancels the submission. The conundrum clears the typed letters and returns to
        // the main phase (3), while the letters round goes back to entry with the list (15).
        if(this.controls.consumeKey((char) 8192,true))
        {
          this.host.resumeTimer();
          if(this.isConundrum)
          {
            this.resetSlots();
            this.cursor = 0;
            next = 3;
          }
          else
          {
            next = 15;
          }
        }
        else
        {
          if(!this.controls.consumeKey((char) 4096,true))
          {
            return;
          }

          if(this.isConundrum)
          {
            // A correct conundrum answer goes to 19, where a previous state of 14 gives the player
            // 10 points. A wrong one goes to 29, or to 31 if the opponent has already answered.
            if(this.solution.equals(this.typedWord))
            {
              next = 19;
            }
            else
            {
              this.answerTime = 31;
              next = this.computerGuess == Integer.MAX_VALUE ? (byte) 31 : (byte) 29;
            }
          }
          else if(!this.host.wordSolver.isFound(this.typedWord))
          {
            next = 17;
          }
          else if(this.typedWord.length() == this.selectedLength)
          {
            // Same turn-order rule as in state 12. If the player showed first, the opponent
            // reveals next (10); otherwise the result follows (19).
            next = this.selectedLength <= this.opponentLength ? (byte) 10 : (byte) 19;
          }
          else
          {
            next = 16;
          }
        }
        break;
      case 16:
      case 17:
      case 18:
        if(!this.controls.consumeKey((char) 4096,true) && !this.host.isDialogExpired())
        {
          return;
        }

        // After a wrong-length, unknown or timed-out word the player's turn is over, and the round
        // follows the same turn order as a valid word.
        next = this.selectedLength <= this.opponentLength ? (byte) 10 : (byte) 19;
        break;
      case 19:
        if(!this.controls.consumeKey((char) 4096,true) && !this.host.isDialogExpired())
        {
          return;
        }

        // The conundrum reveals the solution next (31); the letters round goes on to the cited
        // words (63).
        if(this.isConundrum)
        {
          next = 31;
        }
        else
        {
          next = 63;
        }
        break;
      case 21:
        // State 21 is reached only by outside setState calls; it shows a message and then rests in
        // 22, which has no case in either switch.
        if(!this.controls.consumeKey((char) 4096,true) && !this.host.isDialogExpired())
        {
          return;
        }

        next = 22;
        break;
      case 23:
        // Opponent buzz chain in the conundrum: 23 shows the buzz, 24 names the opponent and 25
        // gives the verdict.
        if(!this.controls.consumeKey((char) 4096,true) && !this.host.isDialogExpired())
        {
          return;
        }

        next = 24;
        break;
      case 24:
        if(!this.controls.consumeKey((char) 4096,true) && !this.host.isDialogExpired())
        {
          return;
        }

        next = 25;
        break;
      case 25:
        if(!this.controls.consumeKey((char) 4096,true) && !this.host.isDialogExpired())
        {
          return;
        }

        // A negative plan means the opponent was wrong. MAX_VALUE records that the opponent has
        // answered. If typedWord is non-null, as state 29 leaves it after the player's own wrong
        // answer, both have failed and the round ends (33). Otherwise state 26 gives the player
        // the rest of the clock.
        if(this.computerGuess < 0)
        {
          this.computerGuess = Integer.MAX_VALUE;
          if(this.typedWord != null)
          {
            next = 33;
          }
          else
          {
            next = 26;
          }
        }
        else
        {
          // The opponent was right; state 19 sees a previous state of 25 and gives the opponent 10
          // points.
          next = 19;
        }
        break;
      case 26:
        if(!this.controls.consumeKey((char) 4096,true) && !this.host.isDialogExpired())
        {
          return;
        }

        // resumeRound() reads the current state, which is still 26 here, so it only resumes the timer and
        // changes no labels.
        this.resumeRound();
        // State 3's entry resets the slots only when coming from 2 or 29, so the letters typed
        // before the opponent's buzz stay in place.
        next = 3;
        break;
      case 27:
        // Player buzz accepted. resumeTimer follows startTimer because pauseRound in state 64
        // paused the clock.
        if(!this.controls.consumeKey((char) 4096,true) && !this.host.isDialogExpired())
        {
          return;
        }

        this.host.startTimer(30,ROUND_TIMES_SHORT[this.host.difficulty],false);
        this.host.resumeTimer();
        next = 28;
        break;
      case 28:
        // Conundrum answer entry: there is no list here, so every key goes to processKeys, and key
        // 16 submits the typed letters.
        if(this.host.lastSecondTick < 0L)
        {
          this.host.startTimer(30,ROUND_TIMES_SHORT[this.host.difficulty],false);
        }

        if(this.controls.consumeKey((char) 16,true))
        {
          this.typedWord = new String(this.typedLetters,0,this.typedCount);
          if(this.typedWord != null && !this.typedWord.equals(""))
          {
            this.host.pauseTimer();
            this.setState((byte) 14);
          }
        }

        this.processKeys();
        return;
      case 29:
        if(!this.controls.consumeKey((char) 4096,true) && !this.host.isDialogExpired())
        {
          return;
        }

        // If the opponent has already answered, both have failed and the round ends (33).
        // Otherwise the clock saved in state 23 or 64 is restored and play returns to 3. setState
        // is called directly, so this case returns instead of breaking.
        if(this.computerGuess == Integer.MAX_VALUE)
        {
          next = 33;
        }
        else
        {
          this.host.restoreTimer();
          this.setState((byte) 3);
          this.typedWord = "";
          return;
        }
        break;
      case 30:
      case 33:
        // The round ended with no correct answer. The clock is zeroed and paused before the
        // solution is revealed in 31.
        if(!this.controls.consumeKey((char) 4096,true) && !this.host.isDialogExpired())
        {
          return;
        }

        this.resumeRound();
        this.host.setSecondsLeft(0);
        this.host.pauseTimer();
        next = 31;
        break;
      case 31:
        if(!this.controls.consumeKey((char) 4096,true))
        {
          return;
        }

        // A score of 10 on either side means the conundrum was won, and state 32 names the winner.
        // Otherwise the round goes to 20, which has no case in either switch.
        if(this.scoreB != 10 && this.scoreA != 10)
        {
          next = 20;
        }
        else
        {
          next = 32;
        }
        break;
      case 34:
        // The opponent-picks announcement leads to the automatic deal in 101.
        if(!this.controls.consumeKey((char) 4096,true))
        {
          return;
        }

        next = 101;
        break;
      case 35:
        // reveals the conundrum letters one by one
        if(this.savedIndex >= this.savedLetters.length)
        {
          next = 2;
        }
        else
        {
          // A letter is revealed on each call whose tick is not a multiple of 10.
          if(this.controls.tick % 10L == 0L)
          {
            return;
          }

          // Java evaluates the left index before the right-hand side, so both sides use the same
          // savedIndex before it is incremented.
          this.roundLetters[this.savedIndex] = this.savedLetters[this.savedIndex++];
          return;
        }
        break;
      case 63:
      case 102:
        if(!this.controls.consumeKey((char) 4096,true))
        {
          return;
        }

        next = 20;
        break;
      case 64:
        // Waits for sound 22 to finish, unless music is off, before opening the player's answer
        // entry (27).
        if(this.controls.soundPlayer.isPlaying(22) && this.host.app.isMusicOn)
        {
          return;
        }

        next = 27;
        break;
      case 65:
        // Shown after the worker finishes the letters round. When the opponent picks, the letters
        // are dealt automatically (101); otherwise the player picks them in state 1.
        if(!this.controls.consumeKey((char) 4096,true))
        {
          return;
        }

        if(this.opponentPicks)
        {
          next = 101;
        }
        else
        {
          next = 1;
        }
        break;
      case 100:
        if(this.controls.consumeKey((char) 4096,true))
        {
          // pendingMessage holds the text id chosen by confirmSkip(), which says which phase was
          // interrupted.
          if(this.pendingMessage == 720916)
          {
            // Skip from letter picking: the rest of the nine letters are dealt at random.
            next = 101;
          }
          else if(this.pendingMessage == 720919)
          {
            // Skip from an entry phase: the player's word is given up and the round continues as
            // after a failed word.
            if(this.isConundrum)
            {
              next = this.computerGuess == Integer.MAX_VALUE ? (byte) 31 : (byte) 29;
            }
            else
            {
              next = this.selectedLength <= this.opponentLength ? (byte) 10 : (byte) 19;
            }
          }
          else if(this.isConundrum)
          {
            // Skip from the main phase of the conundrum. A pending opponent plan moves the clock
            // to its buzz time, for example 12 gives 18 seconds left, and the opponent answers
            // (23). Otherwise the round times out (30).
            if(this.computerGuess > 0 && this.computerGuess != Integer.MAX_VALUE)
            {
              this.host.setSecondsLeft(30 - this.computerGuess);
              this.host.pauseTimer();
              next = 23;
            }
            else
            {
              next = 30;
            }
          }
          else
          {
            // Skip from the main phase of the letters round goes to the claim prompt.
            next = 7;
          }
        }
        else
        {
          if(!this.controls.consumeKey((char) 8192,true))
          {
            return;
          }

          // Returns to the interrupted state without entering it again, so the letters dealt and
          // typed so far are kept. resumeRound() then restores that state's labels and clock.
          this.state = this.previousState;
          this.resumeRound();
          this.host.closeDialog();
          return;
        }
        break;
      default:
        return;
    }

    this.setState(next);
  }

  /**
   * Edits the typed buffer. Key 16 files the typed word in the list (letters round only), and key
   * 8192 deletes the last letter. Key 128 places the letter under the cursor, and keys 8 and 32
   * move the cursor left and right over unused slots. Wrapping past either end hands focus to the
   * list when it has items.
   */
  private void processKeys()
  {
    if(this.controls.consumeKey((char) 16,true) && !this.isConundrum)
    {
      this.saveTypedWord();
    }
    else if(this.controls.consumeKey((char) 8192,false) && this.typedCount > 0)
    {
      // Example: "CAT" typed from slots 4, 0 and 7. typedCount drops to 2, typedLetters[2] becomes
      // '_' and usedSlots[7] is freed.
      this.typedCount--;
      this.typedLetters[this.typedCount] = '_';
      this.usedSlots[this.slotIndexes[this.typedCount]] = false;
      this.slotIndexes[this.typedCount] = -1;
    }

    // typedCount equals the number of used slots, so this test guarantees at least one free slot
    // and the skip loops below terminate.
    if(this.typedCount < this.roundLetters.length)
    {
      if(this.controls.consumeKey((char) 128,false))
      {
        // Pressing on a used slot changes nothing, but the key state is still cleared.
        if(!this.usedSlots[this.cursor])
        {
          this.usedSlots[this.cursor] = true;
          this.typedLetters[this.typedCount] = this.roundLetters[this.cursor];
          this.slotIndexes[this.typedCount] = this.cursor;
          this.typedCount++;
          // After the ninth letter the cursor stays where it is, because no free slot remains for
          // the skip loop to find.
          if(this.typedCount < this.roundLetters.length)
          {
            // move the cursor on to the next unused letter
            this.cursor++;
            if(this.cursor >= this.roundLetters.length)
            {
              this.cursor = 0;
            }

            while(this.usedSlots[this.cursor])
            {
              this.cursor++;
              if(this.cursor >= this.roundLetters.length)
              {
                this.cursor = 0;
              }
            }
          }
        }

        this.controls.resetKeyState();
        return;
      }

      if(this.controls.consumeKey((char) 8,false))
      {
        // Example: the cursor at 0 wraps to slot 8, and in the letters round focus also passes to
        // a non-empty list.
        this.cursor--;
        if(this.cursor < 0)
        {
          this.cursor = (byte)(this.roundLetters.length - 1);
          if(!this.isConundrum && this.itemList.getItemCount() > 0)
          {
            this.itemList.setEnabled(true);
          }
        }

        while(this.usedSlots[this.cursor])
        {
          this.cursor--;
          if(this.cursor < 0)
          {
            this.cursor = (byte)(this.roundLetters.length - 1);
            if(!this.isConundrum && this.itemList.getItemCount() > 0)
            {
              this.itemList.setEnabled(true);
              return;
            }
          }
        }
      }
      else if(this.controls.consumeKey((char) 32,false))
      {
        this.cursor++;
        if(this.cursor >= this.roundLetters.length)
        {
          this.cursor = 0;
          if(!this.isConundrum && this.itemList.getItemCount() > 0)
          {
            this.itemList.setEnabled(true);
          }
        }

        while(this.usedSlots[this.cursor])
        {
          this.cursor++;
          if(this.cursor >= this.roundLetters.length)
          {
            this.cursor = 0;
            if(!this.isConundrum && this.itemList.getItemCount() > 0)
            {
              this.itemList.setEnabled(true);
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Draws the board and also ends timed-out phases. Expiry is checked here rather than in
   * update().
   */
  public final void draw()
  {
    Painter painter = this.controls.renderer;
    // x centres the row of letters. The rows below run at y (cursor marks), y + h (letters), y +
    // 2h (typed word) and y + 3h (panels), where h is the line height of font -3.
    int x = (this.controls.width - painter.textStyle.charsWidth(-3,this.roundLetters)) >> 1;
    int letterWidth = painter.textStyle.stringWidth(-3, "" + this.roundLetters[0]);
    int letterHeight = painter.textStyle.getLineHeight(-3);
    int y = (this.controls.height >> 1) - letterHeight - (letterHeight >> 1) + painter.textStyle.getLineHeight(-2) + 2;
    // Three filled rectangles, each 2 pixels inside the last on every side, frame a block nine
    // letters wide and four rows high.
    painter.drawRect(x - 6,(byte) 1,y - 6,(byte) 8,(letterWidth * 9) + 12,(letterHeight << 2) + 12,0xC8B9B4,true,0);
    painter.drawRect(x - 4,(byte) 1,y - 4,(byte) 8,(letterWidth * 9) + 8,(letterHeight << 2) + 8,0x0202EE,true,0);
    painter.drawRect(x - 2,(byte) 1,y - 2,(byte) 8,(letterWidth * 9) + 4,(letterHeight << 2) + 4,0xFDDEB0,true,0);

    int i;
    for(i = 0; i < this.roundLetters.length; i++)
    {
      // Cursor marks appear only in the entry states and only over unused slots. Font -4 marks the
      // slot under the cursor while the letters have focus and the buffer is not full.
      if((this.state == 3 || this.state == 13 || this.state == 28 || this.state == 15) && !this.usedSlots[i])
      {
        if(this.isConundrum){
          painter.drawChar(':',this.cursor == i && this.typedCount < this.roundLetters.length ? -4 : -3,
            x + i * letterWidth,(byte) 1,y,(byte) 8);
        }else 
        	{
          painter.drawChar(':',this.cursor == i && this.typedCount < this.roundLetters.length && !this.itemList.enabled ? -4 : -3,
            x + i * letterWidth,(byte) 1,y,(byte) 8);
        }
      }

      // Letters already typed are drawn in font -4 so the player can see which slots are taken.
      painter.drawChar(this.roundLetters[i],this.usedSlots[i] ? -4 : -3,x + i * letterWidth,
        (byte) 1,y+letterHeight,(byte) 8);
    }

    painter.drawCharArray(this.typedLetters,-3,x,(byte) 1,y + (letterHeight << 1),(byte) 8);
    this.consonantPanel.drawFrame(x + 2 + this.vowelPanel.frameWidth,1,y + (letterHeight * 3),8,
      (this.consonantTurn && this.state == 1) ? 1 : 0,0);
    this.vowelPanel.drawFrame(x + 1,1,y + (letterHeight * 3),8,
      (!this.consonantTurn && this.state == 1) ? 1 : 0,0);
    if(!this.isConundrum)
    {
      this.itemList.drawOutline(0x555555,true);
      if(this.itemList.enabled)
      {
        this.itemList.drawOutline(0xFFFFFF,false);
      }

      this.itemList.paint();
    }

    // The last argument is true only in the entry states 13, 15 and 28.
    this.host.drawTokens(painter,this.controls.width >> 1,4,0,8,this.state == 15 || this.state == 13 || this.state == 28);

    switch(this.state)
    {
      case 3:
      {
        // The main phase times out into the solution reveal (30) in the conundrum, or into the
        // claim prompt (4) in the letters round.
        if(this.host.getTimeLeft() < 0)
        {
          if(this.isConundrum)
          {
            this.setState((byte) 30);
          }
          else
          {
            this.setState((byte) 4);
          }
        }
        return;
      }
      case 13:
      case 15:
      case 28:
      {
        if(this.host.getTimeLeft() < 0)
        {
          byte next;
          if(this.isConundrum)
          {
            // An entry phase that times out counts as a failed answer: in the conundrum it follows
            // the same rule as a wrong answer, and in the letters round it shows the timeout
            // message (18).
            next = this.computerGuess == Integer.MAX_VALUE ? (byte) 31 : (byte) 29;
          }
          else
          {
            next = 18;
          }

          this.setState(next);
        }
        return;
      }
      default:
      {
        return;
      }
    }
  }

  public final void setState(byte state)
  {
    // busy keeps update() out until the entry actions finish. Clearing label 16384 first means
    // only the entries that set it again (3, 13, 15, 28) show it.
    this.busy = true;
    this.previousState = this.state;
    this.state = state;
    this.controls.clearLabel(16384);

    String statusText = null;
    boolean showDialog = false;
    
    switch(this.state)
    {
      case 0:
        // The worker starts only if none is running. States 1 and prepareRound drop the reference so a
        // later round can start one again.
        if(this.worker == null)
        {
          this.host.resetTimer();
          this.controls.clearLabel(4096);
          this.controls.clearLabel(8192);
          // The thread runs run(), which reads state and hands its result back through
          // pendingState.
          this.worker = new Thread(this);
          this.worker.start();
          if(!this.isConundrum)
          {
            this.host.closeDialog();
          }
        }
        break;
      case 1:
        // Letter picking begins with a consonant turn and fresh draw counts.
        if(this.worker != null)
        {
          this.worker = null;
        }

        this.host.closeDialog();
        this.host.resetTimer();
        this.consonantTurn = true;
        this.vowelsDrawn = 0;
        this.consonantsDrawn = 0;
        this.controls.updateLabel(4096,4);
        this.controls.updateLabel(8192,0);
        break;
      case 2:
        this.controls.clearLabel(4096);
        this.controls.clearLabel(8192);
        if(this.isConundrum)
        {
          this.host.showMessage(786434,786452,3000,this.host.hintSprite);
        }
        else
        {
          // The letters round starts the solver on the nine dealt letters; update() waits for it
          // to finish before choosing the opponent's word.
          this.host.wordSolver.startWithLetters(this.roundLetters);
          this.host.showMessage(786437,786452,-1,this.host.hintSprite);
        }

        this.answerReady = false;
        break;
      case 3:
        this.host.closeDialog();
        this.controls.updateLabel(4096,4);
        this.controls.updateLabel(8192,5);
        if(this.isConundrum)
        {
          if(this.previousState != 29)
          {
            // The conundrum shows the buzz label except straight after the player's wrong answer
            // (29), which leaves the player unable to buzz again.
            this.controls.updateLabel(16384,786465);
          }
        }
        else
        {
          this.controls.updateLabel(16384,786470);
        }

        // Only a fresh start (2) or a wrong conundrum answer (29) clears the typed letters, so
        // returning from 26 or 100 keeps them.
        if(this.previousState == 2 || this.previousState == 29)
        {
          this.resetSlots();
          this.cursor = 0;
        }

        if(!this.isConundrum)
        {
          this.itemList.setEnabled(false);
        }
        break;
      case 4:
        // Claim prompt: the clock stops and the player enters a length, which update() reads from
        // keypadKey.
        this.host.pauseTimer();
        this.controls.updateLabel(8192,786466);
        this.controls.clearLabel(4096);
        statusText = this.controls.host.textSource.replaceCharById(786439,'%',this.host.playerProfile.name) + "\r";
        this.host.showDialog(this.controls.host.textSource.wrapText(statusText,(byte) -2,0,
          (this.controls.width >> 1) + (this.controls.width >> 2)),this.controls.host.textSource.wrapId(786452,(byte) -2,0,this.controls.width >> 2),-1,this.host.hintSprite);
        this.controls.resetKeyState();
        break;
      case 5:
        this.controls.updateLabel(4096,6);
        this.controls.updateLabel(8192,7);
        // Example: with pendingMessage -1 and a claim of 7, '%' in text 786441 becomes "7".
        if(this.pendingMessage >= 0)
        {
          statusText = this.controls.host.textSource.getString(this.pendingMessage);
        }
        else
        {
          statusText = this.controls.host.textSource.replaceCharById(786441,'%',Integer.toString(this.selectedLength));
        }

        this.host.showDialog(this.controls.host.textSource.wrapText(statusText,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2)),
          this.controls.host.textSource.wrapId(786452,(byte) -2,0,this.controls.width >> 2),-1,this.host.hintSprite);
        break;
      case 6:
        // The short-claim notice offers only key 4096.
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        statusText = this.controls.host.textSource.replaceCharById(786443,'%',Integer.toString(this.selectedLength));
        this.host.showDialog(this.controls.host.textSource.wrapText(statusText,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2)),
          this.controls.host.textSource.wrapId(786452,(byte) -2,0,this.controls.width >> 2),-1,this.host.hintSprite);
        break;
      case 7:
        this.controls.clearLabel(4096);
        this.controls.updateLabel(8192,786466);
        statusText = this.controls.host.textSource.replaceCharById(786440,'%',this.host.playerProfile.name);
        this.host.showDialog(this.controls.host.textSource.wrapText(statusText,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2)),
          	this.controls.host.textSource.wrapId(786452,(byte) -2,0,this.controls.width >> 2),-1,this.host.hintSprite);
        this.controls.resetKeyState();
        break;
      case 8:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        statusText = this.controls.host.textSource.replaceCharById(786440,'%',this.host.opponentProfile.name);
        showDialog = true;
        break;
      case 9:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        statusText = this.controls.host.textSource.replaceCharById(786442,'%',Integer.toString(this.opponentLength));
        // In states 9, 12, 23 and 25 the dialog speaks with the opponent's name and sprite instead
        // of the hint sprite.
        this.host.showDialog(this.controls.host.textSource.wrapText(statusText,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2)),
          this.controls.host.textSource.wrapText(this.host.opponentProfile.name,(byte) -2,0,this.controls.width >> 2),3000,this.host.opponentProfile.getSprite());
        break;
      case 10:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        statusText = this.controls.host.textSource.replaceCharById(786444,'%',this.host.opponentProfile.name);
        this.host.showDialog(this.controls.host.textSource.wrapText(statusText,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2)),
         this.controls.host.textSource.wrapId(786452,(byte) -2,0,this.controls.width >> 2),3000,this.host.hintSprite);
        this.controls.resetKeyState();
        break;
      case 11:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        statusText = this.controls.host.textSource.replaceCharById(786444,'%',this.host.playerProfile.name);
        this.host.showDialog(this.controls.host.textSource.wrapText(statusText,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2)),
        	this.controls.host.textSource.wrapId(786452,(byte) -2,0,this.controls.width >> 2),-1,this.host.hintSprite);
        this.controls.resetKeyState();
        break;
      case 12:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        // A null opponentWord shows text 786457 instead of a word.
        if(this.opponentWord != null)
        {
          statusText = this.controls.host.textSource.replaceCharById(786445,'%',this.opponentWord);
        }
        else
        {
          statusText = this.controls.host.textSource.getString(786457);
        }

        this.host.showDialog(this.controls.host.textSource.wrapText(statusText,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2)),
          this.controls.host.textSource.wrapText(this.host.opponentProfile.name,(byte) -2,0,this.controls.width >> 2),3000,this.host.opponentProfile.getSprite());
        break;
      case 13:
      {
        // keep only the listed words that fit the chosen length
        Vector candidates = new Vector();
        int itemCount = this.itemList.getItemCount();

        TextLabel label;
        for(int i = 0; i < itemCount; i++)
        {
          label = (TextLabel) this.itemList.getItem(i);
          statusText = label.getText();
          statusText = statusText.substring(0,statusText.indexOf('_'));
          // && binds tighter than ||, so in the conundrum every item is kept whatever its length.
          if(statusText.length() == this.selectedLength && this.host.wordSolver.isFound(statusText) || this.isConundrum)
          {
            candidates.addElement(label);
          }
        }

        int letterHeight = this.controls.renderer.textStyle.getLineHeight(-3);
        // Must match the list layout in prepareRound so the rebuilt list takes the same place.
        int y = (this.controls.height >> 1) + (letterHeight << 1) + (letterHeight >> 1) + 5 + this.controls.renderer.textStyle.getLineHeight(-2) + 4;

        // The list is rebuilt in place with the same bounds as in prepareRound, holding only the
        // kept labels.
        this.itemList = new ItemList(this.controls,5,y,this.controls.width - 10,this.controls.menuTop - y - 2,true,(byte) 1,(byte) 8);

        if((itemCount = candidates.size()) > 0)
        {
          for(int i = 0; i < itemCount; i++)
          {
            this.itemList.addItem((TextLabel) candidates.elementAt(i));
          }

          this.itemList.setEnabled(true);
          this.itemList.arrangeItems(true);
        }

        this.host.closeDialog();
        this.controls.updateLabel(4096,4);
        this.controls.updateLabel(8192,5);
        this.controls.updateLabel(16384,12);
        // Entry starts with an empty buffer and the list focused. setEnabled(true) runs even when
        // no item was kept.
        this.resetSlots();
        this.cursor = 0;
        this.itemList.setEnabled(true);
        break;
      }
      case 14:
        // Asks the player to confirm typedWord while the clock stays paused from the submission.
        this.controls.updateLabel(4096,6);
        this.controls.updateLabel(8192,7);
        statusText = this.controls.host.textSource.replaceCharById(786446,'%',this.typedWord);
        this.host.showDialog(this.controls.host.textSource.wrapText(statusText,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2)),
          this.controls.host.textSource.wrapId(786452,(byte) -2,0,this.controls.width >> 2),-1,this.host.hintSprite);
        break;
      case 15:
        this.host.closeDialog();
        this.controls.updateLabel(4096,4);
        this.controls.updateLabel(8192,5);
        this.controls.updateLabel(16384,12);
        this.resetSlots();
        this.cursor = 0;
        this.itemList.setEnabled(true);
        break;
      case 16:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        statusText = this.controls.host.textSource.replaceCharById(786447,'%',this.typedWord);
        this.host.showDialog(this.controls.host.textSource.wrapText(statusText,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2)),
          this.controls.host.textSource.wrapId(786452,(byte) -2,0,this.controls.width >> 2),3000,this.host.hintSprite);
        // typedWord is cleared so that state 19 gives the player no points for this word. States
        // 17 and 18 do the same.
        this.typedWord = null;
        this.controls.resetKeyState();
        break;
      case 17:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        statusText = this.controls.host.textSource.replaceCharById(786448,'%',this.typedWord);
        this.host.showDialog(this.controls.host.textSource.wrapText(statusText,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2)),
          this.controls.host.textSource.wrapId(786452,(byte) -2,0,this.controls.width >> 2),3000,this.host.hintSprite);
        this.typedWord = null;
        this.controls.resetKeyState();
        break;
      case 18:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        this.host.showMessage(786449,786452,3000,this.host.hintSprite);
        this.typedWord = null;
        this.controls.resetKeyState();
        break;
      case 19:
      {
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        TextLayout textLayout = this.controls.host.textSource;
        if(this.isConundrum)
        {
          // In the conundrum, only the path through state 25 is an opponent win; the other way
          // here, from 14, is the player's correct answer.
          if(this.previousState == 25)
          {
            this.scoreB = 10;
            this.scoreA = 0;
          }
          else
          {
            this.scoreB = 0;
            this.scoreA = 10;
          }

          statusText = textLayout.getString(786460);
        }
        else
        {
          if(this.typedWord != null && !this.typedWord.equals(""))
          {
            this.host.playerProfile.setLongestWord(this.typedWord);
          }

          if(this.opponentWord != null && !this.opponentWord.equals(""))
          {
            this.host.opponentProfile.setLongestWord(this.opponentWord);
          }

          // Both words are recorded as longest-word candidates first, then one of three outcomes
          // is chosen. With no word on either side, the no-score text 720930 is shown.
          if(this.typedWord != null && !this.typedWord.equals("") || this.opponentWord != null && !this.opponentWord.equals(""))
          {
            // The player wins outright with a word and a claim longer than the opponent's, or when
            // the opponent has no word. Example: a claim of 9 against 7 gives scoreA 9 << 1 = 18
            // and text 786451.
            if(this.typedWord != null && !this.typedWord.equals("") && (this.selectedLength > this.opponentLength || this.opponentWord == null))
            {
              this.scoreA = this.selectedLength == 9 ? this.selectedLength << 1 : this.selectedLength;
              statusText = textLayout.replaceCharById(this.selectedLength == 9 ? 786451 : 786450,'%',this.host.playerProfile.name);
              statusText = TextLayout.replaceChar(statusText,'^',Integer.toString(this.scoreA));
              statusText = TextLayout.replaceChar(statusText,'*',this.typedWord);
            }
            else if(this.typedWord != null && !this.typedWord.equals("") && this.selectedLength >= this.opponentLength)
            {
              this.scoreA = this.selectedLength == 9 ? this.selectedLength << 1 : this.selectedLength;
              this.scoreB = this.opponentLength == 9 ? this.opponentLength << 1 : this.opponentLength;
              statusText = textLayout.replaceCharById(720920,'%',Integer.toString(this.scoreA));
            }
            else
            {
              // The player has no word or a shorter one, so only the opponent scores, again
              // doubled for nine letters.
              this.scoreB = this.opponentLength == 9 ? this.opponentLength << 1 : this.opponentLength;
              statusText = textLayout.replaceCharById(786450,'%',this.host.opponentProfile.name);
              statusText = TextLayout.replaceChar(statusText,'^',Integer.toString(this.scoreB));
              statusText = TextLayout.replaceChar(statusText,'*',this.opponentWord);
            }
          }
          else
          {
            statusText = textLayout.getString(720930);
          }
        }

        showDialog = true;
        break;
      }
      case 21:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        this.host.showMessage(720906,-1,3000,null);
        break;
      case 23:
        // Opponent buzz in the conundrum: the clock pauses and is saved, so state 29 can restore
        // it if the player resumes.
        this.pauseRound();
        if(this.host.app.isMusicOn)
        {
          this.controls.soundPlayer.play(22);
          this.controls.soundPlayer.setVolume(22, 25);
        }

        this.host.saveTimer();
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        this.host.showDialog(this.controls.host.textSource.wrapId(786455,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2)),
          this.controls.host.textSource.wrapText(this.host.opponentProfile.name,(byte) -2,0,this.controls.width >> 2),3000,this.host.opponentProfile.getSprite());
        break;
      case 24:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        statusText = this.controls.host.textSource.replaceCharById(786456,'%',this.host.opponentProfile.name);
        showDialog = true;
        break;
      case 25:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        // A negative plan shows text 786457, the same text used when the opponent has no word;
        // otherwise the solution is shown as the opponent's answer.
        if(this.computerGuess < 0)
        {
          statusText = this.controls.host.textSource.getString(786457);
        }
        else
        {
          statusText = this.controls.host.textSource.replaceCharById(786458,'%',this.solution);
        }

        this.host.showDialog(this.controls.host.textSource.wrapText(statusText,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2)),
          this.controls.host.textSource.wrapText(this.host.opponentProfile.name,(byte) -2,0,this.controls.width >> 2),3000,this.host.opponentProfile.getSprite());
        break;
      case 26:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        statusText = this.controls.host.textSource.replaceCharById(786461,'%',this.host.playerProfile.name);
        statusText = TextLayout.replaceChar(statusText,'*',this.host.opponentProfile.name);
        showDialog = true;
        break;
      case 27:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        statusText = this.controls.host.textSource.replaceCharById(786456,'%',this.host.playerProfile.name);
        showDialog = true;
        break;
      case 28:
        this.host.closeDialog();
        this.controls.updateLabel(4096,4);
        this.controls.updateLabel(8192,5);
        this.controls.updateLabel(16384,12);
        break;
      case 29:
        // A non-null, empty typedWord records that the player has used their conundrum attempt;
        // state 25 reads this.
        this.typedWord = "";
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        statusText = this.controls.host.textSource.replaceCharById(786461,'%',this.host.opponentProfile.name);
        statusText = TextLayout.replaceChar(statusText,'*',this.host.playerProfile.name);
        showDialog = true;
        break;
      case 30:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        this.host.setSecondsLeft(0);
        this.host.pauseTimer();
        // The sign of a random int picks one of two timeout texts.
        if(this.host.random.nextInt() < 0)
        {
          this.host.showMessage(786463,786452,3000,this.host.hintSprite);
        }
        else
        {
          this.host.showMessage(786462,786452,3000,this.host.hintSprite);
        }

        this.controls.resetKeyState();
        break;
      case 31:
        this.host.closeDialog();
        this.host.pauseTimer();
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        // Copies the solution into the row and clears usedSlots, so draw() shows every letter in
        // font -3.
        for(int i = 0; i < this.roundLetters.length; i++)
        {
          this.roundLetters[i] = this.solution.charAt(i);
          this.usedSlots[i] = false;
        }
        break;
      case 32:
        this.typedWord = "";
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        // Only a conundrum win sets a score of 10, so that score names the winner.
        if(this.scoreB == 10)
        {
          statusText = this.controls.host.textSource.replaceCharById(786469,'%',this.host.opponentProfile.name);
        }
        else
        {
          statusText = this.controls.host.textSource.replaceCharById(786469,'%',this.host.playerProfile.name);
        }

        showDialog = true;
        break;
      case 33:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        this.host.setSecondsLeft(0);
        this.host.pauseTimer();
        this.host.showMessage(786464,786452,3000,this.host.hintSprite);
        this.controls.resetKeyState();
        break;
      case 34:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        statusText = this.controls.host.textSource.replaceCharById(720925,'%',this.host.opponentProfile.name);
        this.host.showDialog(this.controls.host.textSource.wrapText(statusText,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2)),
         this.controls.host.textSource.wrapId(786452,(byte) -2,0,this.controls.width >> 2),3000,this.host.hintSprite);
        this.vowelsDrawn = 0;
        this.consonantsDrawn = 0;
        break;
      case 35:
        this.host.closeDialog();
        break;
      case 63:
      {
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        String[] dialogLines;
        // The cited words come from the solver and are given the player's and opponent's words;
        // when it returns null, text 786468 is shown instead.
        String cited = this.host.wordSolver.pickWords(3,new String[] { this.typedWord,this.opponentWord },7);
        if(cited != null)
        {
          statusText = this.controls.host.textSource.replaceCharById(786467,'%',cited);
          dialogLines = this.controls.host.textSource.wrapText(statusText,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2));
        }
        else
        {
          dialogLines = this.controls.host.textSource.wrapId(786468,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2));
        }

        this.host.showDialog(dialogLines,this.controls.host.textSource.wrapId(786453,(byte) -2,0,this.controls.width >> 2),-1,this.host.iconSprite);
        break;
      }
      case 64:
        this.host.saveTimer();
        this.pauseRound();
        if(this.host.app.isMusicOn)
        {
          this.controls.soundPlayer.play(22);
        }

        // Example: with 18 seconds left, answerTime becomes 12.
        this.answerTime = 30 - this.host.getTimeLeft();
        break;
      case 65:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        statusText = this.controls.host.textSource.replaceCharById(786471,'%',this.opponentPicks ? this.host.opponentProfile.name : this.host.playerProfile.name);
        this.host.showDialog(this.controls.host.textSource.wrapText(statusText,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2)),
          this.controls.host.textSource.wrapId(786452,(byte) -2,0,this.controls.width >> 2),-1,this.host.hintSprite);
        break;
      case 100:
        this.controls.updateLabel(4096,6);
        this.controls.updateLabel(8192,7);
        // Shows the text chosen by confirmSkip(), with no speaker or sprite.
        this.host.showDialog(this.controls.host.textSource.wrapId(this.pendingMessage,(byte) -2,0,(this.controls.width >> 1) + (this.controls.width >> 2)),
          null,-1,null);
        break;
      case 101:
        this.controls.clearLabel(4096);
        this.controls.clearLabel(8192);
        // deal letters at random until the round is full
        while(this.state == 101)
        {
          if(this.host.random.nextInt() < 0)
          {
            this.consonantTurn = false;
          }
          else
          {
            this.consonantTurn = true;
          }

          // When the chosen pool is refused by the quota, the other pool is tried. The loop ends
          // when the full deal inside dealLetter changes state to 35 or 2 through a nested
          // setState call.
          if(!this.dealLetter())
          {
            this.consonantTurn = !this.consonantTurn;
            this.dealLetter();
          }
        }
        break;
      case 102:
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(8192);
        // Adds this round's points to the host totals. A tie fails the strict test, so the
        // opponent's name is put first.
        if(this.host.score1 + this.scoreA > this.host.score2 + this.scoreB)
        {
          statusText = this.controls.host.textSource.replaceCharById(720928,'%',this.host.playerProfile.name);
          statusText = TextLayout.replaceChar(statusText,'*',this.host.opponentProfile.name);
          statusText = TextLayout.replaceChar(statusText,'#',Integer.toString(this.host.score1 + this.scoreA));
          statusText = TextLayout.replaceChar(statusText,'?',Integer.toString(this.host.score2 + this.scoreB));
        }
        else
        {
          statusText = this.controls.host.textSource.replaceCharById(720928,'%',this.host.opponentProfile.name);
          statusText = TextLayout.replaceChar(statusText,'*',this.host.playerProfile.name);
          statusText = TextLayout.replaceChar(statusText,'#',Integer.toString(this.host.score2 + this.scoreB));
          statusText = TextLayout.replaceChar(statusText,'?',Integer.toString(this.host.score1 + this.scoreA));
        }

        showDialog = true;
        break;
      default:
        break;
    }

    // Shared ending for the states that set showDialog: a timed dialog with the hint sprite.
    if(showDialog)
    {
      this.host.showDialog(this.controls.host.textSource.wrapText(statusText, (byte) -2, 0,
              (this.controls.width >> 1) + (this.controls.width >> 2)), this.controls.host.textSource.wrapId(
              786452, (byte) -2, 0, this.controls.width >> 2), 3000, this.host.hintSprite);
    }

    this.busy = false;
  }

  private void resetSlots()
  {
    // The slot arrays follow roundLetters.length, but typedLetters is always nine characters
    // filled with '_'.
    this.usedSlots = new boolean[this.roundLetters.length];
    this.slotIndexes = new byte[this.roundLetters.length];
    for(int i = 0; i < this.usedSlots.length; i++)
    {
      this.usedSlots[i] = false;
      this.slotIndexes[i] = -1;
    }

    this.typedLetters = new char[9];
    this.typedLetters[0] = '_';
    this.typedLetters[1] = '_';
    this.typedLetters[2] = '_';
    this.typedLetters[3] = '_';
    this.typedLetters[4] = '_';
    this.typedLetters[5] = '_';
    this.typedLetters[6] = '_';
    this.typedLetters[7] = '_';
    this.typedLetters[8] = '_';
    this.typedCount = 0;
  }

  /**
   * Worker thread used only while state is 0. It never calls setState. It hands its result back
   * through pendingState, so the next state's entry actions run on the thread that calls update().
   */
  public final void run()
  {
    boolean continueProcessing = true;
    int letterIndex = 0;
    int swapFirst;
    int swapSecond;
    int retryCount = 1;

    // The solver is created once, from engine block 17, and later rounds only reset it.
    if(this.host.wordSolver == null)
    {
      this.host.wordSolver = new WordSearchSolver(this.controls,this.host,this.controls.host.engine.loadBlock(17));
      this.controls.host.engine.invalidate();
    }
    else
    {
      this.host.wordSolver.reset();
    }

    while(continueProcessing)
    {
      continueProcessing = false;

      switch(this.state)
      {
        case 0:
          if(this.isConundrum)
          {
            // Conundrum loop: start a search for nine-letter words, poll with 1 ms sleeps until it
            // finishes, take bestWord, then scramble one position per pass.
            if(!this.host.wordSolver.running)
            {
              this.host.wordSolver.startByLength(9);
              continueProcessing = true;
            }
            else if(this.host.wordSolver.finished)
            {
              if(this.solution == null)
              {
                this.solution = this.host.wordSolver.bestWord;
                this.targetLetters = new char[this.solution.length()];
                for(int i = 0; i < this.roundLetters.length; i++)
                {
                  this.targetLetters[i] = this.solution.charAt(i);
                }

                // Placeholder letters are shown while the worker scrambles and during state 2.
                this.roundLetters = new char[] { 'C','O','U','N','T','D','O','W','N' };
                letterIndex = 0;
              }
              else if(letterIndex < this.roundLetters.length)
              {
                // scramble the solution into the conundrum letters
                do
                {
                  // Rotates three positions. Example: letterIndex 0, swapFirst 4 and swapSecond 7
                  // move old[4] to 0, old[7] to 4 and old[0] to 7. Both retry loops need at least
                  // three letters to end.
                  swapFirst = this.host.random.nextInRange(0, this.targetLetters.length - 1);
                }
                while(swapFirst == letterIndex);

                char firstLetter = this.targetLetters[swapFirst];

                do
                {
                  swapSecond = this.host.random.nextInRange(0, this.targetLetters.length - 1);
                }
                while(swapSecond == letterIndex || swapSecond == swapFirst);

                char secondLetter = this.targetLetters[swapSecond];
                this.targetLetters[swapSecond] = this.targetLetters[letterIndex];
                this.targetLetters[swapFirst] = secondLetter;
                this.targetLetters[letterIndex] = firstLetter;
                letterIndex++;
                continueProcessing = true;
              }
            }
            else
            {
              continueProcessing = true;
            }
          }

          // Each finished pass is retried while retryCount is at least 0. Starting from 1, that
          // gives three scramble passes in the conundrum. In the letters round the two retries do
          // nothing before state 65 is queued.
          if(!continueProcessing && retryCount >= 0)
          {
            continueProcessing = true;
            retryCount--;
            letterIndex = 0;
          }

          if(!continueProcessing)
          {
            if(this.isConundrum)
            {
              // The worker only queues the state; update() applies it on its own thread.
              this.pendingState = 2;
            }
            else
            {
              this.pendingState = 65;
            }
          }
          break;
        default:
          break;
      }

      try
      {
        // The sleep yields between polls of the solver.
        Thread.sleep(1L);
      }
      catch(Exception e)
      {
        ;
      }
    }
  }

  public final byte getState()
  {
    return this.state;
  }

  public final byte getPreviousState()
  {
    return this.previousState;
  }

  public final boolean dealLetter()
  {
    this.host.closeDialog();
    this.drawRefused = false;

    // Once all nine letters are dealt, no draw is made and only the full-deal step below runs.
    if(this.letterCount < this.roundLetters.length)
    {
      if(this.consonantTurn)
      {
        // Consonants are drawn here when consonantTurn is true. A draw is allowed only while enough
        // slots remain to still reach 3 vowels. Example: 6 of 9 dealt with no vowels leaves 3
        // slots, and 3 < 3 is false, so the draw is refused.
        if(3 - this.vowelsDrawn < this.roundLetters.length - this.letterCount)
        {
          int drawIndex;
          do
          {
            // Retries random indexes until one still holds a letter. prepareRound refills a pool
            // that has 9 or fewer letters left, so at least 10 remain when a round starts.
            drawIndex = this.host.random.nextInRange(0,this.consonantPool.length - 1);
          }
          while(this.consonantPool[drawIndex] == 0);

          this.roundLetters[this.letterCount++] = this.consonantPool[drawIndex];
          this.consonantPool[drawIndex] = 0;
          this.consonantsDrawn++;
        }
        else
        {
          this.host.showMessage(786436,786452,3000,this.host.hintSprite);
          this.drawRefused = true;
        }
      }
      else if(4 - this.consonantsDrawn < this.roundLetters.length - this.letterCount)
      {
        int drawIndex;
        do
        {
          drawIndex = this.host.random.nextInRange(0,this.vowelPool.length - 1);
        }
        while(this.vowelPool[drawIndex] == 0);

        this.roundLetters[this.letterCount++] = this.vowelPool[drawIndex];
        this.vowelPool[drawIndex] = 0;
        this.vowelsDrawn++;
      }
      else
      {
        this.host.showMessage(786435,786452,3000,this.host.hintSprite);
        this.drawRefused = true;
      }

      if(this.drawRefused)
      {
        // While the refusal notice is open, only key 4096 is labelled, and update()'s state 1 case
        // dismisses it.
        this.controls.updateLabel(4096,1);
        this.controls.clearLabel(16384);
        this.controls.clearLabel(8192);
      }
    }

    // A full deal ends the letter phase. When the opponent picks, the round hides the letters again and reveals them
    // one per tick in state 35.
    if(this.letterCount >= this.roundLetters.length)
    {
      byte next;
      if(this.opponentPicks)
      {
        // The dealt letters are kept aside, and the row is shown empty until state 35 copies them
        // back.
        this.savedLetters = this.roundLetters;
        this.roundLetters = new char[] { '_','_','_','_','_','_','_','_','_' };
        this.savedIndex = 0;
        this.letterCount = 0;
        next = 35;
      }
      else
      {
        next = 2;
      }

      this.setState(next);
    }

    // Returns false only when the draw was refused, which is how state 101 knows to try the other
    // pool.
    return !this.drawRefused;
  }

  /**
   * Files the typed word in the list when it has at least 4 letters. The item text is the nine
   * buffer characters, then '_', then '~' if the solver found the word or '#' if not. The new item
   * is selected, and the typed letters are cleared.
   */
  private void saveTypedWord()
  {
    if(this.typedCount < 4)
    {
      return;
    }

    StringBuffer itemText = new StringBuffer();
    itemText.append(this.typedLetters);
    itemText.append('_');

    if(this.host.wordSolver.isFound(new String(this.typedLetters,0,this.typedCount)))
    {
      itemText.append('~');
    }
    else
    {
      itemText.append('#');
    }

    int itemIndex = this.itemList.addItem(new TextLabel(this.controls,this.itemList.width,itemText.toString(),(byte) -4,(byte) -3));
    this.itemList.setEnabled(false);
    this.itemList.selectItem(itemIndex);
    this.itemList.update();
    this.resetSlots();
  }

  /**
   * Counts the letters not yet drawn; 0 marks a drawn slot.
   */
  private static int lettersLeft(char[] pool)
  {
    int left = 0;
    for(int i = 0; i < pool.length; i++)
    {
      if(pool[i] != 0)
      {
        left++;
      }
    }
    return left;
  }

  /**
   * Prepares a new round. The conundrum always rebuilds the pools and goes to state 0, so the
   * worker can solve a conundrum.
   */
  public final void prepareRound(boolean reset, boolean opponentPicks)
  {
    int y;
    this.host.closeDialog();

    if(!this.isConundrum)
    {
      int letterHeight = this.controls.renderer.textStyle.getLineHeight(-3);
      // This layout must match the one state 13 uses when it rebuilds the list.
      y = (this.controls.height >> 1) + (letterHeight << 1) + (letterHeight >> 1) + 5 + this.controls.renderer.textStyle.getLineHeight(-2) + 4;
      this.itemList = new ItemList(this.controls,5,y,this.controls.width - 10,this.controls.menuTop - y - 2,true,(byte) 1,(byte) 8);
      this.itemList.setEnabled(true);
    }

    if(this.isConundrum)
    {
      // Forcing reset makes every conundrum start in state 0, where the worker searches for a
      // solution.
      reset = true;
    }

    // refill the pools once they run low: the draw counts are per round, so the letters left are
    // counted in the pools themselves
    if(this.consonantPool != null && lettersLeft(this.consonantPool) <= 9
      || this.vowelPool != null && lettersLeft(this.vowelPool) <= 9)
    {
      reset = true;
    }

    // Each copy of a letter goes to a random index, then moves forward to the next ' ' with
    // wrap-around. This gives a shuffled pool in which every listed copy is present exactly once.
    if(this.vowelPool == null || this.consonantPool == null || reset)
    {
      y = 0;
      int index;
      for(index = 0; index < VOWEL_COUNTS.length; index++)
      {
        y += VOWEL_COUNTS[index];
      }

      this.vowelPool = new char[y];
      for(index = 0; index < this.vowelPool.length; index++)
      {
        this.vowelPool[index] = ' ';
      }

      for(index = 0; index < VOWEL_COUNTS.length; index++)
      {
        int count = 0;
        while(count < VOWEL_COUNTS[index])
        {
          int cursor = this.host.random.nextInRange(0,this.vowelPool.length - 1);
          while(this.vowelPool[cursor] != ' ')
          {
            cursor++;
            if(cursor >= this.vowelPool.length)
            {
              cursor = 0;
            }
          }

          this.vowelPool[cursor] = VOWELS[index];
          count++;
        }
      }

      y = 0;
      for(index = 0; index < CONSONANT_COUNTS.length; index++)
      {
        y += CONSONANT_COUNTS[index];
      }

      this.consonantPool = new char[y];
      for(index = 0; index < this.consonantPool.length; index++)
      {
        this.consonantPool[index] = ' ';
      }

      for(index = 0; index < CONSONANT_COUNTS.length; index++)
      {
        int count = 0;
        while(count < CONSONANT_COUNTS[index])
        {
          int cursor = this.host.random.nextInRange(0,this.consonantPool.length - 1);
          while(this.consonantPool[cursor] != ' ')
          {
            cursor++;
            if(cursor >= this.consonantPool.length)
            {
              cursor = 0;
            }
          }

          this.consonantPool[cursor] = CONSONANTS[index];
          count++;
        }
      }

      // Rebuilding the pools also forces state 0, so the letters round runs the worker (and its
      // state 65 announcement) first.
      reset = true;
    }

    // Dropping the old worker reference lets state 0 start a new thread.
    this.worker = null;
    this.roundLetters = new char[] { '_','_','_','_','_','_','_','_','_' };
    this.letterCount = 0;
    this.resetSlots();
    this.consonantPanel = new AnimatedSprite(this.controls,3);
    this.vowelPanel = new AnimatedSprite(this.controls,4);
    this.typedWord = null;
    this.opponentWord = null;
    this.scoreA = 0;
    this.scoreB = 0;
    this.solution = null;
    this.opponentPicks = opponentPicks;
    this.answerTime = 31;
    this.busy = false;
    this.drawRefused = false;
    // Without a reset, a round where the opponent picks opens with its announcement (34), and one
    // where the player picks opens with the letter picks (1).
    this.setState(reset ? (byte) 0 : (byte) (this.opponentPicks ? 34 : 1));
  }

  public final boolean acceptsInput()
  {
    // True in the letter-picking state when no refusal notice is open, and in the main and entry
    // states.
    return (this.state == 1 && !this.drawRefused) || this.state == 3 || this.state == 13 || this.state == 15 || this.state == 28;
  }

  /**
   * Stops the clock and hides the buzz or list label until resumeRound or a new state restores it.
   */
  public final void pauseRound()
  {
    this.host.pauseTimer();
    this.controls.clearLabel(16384);
  }

  /**
   * Resumes the clock, then restores the soft-key labels of the current state as setState would.
   * State 1 gets label 8192 back. Entry states get label 16384 with text 12. State 3 gets its buzz
   * or list text, except in the conundrum after state 29. Any other state gets no label change.
   */
  public final void resumeRound()
  {
    this.host.resumeTimer();

    GameCanvasScreen labelHost;
    int labelIndex;
    int textId;
    if(this.state == 1)
    {
      this.controls.updateLabel(4096,4);
      labelHost = this.controls;
      labelIndex = 8192;
      textId = 0;
    }
    else if(this.state == 13 || this.state == 15 || this.state == 28 || this.state == 14)
    {
      this.controls.updateLabel(4096,4);
      this.controls.updateLabel(8192,5);
      labelHost = this.controls;
      labelIndex = 16384;
      textId = 12;
    }
    else
    {
      if(this.state != 3)
      {
        return;
      }

      this.controls.updateLabel(4096,4);
      this.controls.updateLabel(8192,5);
      if(this.isConundrum)
      {
        if(this.previousState != 29)
        {
          labelHost = this.controls;
          labelIndex = 16384;
          textId = 786465;
        }
        else
        {
          return;
        }
      }
      else
      {
        labelHost = this.controls;
        labelIndex = 16384;
        textId = 786470;
      }
    }

    labelHost.updateLabel(labelIndex,textId);
  }

  public final void confirmSkip()
  {
    // The message records which phase was skipped: 720916 from letter picking, 720919 from an
    // entry state, and 720918 from anything else. State 100 reads it back.
    this.pendingMessage = this.state == 1 ? 720916 : (this.state != 13 && this.state != 15 && this.state != 28 ? 720918 : 720919);
    this.setState((byte) 100);
  }

  public final int getPlayerScore()
  {
    return this.scoreA;
  }

  public final int getOpponentScore()
  {
    return this.scoreB;
  }

  /**
   * Drops all round data. prepareRound must run before the game is used again.
   */
  public final void release()
  {
    // The list is released before its reference is dropped, and the two panels are reset the same
    // way below.
    if(this.itemList != null)
    {
      this.itemList.release();
      this.itemList = null;
    }

    this.vowelPool = null;
    this.consonantPool = null;
    this.roundLetters = null;
    this.targetLetters = null;
    this.usedSlots = null;
    this.typedLetters = null;
    this.savedLetters = null;
    this.slotIndexes = null;
    this.typedWord = null;
    if(this.consonantPanel != null)
    {
      this.consonantPanel.reset();
      this.consonantPanel = null;
    }

    if(this.vowelPanel != null)
    {
      this.vowelPanel.reset();
      this.vowelPanel = null;
    }

    this.worker = null;
    this.opponentWord = null;
    this.solution = null;
  }
}
