public class Countdown extends MainMidlet
{
	/**
	 * Names, weights and traits are parallel tables read with the same index i, so all three must
	 * keep the same length and order.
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
	 * Each row is passed to setRatings as speed, accuracy and power, in that order.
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

	public ProfileScreen round;
	public GameScreen match;
	public PlayerProfile profile;
	public PlayerProfile[] aiProfiles;
	private RecordStoreBuffer profileStore;
	public byte difficulty;
	public boolean isMusicOn;
	public int score;
	public int lastTime;
	public boolean lastWon;

	public final void initialize()
	{
		round = new ProfileScreen(this, canvas, 32);
		match = null;
		loadProfiles();
	}

	/**
	 * Swaps between the profile screen and the match screen, so only one of them is non-null after
	 * each call. Results are copied out of the match before it is dropped.
	 */
	public final void advanceState(int param)
	{
		if(round != null)
		{
			round.release();
			match = new GameScreen(this, canvas);
			match.board = profile;
			// selectedIndex must be a valid index into aiProfiles.
			match.opponentBoard = aiProfiles[round.selectedIndex];
			match.setState(param);
			round = null;
		}
		else if(match != null)
		{
			score = match.getPhase();
			lastTime = match.getRoundNumber();
			lastWon = match.lastResult;
			match.release();
			match = null;
			canvas.setScrollOffset(-1);
			round = new ProfileScreen(this, canvas, param);
		}
		canvas.collectGarbage();
	}

	/**
	 * Fields are read back in exactly the order saveProfiles writes them, so both methods must
	 * change together. If there is no player record, the defaults stay: character 7, difficulty 0,
	 * music on.
	 */
	public final void loadProfiles()
	{
		profileStore = new RecordStoreBuffer();
		profile = new PlayerProfile();
		difficulty = 0;
		isMusicOn = true;
		if(!profileStore.load("Countdown_Player_Profile"))
		{
			profile.attach(canvas, 7);
		}
		else
		{
			readProfile(profile);
			int nameCount;
			// A count of zero or less leaves the profile with no name list.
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
			profile.stage = profileStore.readInt();
			profile.phase = profileStore.readInt();
			profile.targets = profileStore.readIntArray();
			profile.choices = profileStore.readIntArray();
			profile.unused = profileStore.readInt();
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
		// This must run after the player record is loaded, because the default AI roster skips the
		// player's character.
		if(!profileStore.load("Countdown_AI_Profiles"))
		{
			createDefaultProfiles();
		}
		else
		{
			// The count is stored as one byte, matching the byte cast in saveProfiles.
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
	 * Reads one profile in the same field order as writeProfile. The third int is the character
	 * index, and attach also drops any cached sprite.
	 */
	private void readProfile(PlayerProfile playerprofile)
	{
		playerprofile.name = profileStore.readString();
		playerprofile.weight = profileStore.readInt();
		playerprofile.attach(canvas, profileStore.readInt());
		playerprofile.speed = profileStore.readByte();
		playerprofile.accuracy = profileStore.readByte();
		playerprofile.power = profileStore.readByte();
		playerprofile.bestHits = profileStore.readInt();
		playerprofile.bestHitsTries = profileStore.readInt();
		playerprofile.bestDuration = profileStore.readInt();
		playerprofile.bestDurationTries = profileStore.readInt();
		playerprofile.bestScore = profileStore.readInt();
		playerprofile.bestScoreTries = profileStore.readInt();
		playerprofile.bestLevel = profileStore.readInt();
		playerprofile.title = profileStore.readString();
		playerprofile.attemptsD = profileStore.readInt();
		playerprofile.winsD = profileStore.readInt();
		playerprofile.values = profileStore.readIntArray();
		playerprofile.flagA = profileStore.readBoolean();
		playerprofile.failed = profileStore.readBoolean();
	}

	private void writeProfile(PlayerProfile playerprofile)
	{
		profileStore.writeString(playerprofile.name);
		profileStore.writeInt(playerprofile.weight);
		profileStore.writeInt(playerprofile.playerIndex);
		profileStore.writeByte(playerprofile.speed);
		profileStore.writeByte(playerprofile.accuracy);
		profileStore.writeByte(playerprofile.power);
		profileStore.writeInt(playerprofile.bestHits);
		profileStore.writeInt(playerprofile.bestHitsTries);
		profileStore.writeInt(playerprofile.bestDuration);
		profileStore.writeInt(playerprofile.bestDurationTries);
		profileStore.writeInt(playerprofile.bestScore);
		profileStore.writeInt(playerprofile.bestScoreTries);
		profileStore.writeInt(playerprofile.bestLevel);
		profileStore.writeString(playerprofile.title);
		profileStore.writeInt(playerprofile.attemptsD);
		profileStore.writeInt(playerprofile.winsD);
		profileStore.writeIntArray(playerprofile.values);
		profileStore.writeBoolean(playerprofile.flagA);
		profileStore.writeBoolean(playerprofile.failed);
	}

	public final void saveProfiles()
	{
		// Writes two records from one buffer. The reset between them keeps the AI record from
		// starting with player data.
		profileStore = new RecordStoreBuffer();
		profileStore.reset();
		writeProfile(profile);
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
			// A missing name list is saved as count 0, which loading turns back into no list.
			profileStore.writeInt(0);
		}
		profileStore.writeInt(profile.stage);
		profileStore.writeInt(profile.phase);
		profileStore.writeIntArray(profile.targets);
		profileStore.writeIntArray(profile.choices);
		profileStore.writeInt(profile.unused);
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
		profileStore.writeByte((byte)aiProfiles.length);
		for(int i = 0; i < aiProfiles.length; i++)
		{
			writeProfile(aiProfiles[i]);
		}
		profileStore.save("Countdown_AI_Profiles");
		profileStore = null;
	}

	/**
	 * Character types run from 7 to 25, and the player's own type is left out. For example, with
	 * playerIndex 7, MARK is skipped and 18 AI profiles are built. The player's index must be in
	 * that range, or the array is one slot short.
	 */
	public final void createDefaultProfiles()
	{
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
