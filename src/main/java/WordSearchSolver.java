/**
 * Searches the dictionary for words built from given letters or of a given length.
 */
public final class WordSearchSolver implements Runnable {
	/**
	 * Bit i of a word's suffix byte selects SUFFIXES[i], for i from 0 to 5.
	 */
	private static final String[] SUFFIXES = new String[] { "S", "ED", "ER", "ING", "Y", "ES", "LY" };
	
	/**
	 * Holds Search Manager Owner Screen.
	 */
	private GameCanvasScreen game;
	private GameScreen session;

	/**
	 * Holds dictionary data.
	 */
	private byte[] data = null;

	/**
	 * Holds word number bounds.
	 */
	private byte maxLength = 0, minLength = 0;

	/**
	 * Holds Search Thread.
	 */
	private Thread worker = null;
	
	/**
	 * Holds found words.
	 */
	public String[] foundWords = null;
	
	/**
	 * Holds the best word to be used.
	 */
	public String bestWord = null;
	
	/**
	 * Process...
	 */
	public volatile boolean finished = false, running = false, wantBest = false;

	/**
	 * Holds input letters...
	 */
	private char[] letters = null;
	private int    targetLength  = 0;

	/**
	 * Basic constructor.
	 */
	public WordSearchSolver(GameCanvasScreen owner, GameScreen logic, byte[] data) {
		game = owner;
		session = logic;
		this.data = data;

		// get minimum and maximum word length.
		minLength = this.data[0];
		// Bytes 0 and 1 hold the shortest and longest stem lengths, and the offset table starts at
		// byte 2.
		maxLength = this.data[1];
	}

	public final void reset() {
		running = false;
		finished = false;
		foundWords = null;
		bestWord = null;
		worker = null;
	}
	
	/**
	 * Starts search procedure.
	 */
	public final void startWithLetters(char[] chars) {
		targetLength = -1;
		letters = chars;
		wantBest = false;
		// The flags are set before the worker starts, so a quick worker's finished is not lost.
		finished = false;
		running = true;
		worker = new Thread(this);
		worker.start();
	}

	public final void startByLength(int length) {
		targetLength = length;
		letters = null;
		wantBest = true;
		// flags first, as in startWithLetters
		finished = false;
		running = true;
		worker = new Thread(this);
		worker.start();
	}
	
	public final void run() {
		int tableOff = 0, blockOff = 0, blockLen = 0;
		byte l = 0;
		StringBuffer[] auxStr1 = null;
		StringBuffer word = new StringBuffer(), results = new StringBuffer();
		// Letter mode starts at minLength, and length mode starts at targetLength.
		byte wLen = (letters != null ? minLength : (byte)targetLength);
		boolean foundLetter = false;
		boolean[] used = null;
		int u, m, n, z, x;
		
		this.foundWords = null;
		
		// init search process.
		finished = false;

		// when search is limited to specific letters we should control what are them...
		if (letters != null)
			used = new boolean[letters.length];
		
		while (l < 26) {
			// test if current character is allowed in the letters given.
			foundLetter = false;
			
			if (used != null) {
				for (n = 0; n < used.length; n ++)
					used[n] = false;
				
				for (n = 0; n < letters.length; n ++) {
					// Only first letters present among the input letters are scanned.
					if (l + 'A' == letters[n]) {
						used[n] = true;
						foundLetter = true;
						break;
					}
				}
			}
			else foundLetter = true;

			if (foundLetter) {
				// table entry for this first letter and word length.
				tableOff = 2 + (maxLength) * (l) * 4 + (wLen - 1) * 4;
				// Table entries are 4-byte little-endian offsets, with maxLength entries per first
				// letter from 'A' to 'Z'. With maxLength 8, letter 'C' and length 5 sit at 2 + 64
				// + 16 = 82.
				blockOff = ((data[tableOff] & 0x000000FF) | ((data[tableOff + 1] << 8) & 0x0000FF00) | ((data[tableOff + 2] << 16) & 0x00FF0000) | ((data[tableOff + 3] << 24) & 0xFF000000));

				// No table entry follows 'Z' at maxLength, so that block runs to the end of data.
				if (l == 25 && wLen == maxLength) {
					blockLen = data.length;
				} else {
					// A block ends where the next table entry's block begins.
					blockLen = ((data[tableOff + 4] & 0x000000FF) | ((data[tableOff + 5] << 8) & 0x0000FF00) | ((data[tableOff + 6] << 16) & 0x00FF0000) | ((data[tableOff + 7] << 24) & 0xFF000000));
				}

				n = blockOff;

				while (n < blockLen) {
					int auxBlockOff = n;

					if (used != null) {
						for (int k = 0; k < used.length; k ++) used[k] = false;
					}

					// build partial string...
					word.delete(0, word.length());
					word.append( (char)(l + 'A') );

					// A record is wLen bytes: the wLen - 1 letters after the implied first letter,
					// then a suffix byte read by buildVariants.
					for (z = 0; z < wLen - 1; z ++)
						word.append( (char)data[auxBlockOff + z] );
					
					// A word already at maxLength gets no suffix variants.
					if (word.length() == maxLength)
						auxStr1 = new StringBuffer[] { word };
					else // has suffixes ?
					{
						auxStr1 = buildVariants( word, data[auxBlockOff + (wLen - 1)] );
					}

					// word lenght must be 4 or bigger.
					for (u = 0; u < auxStr1.length; u ++) {
						if (auxStr1[u].length() <= 3) continue;

						if (used != null) {
							for (int k = 0; k < used.length; k ++) used[k] = false;

							z = 0;
							
							// m == z stops at the first letter with no unused match. Each input
							// letter serves only once, so "TASE" accepts "SEAT" but not "SEES".
							for (m = 0; m < auxStr1[u].length() && m == z; m ++) {
								// search for the char in the input text.
								for (x = 0; x < letters.length; x ++) {
									if (letters[x] == auxStr1[u].charAt( m ) && !used[x]) {
										used[x] = true;
										z++;
										
										if (m == auxStr1[u].length() - 1 && z == auxStr1[u].length()) {
											// we got all chars OK.
											results.append( auxStr1[u] );
											results.append( '\r' );
										}

										break;
									}
								}
							}
						} else {
							// Length mode keeps only variants of exactly targetLength that are not
							// already on the board.
							if (auxStr1[u].length() == this.targetLength && !session.playerProfile.containsName(auxStr1[u].toString())) {
								if (!wantBest) {
									results.append( auxStr1[u] );
									results.append( '\r' );
								} else {
									// the first match, or a random 10% of the later ones, becomes the best word; 5% stop the block.
									int value = session.random.nextInRange(0, 100);
									
									if (bestWord == null || value >= 90) {
										bestWord = auxStr1[u].toString();
									}
	
									if (value < 95) {
										continue;
									}

									break;
								}
							}
						}
					}

					if (wantBest && bestWord != null) {
						// stop scanning this block, as we got a best word.
						break;
					}

					// next word of this block...
					n += wLen;
				}
			}
			
			// add a new character to the word.
			wLen ++;
			
			// Past maxLength the length restarts and the next first letter begins. In length mode,
			// only stems from targetLength up are scanned.
			if (wLen > this.maxLength) {
				wLen = (letters != null ? minLength : (byte)targetLength);
				l ++;
			}

			try {
				// A 10 ms pause after each letter-and-length step yields the CPU.
				Thread.sleep(10);
			} catch (Exception ex) {
				// ignoring..
			}
		}
		
		// remove trailing '\r'
		if (results.length() > 0) {
			results.deleteCharAt( results.length() - 1 );
			// An unbounded width means only the '\r' separators split the results, giving one word
			// per line.
			foundWords = this.game.host.textSource.wrapText(results.toString(), (byte) -3, 0, Integer.MAX_VALUE);
		}
		
		if (bestWord != null) {
			session.playerProfile.addName(bestWord);
			
			finished = true;
		}
		else {
			// With no best word, length mode clears the used names and starts a fresh search
			// thread, so finished stays false. With no used names to clear there is no word of
			// that length, and the search finishes without one.
			if (wantBest && session.playerProfile.names != null) {
				session.playerProfile.clearNames();
				finished = false;
				this.startByLength(targetLength);
			} else {
				finished = true;
			}
		}
	}
	
	private StringBuffer[] stems;

	private StringBuffer[] buildVariants(StringBuffer word, byte suffixMask) {
		int cnt = 0;

		for (int n = 1; n < SUFFIXES.length; n ++) {
			if ((suffixMask & (1 << (n - 1))) != 0) {
				cnt ++;
			}
		}

		// Slot 0 is the stem, followed by one slot per set bit. The last slot stays empty and is
		// skipped by the length check in run(). Mask 0x03 on WORD gives WORD, WORDS, WORDED and an
		// empty slot.
		stems = new StringBuffer[cnt + 2];
		
		for (int n = 0; n < stems.length; n ++) {
			stems[n] = new StringBuffer();
		}
		
		String stem = word.toString();
		
		stems[0].append(stem);

		if (cnt > 0) {
			byte where = 1;
			
			for (int n = 1; n < SUFFIXES.length; n ++) {
				if ((suffixMask & (1 << (n - 1))) != 0) {
					stems[where] = new StringBuffer(stem);
					stems[where++].append(SUFFIXES[n - 1]);
				}
			}
		}
		
		return stems;
	}
	
	public final boolean isFound(String obj) {
		// Matches whole result lines exactly.
		if (foundWords != null) {
			for (int k = 0; k < foundWords.length; k ++) {
				if (obj.equals(foundWords[k])) return true;
			}
		}
		
		return false;
	}

	public final String pickWords(int count, String[] otherwords, int minLen) {
		if (foundWords != null) {
			// Returns up to count words of at least minLen, skipping otherwords and earlier picks,
			// joined by '\r'. Returns null when nothing was picked or no results exist.
			String[] dest = new String[count];

			for (int k = 0; k < dest.length; k ++) {
				int toAdd = minLen;

				for (int n = 0 ; n < foundWords.length; n ++) {
					if (foundWords[n] == null) {
						continue;
					}
					if (foundWords[n].length() < toAdd) continue;

					boolean addWord = true;
					int o;

					for (o = 0; o < otherwords.length; o ++) 
						if (otherwords[o] != null && foundWords[n].equals( otherwords[o] )) addWord = false;

					for (o = 0; o < k; o ++) {
						if (foundWords[n].equals( dest[o] )) addWord = false;
					}

					// add it when the slot is empty or by random selection.
					if (addWord && (dest[k] == null || session.random.nextInt() < 0)) {
						dest[k] = foundWords[n];
						dest[k].length();
						break;
					}
				}
			}

			StringBuffer auxStr = new StringBuffer();
			boolean ok = false;

			for (int k = 0; k < dest.length; k ++) {
				if (dest[k] != null) {
					if (k > 0)
						auxStr.append( '\r' );

					auxStr.append( dest[k] );
					ok = true;
				}
			}

			if (!ok) return null;

			// return words found.
			return auxStr.toString();
		}
		
		return null;
	}
}
