import java.util.Vector;

/**
 * Holds one player's stats and tournament state. stage indexes values and targets, and -1 means no
 * tournament is running.
 */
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
	public String title;
	public int attemptsD;
	public int winsD;
	public int stage;
	public int phase;
	public int[] values;
	public int[] targets;
	public int[] choices;
	public boolean flagA;
	public boolean failed;
	public int unused;
	public Vector names;

	/**
	 * minimum starts at 31 and can only go down through setMinimum.
	 */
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
		title = "N/A";
		attemptsD = 0;
		winsD = 0;
		names = null;
		reset();
	}

	public final void setRatings(byte[] byteArr)
	{
		speed = byteArr[0];
		accuracy = byteArr[1];
		power = byteArr[2];
	}

	public final void attach(GameCanvasScreen gamecanvasscreen, int i)
	{
		playerIndex = i;
		game = gamecanvasscreen;
		sprite = null;
	}

	/**
	 * Retries until the sprite is built, running the collector between failures. It never returns
	 * null, but it blocks while creation keeps failing.
	 */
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

	/**
	 * The tries count keeps its own maximum, separate from the best value. Only a strictly higher
	 * value counts as a new best.
	 */
	public final boolean recordHits(int i, int j)
	{
		if(j > bestHitsTries)
			bestHitsTries = j;
		if(i > bestHits)
		{
			bestHits = i;
			return true;
		} else
		{
			return false;
		}
	}

	public final boolean recordDuration(int i, int j)
	{
		if(j > bestDurationTries)
			bestDurationTries = j;
		if(i > bestDuration)
		{
			bestDuration = i;
			return true;
		} else
		{
			return false;
		}
	}

	public final boolean recordScore(int i, int j)
	{
		if(j > bestScoreTries)
			bestScoreTries = j;
		if(i > bestScore)
		{
			bestScore = i;
			return true;
		} else
		{
			return false;
		}
	}

	public final boolean recordLevel(int i)
	{
		if(i > bestLevel)
		{
			bestLevel = i;
			return true;
		} else
		{
			return false;
		}
	}

	public final void recordPhaseA(boolean flag)
	{
		attemptsA++;
		if(flag)
			winsA++;
	}

	public final void recordPhaseB(boolean flag)
	{
		attemptsB++;
		if(flag)
			winsB++;
	}

	public final void recordPhaseC(boolean flag)
	{
		attemptsC++;
		if(flag)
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
	private static int ratio(int i, int j)
	{
		// Example: 3 wins in 4 attempts gives 196608 / 1024 = 192, and 1280 * 192 >> 16 = 3. With
		// all wins the rating reaches 5.
		if(i > 0 && j > 0)
		{
			int k;
			if((k = 1280 * ((j << 16) / (i << 8)) >> 16) <= 0)
			{
				return 1;
			} else
			{
				return k;
			}
		} else
		{
			return 1;
		}
	}

	/**
	 * Ignores null and any string shorter than the current title.
	 */
	public final void setTitle(String s)
	{
		if(s != null && s.length() >= title.length())
		{
			title = s;
		}
	}

	public final void setMinimum(int i)
	{
		if(i < minimum)
		{
			minimum = i;
		}
	}

	public final void recordPhaseD(boolean flag)
	{
		attemptsD++;
		if(flag)
			winsD++;
	}

	/**
	 * Clears only the tournament state. The stats and records are kept.
	 */
	public final void reset()
	{
		stage = -1;
		phase = 0;
		values = null;
		targets = null;
		choices = null;
		flagA = false;
		failed = false;
	}

	/**
	 * Picks 11 distinct opponents for targets, then 4 more for choices that differ from every
	 * target and from each other. The roster needs at least 15 AI profiles, or the re-roll loops
	 * never finish.
	 */
	public final void assignTargets(ProfileScreen profilescreen)
	{
		RandomSource randomsource = new RandomSource();
		boolean initFlag = false;
		boolean retryFlag = false;
		values = new int[11];
		targets = new int[11];
		choices = new int[4];
		flagA = false;
		for(int index = 0; index < targets.length; index++)
		{
			int val = randomsource.nextInRange(0, profilescreen.game.aiProfiles.length - 1);
			initFlag = true;
			// Re-roll until the opponent has not been picked yet
			while(initFlag)
			{
				initFlag = false;
				for(int argVal = 0; argVal < index; argVal++)
				{
					if(targets[argVal] != val)
						continue;
					initFlag = true;
					val = randomsource.nextInRange(0, profilescreen.game.aiProfiles.length - 1);
					break;
				}

			}

			targets[index] = val;
			values[index] = 0;
			// Each chosen opponent's score starts at zero for this tournament.
			profilescreen.game.aiProfiles[targets[index]].values = new int[1];
			profilescreen.game.aiProfiles[targets[index]].values[0] = 0;
			profilescreen.game.aiProfiles[targets[index]].flagA = false;
		}

		for(int index1 = 0; index1 < choices.length; index1++)
		{
			initFlag = true;
			int argVal1 = randomsource.nextInRange(0, profilescreen.game.aiProfiles.length - 1);
			while (initFlag)
			{
				boolean retry2 = false;
				for(int i3 = 0; i3 < targets.length; i3++)
				{
					if(targets[i3] != argVal1)
						continue;
					retry2 = true;
					break;
				}

				if(!retry2)
				{
					for(int i4 = 0; i4 < index1; i4++)
					{
						if(choices[i4] != argVal1)
							continue;
						retry2 = true;
						break;
					}

				}
				if(retry2)
				{
					argVal1 = randomsource.nextInRange(0, profilescreen.game.aiProfiles.length - 1);
				} else
				{
					initFlag = false;
				}
			}
			choices[index1] = argVal1;
			profilescreen.game.aiProfiles[choices[index1]].flagA = false;
		}

		stage = 0;
	}

	public final int getCurrentValue()
	{
		return values[stage];
	}

	public final int getTargetRating(Countdown countdown)
	{
		return countdown.aiProfiles[targets[stage]].values[0];
	}

	/**
	 * Stores the player's score i and the opponent's score j for the current stage. Stages 8 and 9
	 * flag the choice opponents.
	 */
	public final void submitAnswer(int i, int j, Countdown countdown, boolean flag)
	{
		values[stage] = i;
		countdown.aiProfiles[targets[stage]].values[0] = j;
		switch (stage)
		{
			case 8:
			{
				countdown.aiProfiles[choices[0]].flagA = true;
				countdown.aiProfiles[choices[1]].flagA = true;
				countdown.aiProfiles[choices[2]].flagA = true;
				break;
			}
			case 9:
				countdown.aiProfiles[choices[3]].flagA = true;
				break;

			case 10:
			{
				if(i > j && flag)
					failed = true;
				break;
			}
		}
	}

	public final String getTargetName(Countdown countdown)
	{
		return countdown.aiProfiles[targets[stage]].name;
	}

	/**
	 * Only valid when stage is at least 1.
	 */
	public final String getPreviousName(Countdown countdown)
	{
		return countdown.aiProfiles[targets[stage - 1]].name;
	}

	/**
	 * Builds one line per finished stage plus the current one, which is left out once failed is
	 * set. For example, stage 3 gives 4 lines, with index 3 as the current stage.
	 */
	public final String[] buildPromptLines(Countdown countdown)
	{
		String[] astring = new String[failed ? stage : stage + 1];
		TextLayout textlayout = ((MainMidlet)countdown).screen;
		for(int i = astring.length - 1; i >= 0; i--)
		{
			if(i == stage)
			{
				astring[i] = textlayout.replaceCharById(0xe000c, '@', Integer.toString(i + 1));
				astring[i] = TextLayout.replaceChar(astring[i], '?', countdown.aiProfiles[targets[i]].name);
				astring[i] = TextLayout.replaceChar(astring[i], '^', Integer.toString(phase + 1));
				byte[] stops = GameScreen.stops[unused];
				if(phase == stops[0] || phase == stops[1] || phase == stops[2])
				{
					astring[i] = TextLayout.replaceChar(astring[i], '%', textlayout.getString(0x30014));
				} else
				if(phase == stops[3])
				{
					astring[i] = TextLayout.replaceChar(astring[i], '%', textlayout.getString(0x30015));
				} else
				{
					astring[i] = TextLayout.replaceChar(astring[i], '%', textlayout.getString(0x30013));
				}
				astring[i] = astring[i] + " ";
				if(stage < 8)
				{
					// Before stage 8 this shows the stages left until 8. In stages 8 and 9 it
					// shows the stages left until 10.
					astring[i] = astring[i] + textlayout.replaceCharById(0xe000d, '*', Integer.toString(8 - i));
				} else
				if(stage < 10)
				{
					astring[i] = astring[i] + textlayout.replaceCharById(0xe000e, '*', Integer.toString(10 - i));
				}
				continue;
			}
			astring[i] = textlayout.getString(0xb000c) + " #" + Integer.toString(i + 1) + " - ";
			astring[i] = astring[i] + textlayout.replaceCharById(0xe000b, '%', countdown.aiProfiles[targets[i]].name);
			astring[i] = TextLayout.replaceChar(astring[i], '@', Integer.toString(values[i]));
			astring[i] = TextLayout.replaceChar(astring[i], '*', Integer.toString(countdown.aiProfiles[targets[i]].values[0]));
		}

		return astring;
	}

	/**
	 * Only stages 8 to 10 produce lines, and any other stage returns null. Lines come as name,
	 * separator, name, with blank spacers between pairs.
	 */
	public final String[] buildChoices(Countdown countdown)
	{
		String[] astring = null;
		String s1 = ((MainMidlet)countdown).screen.getString(0xe0012);
		switch (stage)
		{
			case 8:
				astring = new String[15];
				astring[0] = countdown.aiProfiles[choices[0]].name;
				astring[1] = s1;
				astring[2] = countdown.aiProfiles[targets[stage + 2]].name;
				astring[3] = "";
				astring[4] = countdown.aiProfiles[choices[1]].name;
				astring[5] = s1;
				astring[6] = countdown.aiProfiles[choices[3]].name;
				astring[7] = "";
				astring[8] = countdown.aiProfiles[choices[2]].name;
				astring[9] = s1;
				astring[10] = countdown.aiProfiles[targets[stage + 1]].name;
				astring[11] = "";
				astring[12] = countdown.aiProfiles[targets[stage]].name;
				astring[13] = s1;
				astring[14] = countdown.profile.name;
				break;

			case 9:
				astring = new String[7];
				astring[0] = countdown.aiProfiles[targets[stage + 1]].name;
				astring[1] = s1;
				astring[2] = countdown.aiProfiles[choices[3]].name;
				astring[3] = "";
				astring[4] = countdown.aiProfiles[targets[stage]].name;
				astring[5] = s1;
				astring[6] = countdown.profile.name;
				break;

			case 10:
				astring = new String[3];
				astring[0] = countdown.aiProfiles[targets[stage]].name;
				astring[1] = s1;
				astring[2] = countdown.profile.name;
				break;
		}
		return astring;
	}

	/**
	 * Duplicate names are ignored, and the list is created on first use.
	 */
	public final void addName(String s)
	{
		if(names == null)
		{
			names = new Vector();
		}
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
				if(s.equals((String)names.elementAt(i)))
				{
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Setting names to null makes the next save write a count of 0.
	 */
	public final void clearNames()
	{
		if(names != null)
		{
			names.removeAllElements();
			names = null;
		}
	}
}
