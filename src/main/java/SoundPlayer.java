/*
 * Loads four sounds through the MMAPI Manager, then plays, stops and adjusts them by a packed ID.
 * Each ID keeps the resource number in its low 16 bits and the type in the high bits (0 wav, 1
 * midi, 2 mp3). findPlayer and isFailed decode that type to pick the right arrays. loadSounds must
 * run before any lookup by ID, since it builds the ID arrays that findPlayer reads. Players are
 * realized and prefetched at load until one of a type fails; after that, ensurePrepared does this
 * when a sound of that type is played.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

	/**
	 * Type tags for the high 16 bits; for example midi resource 24 becomes 0x10000 | 24 = 0x10018.
	 */
	private static final int TYPE_WAV = 0x0;
	private static final int TYPE_MIDI = 0x10000;
	private static final int TYPE_MP3 = 0x20000;

	private SpriteLoader sprites;

	private boolean wavFailed;
	private Player[] wavPlayers;
	private int[] wavIDs;

	private boolean midiFailed;
	private Player[] midiPlayers;
	private int[] midiIDs;

	private boolean mp3Failed;
	private Player[] mp3Players;
	private int[] mp3IDs;

	/**
	 * ID of the last sound that started, or -1 before any; playSound and isPlaying compare against
	 * it.
	 */
	private int currentId;

	public SoundPlayer(SpriteLoader sprites) {
		this.sprites = sprites;
		releaseAll();
	}

	public final void loadSounds() {
		// The arrays hold two wavs, one midi and one mp3, matching what the loop below loads.
		currentId = -1;
		int type = 0;
		int wavCount, midiCount;
		wavCount = midiCount = 0;

		wavFailed = false;
		wavPlayers = new Player[2];
		wavIDs = new int[2];

		midiFailed = false;
		midiPlayers = new Player[1];
		midiIDs = new int[1];

		mp3Failed = false;
		mp3Players = new Player[1];
		mp3IDs = new int[1];

		// resources 22..25: the wavs first, then the midi, then the mp3
		for (int soundi = 22; soundi < 26; ++soundi) {
			switch (type) {
				case 0:
					loadWav(soundi & 0xFFFF, wavCount++);
					break;

				case 1:
					++midiCount;
					loadMidi(24, 0);
					break;

				case 2:
					loadMp3(25, 0);
					break;
			}

			// Trace: 22 and 23 load as wavs at indexes 0 and 1, wavCount reaches 2 and type
			// becomes 1; 24 loads as the midi and type becomes 2; 25 loads as the mp3.
			if (type == 0 && wavCount >= 2)
				++type;

			if (type == 1 && midiCount >= 1)
				++type;
		}
	}

	private void loadWav(int id, int index) {
		InputStream is = sprites.openStream(id);
		try {
			// If this MIME type is refused, the same stream is tried once with the other wav type;
			// an ID is recorded only when a player is created.
			wavPlayers[index] = Manager.createPlayer(is, "audio/x-wav");
			wavIDs[index] = (id & 0xFFFF) | TYPE_WAV;
		} catch (Exception e) {
			try {
				wavPlayers[index] = Manager.createPlayer(is, "audio/wav");
				wavIDs[index] = (id & 0xFFFF) | TYPE_WAV;
			} catch (Exception e2) {
			}
		}
		// After one realize/prefetch of this type fails, later players of the type are left
		// unprepared here. ensurePrepared prepares them when they are played. A player that was
		// not created fails nothing.
		if (!wavFailed && wavPlayers[index] != null) {
			try {
				wavPlayers[index].realize();
				wavPlayers[index].prefetch();
			} catch (Exception e) {
				wavFailed = true;
			}
		}
	}

	private void loadMidi(int id, int index) {
		// A failure to open or create leaves the midi slot null and its ID unset.
		try {
			InputStream is = sprites.openStream(id);
			midiPlayers[index] = Manager.createPlayer(is, "audio/midi");
			midiIDs[index] = (id & 0xFFFF) | TYPE_MIDI;
			if (midiFailed)
				return;
			try {
				midiPlayers[index].realize();
				midiPlayers[index].prefetch();
			} catch (Exception e) {
				midiFailed = true;
			}
		} catch (Exception e) {
		}
	}

	private void loadMp3(int id, int index) {
		InputStream is = sprites.openStream(id);
		try {
			// Four MIME types are tried in order until one creates a player.
			mp3Players[index] = Manager.createPlayer(is, "audio/x-mp3");
			mp3IDs[index] = (id & 0xFFFF) | TYPE_MP3;
		} catch (Exception e) {
			try {
				mp3Players[index] = Manager.createPlayer(is, "audio/mp3");
				mp3IDs[index] = (id & 0xFFFF) | TYPE_MP3;
			} catch (Exception e2) {
				try {
					mp3Players[index] = Manager.createPlayer(is, "audio/x-mpeg");
					mp3IDs[index] = (id & 0xFFFF) | TYPE_MP3;
				} catch (Exception e2a) {
					try {
						mp3Players[index] = Manager.createPlayer(is, "audio/mpeg");
						mp3IDs[index] = (id & 0xFFFF) | TYPE_MP3;
					} catch (Exception e2b) {
					}
				}
			}
		}
		if (!mp3Failed && mp3Players[index] != null) {
			try {
				mp3Players[index].realize();
				mp3Players[index].prefetch();
			} catch (Exception e) {
				mp3Failed = true;
			}
		}
	}

	public final boolean play(int id) {
		return playSound(id, 1, 0, false);
	}

	public final boolean ensurePrepared(int id) {
		Player player = findPlayer(id);
		// This only acts for a created player (a host without audio leaves it null) of a type
		// whose preloading failed. On an error every player is stopped and preparation is retried
		// once. A second failure returns false.
		if (player != null && isFailed(id) && player.getState() != Player.REALIZED) {
			try {
				player.realize();
				player.prefetch();
			} catch (Exception e) {
				stopAll();
				try {
					player.realize();
					player.prefetch();
				} catch (Exception e1) {
					return false;
				}
			}
		}
		return true;
	}

	public final boolean playSound(int id, int rep, int pos, boolean force) {
		Player player = null;
		if ((player = findPlayer(id)) == null)
			return false;
		// The sound that was started last is not restarted while it still runs, unless force is
		// set.
		if (currentId == id && player.getState() == Player.STARTED && !force)
			return false;
		// The loop count is set only when a different sound was played last, so the first play
		// after loading does not set it here.
		if (currentId >= 0) {
			if (currentId != id) {
				// A player still started refuses a new loop count, and keeps its own.
				try {
					player.setLoopCount(rep);
				} catch (Exception e) {
				}
			}
		}
		if (!ensurePrepared(id))
			return false;
		// MMAPI media time is in microseconds; if the seek fails, the player starts without
		// seeking.
		if (pos > 0) {
			try {
				player.setMediaTime(pos);
			} catch (Exception e) {
			}
		}
		try {
			// If start fails, every player is stopped and start is tried once more; a second
			// failure returns false and leaves currentId unchanged.
			player.start();
		} catch (Exception e) {
			try {
				stopAll();
				player.start();
			} catch (Exception e1) {
				return false;
			}
		}
		currentId = id;
		return true;

	}

	public final void stop(int id) {
		Player player = null;
		if ((player = findPlayer(id)) != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	public final void stopAll() {
		if (wavIDs != null) {
			for (int i = 0; i < wavIDs.length; ++i)
				stop(wavIDs[i]);
		}
		if (midiIDs != null) {
			for (int i = 0; i < midiIDs.length; ++i) {

				stop(midiIDs[i]);
			}
		}
		if (mp3IDs != null) {
			for (int i = 0; i < mp3IDs.length; ++i) {

				stop(mp3IDs[i]);
			}
		}
	}

	private Player findPlayer(int id) {
		// Masks the high half and shifts it down to get the type, so 0x20019 gives 2; -1 shifts to
		// -1 and matches no case.
		switch ((id & 0xFFFF0000) >> 16) {
			case 0:
				for (int i = 0; i < wavIDs.length; ++i) {
					if (wavIDs[i] == id)
						return wavPlayers[i];
				}
				break;
			case 1:
				for (int i = 0; i < midiIDs.length; ++i) {
					if (midiIDs[i] == id)
						return midiPlayers[i];
				}
				break;
			case 2:
				for (int i = 0; i < mp3IDs.length; ++i)
					if (mp3IDs[i] == id)
						return mp3Players[i];
				break;
		}
		return null;
	}

	private boolean isFailed(int id) {
		switch ((id & 0xFFFF0000) >> 16) {
			case 0:
				return wavFailed;
			case 1:
				return midiFailed;
			case 2:
				return mp3Failed;
		}
		return false;
	}

	public final boolean isPlaying(int id) {
		Player player = null;
		// True only when this ID was started last and its player still reports STARTED.
		if (currentId == id && (player = findPlayer(id)) != null && player.getState() == Player.STARTED)
			return true;
		return false;
	}

	private void releaseAll() {
		if (wavPlayers != null) {
			for (int i = 0; i < wavPlayers.length; ++i)
				wavPlayers[i].close();
			wavPlayers = null;
		}
		if (midiPlayers != null) {
			for (int i = 0; i < midiPlayers.length; ++i)
				midiPlayers[i].close();
			midiPlayers = null;
		}
		if (mp3Players != null) {
			for (int i = 0; i < mp3Players.length; ++i)
				mp3Players[i].close();
			mp3Players = null;
		}
	}

	public final void setVolume(int id, int value) {
		Player player;
		if ((player = findPlayer(id)) != null) {
			try {
				// MMAPI levels run from 0 to 100; getControl returns null when the control is
				// missing, and the exception that follows is caught, so the volume is left
				// unchanged.
				VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
				vc.setLevel(value);
			} catch (Exception e) {
			}
		}
	}

}
