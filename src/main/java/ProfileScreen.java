/*
 * Runs the front-end screens as a state machine keyed by a byte state, ticked by the canvas
 * through runFrame. On each tick, updateState builds the widgets of a newly entered state once,
 * then polls keys and the MenuBuilder's animating and ready flags. notifyChange receives
 * selections from menu widgets, records the target in nextState and asks the menu to close, and
 * the move itself happens on a later tick once ready is set. setState only records previousState
 * and raises stateEntering, so a new state is set up on the following update and runFrame skips
 * drawing on the tick of the switch. Paths that reach state 64 hand pendingMode to the game to
 * start play, and release nulls the controls, so no tick may follow it.
 */
import javax.microedition.lcdui.Image;

/**
 * Front-end screens of the game: the logo and title screens, the main menu, profile creation,
 * the career menus, the options and the help pages.
 */
public final class ProfileScreen implements Lifecycle, ChangeListener {
  /** Plays the loading animation. */
  private SplashScreen loader;
  /** Frames of the logo animation. */
  private Image[] images;
  /** Cached reference to the game instance. */
  public Countdown game;
  /** The canvas, where all the drawing is done. */
  private GameCanvasScreen canvas;
  /** Text layer handed to the game when the logo is shown. */
  private TextLayout textLayer;
  /** Controller responsible for managing the screen's widgets. */
  private MenuBuilder controls;
  /** Manages the sprites, and provides access to them. */
  private SpriteLoader resources;
  /** Flag passed to the menus when they are opened. */
  private boolean animateMenu;
  /** Start time of the timed states. */
  private long stateStartTime;
  /** Accepts the text typed by the user. */
  private TextInput textInput;
  /** Widgets that present the ratings of a profile. */
  private RichTextBox strengthBar, agilityBar, staminaBar;
  /** The current state. */
  private byte state;
  /** The state that was active before the current one. */
  private byte previousState;
  /** The state to enter once the open menu has closed. */
  private byte nextState;
  /** Flag that indicates that the state is being entered. */
  private boolean stateEntering;
  /** The game mode to start. */
  private byte pendingMode;
  /** Index of the selected AI opponent. */
  public int selectedIndex;
  /** Difficulty picked on the options screen, or -1 if none was picked. */
  private byte selectedDifficulty;

  // unused colour table
  static {
    int[][] colors = {
        {0x4B, 0x41, 0x39}, {0x5E, 0x51, 0x48}, {0x7C, 0x6A, 0x5E}, {0x82, 0x70, 0x64}, {0x7A, 0x69, 0x5E},
        {0x8D, 0x79, 0x6E}, {0xBB, 0xA2, 0x91}, {0xF4, 0xD3, 0xBC}
    };
  }

  /**
   * Default constructor.  Initializes the resources, and prepares the first state.
   * @param parent the parent game instance.
   * @param canvas the canvas, with attached overlays.
   * @param startState the starting state.
   */
  public ProfileScreen(Countdown parent, GameCanvasScreen canvas, int startState) {
    super();
    // Entering state 0 before game is assigned does not dereference it, because setState reads
    // game only when the new state is 33. It also means previousState is 0 once startState is
    // entered at the end of the constructor.
    setState((byte) 0);
    this.canvas = canvas;
    this.canvas.setOverlay(this, true);
    this.canvas.setMode((byte) 1, 10);
    game = parent;
    resources = game.engine;
    // The MenuBuilder gets this screen and the canvas, so its widgets report back through
    // notifyChange while this object is the canvas overlay.
    controls = new MenuBuilder(this, this.canvas);
    // Two collections and a yield are requested before any state builds its widgets. Any exception
    // thrown here is ignored.
    try {
      System.gc();
      System.gc();
      Thread.yield();
    } catch (Exception e) { /* no-op */
    }
    // Stops sound 131097, the same clip that setState starts when state 33 is entered with music
    // on, so the title music does not carry into the next screen.
    this.canvas.soundPlayer.stop(131097);
    // The requested start state is entered on the first runFrame tick, not here.
    setState((byte) startState);
  }

  /**
   * Performs the next update (at timing level) for the current state.
   */
  private void updateState() {
    // controls must not be null here. release() sets it to null, so no further tick may run once
    // the screen is released.
    controls.update();
    // Every state builds its widgets once while stateEntering is set, then clears the flag. Input
    // is read only while controls.animating is false. Menu states call controls.close and
    // record nextState, and the move happens on a later tick once controls.ready is set.
    switch (state) {
      // loading animation
      case 1: {
        // The label font, shadow font and bar colour are reset before the loader is created.
        // resources.invalidate runs only after loader.init has finished.
        if (stateEntering) {
          canvas.setLabelFont(-1);
          canvas.shadowFont = -2;
          canvas.barColor = -1;
          canvas.clearLabel(4096);
          loader = new SplashScreen(game, -1);
          loader.init();
          stateEntering = false;
          resources.invalidate();
        }
        // advance returns true when the loader is done. It is released and nulled before the state
        // change, because runFrame() draws the loader only while it is non-null.
        if (loader.advance()) {
          loader.release();
          loader = null;
          // After the loader is released, the canvas collects garbage before the music prompt (46)
          // builds its widgets.
          canvas.collectGarbage();
          setState((byte) 46);
          return;
        }
        break;
      }
      // main menu
      case 2: {
        // Profiles are saved on every entry to the main menu, so each return from a sub-screen
        // persists the profile changes made there.
        if (stateEntering) {
          game.saveProfiles();
          canvas.setLabelFont(-1);
          canvas.shadowFont = -2;
          canvas.barColor = -1;
          canvas.setMode((byte) 1, 5);
          canvas.setRepeatLimits(true, 0);
          canvas.updateLabel(4096, 0);
          canvas.updateLabel(8192, 2);
          // The seven ids are later matched by label text in notifyChange case 2. animateMenu is
          // passed through as last set: the result, options and help paths set it true before
          // returning here, and the title timer and career screens set it false.
          controls.addItemRow(
              14, animateMenu, 15, -1,
              new int[]{196608, 196609, 196610, 196611, 196613, 196614, 2}, 6, (byte) -4, (byte) -3);
          stateEntering = false;
        }
        if (!controls.animating) {
          // ready is seen only after a close requested from notifyChange has finished, and
          // nextState then holds the sub-screen chosen there.
          if (controls.ready) {
            setState(nextState);
            return;
          }
          // On the main menu the back key does not close the menu. It opens the quit prompt (126)
          // at once.
          if (canvas.consumeKey('\u2000', false)) {
            setState((byte) 126);
            return;
          }
        }
        break;
      }
      // game mode menu
      case 3: {
        if (stateEntering) {
          canvas.updateLabel(4096, 0);
          canvas.updateLabel(8192, 3);
          // Four mode entries. notifyChange case 3 maps each of them, by label text, to a
          // pendingMode from 0 to 3.
          controls.addItemRow(
              -1, false, 15, 196608, new int[]{720896, 196627, 196628, 196629}, 6, (byte) -4, (byte) -3);
          stateEntering = false;
        }
        if (!controls.animating) {
          if (controls.ready) {
            // notifyChange sets nextState to 64 and pendingMode for a picked mode. The move
            // still goes to the opponent browser (10) first, and state 27 later enters 64 through
            // the untouched nextState. Only the back key sets nextState to 2.
            if (nextState == 2) {
              animateMenu = true;
              setState((byte) 2);
              return;
            }
            setState((byte) 10);
            return;
          }
          if (canvas.consumeKey('\u2000', false)) {
            // Back closes the menu without the flag passed by the selection path, and records 2,
            // which the ready branch above turns into a return to the main menu.
            controls.close(false);
            nextState = 2;
            return;
          }
        }
        break;
      }
      // help menu
      case 5: {
        if (stateEntering) {
          canvas.updateLabel(4096, 0);
          canvas.updateLabel(8192, 3);
          // Five help topics. notifyChange case 5 maps them, in the order written here, to the
          // help pages 37 to 41.
          controls.addItemRow(
              14, false, 15, 196610, new int[]{196627, 196628, 196629, 196608, 196609}, 6, (byte) -4, (byte) -3);
          stateEntering = false;
        }
        if (!controls.animating) {
          if (controls.ready) {
            // Cleared on every exit, whether to a help page or to the main menu after back.
            animateMenu = false;
            setState(nextState);
            return;
          }
          if (canvas.consumeKey('\u2000', false)) {
            controls.close(false);
            nextState = 2;
            return;
          }
        }
        break;
      }
      // name entry
      case 6: {
        if (stateEntering) {
          canvas.updateLabel(4096, 1);
          canvas.updateLabel(8192, 5);
          canvas.updateLabel(16384, 13);
          // The pad starts with the current profile name as its text, which is null after the name
          // was rejected in state 7. The returned TextInput is kept in a field for backspace and
          // for reading the result.
          textInput = controls.addNumberPad(
              65536, (byte) -1, true, game.profile.name,
              (byte) -3, 14, false, 15);
          stateEntering = false;
        }
        if (!controls.animating) {
          // In this state the back key erases one character instead of leaving, so name entry has
          // no exit other than confirming.
          if (canvas.consumeKey('\u2000', true)) {
            textInput.backspace();
            return;
          }
          if (canvas.consumeKey('\u1000', true)) {
            String name = textInput.getText();
            // A null or blank entry leaves the pad open. Otherwise the name is stored trimmed and
            // upper-cased, so "  abc " becomes "ABC", and the confirmation screen follows.
            if (name != null && !name.trim().equals("")) {
              game.profile.name = name.trim().toUpperCase();
              setState((byte) 7);
            }
            return;
          }
        }
        break;
      }
      // name confirmation
      case 7: {
        if (stateEntering) {
          // The first label sits five line heights of font -3 below the top, the name two such
          // line heights lower, and the last prompt one line height of font -1 above menuTop.
          int topY = canvas.renderer.textStyle.getLineHeight(-3) * 5;
          canvas.updateLabel(4096, 6);
          canvas.clearLabel(16384);
          canvas.updateLabel(8192, 7);
          controls.open(14, false, false, 15);
          controls.addLabel(
              canvas, canvas.width, 65538, (byte) -1, canvas.width >> 1, topY);
          int nameY = topY + (canvas.renderer.textStyle.getLineHeight(-3) << 1);
          controls.addLabel(
              canvas, canvas.width, game.profile.name, (byte) -3, canvas.width >> 1, nameY);
          controls.addLabel(
              canvas, canvas.width, 65539, (byte) -1, canvas.width >> 1,
              canvas.menuTop - canvas.renderer.textStyle.getLineHeight(-1));
          stateEntering = false;
        }
        if (!controls.animating) {
          if (canvas.consumeKey('\u2000', true)) {
            // Rejecting clears the name, so state 6 reopens with an empty pad.
            game.profile.name = null;
            setState((byte) 6);
            return;
          }
          if (canvas.consumeKey('\u1000', true)) {
            animateMenu = false;
            setState((byte) 8);
            return;
          }
        }
        break;
      }
      // weight entry
      case 8: {
        if (stateEntering) {
          // Saving on entry stores the name just confirmed in state 7 before the weight is asked.
          game.saveProfiles();
          canvas.updateLabel(4096, 1);
          canvas.updateLabel(8192, 5);
          // A weight above zero is offered as starting text. A weight of zero, which is what
          // rejecting in state 9 sets, starts the pad empty (null).
          textInput = controls.addNumberPad(
              65537, (byte) -1, false, (game.profile.weight > 0) ?
              Integer.toString(game.profile.weight) : null,
              (byte) -3, 14, false, 15);
          stateEntering = false;
        }
        if (!controls.animating) {
          if (canvas.consumeKey('\u2000', true)) {
            textInput.backspace();
            return;
          }
          if (canvas.consumeKey('\u1000', true)) {
            // Integer.parseInt throws for null, empty or non-numeric text and for values outside
            // the int range. The exception is swallowed and the pad stays open for correction.
            try {
              game.profile.weight = Integer.parseInt(textInput.getText());
              setState((byte) 9);
              return;
            } catch (Exception e) {
              return;
            }
          }
        }
        break;
      }
      // weight confirmation
      case 9: {
        if (stateEntering) {
          // Prompt 65540 has its '%' replaced by the weight entered in state 8.
          String prompt = canvas.host.textSource.replaceCharById(
              65540, '%', Integer.toString(game.profile.weight));
          canvas.updateLabel(4096, 6);
          canvas.clearLabel(16384);
          canvas.updateLabel(8192, 7);
          ItemContainer cont = controls.open(14, false, false, 15);
          // The weight label is placed a quarter of the screen down, plus half the height of
          // container item 1, plus 10, plus two line heights of font -1. For example, a height of
          // 320, an item height of 40 and a line height of 12 give 80 + 20 + 10 + 24 = 134.
          int topY = (canvas.height >> 2) + (cont.getItem(1).getHeight() >> 1) + 10
              + (canvas.renderer.textStyle.getLineHeight(-1) << 1);
          controls.addLabel(
              canvas, canvas.width, Integer.toString(game.profile.weight), (byte) -3,
              canvas.width >> 1, topY);
          // The prompt is built by hand, not through addLabel, so that it can take the substituted
          // string. It is disabled and not selectable, and is placed one line height above
          // menuTop.
          TextLabel text = new TextLabel(canvas, canvas.width, prompt, (byte) -1, (byte) -1);
          text.setAlignment((byte) 4, (byte) 16);
          text.setTimeline(
              canvas.width >> 1, canvas.menuTop - canvas.renderer.textStyle.getLineHeight(-1));
          text.setEnabled(false);
          text.selectable = false;
          cont.addItem(text);
          stateEntering = false;
        }
        if (!controls.animating) {
          if (canvas.consumeKey('\u2000', true)) {
            // Rejecting resets the weight to 0, so state 8 reopens with an empty pad.
            game.profile.weight = 0;
            setState((byte) 8);
            return;
          }
          if (canvas.consumeKey('\u1000', true)) {
            // Confirming continues the new-profile flow into avatar selection (34), which leads on
            // to options and then to the difficulty description.
            setState((byte) 34);
            return;
          }
        }
        break;
      }
      // browse the AI opponents
      case 10: {
        if (stateEntering) {
          canvas.updateLabel(4096, 0);
          canvas.updateLabel(8192, 3);
          // Starts from the current selectedIndex and moves to each AI profile with strictly fewer
          // winsD. With winsD of 3, 1, 1 and a start of 0, index 1 is chosen and index 2 does not
          // replace it. When the start is already a minimum, it stays.
          for (int i = 0; i < game.aiProfiles.length; i++) {
            if (game.aiProfiles[i].winsD < game.aiProfiles[selectedIndex].winsD) {
              selectedIndex = i;
            }
          }
          // The first card is built with an animated title and with browse arrows, because
          // standalone is false.
          buildSlotCard(controls.open(-1, false, false, 15), selectedIndex, true, false);
          stateEntering = false;
        }
        if (!controls.animating) {
          if (canvas.consumeKey('\u2000', true)) {
            setState((byte) 3);
            return;
          }
          if (!canvas.consumeKey('\u1000', true) && !canvas.consumeKey('\u0010', true)) {
            if (canvas.consumeKey('\b', true)) {
              // switch to the previous card
              game.aiProfiles[selectedIndex].attach(canvas, game.aiProfiles[selectedIndex].playerIndex);
              try {
                System.gc();
                System.gc();
                Thread.yield();
              } catch (Exception e) { /* will swallow */
              }
              // Wraps to the last card. With 5 profiles, index 0 goes to 4 and index 3 goes to 2.
              selectedIndex = (selectedIndex > 0) ? selectedIndex - 1 : game.aiProfiles.length - 1;
              // The replacement card is built with no title animation, so browsing does not replay
              // the slide-in.
              buildSlotCard(controls.open(-1, false, false, 15), selectedIndex, false, false);
              return;
            }
            if (canvas.consumeKey(' ', true)) {
              // switch to the next card
              game.aiProfiles[selectedIndex].attach(canvas, game.aiProfiles[selectedIndex].playerIndex);
              try {
                System.gc();
                System.gc();
                Thread.yield();
              } catch (Exception e) { /* will swallow */
              }
              // Wraps to the first card. With 5 profiles, index 4 goes to 0.
              selectedIndex = (selectedIndex < game.aiProfiles.length - 1) ? selectedIndex + 1 : 0;
              buildSlotCard(controls.open(-1, false, false, 15), selectedIndex, false, false);
              return;
            }
            // No browse or confirm key was pressed on this tick, so the state is unchanged.
            break;
          }
          setState((byte) 27);
          return;
        }
        break;
      }
      // profile summary
      case 11: {
        if (stateEntering) {
          canvas.clearLabel(4096);
          canvas.updateLabel(8192, 3);
          // The summary is read-only. The only input is back, which goes straight to the main menu
          // without a closing animation.
          buildProfileSummary(controls.open(-1, false, false, 15));
          stateEntering = false;
        }
        if (!controls.animating && canvas.consumeKey('\u2000', true)) {
          setState((byte) 2);
          return;
        }
        break;
      }
      // about page
      case 12: {
        if (stateEntering) {
          canvas.updateLabel(4096, 1);
          canvas.clearLabel(8192);
          // The box gets header 196614 and no body id (-1). Its text is appended below as pairs of
          // a heading in font -3 and a line in font -1, each pair followed by a newline.
          ScrollList text = controls.addChoiceBox(196614, (byte) -3, -1, (byte) 0, 6, -1, false, 15);
          text.addTextById(327680, (byte) -3, (byte) -3);
          text.addTextById(327685, (byte) -1, (byte) -1);
          text.addNewline((byte) -1);
          text.addTextById(327681, (byte) -3, (byte) -3);
          text.addTextById(327686, (byte) -1, (byte) -1);
          text.addNewline((byte) -1);
          text.addTextById(327682, (byte) -3, (byte) -3);
          text.addTextById(327687, (byte) -1, (byte) -1);
          text.addNewline((byte) -1);
          text.addTextById(327681, (byte) -3, (byte) -3);
          text.addTextById(327688, (byte) -1, (byte) -1);
          text.addNewline((byte) -1);
          text.addTextById(327689, (byte) -3, (byte) -3);
          text.addTextById(327690, (byte) -1, (byte) -1);
          text.addNewline((byte) -1);
          text.addTextById(327683, (byte) -3, (byte) -3);
          text.addTextById(327685, (byte) -1, (byte) -1);
          text.addNewline((byte) -1);
          text.addTextById(327691, (byte) -1, (byte) -1);
          text.addNewline((byte) -1);
          text.addTextById(327692, (byte) -1, (byte) -1);
          text.addNewline((byte) -1);
          text.addTextById(262144, (byte) -1, (byte) -1);
          text.addNewline((byte) -1);
          // The MIDlet-Version property is shown when present. When it is absent, getProperty
          // gives null and "1.0" is shown instead.
          String version = game.getProperty("MIDlet-Version");
          if (version == null) {
            version = "1.0";
          }
          text.addTextById(327684, (byte) -3, (byte) -3);
          text.addText(version, (byte) -1, (byte) -1);
          text.addNewline((byte) -1);
          text.addTextById(262145, (byte) -1, (byte) -1);
          text.setEnabled(true);
          stateEntering = false;
        }
        if (!controls.animating) {
          if (controls.ready) {
            setState((byte) 2);
            return;
          }
          // Confirm closes the page with true, and the return to the main menu happens only after
          // ready is set on a later tick.
          if (canvas.consumeKey('\u1000', false)) {
            controls.close(true);
            return;
          }
        }
        break;
      }
      // options
      case 13: {
        if (stateEntering) {
          // Profiles are saved on entry, before any option changes, and they are saved again the
          // next time the main menu is entered.
          game.saveProfiles();
          canvas.clearLabel(4096);
          canvas.updateLabel(8192, 11);
          buildOptionsPage(controls.open(-1, false, false, 15));
          // Reset on every entry, so a pick made on an earlier visit is not applied again.
          // notifyChange sets it only when the difficulty choice changes.
          selectedDifficulty = -1;
          stateEntering = false;
        }
        if (!controls.animating) {
          // nextState holds either the 14 or 6 that notifyChange recorded for the two text
          // entries, or the 42 or 2 computed below when back was pressed.
          if (controls.ready) {
            animateMenu = true;
            setState(nextState);
            return;
          }
          if (canvas.consumeKey('\u2000', false)) {
            controls.close(false);
            // Computed before game.difficulty is overwritten, so it compares against the old
            // value. Old 1 and picked 2 gives 42, old 1 and picked 1 gives 2, and arriving from
            // avatar selection (a new profile) gives 42 whatever is picked. The difficulty itself
            // stays 0 to 2, since this page and the matches index with it.
            nextState = (byte) ((selectedDifficulty != game.difficulty && selectedDifficulty >= 0) ||
                previousState == 34 ? 42 : 2);
            // The picked value is copied only after the nextState expression above has compared it
            // with the old difficulty.
            if (selectedDifficulty >= 0) {
              game.difficulty = selectedDifficulty;
              return;
            }
            // Without a change event, the difficulty is read from the list directly. Item 2 must
            // stay the ItemList added by buildOptionsPage, and its item 0 must stay the difficulty
            // choice.
            ItemList list = (ItemList) controls.itemList.getItem(2);
            game.difficulty = (byte) ((ChoiceText) list.getItem(0)).selectedIndex;
            return;
          }
        }
        break;
      }
      // new profile prompt
      case 14: {
        if (stateEntering) {
          canvas.updateLabel(4096, 6);
          canvas.updateLabel(8192, 7);
          // Prompt 196623 with back and confirm keys. Its result is read from the keys below, not
          // from notifyChange.
          controls.addChoiceBox(-1, (byte) 0, 196623, (byte) -1, 6, 14, true, 15);
          stateEntering = false;
        }
        if (!controls.animating) {
          if (controls.ready) {
            setState(nextState);
            return;
          }
          if (canvas.consumeKey('\u1000', true)) {
            // Confirm replaces the current profile with a new PlayerProfile attached with index 7,
            // which is position 0 in the avatar selector of state 34, because that state subtracts
            // 7. The flow then moves to name entry.
            game.profile = new PlayerProfile();
            game.profile.attach(canvas, 7);
            controls.close(false);
            nextState = 6;
            return;
          }
          if (canvas.consumeKey('\u2000', true)) {
            // Back closes with true and returns to options (13).
            controls.close(true);
            nextState = 13;
            return;
          }
        }
        break;
      }
      // career menu
      case 15: {
        if (stateEntering) {
          canvas.updateLabel(4096, 0);
          canvas.updateLabel(8192, 3);
          int[] items;
          // When the career is won, entry 196624 is left out, so the row has two items instead of
          // three. notifyChange case 15 maps 196624 to state 26 and the other two entries to 16
          // and 18.
          if (game.profile.careerWon) {
            items = new int[]{917512, 917514};
          } else {
            items = new int[]{917512, 196624, 917514};
          }
          controls.addItemRow(14, animateMenu, 15, 196609, items, 6, (byte) -4, (byte) -3);
          stateEntering = false;
        }
        if (!controls.animating) {
          if (controls.ready) {
            setState(nextState);
            return;
          }
          // Back closes without the selection flag and leads to the main menu.
          if (canvas.consumeKey('\u2000', false)) {
            controls.close(false);
            nextState = 2;
            return;
          }
        }
        break;
      }
      // start a new career
      case 16: {
        if (stateEntering) {
          canvas.updateLabel(4096, 6);
          canvas.updateLabel(8192, 7);
          // The message string is fetched first and appended to an otherwise empty choice box,
          // with no header and no body id.
          String message = canvas.host.textSource.getString(720927);
          controls.addChoiceBox(-1, (byte) 0, -1, (byte) 0, 6, 14, false, 15).addText(message, (byte) -1, (byte) -1);
          stateEntering = false;
        }
        if (!controls.animating) {
          if (controls.ready) {
            setState(nextState);
            return;
          }
          if (canvas.consumeKey('\u2000', true)) {
            animateMenu = false;
            // Back returns directly to the state that opened this prompt (the main menu or the
            // career menu) and does not close the box first.
            setState(previousState);
            return;
          }
          if (canvas.consumeKey('\u1000', true)) {
            // reset runs before assignTargets, so the targets are assigned on the cleared profile.
            // The career then records the current difficulty, and state 24 follows once the close
            // finishes.
            controls.close(true);
            nextState = 24;
            game.profile.reset();
            game.profile.assignTargets(this);
            game.profile.careerDifficulty = game.difficulty;
            return;
          }
        }
        break;
      }
      // career list
      case 18: {
        if (stateEntering) {
          canvas.clearLabel(4096);
          canvas.updateLabel(8192, 3);
          ScrollList text = controls.addChoiceBox(917520, (byte) -3, -1, (byte) 0, 6, -1, false, 15);
          // Each line from buildPromptLines is followed by a newline, so every entry sits on its
          // own row.
          String[] lines = game.profile.buildPromptLines(game);
          for (int i = 0; i < lines.length; i++) {
            text.addText(lines[i], (byte) -1, (byte) -1);
            text.addNewline((byte) -1);
          }
          text.setEnabled(true);
          stateEntering = false;
        }
        if (!controls.animating) {
          if (controls.ready) {
            animateMenu = true;
            setState(nextState);
            return;
          }
          if (canvas.consumeKey('\u2000', false)) {
            // Back closes the list and returns to the career menu (15), with animateMenu set true
            // by the ready branch.
            controls.close(false);
            nextState = 15;
            return;
          }
        }
        break;
      }
      // career messages
      case 19:
      case 20:
      case 21:
      case 23: {
        if (stateEntering) {
          canvas.setLabelFont(-1);
          canvas.shadowFont = -2;
          canvas.barColor = -1;
          canvas.setMode((byte) 1, 5);
          canvas.setRepeatLimits(true, 0);
          // States 20 and 23, and 19 once the career is won, use labels 1 and clear 8192. The
          // other cases (19 before a win, and 21) use labels 6 and 7.
          if (state != 20 && state != 23 && (state != 19 || !game.profile.careerWon)) {
            canvas.updateLabel(4096, 6);
            canvas.updateLabel(8192, 7);
          } else {
            canvas.updateLabel(4096, 1);
            canvas.clearLabel(8192);
          }
          // Profiles are saved on every entry to a career message.
          game.saveProfiles();
          String message = null;
          switch (state) {
            case 19: {
              message = canvas.host.textSource.replaceCharById(
                  917505, '%', game.profile.getPreviousName(game));
              message += " ";
              // Below stage 8, the '*' of 917506 gets 8 - stage, so stage 5 shows 3. From stage 8
              // to 10, the '*' of 917507 gets 11 - stage, so stage 9 shows 2. From stage 11 on,
              // nothing is appended after the space.
              if (game.profile.stage < 8) {
                message += canvas.host.textSource.replaceCharById(
                    917506, '*', Integer.toString(8 - game.profile.stage));
              } else if (game.profile.stage < 11) {
                message += canvas.host.textSource.replaceCharById(
                    917507, '*', Integer.toString(11 - game.profile.stage));
              }
              break;
            }
            case 20:
            case 23: {
              message = canvas.host.textSource.getString(917504);
              break;
            }
            case 21: {
              message = canvas.host.textSource.replaceCharById(
                  917508, '%', game.profile.getTargetName(game));
              break;
            }
            default:
              break;
          }
          // Every listed case sets message, so the box always receives a text.
          controls.addChoiceBox(-1, (byte) 0, -1, (byte) 0, 6, 14, false, 15).addText(message, (byte) -1, (byte) -1);
          stateEntering = false;
        }
        if (!controls.animating) {
          // Back from any career message returns to the main menu without animation.
          if (canvas.consumeKey('\u2000', true)) {
            animateMenu = false;
            setState((byte) 2);
            return;
          } else if (canvas.consumeKey('\u1000', true)) {
            // From 20, a stage below 11 shows message 19 next, and any later stage shows result
            // 43. From 23, result 22 follows. From 19 with the career won, the main menu follows.
            // Every other case goes to the next opponent (26).
            if (state == 20) {
              if (game.profile.stage < 11) {
                setState((byte) 19);
                return;
              }
              setState((byte) 43);
              return;
            }
            if (state == 23) {
              setState((byte) 22);
              return;
            }
            if (state == 19 && game.profile.careerWon) {
              animateMenu = false;
              setState((byte) 2);
              return;
            }
            setState((byte) 26);
            return;
          }
        }
        break;
      }
      // career results
      case 22:
      case 35:
      case 43:
      case 44:
      case 45: {
        if (stateEntering) {
          // Only 22 and 44 use labels 6 and 7. The other cases (35, 43 and 45) show label 1 and
          // clear 8192.
          if (state != 43 && state != 35 && state != 45) {
            canvas.updateLabel(4096, 6);
            canvas.updateLabel(8192, 7);
          } else {
            canvas.updateLabel(4096, 1);
            canvas.clearLabel(8192);
          }
          // The container is opened and buildFooter(16) adds its items before the reference sprite
          // is read below.
          ItemContainer cont = controls.open(14, false, false, 15);
          controls.buildFooter(16);
          // Relies on buildFooter(16) leaving an ImageSprite at item 1. Its position and height are
          // read before the variable is reused for the result image.
          ImageSprite icon = (ImageSprite) cont.getItem(1);
          int y = icon.getY(), h = icon.getHeight(), x = icon.getX();
          int menuTop = canvas.menuTop;
          String desc = null;
          TextLabel title = null;
          switch (state) {
            case 22: {
              title = new TextLabel(canvas, canvas.width, 720913, (byte) -3, (byte) -3);
              icon = new ImageSprite(canvas, 19, -1);
              // The result image is centred horizontally and placed below the reference sprite's
              // bottom (y + h), plus the title height, plus 5.
              icon.setTimeline(canvas.width >> 1, y + h + title.getHeight() + 5);
              desc = canvas.host.textSource.getString(917510);
              break;
            }
            case 35:
            case 45: {
              if (state == 36) {
                title = new TextLabel(canvas, canvas.width, 720913, (byte) -3, (byte) -3);
                icon = new ImageSprite(canvas, 19, -1);
                icon.setTimeline(canvas.width >> 1, y + h + title.getHeight() + 5);
              } else {
                icon = new ImageSprite(canvas, 19, -1);
                icon.setTimeline(canvas.width >> 1, y + h + 5);
              }
              String modeName = null;
              String resultName = null;
              // lastPhase 0 to 2 share result string 720904 and differ in mode name, while phase 3
              // uses its own pair. Any other phase leaves both strings null.
              switch (game.lastPhase) {
                case 0: {
                  modeName = game.textSource.getString(196627);
                  resultName = game.textSource.getString(720904);
                  break;
                }
                case 1: {
                  modeName = game.textSource.getString(196628);
                  resultName = game.textSource.getString(720904);
                  break;
                }
                case 2: {
                  modeName = game.textSource.getString(196629);
                  resultName = game.textSource.getString(720904);
                  break;
                }
                case 3: {
                  modeName = game.textSource.getString(720896);
                  resultName = game.textSource.getString(720903);
                  break;
                }
                default:
                  break;
              }
              // Template 720931 has '%' replaced by the mode name, '*' by the last round number
              // and '@' by the result string.
              desc = game.textSource.replaceCharById(720931, '%', modeName);
              desc = TextLayout.replaceChar(desc, '*', Integer.toString(game.lastRound));
              desc = TextLayout.replaceChar(desc, '@', resultName);
              desc += " ";
              // A win appends only 720932. A loss appends 720933, then two '\r' characters and
              // 720914.
              if (game.lastWon) {
                desc += game.textSource.getString(720932);
                break;
              }
              desc += game.textSource.getString(720933);
              desc += "\r\r";
              desc += game.textSource.getString(720914);
              break;
            }
            case 43: {
              title = new TextLabel(canvas, canvas.width, 917511, (byte) -3, (byte) -3);
              icon = new ImageSprite(canvas, 18, -1);
              icon.setTimeline(canvas.width >> 1, y + h + title.getHeight() + 5);
              desc = canvas.host.textSource.replaceCharById(
                  917523, '%', game.profile.getPreviousName(game));
              break;
            }
            case 44: {
              icon = new ImageSprite(canvas, 19, -1);
              icon.setTimeline(canvas.width >> 1, y + h + 5);
              desc = canvas.host.textSource.replaceCharById(
                  917509, '%', game.profile.getTargetName(game));
              break;
            }
            default:
              break;
          }
          // add the title, if needed.
          if (title != null) {
            title.setEnabled(false);
            title.selectable = false;
            title.setTimeline(x, y + h);
            title.setAlignment((byte) 4, (byte) 8);
            cont.addItem(title);
          }
          // add the image
          icon.setAlignment((byte) 4, (byte) 8);
          cont.addItem(icon);
          // create a shadow text box
          ScrollList text = new ScrollList(
              canvas, canvas.width - 10, menuTop - (icon.getY() + icon.getHeight()), (byte) 4, (byte) 4);
          // The shadow copy is shifted one pixel right and down and drawn in font -2. The visible
          // copy below it is added afterwards, so it is drawn on top.
          text.setTimeline((canvas.width >> 1) + 1, menuTop + 1);
          text.setAlignment((byte) 4, (byte) 16);
          text.setEnabled(true);
          text.createScrollbar(6, -1);
          text.addText(desc, (byte) -2, (byte) -2);
          cont.addItem(text);
          // create a visible text box
          text = new ScrollList(
              canvas, canvas.width - 10, menuTop - (icon.getY() + icon.getHeight()), (byte) 4, (byte) 4);
          text.setTimeline(canvas.width >> 1, menuTop);
          text.setAlignment((byte) 4, (byte) 16);
          text.setEnabled(true);
          text.createScrollbar(6, -1);
          // The visible copy does not show its scrollbar, so only the shadow copy shows one.
          text.hasScrollbar = false;
          text.addText(desc, (byte) -1, (byte) -1);
          cont.addItem(text);
          stateEntering = false;
        }
        if (!controls.animating) {
          if (canvas.consumeKey('\u2000', true)) {
            animateMenu = false;
            setState((byte) 2);
            return;
          } else if (canvas.consumeKey('\u1000', true)) {
            // From 22, the next opponent follows. From 43 and 44, a won career goes to the main
            // menu and otherwise the next opponent follows. From 35 and 45, the main menu follows.
            if (state == 22) {
              setState((byte) 26);
              return;
            }
            if (state != 35 && state != 45) {
              if (game.profile.careerWon) {
                animateMenu = false;
                setState((byte) 2);
                return;
              }
              setState((byte) 26);
              return;
            }
            animateMenu = false;
            setState((byte) 2);
            return;
          }
        }
        break;
      }
      // career started
      case 24: {
        if (stateEntering) {
          canvas.updateLabel(4096, 1);
          canvas.clearLabel(8192);
          // The choice box has header 196609 and body 917521, and no back key is handled.
          controls.addChoiceBox(196609, (byte) -3, 917521, (byte) -1, 6, -1, false, 15);
          stateEntering = false;
        }
        // Confirm moves straight to the first career opponent (26).
        if (!controls.animating && canvas.consumeKey('\u1000', true)) {
          setState((byte) 26);
          return;
        }
        break;
      }
      // career history
      case 25: {
        if (stateEntering) {
          canvas.updateLabel(4096, 196624);
          canvas.clearLabel(8192);
          ScrollList text = controls.addChoiceBox(917520, (byte) -3, -1, (byte) 0, 6, -1, false, 15);
          // Unlike the career list of state 18, these lines are added with no newlines between
          // them.
          String[] lines = game.profile.buildChoices(game);
          for (int i = 0; i < lines.length; i++) {
            text.addText(lines[i], (byte) -1, (byte) -1);
          }
          text.setEnabled(true);
          stateEntering = false;
        }
        if (!controls.animating) {
          if (controls.ready) {
            animateMenu = true;
            setState(nextState);
            return;
          }
          // Confirm closes the history and then leads to the next opponent, 26. There,
          // previousState is 25, so the history is not shown again.
          if (canvas.consumeKey('\u1000', false)) {
            controls.close(false);
            nextState = 26;
            return;
          }
        }
        break;
      }
      // next career opponent
      case 26: {
        if (stateEntering) {
          // From stage 8 on, the history is shown first, unless it was just left. The setState
          // call happens inside the entering block, so this state builds nothing and state 25 is
          // set up on the next tick.
          if (previousState != 25 && game.profile.stage >= 8) {
            setState((byte) 25);
            return;
          }
          canvas.updateLabel(4096, 1);
          canvas.clearLabel(8192);
          // The card shows the current target, targets[stage], as a standalone card with an
          // animated title and no browse arrows.
          buildSlotCard(
              controls.open(-1, false, false, 15), game.profile.targets[game.profile.stage], true, true);
          stateEntering = false;
        }
        if (!controls.animating && canvas.consumeKey('\u1000', true)) {
          // Career matches use pendingMode 4, and selectedIndex is pointed at the target so that
          // the game starts against that opponent.
          pendingMode = 4;
          selectedIndex = game.profile.targets[game.profile.stage];
          setState((byte) 64);
          return;
        }
        break;
      }
      // player versus opponent
      case 27: {
        if (stateEntering) {
          canvas.updateLabel(4096, 1);
          canvas.clearLabel(8192);
          ItemContainer cont = controls.open(-1, false, false, 15);
          // runFrame() reads item 4 as the player sprite and item 6 as the opponent sprite, so the
          // order of the addItem calls below must not change.
          TextLabel label = new TextLabel(canvas, canvas.width, 196608, (byte) -3, (byte) -3);
          label.setEnabled(false);
          label.selectable = false;
          label.setAlignment((byte) 4, (byte) 8);
          label.setTimeline(canvas.width >> 1, canvas.renderer.textStyle.getLineHeight(-3));
          // The mode label is placed directly below the first label, at its y plus its height.
          int modeY = label.getY() + label.getHeight();
          cont.addItem(label);
          String modeName = null;
          String resultName = null;
          // pendingMode 0 to 3 each set a mode name (with 720905 appended for modes 0 to 2), a
          // result string and a replacement label that shows the mode title.
          switch (pendingMode) {
            case 0: {
              modeName = game.textSource.getString(196627) + " "
                  + game.textSource.getString(720905);
              resultName = game.textSource.getString(720904);
              label = new TextLabel(canvas, canvas.width - 10, 196627, (byte) -3, (byte) -3);
              break;
            }
            case 1: {
              modeName = game.textSource.getString(196628) + " "
                  + game.textSource.getString(720905);
              resultName = game.textSource.getString(720904);
              label = new TextLabel(canvas, canvas.width - 10, 196628, (byte) -3, (byte) -3);
              break;
            }
            case 2: {
              modeName = game.textSource.getString(196629) + " "
                  + game.textSource.getString(720905);
              resultName = game.textSource.getString(720904);
              label = new TextLabel(canvas, canvas.width - 10, 196629, (byte) -3, (byte) -3);
              break;
            }
            case 3: {
              modeName = game.textSource.getString(720896);
              resultName = game.textSource.getString(720903);
              label = new TextLabel(canvas, canvas.width - 10, 720896, (byte) -3, (byte) -3);
              break;
            }
            default:
              break;
          }
          label.setEnabled(false);
          label.selectable = false;
          label.setAlignment((byte) 4, (byte) 8);
          label.setTimeline(canvas.width >> 1, modeY);
          cont.addItem(label);
          // Both sprites are centred on the middle row, the player at a quarter of the width and
          // the opponent at three quarters. A width of 240 gives x positions 60 and 180.
          int midY = canvas.height >> 1;
          controls.addLabel(canvas, canvas.width - 10, 917522, (byte) -1, canvas.width >> 1, midY);
          // the player, on the left
          int leftX = canvas.width >> 2;
          SpriteView player = new SpriteView(canvas, game.profile.getSprite());
          player.setEnabled(false);
          player.selectable = false;
          player.setAlignment((byte) 4, (byte) 4);
          player.setTimeline(leftX, midY);
          cont.addItem(player);
          TextLabel playerName = new TextLabel(canvas, canvas.width - 10, game.profile.name, (byte) -1, (byte) -1);
          playerName.setEnabled(false);
          playerName.selectable = false;
          playerName.setAlignment((byte) 4, (byte) 8);
          // Each name is placed half the sprite height below the middle row, which is the sprite's
          // bottom because the sprite is centred there.
          playerName.setTimeline(leftX, midY + (player.getHeight() >> 1));
          cont.addItem(playerName);
          // the opponent, on the right
          int rightX = (canvas.width >> 1) + (canvas.width >> 2);
          SpriteView opponent = new SpriteView(canvas, game.aiProfiles[selectedIndex].getSprite());
          opponent.setEnabled(false);
          opponent.selectable = false;
          opponent.setAlignment((byte) 4, (byte) 4);
          opponent.setTimeline(rightX, midY);
          cont.addItem(opponent);
          TextLabel opponentName = new TextLabel(
              canvas, canvas.width - 10, game.aiProfiles[selectedIndex].name, (byte) -1, (byte) -1);
          opponentName.setEnabled(false);
          opponentName.selectable = false;
          opponentName.setAlignment((byte) 4, (byte) 8);
          opponentName.setTimeline(rightX, midY + (opponent.getHeight() >> 1));
          cont.addItem(opponentName);
          // Template 720929 has '*' replaced by the mode name, '%' by the opponent's name and '@'
          // by the result string.
          String desc = game.textSource.replaceCharById(720929, '*', modeName);
          desc = TextLayout.replaceChar(desc, '%', game.aiProfiles[selectedIndex].name);
          desc = TextLayout.replaceChar(desc, '@', resultName);
          // The description box fills the space from the bottom of the opponent's name down to
          // menuTop.
          ScrollList text = new ScrollList(
              canvas, canvas.width - 10, canvas.menuTop - opponentName.getY() - opponentName.getHeight(),
              (byte) 4, (byte) 4);
          text.setAlignment((byte) 4, (byte) 16);
          text.setTimeline(canvas.width >> 1, canvas.menuTop);
          text.createScrollbar(6, -1);
          text.setEnabled(true);
          text.addText(desc, (byte) -1, (byte) -1);
          cont.addItem(text);
          stateEntering = false;
        }
        // Confirm enters nextState, which is 64 after a mode was picked in state 3, so that the
        // game starts with pendingMode.
        if (!controls.animating && canvas.consumeKey('\u1000', true)) {
          setState(nextState);
          return;
        }
        break;
      }
      // logo animation
      case 32: {
        if (stateEntering) {
          canvas.setLabelFont(-2);
          canvas.shadowFont = 0;
          canvas.barColor = -1;
          // A fresh TextLayout is handed to the game before any text is drawn, and every later
          // game.textSource lookup goes through it.
          textLayer = new TextLayout(canvas, 0, -1);
          game.setTextSource(textLayer);
          // Eight logo frames, from sprite images 4 to 11 in order, indexed by elapsed time in
          // runFrame.
          images = new Image[8];
          images[0] = resources.getImage(4);
          images[1] = resources.getImage(5);
          images[2] = resources.getImage(6);
          images[3] = resources.getImage(7);
          images[4] = resources.getImage(8);
          images[5] = resources.getImage(9);
          images[6] = resources.getImage(10);
          images[7] = resources.getImage(11);
          // Recorded after the images are loaded, so loading time is not counted in the animation.
          stateStartTime = System.currentTimeMillis();
          stateEntering = false;
          resources.invalidate();
          // Returns without falling through, so the timing check below starts on the next tick.
          return;
        }
        // The logo lasts 3000 ms plus 90 ms per frame, 3720 ms for 8 frames. The frames play over
        // the first 720 ms, and the last frame is then held.
        if (!controls.animating && System.currentTimeMillis() - stateStartTime >= 3000L + images.length * 90) {
          setState((byte) 1);
          return;
        }
        break;
      }
      // a timer state, which shows the title before launching to the menu.
      case 33: {
        if (stateEntering) {
          canvas.clearLabel(4096);
          canvas.clearLabel(8192);
          // Shows text 262145 for the title. setState has already started the title music if music
          // was chosen in state 46.
          controls.addOptions(14, 262145, (byte) -1, 15, false, true);
          stateStartTime = System.currentTimeMillis();
          stateEntering = false;
          return;
        }
        // After 3 seconds, a profile with no name goes to name entry (6), and otherwise the main
        // menu opens without animation.
        if (!controls.animating && System.currentTimeMillis() - stateStartTime >= 3000L) {
          if (game.profile.name == null) {
            setState((byte) 6);
          } else {
            animateMenu = false;
            setState((byte) 2);
          }
          return;
        }
        break;
      }
      // avatar selection
      case 34: {
        if (stateEntering) {
          // Mode 1 with 10 is set again here, as the constructor does, and unlike the value 5 used
          // by the menu states.
          canvas.setMode((byte) 1, 10);
          canvas.updateLabel(4096, 1);
          canvas.clearLabel(8192);
          ItemContainer cont = controls.open(14, false, false, 15);
          RichTextBox avatars = new RichTextBox(canvas, 21, canvas.width, true);
          // In portrait the selector sits at a third of the height, and otherwise at half. A 240
          // by 320 screen gives y = 106. A 320 by 240 screen gives y = 120.
          if (canvas.height > canvas.width) {
            avatars.setTimeline(canvas.width >> 1, canvas.height / 3);
          } else {
            avatars.setTimeline(canvas.width >> 1, canvas.height >> 1);
          }
          avatars.setAlignment((byte) 4, (byte) 4);
          // Avatar indices are stored offset by 7, so playerIndex 7 selects position 0.
          avatars.setCurrentIndex(game.profile.playerIndex - 7);
          cont.addItem(avatars);
          stateEntering = false;
        }
        if (!controls.animating) {
          if (controls.ready) {
            setState(nextState);
            return;
          }
          if (canvas.consumeKey('\u1000', true)) {
            controls.close(true);
            nextState = 13;
            // The choice is read from item 2 of the open container, which must stay the avatar
            // RichTextBox. Default AI profiles are then created, and options (13) follows, where
            // previousState 34 forces the difficulty description after back.
            game.profile.attach(canvas, 7 + ((RichTextBox) controls.itemList.getItem(2)).currentIndex);
            game.createDefaultProfiles();
            return;
          }
        }
        break;
      }
      // result of the last game
      case 36: {
        if (stateEntering) {
          canvas.setLabelFont(-1);
          canvas.shadowFont = -2;
          canvas.barColor = -1;
          canvas.setMode((byte) 1, 5);
          canvas.setRepeatLimits(true, 0);
          canvas.updateLabel(4096, 1);
          canvas.clearLabel(8192);
          ScrollList text = controls.addChoiceBox(196608, (byte) -3, -1, (byte) 0, 6, -1, false, 15);
          String modeName = null;
          String resultName = null;
          // The same lastPhase mapping as the career result states: phases 0 to 2 share result
          // string 720904, phase 3 has its own pair, and any other phase leaves both strings null.
          switch (game.lastPhase) {
            case 0: {
              modeName = game.textSource.getString(196627);
              resultName = game.textSource.getString(720904);
              break;
            }
            case 1: {
              modeName = game.textSource.getString(196628);
              resultName = game.textSource.getString(720904);
              break;
            }
            case 2: {
              modeName = game.textSource.getString(196629);
              resultName = game.textSource.getString(720904);
              break;
            }
            case 3: {
              modeName = game.textSource.getString(720896);
              resultName = game.textSource.getString(720903);
              break;
            }
            default:
              break;
          }
          String desc = game.textSource.replaceCharById(720931, '%', modeName);
          desc = TextLayout.replaceChar(desc, '*', Integer.toString(game.lastRound));
          desc = TextLayout.replaceChar(desc, '@', resultName);
          desc += " ";
          // The win or loss string is appended after the space, without the extra note that the
          // career results add on a loss.
          text.addText(
              desc + game.textSource.getString(game.lastWon ? 720932 : 720933), (byte) -1, (byte) -1);
          stateEntering = false;
        }
        // Confirm returns to the main menu with animateMenu set true.
        if (!controls.animating && canvas.consumeKey('\u1000', true)) {
          animateMenu = true;
          setState((byte) 2);
          return;
        }
        break;
      }
      // help pages
      case 37:
      case 38:
      case 39:
      case 40:
      case 41: {
        if (stateEntering) {
          canvas.updateLabel(4096, 1);
          canvas.clearLabel(8192);
          // States 37 to 41 map in order to headers 196627, 196628, 196629, 196608 and 196609,
          // with body texts 393216, 458752, 524288, 589824 and 655360.
          int textId = -1, header = -1;
          switch (state) {
            case 37: {
              header = 196627;
              textId = 393216;
              break;
            }
            case 38: {
              header = 196628;
              textId = 458752;
              break;
            }
            case 39: {
              header = 196629;
              textId = 524288;
              break;
            }
            case 40: {
              header = 196608;
              textId = 589824;
              break;
            }
            case 41: {
              header = 196609;
              textId = 655360;
              break;
            }
            default:
              break;
          }
          controls.addChoiceBox(header, (byte) -3, textId, (byte) -1, 6, -1, false, 15);
          stateEntering = false;
        }
        if (!controls.animating) {
          // Once the close has finished, every help page returns to the help menu (5).
          if (controls.ready) {
            animateMenu = true;
            setState((byte) 5);
            return;
          } else if (canvas.consumeKey('\u1000', false)) {
            controls.close(false);
            return;
          }
        }
        break;
      }
      // description of the chosen difficulty
      case 42: {
        if (stateEntering) {
          canvas.updateLabel(4096, 1);
          canvas.clearLabel(8192);
          ScrollList text = controls.addChoiceBox(196616, (byte) -3, -1, (byte) 0, 6, -1, false, 15);
          TextLayout screen = game.textSource;
          String dsc = null;
          // Each of difficulty 0 to 2 substitutes its own name, 196617 to 196619, into template
          // 720935. Any other value leaves dsc null.
          switch (game.difficulty) {
            case 0: {
              dsc = screen.replaceCharById(720935, '%', screen.getString(196617));
              break;
            }
            case 1: {
              dsc = screen.replaceCharById(720935, '%', screen.getString(196618));
              break;
            }
            case 2: {
              dsc = screen.replaceCharById(720935, '%', screen.getString(196619));
              break;
            }
            default:
              break;
          }
          // game.difficulty indexes all five tables. The '*' shows stops[d][3] plus one, and the
          // other markers show the round and time limits for that difficulty unchanged.
          dsc = TextLayout.replaceChar(dsc, '*', Integer.toString(GameScreen.stops[game.difficulty][3] + 1));
          dsc = TextLayout.replaceChar(dsc, '!', Integer.toString(CountdownGame.ROUND_TIMES[game.difficulty]));
          dsc = TextLayout.replaceChar(dsc, '~', Integer.toString(CountdownGame.ROUND_TIMES_SHORT[game.difficulty]));
          dsc = TextLayout.replaceChar(dsc, '@', Integer.toString(EquationGame.timeLimits[game.difficulty]));
          dsc = TextLayout.replaceChar(dsc, '#', Integer.toString(EquationGame.shortTimeLimits[game.difficulty]));
          text.addText(dsc, (byte) -1, (byte) -1);
          stateEntering = false;
        }
        if (!controls.animating) {
          if (controls.ready) {
            // The description always returns to the main menu, whether it was reached from options
            // after a change or from a new profile.
            animateMenu = true;
            setState((byte) 2);
            return;
          } else if (canvas.consumeKey('\u1000', false)) {
            controls.close(false);
            return;
          }
        }
        break;
      }
      // music prompt
      case 46: {
        if (stateEntering) {
          // The prompt sits five line heights of font -3 below the top, the same layout as the
          // name confirmation.
          int y = canvas.renderer.textStyle.getLineHeight(-3) * 5;
          canvas.updateLabel(4096, 15);
          canvas.clearLabel(16384);
          canvas.updateLabel(8192, 16);
          controls.open(14, false, false, 15);
          controls.addLabel(canvas, canvas.width, 65542, (byte) -1, canvas.width >> 1, y);
          stateEntering = false;
        }
        if (!controls.animating) {
          if (canvas.consumeKey('\u2000', true)) {
            // Both answers only store the music flag and move to the title (33). setState then
            // reads the flag to decide whether the title music plays.
            game.isMusicOn = false;
            setState((byte) 33);
            return;
          } else if (canvas.consumeKey('\u1000', true)) {
            game.isMusicOn = true;
            setState((byte) 33);
            return;
          }
        }
        break;
      }
      // start the game
      case 64:
        if (stateEntering) {
          canvas.clearLabel(4096);
          canvas.clearLabel(8192);
          // Labels are cleared and the title music is stopped before the game advances with
          // pendingMode.
          canvas.soundPlayer.stop(131097);
          game.advanceState(pendingMode);
          stateEntering = false;
          // stateEntering is cleared, so later ticks in this state do nothing unless the game
          // moves on.
          return;
        }
        break;
      // quit confirmation
      case 126: {
        if (stateEntering) {
          canvas.updateLabel(4096, 6);
          canvas.clearLabel(16384);
          canvas.updateLabel(8192, 7);
          // The quit prompt shows 720915 with back and confirm keys, and is reached only from the
          // main menu.
          controls.addChoiceBox(-1, (byte) 0, 720915, (byte) -1, 6, 14, false, 15);
          stateEntering = false;
        }
        if (!controls.animating) {
          // Back returns to the main menu. Confirm enters 127, which calls shutdown on its first
          // tick.
          if (canvas.consumeKey('\u2000', true)) {
            setState((byte) 2);
            return;
          } else if (canvas.consumeKey('\u1000', true)) {
            setState((byte) 127);
            return;
          }
        }
        break;
      }
      case 127: {
        // Has no entering block, so game.shutdown is called on every tick spent in this state.
        game.shutdown();
        break;
      }
      default:
        break;
    }
  }

  /**
   * Single rendering pass for the state, based on the clock.
   */
  public final void runFrame() {
    // The painter is fetched before the update, so both use the same renderer reference.
    Painter painter = canvas.renderer;
    // Input and state changes are handled before drawing, so each frame shows the result of this
    // tick's input.
    updateState();
    // stateEntering is still set only when setState ran during this update. The new state's
    // widgets do not exist yet, so this frame is not drawn.
    if (stateEntering) {
      return;
    }
    switch (state) {
      case 1: {
        // The loader is nulled when it finishes, so the last loading tick draws nothing here.
        if (loader != null) {
          loader.paint();
          return;
        }
        break;
      }
      case 10:
      case 26: {
        if (controls != null) {
          controls.paintItems(true, new int[]{0});
        }
        // Item 2 of the container is cast to SpriteView and its position anchors the highlight
        // box. The size comes from the AI profile at selectedIndex.
        SpriteView s = (SpriteView) controls.itemList.getItem(2);
        int x = s.getX(), y = s.getY();
        int width = game.aiProfiles[selectedIndex].getSprite().frameWidth;
        int height = game.aiProfiles[selectedIndex].getSprite().frameHeight;
        // The card sprite is aligned with vertical anchor 8 while the boxes use 4, so half the
        // frame height is added to centre the box on it.
        y += height >> 1;
        // A filled box of the frame's size is drawn between the two paintItems passes, followed by
        // an outline 2 pixels larger.
        painter.drawRect(x, (byte) 4, y, (byte) 4, width, height, 0x8962B3, true, 0);
        painter.drawRect(x, (byte) 4, y, (byte) 4, width + 2, height + 2, 0xFE0103, false, 0);
        if (controls != null) {
          controls.paintItems(false, new int[]{0});
        }
        return;
      }
      case 27: {
        if (controls != null) {
          controls.paintItems(true, new int[]{0});
        }
        // Items 4 and 6 are the player and opponent sprites added by state 27. Both use vertical
        // anchor 4, the same as the boxes, so no offset is needed.
        SpriteView s = (SpriteView) controls.itemList.getItem(4);
        int x = s.getX(), y = s.getY();
        int width = game.aiProfiles[selectedIndex].getSprite().frameWidth;
        int height = game.aiProfiles[selectedIndex].getSprite().frameHeight;
        painter.drawRect(x, (byte) 4, y, (byte) 4, width, height, 0x8962B3, true, 0);
        painter.drawRect(x, (byte) 4, y, (byte) 4, width + 2, height + 2, 0xFE0103, false, 0);

        // The player's box reuses the opponent's frame width and height taken above.
        s = (SpriteView) controls.itemList.getItem(6);
        x = s.getX();
        y = s.getY();
        painter.drawRect(x, (byte) 4, y, (byte) 4, width, height, 0x8962B3, true, 0);
        painter.drawRect(x, (byte) 4, y, (byte) 4, width + 2, height + 2, 0xFE0103, false, 0);
        if (controls != null) {
          controls.paintItems(false, new int[]{0});
        }
        return;
      }
      case 32: {
        // The logo fills the screen with white and draws neither widgets nor controls.
        painter.fillBounds(0xFFFFFF);
        // pick the animation frame
        int frame = (int) ((System.currentTimeMillis() - stateStartTime) / 90L);
        if (frame < 0) {
          frame = 0;
        } else if (frame >= images.length) {
          frame = images.length - 1;
        }
        painter.drawImageAnchored(
            images[frame], canvas.width >> 1, (byte) 4, (canvas.height >> 1), (byte) 4);
        // Text 262144 is wrapped to 5 pixels less than the width and drawn one line height of font
        // -2 above menuTop.
        painter.drawLines(
            game.textSource.wrapId(262144, (byte) -2, 0, canvas.width - 5), -2,
            canvas.width >> 1, (byte) 4, canvas.menuTop - painter.textStyle.getLineHeight(-2),
            (byte) 16, (byte) 4);
        return;
      }
      case 34: {
        if (controls != null) {
          controls.paintItems(true, new int[]{0});
        }
        // Item 2 of the container is the avatar selector, and the box is drawn around its current
        // sprite.
        RichTextBox avatars = (RichTextBox) controls.itemList.getItem(2);
        int x = avatars.getX(), y = avatars.getY();
        // Converts the selector's anchored y into its top edge, using its own vertical alignment
        // and height.
        int top = Painter.alignY(y, avatars.vAlign, avatars.height);
        int width = game.profile.getSprite().frameWidth;
        int height = game.profile.getSprite().frameHeight;
        // The sprite's centre lies below the selector's first two lines, by half the frame height.
        // The extra decrement moves the box up one pixel.
        int centerY = top + avatars.getLineHeight(0) + avatars.getLineHeight(1) + (height >> 1);
        centerY--;
        painter.drawRect(x, (byte) 4, centerY, (byte) 4, width, height, 0x8962B3, true, 0);
        painter.drawRect(x, (byte) 4, centerY, (byte) 4, width + 2, height + 2, 0xFE0103, false, 0);
        if (controls != null) {
          controls.paintItems(false, new int[]{0});
        }
        return;
      }
      default: {
        // All other states just draw the widgets, in the same two passes used above.
        if (controls != null) {
          controls.paintItems(true, new int[]{0});
        }
        if (controls != null) {
          controls.paintItems(false, new int[]{0});
        }
        break;
      }
    }
  }

  /**
   * Updates the current state.  The new state is initialized on its next update.
   * @param newState the new state to select.
   */
  private void setState(byte newState) {
    // Only entering the title (33) with music on starts sound 131097 at volume 50. The constructor
    // and state 64 stop it.
    if ((newState == 33) && game.isMusicOn) {
      canvas.soundPlayer.play(131097);
      canvas.soundPlayer.setVolume(131097, 50);
    }
    // previousState is overwritten on every call, even when the new state equals the old one.
    // Entering states 13, 16 and 26 depends on it.
    previousState = state;
    state = newState;
    stateEntering = true;
  }

  /** Builds the options page: difficulty and music choices, and two further entries. */
  private ItemContainer buildOptionsPage(ItemContainer cont) {
    // The page title slides in from just beyond the right edge (the width plus its content width)
    // to the centre, at y 10.
    TextLabel title = new TextLabel(
        canvas, canvas.width, 196611, (byte) -3, (byte) -3);
    title.startTimeline(canvas.width + title.getContentWidth(), 10, (canvas.width >> 1), 10, 20, (byte) 2);
    title.setAlignment((byte) 4, (byte) 8);
    title.setEnabled(false);
    title.selectable = false;
    cont.addItem(title);
    // create the option list
    ItemList list = new ItemList(
        canvas, 5, 10 + title.getHeight(), canvas.width - 10, canvas.menuTop - (10 + title.getHeight()), true,
        (byte) 4, (byte) 4);
    list.setAlignment((byte) 1, (byte) 8);
    list.createScrollBar(6, -1);
    ChoiceText[] choices = new ChoiceText[2];
    choices[0] = new ChoiceText(
        canvas, new int[]{196617, 196618, 196619}, canvas.width - 10, (byte) -4, (byte) -3, true);
    choices[0].setPrefix(game.textSource.getString(196616) + " ", (byte) -4, (byte) -3);
    choices[0].setInsets(3, 3, 0, 0);
    // Opens at the current difficulty, which must be a valid index into the three entries.
    choices[0].setSelectedIndex(game.difficulty);
    choices[1] = new ChoiceText(canvas, new String[]{"~", "#"}, canvas.width - 10, (byte) -4, (byte) -3, true);
    choices[1].setPrefix(game.textSource.getString(196620) + " ", (byte) -4, (byte) -3);
    choices[1].setInsets(3, 3, 0, 0);
    // Entry 0 means music on. notifyChange applies the same mapping when the choice changes.
    choices[1].setSelectedIndex(game.isMusicOn ? 0 : 1);
    for (int i = 0; i < choices.length; i++) {
      list.addItem(choices[i]);
    }
    TextLabel[] options = new TextLabel[2];
    options[0] = new TextLabel(canvas, canvas.width, 196621, (byte) -4, (byte) -3);
    options[0].setInsets(3, 3, 0, 0);
    options[1] = new TextLabel(canvas, canvas.width, 196622, (byte) -4, (byte) -3);
    options[1].setInsets(3, 3, 0, 0);
    for (int i = 0; i < options.length; i++) {
      list.addItem(options[i]);
    }
    list.setEnabled(true);
    list.arrangeItems(true);
    // slide the items in from alternating sides
    for (int i = 0; i < list.getItemCount(); i++) {
      if ((i % 2) == 0) {
        list.placeItem(i, 0, 2, 20, (byte) 2);
      } else {
        list.placeItem(i, canvas.width, 1, 20, (byte) 2);
      }
    }
    cont.addItem(list);
    return cont;
  }

  /** Builds the card of an AI opponent, with browse arrows unless the card is shown on its own. */
  private ItemContainer buildSlotCard(ItemContainer cont, int slot, boolean animate, boolean standalone) {
    // standalone chooses the title string, and later decides whether the browse arrows are added.
    TextLabel title = new TextLabel(
        canvas, canvas.width, standalone ? 720924 : 720923, (byte) -3, (byte) -3);
    if (animate) {
      title.startTimeline(
          canvas.width + title.getContentWidth(), 10, (canvas.width >> 1), 10, 20, (byte) 2);
    } else {
      title.setTimeline((canvas.width >> 1), 10);
    }
    title.setAlignment((byte) 4, (byte) 8);
    title.setEnabled(false);
    title.selectable = false;
    cont.addItem(title);
    SpriteView image = new SpriteView(canvas, game.aiProfiles[slot].getSprite());
    // The sprite is centred horizontally, 10 pixels below the title.
    image.setTimeline(canvas.width >> 1, title.getY() + title.getHeight() + 10);
    image.setAlignment((byte) 4, (byte) 8);
    cont.addItem(image);
    int y = image.getY() + image.getHeight();

    if (!standalone) {
      int middleY = image.getY() + (image.getHeight() >> 1);
      // The arrows sit one sprite width to the left and right of the sprite's x, on its vertical
      // middle, using frames 2 and 3 of sprite 6.
      int leftX = image.getX() - image.getWidth(), rightX = image.getX() + image.getWidth();
      // add a left/right buttons
      SpriteView arrow = new SpriteView(canvas, 6, -1);
      arrow.setFrame((byte) 2);
      arrow.setTimeline(leftX, middleY);
      arrow.setAlignment((byte) 4, (byte) 4);
      cont.addItem(arrow);

      arrow = new SpriteView(canvas, 6, -1);
      arrow.setFrame((byte) 3);
      arrow.setTimeline(rightX, middleY);
      arrow.setAlignment((byte) 4, (byte) 4);
      cont.addItem(arrow);
    }
    // The details box runs from the bottom of the sprite down to menuTop.
    ScrollList text = new ScrollList(
        canvas, canvas.width - 10, canvas.menuTop - y, (byte) 4, (byte) 4);
    text.createScrollbar(6, -1);
    text.setTimeline(canvas.width >> 1, y);
    text.setAlignment((byte) 4, (byte) 8);
    // add details about the character
    text.addItem(
        new TextLabel(
            canvas, canvas.width >> 1, game.textSource.getString(720921) + " " +
            game.aiProfiles[slot].name, (byte) -1, (byte) -1));
    text.addItem(
        new TextLabel(
            canvas, canvas.width >> 1, game.textSource.getString(720922) + " " +
            game.aiProfiles[slot].weight, (byte) -1, (byte) -1));
    // Shows winsD and attemptsD as a fraction, so 3 wins from 5 attempts reads "3/5".
    text.addItem(
        new TextLabel(
            canvas, canvas.width >> 1, game.textSource.getString(131081) + " " +
            game.aiProfiles[slot].winsD + "/" + game.aiProfiles[slot].attemptsD, (byte) -1, (byte) -1));
    text.addNewline((byte) -1);
    // create the rating widgets
    if (strengthBar == null) {
      strengthBar = new RichTextBox(canvas, 18, canvas.width, true);
    }
    // Ratings are stored from 1, so speed 1 selects index 0.
    strengthBar.setCurrentIndex(game.aiProfiles[slot].speed - 1);
    text.addItem(strengthBar);
    if (agilityBar == null) {
      agilityBar = new RichTextBox(canvas, 20, canvas.width, true);
    }
    agilityBar.setCurrentIndex(game.aiProfiles[slot].accuracy - 1);
    text.addItem(agilityBar);
    if (staminaBar == null) {
      staminaBar = new RichTextBox(canvas, 19, canvas.width, true);
    }
    staminaBar.setCurrentIndex(game.aiProfiles[slot].power - 1);
    text.addItem(staminaBar);
    // make the items scrollable
    text.setEnabled(true);
    cont.addItem(text);
    return cont;
  }

  // shows the summary stats of achievements, and additional status for a player
  private ItemContainer buildProfileSummary(ItemContainer cont) {
    // The whole build is wrapped in a try block. On an exception the message and stack trace are
    // printed, and the container is returned with whatever items were added before the failure.
    try {
      TextLabel title = new TextLabel(
          canvas, canvas.width, 196613, (byte) -3, (byte) -3);
      title.startTimeline(canvas.width + title.getContentWidth(), 10, canvas.width >> 1, 10, 20, (byte) 2);
      title.setAlignment((byte) 4, (byte) 8);
      title.setEnabled(false);
      title.selectable = false;
      cont.addItem(title);
      // add the profile image
      SpriteView image = new SpriteView(canvas, game.profile.getSprite());
      // The portrait sits at a quarter of the width, 10 pixels below the title, and the name and
      // weight labels start at its right edge.
      image.setTimeline(canvas.width >> 2, title.getY() + title.getHeight() + 10);
      image.setAlignment((byte) 4, (byte) 8);
      cont.addItem(image);
      // add the name
      TextLabel name = new TextLabel(canvas, canvas.width >> 1, 720921, (byte) -1, (byte) -1);
      name.setTimeline(image.getX() + image.getWidth(), image.getY());
      name.setAlignment((byte) 1, (byte) 8);
      cont.addItem(name);
      // The value starts 5 pixels after the caption's content, and its width is what remains of
      // the screen minus a further 5.
      int valueX = name.getX() + name.getContentWidth() + 5;
      TextLabel value = new TextLabel(
          canvas, canvas.width - valueX - 5, game.profile.name, (byte) -1, (byte) -1);
      value.setTimeline(valueX, image.getY());
      value.setAlignment((byte) 1, (byte) 8);
      int lineHeight = value.getHeight();
      cont.addItem(value);
      // add the weight
      TextLabel weight = new TextLabel(
          canvas, canvas.width >> 1,
          game.textSource.getString(720922) + " " + game.profile.weight, (byte) -1, (byte) -1);
      weight.setTimeline(image.getX() + image.getWidth(), image.getY() + lineHeight);
      weight.setAlignment((byte) 1, (byte) 8);
      cont.addItem(weight);

      // create the scrolling description of the profile
      ScrollList text = new ScrollList(
          canvas, canvas.width - 10, canvas.menuTop - image.getY() - image.getHeight() - 10, (byte) 4, (byte) 4);
      text.createScrollbar(6, -1);
      int topY = image.getY() + image.getHeight() + 10;
      int otherY = weight.getY() + weight.getHeight() + 10;
      // The list starts 10 pixels below whichever is lower, the portrait or the weight label, so
      // the two never overlap.
      text.setTimeline(5, topY > otherY ? topY : otherY);
      text.setAlignment((byte) 1, (byte) 8);
      String totalText =
          game.textSource.getString(131076) + " ";
      String bestText =
          game.textSource.getString(131077) + " ";
      String avgText =
          game.textSource.getString(131078) + " ";
      if (strengthBar == null) {
        strengthBar = new RichTextBox(canvas, 18, canvas.width, true);
        strengthBar.setEnabled(false);
        strengthBar.selectable = false;
      }
      // Success rates are stored from 1, so a rate of 1 selects index 0. The widgets keep any
      // enabled state set by whichever builder created them.
      strengthBar.setCurrentIndex(game.profile.getSuccessRateA() - 1);
      text.addItem(strengthBar);
      if (agilityBar == null) {
        agilityBar = new RichTextBox(canvas, 20, canvas.width, true);
        agilityBar.setEnabled(false);
        agilityBar.selectable = false;
      }
      agilityBar.setCurrentIndex(game.profile.getSuccessRateB() - 1);
      text.addItem(agilityBar);
      if (staminaBar == null) {
        staminaBar = new RichTextBox(canvas, 19, canvas.width, true);
        staminaBar.setEnabled(false);
        staminaBar.selectable = false;
      }
      staminaBar.setCurrentIndex(game.profile.getSuccessRateC() - 1);
      text.addItem(staminaBar);
      text.addNewline((byte) -1);
      text.addTextById(131072, (byte) -1, (byte) -1);
      text.addText(totalText + Integer.toString(game.profile.bestHits), (byte) -1, (byte) -1);
      text.addText(bestText + Integer.toString(game.profile.bestHitsTries), (byte) -1, (byte) -1);
      text.addNewline((byte) -1);
      text.addTextById(131073, (byte) -1, (byte) -1);
      text.addText(totalText + Integer.toString(game.profile.bestDuration), (byte) -1, (byte) -1);
      text.addText(bestText + Integer.toString(game.profile.bestDurationTries), (byte) -1, (byte) -1);
      text.addNewline((byte) -1);
      text.addTextById(131074, (byte) -1, (byte) -1);
      text.addText(totalText + Integer.toString(game.profile.bestScore), (byte) -1, (byte) -1);
      text.addText(bestText + Integer.toString(game.profile.bestScoreTries), (byte) -1, (byte) -1);
      text.addNewline((byte) -1);
      text.addTextById(131075, (byte) -1, (byte) -1);
      text.addText(totalText + Integer.toString(game.profile.bestLevel), (byte) -1, (byte) -1);
      // show the average time only below the limit
      if (game.profile.minimum < 31) {
        text.addText(avgText + Integer.toString(game.profile.minimum) + "s", (byte) -1, (byte) -1);
      } else {
        text.addText(avgText + "--s", (byte) -1, (byte) -1);
      }
      text.addNewline((byte) -1);
      text.addTextById(131079, (byte) -1, (byte) -1);
      text.addText(game.profile.longestWord, (byte) -1, (byte) -1);
      text.addNewline((byte) -1);
      text.addTextById(131080, (byte) -1, (byte) -1);
      // Wins and attempts are shown as a fraction, for example "4/9".
      text.addText(
          Integer.toString(game.profile.winsD) + "/" + Integer.toString(game.profile.attemptsD), (byte) -1, (byte) -1);
      text.setEnabled(true);
      cont.addItem(text);
    } catch (Exception e) {
      System.out.println("Exception while constructing profile!");
      e.printStackTrace();
    }
    return cont;
  }

  /**
   * Called by the parent canvas; nothing to do here.
   */
  public final void pause() {
  }

  /**
   * Event-listener for any managed widgets.
   * @param source the widget that is sending the notification.
   * @param event  the event of the widget.
   */
  public final void notifyChange(Widget source, byte event) {
    // Events of type 2 are ignored for every widget.
    if (event == 2) {
      return;
    }
    // Choice changes are acted on only on the options page. They are identified by their prefix
    // and record the difficulty or the music flag.
    if (source instanceof ChoiceText) {
      ChoiceText item = (ChoiceText) source;
      switch (state) {
        case 13: {
          // The choice is identified by its prefix, which buildOptionsPage sets to the same string
          // plus a space.
          if (item.prefix.equals(game.textSource.getString(196616) + " ")) {
            selectedDifficulty = (byte) item.selectedIndex;
            return;
          }
          if (item.prefix.equals(game.textSource.getString(196620) + " ")) {
            // Music entry 0 turns music on and any other entry turns it off, with immediate
            // effect, whereas the difficulty waits until the page is left.
            game.isMusicOn = item.selectedIndex == 0;
          }
          break;
        }
        default:
          break;
      }
      return;
    }
    if (source instanceof TextLabel) {
      TextLabel label = (TextLabel) source;
      // determine the event performed
      switch (state) {
        // Main-menu entries are identified by comparing the label text with the localized strings,
        // so the ids here must match those given to addItemRow in state 2.
        case 2: {
          if (label.getText().equals(game.textSource.getString(196608))) {
            controls.close(true);
            nextState = 3;
          } else if (label.getText().equals(game.textSource.getString(196609))) {
            controls.close(true);
            // A negative stage means no career has started, so the career entry leads to the
            // new-career prompt (16) instead of the career menu (15).
            if (game.profile.stage < 0) {
              nextState = 16;
            } else {
              nextState = 15;
            }
          } else if (label.getText().equals(game.textSource.getString(196610))) {
            controls.close(true);
            nextState = 5;
          } else if (label.getText().equals(game.textSource.getString(196611))) {
            controls.close(true);
            nextState = 13;
          } else if (label.getText().equals(game.textSource.getString(196613))) {
            controls.close(true);
            nextState = 11;
          } else if (label.getText().equals(game.textSource.getString(196614))) {
            controls.close(true);
            nextState = 12;
          } else if (label.getText().equals(game.textSource.getString(2))) {
            // Quit opens its prompt at once, without controls.close.
            setState((byte) 126);
          }
          return;
        }
        // Each mode entry records 64 as nextState and sets pendingMode. State 3 still routes
        // through the opponent browser first.
        case 3: {
          if (label.getText().equals(game.textSource.getString(720896))) {
            controls.close(true);
            nextState = 64;
            pendingMode = 3;
          } else if (label.getText().equals(game.textSource.getString(196627))) {
            controls.close(true);
            nextState = 64;
            pendingMode = 0;
          } else if (label.getText().equals(game.textSource.getString(196628))) {
            controls.close(true);
            nextState = 64;
            pendingMode = 1;
          } else if (label.getText().equals(game.textSource.getString(196629))) {
            controls.close(true);
            nextState = 64;
            pendingMode = 2;
          }
          return;
        }
        case 5: {
          if (label.getText().equals(game.textSource.getString(196627))) {
            controls.close(true);
            nextState = 37;
          } else if (label.getText().equals(game.textSource.getString(196628))) {
            controls.close(true);
            nextState = 38;
          } else if (label.getText().equals(game.textSource.getString(196629))) {
            controls.close(true);
            nextState = 39;
          } else if (label.getText().equals(game.textSource.getString(196608))) {
            controls.close(true);
            nextState = 40;
          } else if (label.getText().equals(game.textSource.getString(196609))) {
            controls.close(true);
            nextState = 41;
          }
          return;
        }
        // The two text entries of the options page lead to the new-profile prompt (14) and to name
        // entry (6).
        case 13: {
          if (label.getText().equals(game.textSource.getString(196621))) {
            controls.close(true);
            nextState = 14;
          } else if (label.getText().equals(game.textSource.getString(196622))) {
            controls.close(true);
            nextState = 6;
          }
          return;
        }
        // Career menu entries lead to the new-career prompt, the next opponent or the career list.
        case 15: {
          if (label.getText().equals(game.textSource.getString(917512))) {
            controls.close(true);
            nextState = 16;
          } else if (label.getText().equals(game.textSource.getString(196624))) {
            controls.close(true);
            nextState = 26;
          } else if (label.getText().equals(game.textSource.getString(917514))) {
            controls.close(true);
            nextState = 18;
          }
          return;
        }
        default:
          return;
      }
    }
  }

  /**
   * Tracks if the profile is active.
   * @return true.
   */
  public final boolean isActive() {
    // Always true, whatever the state.
    return true;
  }

  /**
   * Releases the controls and widgets of the screen.
   */
  public final void release() {
    // The controls are reset before the reference is dropped, so their widgets are released first.
    if (controls != null) {
      controls.reset();
      controls = null;
    }
    // clear the text input
    textInput = null;
    // The shared rating widgets are dropped, so later card or summary builds create them again.
    strengthBar = staminaBar = agilityBar = null;
    // collect the resources
    canvas.collectGarbage();
  }
}
