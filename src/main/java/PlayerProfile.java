/*
 * Holds the record of the player or of one roster entry: name, character id, three ratings, best
 * results, win counts for four phases and the career bracket state. Countdown fills and persists
 * these public fields. The bracket methods work against Countdown.aiProfiles: assignTargets draws
 * 11 distinct roster indices into targets and 4 more into choices, recordStageScores stores each
 * stage's scores and sets flagA at stages 8 and 9, and the build methods turn that state into
 * text. stage is -1 until assignTargets sets it to 0, so the stage-indexed methods need a bracket
 * assigned first.
 */
import java.util.Vector;

public final class PlayerProfile
{
	private GameCanvasScreen game;
	public String name;
	public int weight;
	private AnimatedSprite sprite;
	public int playerIndex;
	public byte speed;
	public byte accuracy;
	public byte power;
	/**
	 * Each best value has a paired Tries value, and the record methods raise the two
	 * independently.
	 */
	public int bestHits;
	public int bestHitsTries;
	public int bestDuration;
	public int bestDurationTries;
	public int bestScore;
	public int bestScoreTries;
	public int bestLevel;
	public int minimum;
	public int attemptsA;
	public int winsA;
	public int attemptsB;
	public int winsB;
	public int attemptsC;
	public int winsC;
	public String longestWord;
	public int attemptsD;
	public int winsD;
	public int stage;
	public int phase;
	/**
	 * In the player's profile this holds one score per stage; in a roster entry it holds a single
	 * element, that entry's latest score.
	 */
	public int[] values;
	/**
	 * targets holds 11 distinct roster indices, one for each stage from 0 to 10; choices holds 4
	 * more indices that appear in none of them.
	 */
	public int[] targets;
	public int[] choices;
	public boolean flagA;
	public boolean careerWon;
	public int careerDifficulty;
	public Vector names;

	public PlayerProfile()
	{
		name = null;
		speed = 1;
		accuracy = 1;
		power = 1;
		bestHits = 0;
		bestHitsTries = 0;
		bestDuration = 0;
		bestDurationTries = 0;
		bestScore = 0;
		bestScoreTries = 0;
		bestLevel = 0;
		minimum = 31;
		attemptsA = 0;
		winsA = 0;
		attemptsB = 0;
		winsB = 0;
		attemptsC = 0;
		winsC = 0;
		// setLongestWord compares lengths against this text, so the first word it accepts needs at
		// least 3 characters.
		longestWord = "N/A";
		attemptsD = 0;
		winsD = 0;
		names = null;
		reset();
	}

	public final void setRatings(byte[] ratings)
	{
		speed = ratings[0];
		accuracy = ratings[1];
		power = ratings[2];
	}

	public final void attach(GameCanvasScreen canvas, int characterId)
	{
		// A new id drops the cached sprite, so getSprite builds one for this character.
		playerIndex = characterId;
		game = canvas;
		sprite = null;
	}

	public final AnimatedSprite getSprite()
	{
		// Create sprite if needed
		while (sprite == null) {
			try {
				sprite = new AnimatedSprite(game, playerIndex);
			} catch (Throwable ignored) { // out of memory is an Error, not an Exception
				try {
					// Try freeing up how much memory we can
					System.gc();
					System.gc();

					Thread.yield();
				} catch (Exception ignored1) {
				}
			}
		}

		return sprite;
	}

	public final boolean recordHits(int round, int score)
	{
		// The score raises its own best even when the round is no improvement; only a strictly
		// higher round returns true, so a tie returns false.
		if(score > bestHitsTries)
			bestHitsTries = score;
		if(round > bestHits)
		{
			bestHits = round;
			return true;
		} else
		{
			return false;
		}
	}

	public final boolean recordDuration(int level, int score)
	{
		// Same rule as recordHits: the score is tracked separately, and a tie on level returns
		// false.
		if(score > bestDurationTries)
			bestDurationTries = score;
		if(level > bestDuration)
		{
			bestDuration = level;
			return true;
		} else
		{
			return false;
		}
	}

	public final boolean recordScore(int round, int score)
	{
		if(score > bestScoreTries)
			bestScoreTries = score;
		if(round > bestScore)
		{
			bestScore = round;
			return true;
		} else
		{
			return false;
		}
	}

	public final boolean recordLevel(int round)
	{
		if(round > bestLevel)
		{
			bestLevel = round;
			return true;
		} else
		{
			return false;
		}
	}

	public final void recordPhaseA(boolean won)
	{
		attemptsA++;
		if(won)
			winsA++;
	}

	public final void recordPhaseB(boolean won)
	{
		attemptsB++;
		if(won)
			winsB++;
	}

	public final void recordPhaseC(boolean won)
	{
		attemptsC++;
		if(won)
			winsC++;
	}

	public final int getSuccessRateA()
	{
		return ratio(attemptsA, winsA);
	}

	public final int getSuccessRateB()
	{
		return ratio(attemptsB, winsB);
	}

	public final int getSuccessRateC()
	{
		return ratio(attemptsC, winsC);
	}

	// Scales wins per attempt to a rating of 1 to 5 using fixed point math
	private static int ratio(int attempts, int wins)
	{
		// No attempts or no wins gives the floor of 1.
		if(attempts > 0 && wins > 0)
		{
			int rating;
			// (wins << 16) / (attempts << 8) is the win fraction times 256, and 1280 is 5 times
			// 256, so this gives 5 × wins / attempts, truncated. For attempts 4 and wins 3: 196608
			// / 1024 = 192, 1280 × 192 = 245760, and >> 16 gives 3. Attempts 10 with wins 1 gives
			// 0, which is raised to 1. wins must stay below 32768 for the shift to fit an int.
			if((rating = 1280 * ((wins << 16) / (attempts << 8)) >> 16) <= 0)
			{
				return 1;
			} else
			{
				return rating;
			}
		} else
		{
			return 1;
		}
	}

	public final void setLongestWord(String word)
	{
		// A word of equal length replaces the stored one; null is ignored.
		if(word != null && word.length() >= longestWord.length())
		{
			longestWord = word;
		}
	}

	public final void setMinimum(int i)
	{
		// Keeps the smallest value seen; because it starts at 31, only values under 31 change it.
		if(i < minimum)
		{
			minimum = i;
		}
	}

	public final void recordPhaseD(boolean won)
	{
		attemptsD++;
		if(won)
			winsD++;
	}

	public final void reset()
	{
		// stage -1 marks that no bracket is assigned, and the stage-indexed getters must not run
		// until assignTargets.
		stage = -1;
		phase = 0;
		values = null;
		targets = null;
		choices = null;
		flagA = false;
		careerWon = false;
	}

	public final void assignTargets(ProfileScreen profileScreen)
	{
		RandomSource random = new RandomSource();
		boolean rerolling = false;
		// Fixed sizes: 11 stage slots and 4 choice slots.
		values = new int[11];
		targets = new int[11];
		choices = new int[4];
		flagA = false;
		for(int index = 0; index < targets.length; index++)
		{
			// The draw loops end only if the roster has enough distinct entries: at least 11 for
			// targets and 15 for targets plus choices. The default roster has 18.
			int pick = random.nextInRange(0, profileScreen.game.aiProfiles.length - 1);
			rerolling = true;
			// Re-roll until the opponent has not been picked yet
			while(rerolling)
			{
				rerolling = false;
				// After a re-roll, the break restarts this scan from index 0, so the new pick is
				// checked against every earlier target.
				for(int j = 0; j < index; j++)
				{
					if(targets[j] != pick)
						continue;
					rerolling = true;
					pick = random.nextInRange(0, profileScreen.game.aiProfiles.length - 1);
					break;
				}

			}

			targets[index] = pick;
			values[index] = 0;
			// Each chosen entry's values becomes a single 0, the slot that recordStageScores later
			// writes that entry's score into.
			profileScreen.game.aiProfiles[targets[index]].values = new int[1];
			profileScreen.game.aiProfiles[targets[index]].values[0] = 0;
			profileScreen.game.aiProfiles[targets[index]].flagA = false;
		}

		for(int index1 = 0; index1 < choices.length; index1++)
		{
			rerolling = true;
			int pick = random.nextInRange(0, profileScreen.game.aiProfiles.length - 1);
			while (rerolling)
			{
				// A pick must differ from all 11 targets and from the choices already drawn.
				boolean duplicate = false;
				for(int i3 = 0; i3 < targets.length; i3++)
				{
					if(targets[i3] != pick)
						continue;
					duplicate = true;
					break;
				}

				if(!duplicate)
				{
					for(int i4 = 0; i4 < index1; i4++)
					{
						if(choices[i4] != pick)
							continue;
						duplicate = true;
						break;
					}

				}
				if(duplicate)
				{
					pick = random.nextInRange(0, profileScreen.game.aiProfiles.length - 1);
				} else
				{
					rerolling = false;
				}
			}
			choices[index1] = pick;
			profileScreen.game.aiProfiles[choices[index1]].flagA = false;
		}

		stage = 0;
	}

	public final int getCurrentValue()
	{
		// Valid only for stages 0 to 10 after assignTargets.
		return values[stage];
	}

	public final int getTargetScore(Countdown app)
	{
		return app.aiProfiles[targets[stage]].values[0];
	}

	public final void recordStageScores(int playerScore, int opponentScore, Countdown app, boolean matchFinished)
	{
		values[stage] = playerScore;
		// The opponent's score goes into that roster entry's single values slot.
		app.aiProfiles[targets[stage]].values[0] = opponentScore;
		// Stages 0 to 7 set nothing here. Stage 8 flags the first three choices and stage 9 the
		// fourth. Stage 10 marks the career won only on a strictly higher player score in a
		// finished match.
		switch (stage)
		{
			case 8:
			{
				app.aiProfiles[choices[0]].flagA = true;
				app.aiProfiles[choices[1]].flagA = true;
				app.aiProfiles[choices[2]].flagA = true;
				break;
			}
			case 9:
				app.aiProfiles[choices[3]].flagA = true;
				break;

			case 10:
			{
				if(playerScore > opponentScore && matchFinished)
					careerWon = true;
				break;
			}
		}
	}

	public final String getTargetName(Countdown app)
	{
		return app.aiProfiles[targets[stage]].name;
	}

	public final String getPreviousName(Countdown app)
	{
		return app.aiProfiles[targets[stage - 1]].name;
	}

	/**
	 * Builds one line per finished stage plus the current one, which is left out once careerWon is
	 * set. For example, stage 3 gives 4 lines, with index 3 as the current stage.
	 */
	public final String[] buildPromptLines(Countdown app)
	{
		String[] lines = new String[careerWon ? stage : stage + 1];
		TextLayout texts = app.textSource;
		for(int i = lines.length - 1; i >= 0; i--)
		{
			if(i == stage)
			{
				// The current stage's line fills '@' with the 1-based stage number, '?' with the
				// opponent name and '^' with the 1-based phase.
				lines[i] = texts.replaceCharById(0xe000c, '@', Integer.toString(i + 1));
				lines[i] = TextLayout.replaceChar(lines[i], '?', app.aiProfiles[targets[i]].name);
				lines[i] = TextLayout.replaceChar(lines[i], '^', Integer.toString(phase + 1));
				// The stop table for the career difficulty picks the '%' text by whether phase
				// equals one of the first three stops, equals the fourth, or matches none.
				byte[] stops = GameScreen.stops[careerDifficulty];
				if(phase == stops[0] || phase == stops[1] || phase == stops[2])
				{
					lines[i] = TextLayout.replaceChar(lines[i], '%', texts.getString(0x30014));
				} else
				if(phase == stops[3])
				{
					lines[i] = TextLayout.replaceChar(lines[i], '%', texts.getString(0x30015));
				} else
				{
					lines[i] = TextLayout.replaceChar(lines[i], '%', texts.getString(0x30013));
				}
				lines[i] = lines[i] + " ";
				// Because i equals stage here, the suffix counts down: before stage 8 it is 8 - i
				// (stage 5 gives 3), at stages 8 and 9 it is 10 - i, and stage 10 gets none.
				if(stage < 8)
				{
					lines[i] = lines[i] + texts.replaceCharById(0xe000d, '*', Integer.toString(8 - i));
				} else
				if(stage < 10)
				{
					lines[i] = lines[i] + texts.replaceCharById(0xe000e, '*', Integer.toString(10 - i));
				}
				continue;
			}
			// A finished stage's line shows its 1-based number and the opponent name, with the
			// player's score for '@' and the opponent's stored score for '*'.
			lines[i] = texts.getString(0xb000c) + " #" + Integer.toString(i + 1) + " - ";
			lines[i] = lines[i] + texts.replaceCharById(0xe000b, '%', app.aiProfiles[targets[i]].name);
			lines[i] = TextLayout.replaceChar(lines[i], '@', Integer.toString(values[i]));
			lines[i] = TextLayout.replaceChar(lines[i], '*', Integer.toString(app.aiProfiles[targets[i]].values[0]));
		}

		return lines;
	}

	public final String[] buildChoices(Countdown app)
	{
		String[] lines = null;
		String separator = app.textSource.getString(0xe0012);
		// Stages 8, 9 and 10 build groups of name, separator, name, with an empty string between
		// groups; any other stage returns null. Stage 8 gives 4 groups, stage 9 gives 2 and stage
		// 10 gives 1, and the last group always ends with the player's name.
		switch (stage)
		{
			case 8:
				lines = new String[15];
				lines[0] = app.aiProfiles[choices[0]].name;
				lines[1] = separator;
				lines[2] = app.aiProfiles[targets[stage + 2]].name;
				lines[3] = "";
				lines[4] = app.aiProfiles[choices[1]].name;
				lines[5] = separator;
				lines[6] = app.aiProfiles[choices[3]].name;
				lines[7] = "";
				lines[8] = app.aiProfiles[choices[2]].name;
				lines[9] = separator;
				lines[10] = app.aiProfiles[targets[stage + 1]].name;
				lines[11] = "";
				lines[12] = app.aiProfiles[targets[stage]].name;
				lines[13] = separator;
				lines[14] = app.profile.name;
				break;

			case 9:
				lines = new String[7];
				lines[0] = app.aiProfiles[targets[stage + 1]].name;
				lines[1] = separator;
				lines[2] = app.aiProfiles[choices[3]].name;
				lines[3] = "";
				lines[4] = app.aiProfiles[targets[stage]].name;
				lines[5] = separator;
				lines[6] = app.profile.name;
				break;

			case 10:
				lines = new String[3];
				lines[0] = app.aiProfiles[targets[stage]].name;
				lines[1] = separator;
				lines[2] = app.profile.name;
				break;
		}
		return lines;
	}

	public final void addName(String s)
	{
		if(names == null)
		{
			names = new Vector();
		}
		// Names equal by equals are not added again, so each appears once.
		if(!containsName(s))
		{
			names.addElement(s);
		}
	}

	public final boolean containsName(String s)
	{
		if(names != null)
		{
			for(int i = 0; i < names.size(); i++)
			{
				// s must be non-null whenever the list has entries.
				if(s.equals(names.elementAt(i)))
				{
					return true;
				}
			}

		}
		return false;
	}

	public final void clearNames()
	{
		if(names != null)
		{
			names.removeAllElements();
			// The list becomes null rather than empty; addName recreates it on the next call.
			names = null;
		}
	}
}
