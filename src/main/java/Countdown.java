/**
 * Runs the app's top level: it keeps one player profile and a roster of other profiles, stores
 * both in two named record stores, and swaps between a profile screen and a match screen.
 * initialize creates the profile screen and loads both stores. Each later advanceState call swaps
 * screens: it hands the chosen roster entry to a new GameScreen, or takes the last phase, round
 * and result back from the finished match. loadProfiles and saveProfiles must read and write
 * fields in the same order, with readProfile and writeProfile covering the part both kinds of
 * record share. When the roster store is missing, the roster is built from three parallel tables,
 * leaving out the player's own character.
 */
public class Countdown extends MainMidlet
{
	/**
	 * Entry i here, in PLAYER_WEIGHTS and in PLAYER_TRAITS describes the character whose id is 7 +
	 * i, so MARK is id 7 and STEPH is id 25.
	 */
	private static final String[] PLAYER_NAMES =
	{
		"MARK", "STEVEN", "KATE", "SUSAN", "PETER", "CARA", "PAUL", "KIRSTY", "ANN", "MAGGIE", "DAVE", "SETH", "MARY", "CHARLES", "STU", "DEREK",
		"WENDY", "STUART", "STEPH"
	};

	private static final byte[] PLAYER_WEIGHTS =
	{
		30, 15, 16, 27, 25, 24, 40, 28, 38, 60, 26, 18, 65, 70, 28, 52, 19, 35, 50
	};

	/**
	 * Each triple goes to setRatings as speed, accuracy and power, in that order.
	 */
	private static final byte[][] PLAYER_TRAITS =
	{
		{
			2, 3, 2
		},
		{
			1, 3, 3
		},
		{
			3, 1, 2
		},
		{
			3, 1, 2
		},
		{
			2, 3, 3
		},
		{
			2, 3, 1
		},
		{
			2, 2, 2
		},
		{
			3, 1, 3
		},
		{
			3, 2, 2
		},
		{
			1, 3, 2
		},
		{
			1, 2, 3
		},
		{
			3, 2, 3
		},
		{
			1, 3, 4
		},
		{
			2, 1, 3
		},
		{
			3, 3, 1
		},
		{
			3, 4, 1
		},
		{
			1, 2, 3
		},
		{
			2, 3, 1
		},
		{
			3, 2, 1
		}
	};

	public ProfileScreen profileScreen;
	public GameScreen match;
	public PlayerProfile profile;
	public PlayerProfile[] aiProfiles;
	/**
	 * Non-null only while loadProfiles or saveProfiles runs; both set it back to null at the end.
	 */
	private RecordStoreBuffer profileStore;
	public byte difficulty;
	public boolean isMusicOn;
	/**
	 * lastPhase, lastRound and lastWon are copied from the match in advanceState before the match
	 * is released.
	 */
	public int lastPhase;
	public int lastRound;
	public boolean lastWon;

	public final void initialize()
	{
		profileScreen = new ProfileScreen(this, canvas, 32);
		match = null;
		loadProfiles();
	}

	public final void advanceState(int nextState)
	{
		// After initialize, one of the two screens is live at a time, and each call replaces the
		// live one with the other.
		if(profileScreen != null)
		{
			profileScreen.release();
			match = new GameScreen(this, canvas);
			match.playerProfile = profile;
			// The opponent is the roster entry at the index chosen on the profile screen, so
			// selectedIndex must lie within aiProfiles.
			match.opponentProfile = aiProfiles[profileScreen.selectedIndex];
			match.setState(nextState);
			profileScreen = null;
		}
		else if(match != null)
		{
			lastPhase = match.getPhase();
			lastRound = match.getRoundNumber();
			lastWon = match.lastResult;
			match.release();
			match = null;
			canvas.setLabelFont(-1);
			profileScreen = new ProfileScreen(this, canvas, nextState);
		}
		// Runs after either branch, and also when neither screen is live.
		canvas.collectGarbage();
	}

	public final void loadProfiles()
	{
		profileStore = new RecordStoreBuffer();
		profile = new PlayerProfile();
		// First-run defaults; they are overwritten only when the player record exists.
		difficulty = 0;
		isMusicOn = true;
		if(!profileStore.load("Countdown_Player_Profile"))
		{
			// With no saved player, the profile takes character id 7, which createDefaultProfiles
			// then leaves out of the roster.
			profile.attach(canvas, 7);
		}
		else
		{
			readProfile(profile);
			int nameCount;
			// A count of 0 leaves the name list null, matching the 0 that saveProfiles writes for
			// a null list.
			if((nameCount = profileStore.readInt()) > 0)
			{
				for(int i = 0; i < nameCount; i++)
				{
					profile.addName(profileStore.readString());
				}
			}
			else
			{
				profile.clearNames();
			}
			// From here the reads follow the tail of saveProfiles field for field; changing one
			// side alone shifts every later value.
			profile.stage = profileStore.readInt();
			profile.phase = profileStore.readInt();
			profile.targets = profileStore.readIntArray();
			profile.choices = profileStore.readIntArray();
			profile.careerDifficulty = profileStore.readInt();
			profile.attemptsA = profileStore.readInt();
			profile.winsA = profileStore.readInt();
			profile.attemptsB = profileStore.readInt();
			profile.winsB = profileStore.readInt();
			profile.attemptsC = profileStore.readInt();
			profile.winsC = profileStore.readInt();
			profile.minimum = profileStore.readInt();
			difficulty = profileStore.readByte();
			isMusicOn = profileStore.readBoolean();
		}
		// If the roster store is missing, the default roster is built around profile.playerIndex,
		// which both branches above have already set.
		if(!profileStore.load("Countdown_AI_Profiles"))
		{
			createDefaultProfiles();
		}
		else
		{
			// The leading byte is the roster size written by saveProfiles.
			aiProfiles = new PlayerProfile[profileStore.readByte()];
			for(int i = 0; i < aiProfiles.length; i++)
			{
				aiProfiles[i] = new PlayerProfile();
				readProfile(aiProfiles[i]);
			}
		}
		profileStore = null;
	}

	/**
	 * Shared head of both records; attach receives the stored character id and drops any cached
	 * sprite.
	 */
	private void readProfile(PlayerProfile target)
	{
		target.name = profileStore.readString();
		target.weight = profileStore.readInt();
		target.attach(canvas, profileStore.readInt());
		target.speed = profileStore.readByte();
		target.accuracy = profileStore.readByte();
		target.power = profileStore.readByte();
		target.bestHits = profileStore.readInt();
		target.bestHitsTries = profileStore.readInt();
		target.bestDuration = profileStore.readInt();
		target.bestDurationTries = profileStore.readInt();
		target.bestScore = profileStore.readInt();
		target.bestScoreTries = profileStore.readInt();
		target.bestLevel = profileStore.readInt();
		target.longestWord = profileStore.readString();
		target.attemptsD = profileStore.readInt();
		target.winsD = profileStore.readInt();
		target.values = profileStore.readIntArray();
		target.flagA = profileStore.readBoolean();
		target.careerWon = profileStore.readBoolean();
	}

	/**
	 * Must write in exactly the order readProfile reads; the character id goes out as an int and
	 * comes back through attach.
	 */
	private void writeProfile(PlayerProfile source)
	{
		profileStore.writeString(source.name);
		profileStore.writeInt(source.weight);
		profileStore.writeInt(source.playerIndex);
		profileStore.writeByte(source.speed);
		profileStore.writeByte(source.accuracy);
		profileStore.writeByte(source.power);
		profileStore.writeInt(source.bestHits);
		profileStore.writeInt(source.bestHitsTries);
		profileStore.writeInt(source.bestDuration);
		profileStore.writeInt(source.bestDurationTries);
		profileStore.writeInt(source.bestScore);
		profileStore.writeInt(source.bestScoreTries);
		profileStore.writeInt(source.bestLevel);
		profileStore.writeString(source.longestWord);
		profileStore.writeInt(source.attemptsD);
		profileStore.writeInt(source.winsD);
		profileStore.writeIntArray(source.values);
		profileStore.writeBoolean(source.flagA);
		profileStore.writeBoolean(source.careerWon);
	}

	public final void saveProfiles()
	{
		profileStore = new RecordStoreBuffer();
		// The buffer is cleared before each record, so the player and roster records share no
		// bytes.
		profileStore.reset();
		writeProfile(profile);
		// A null name list is stored as a count of 0.
		if(profile.names != null)
		{
			int nameCount = profile.names.size();
			profileStore.writeInt(nameCount);
			for(int i = 0; i < nameCount; i++)
			{
				profileStore.writeString((String)profile.names.elementAt(i));
			}
		}
		else
		{
			profileStore.writeInt(0);
		}
		profileStore.writeInt(profile.stage);
		profileStore.writeInt(profile.phase);
		profileStore.writeIntArray(profile.targets);
		profileStore.writeIntArray(profile.choices);
		profileStore.writeInt(profile.careerDifficulty);
		profileStore.writeInt(profile.attemptsA);
		profileStore.writeInt(profile.winsA);
		profileStore.writeInt(profile.attemptsB);
		profileStore.writeInt(profile.winsB);
		profileStore.writeInt(profile.attemptsC);
		profileStore.writeInt(profile.winsC);
		profileStore.writeInt(profile.minimum);
		profileStore.writeByte(difficulty);
		profileStore.writeBoolean(isMusicOn);
		profileStore.save("Countdown_Player_Profile");
		profileStore.reset();
		// The roster size is stored as one byte, so it must stay at most 127; the default roster
		// has 18.
		profileStore.writeByte((byte)aiProfiles.length);
		for(int i = 0; i < aiProfiles.length; i++)
		{
			writeProfile(aiProfiles[i]);
		}
		profileStore.save("Countdown_AI_Profiles");
		profileStore = null;
	}

	public final void createDefaultProfiles()
	{
		// One slot fewer than the 19 names: profile.playerIndex must be one of the ids 7 to 25 so
		// that exactly one name is skipped and all 18 slots fill. For example, playerIndex 9 skips
		// KATE, so slot 2 gets SUSAN with id 10.
		aiProfiles = new PlayerProfile[PLAYER_NAMES.length - 1];
		int profileIndex = 0;
		int charType;
		for(int i = 0; i < PLAYER_NAMES.length; i++)
		{
			// Skip the character the player is using
			if((charType = 7 + i) != profile.playerIndex)
			{
				aiProfiles[profileIndex] = new PlayerProfile();
				aiProfiles[profileIndex].name = PLAYER_NAMES[i];
				aiProfiles[profileIndex].weight = PLAYER_WEIGHTS[i];
				aiProfiles[profileIndex].attach(canvas, charType);
				aiProfiles[profileIndex].setRatings(PLAYER_TRAITS[i]);
				profileIndex++;
			}
		}
	}
}
