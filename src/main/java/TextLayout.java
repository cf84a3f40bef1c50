// TEXT ENGINE
public final class TextLayout
{
	/**
	 * Text Data Access Model.
	 */
	private int           index;
	/**
	 * Group k's entry strings, parallel to entryIds, which holds the group id loaded at the same
	 * k.
	 */
	private StringBuffer [][] entries;
	private int           [] entryIds;

	private GameCanvasScreen owner;

	/**
	 * Creates a new Text Data Access Model.
	 */
	public TextLayout(GameCanvasScreen owner, int index, int id)
	{
		this.owner = owner;

		this.clear();

		// Loads one group; an id of -1 loads every group in the block.
		this.loadEntries( index, new int[] { id } );
	}

	private void loadEntries(int index, int[] ids)
	{
	    byte[] block = null;

		int pos = 0, len = 0;
		int entryCount = 0, indexCount = 0, position = 0, entryLength = 0;
		int dataOffset = 0;

		// Get data from specified index.
			// reset variables.
			this.entries   = null;
			this.entryIds  = null;
			this.index     = index;

			// load this index from TEXT block.
			block = owner.host.engine.loadBlock( this.index );
			// A missing block leaves entries and entryIds null.
			if (block == null) return;

			/**
			 * Text Block Structure.
			 * - 4 bytes : offset of the text data
			 * - 2 bytes : number of entry groups
			 * - per group : 2 bytes entry count, 4 bytes offset per entry
			 * - Text Data (var size)...
			 */
			dataOffset  = (block[0] & 0xFF) | ((block[1] << 8) & 0x0000FF00) | ((block[2] << 16) & 0x00FF0000) | ((block[3] << 24) & 0xFF000000);

			// Both header fields are little-endian, and the masks drop the sign extension of
			// Java's signed bytes, so bytes 0x10 0x02 0 0 read as 0x0210, which is 528. The group
			// count is 16-bit.
			indexCount = (block[4] & 0x000000FF) | ((block[5] << 8) & 0x0000FF00);

			for (int k = 0; k < ids.length; k ++)
			{
				// Any -1 in ids replaces the whole list with 0 to indexCount - 1.
				if (ids[k] == -1)
				{
					ids = new int[ indexCount ];	// load all entries.

					for (int n = 0; n < ids.length; n ++) ids[n] = n;
					break;
				}
			}

			this.entries  = new StringBuffer[ ids.length ][];
			this.entryIds = new int[ ids.length ];

			for (int k = 0; k < ids.length; k ++)
			{
				// get offset of this group of entry.
				pos = 6;

				// Walk past the groups before ids[k]. Each takes 2 bytes of count plus 4 per
				// entry, so a 3-entry group spans 14 bytes. The walk restarts at byte 6 for every
				// requested id.
				for (int n = 0; n != ids[k]; n ++)
				{
					len = ( ( block[ pos++ ] & 0x000000FF) | ((block[ pos++ ] << 8) & 0x0000FF00) ) * 4;
					pos += len;
				}

				entryCount = ( ( block[ pos++ ] & 0x000000FF) | ((block[ pos++ ] << 8) & 0x0000FF00) );
				// One extra slot holds the end of the last entry, so entry n spans tempOffsets[n]
				// up to tempOffsets[n + 1].
				int[] tempOffsets = new int[entryCount + 1];
				for (int n = 0; n < tempOffsets.length - 1; n++)
				{
					tempOffsets[n]  = block[ pos++ ] & 0xFF;
					tempOffsets[n] |= (block[ pos++ ] << 8) & 0x0000FF00;
					tempOffsets[n] |= (block[ pos++ ] << 16) & 0x00FF0000;
					tempOffsets[n] |= (block[ pos++ ] << 24) & 0xFF000000;
				}

				/**
				 * Calculate the end offset of the last entry.
				 */
				if (ids[k] == indexCount - 1)
				{
					// Offsets are relative to headerOffset, so the last group's last entry runs to
					// the end of the block.
					tempOffsets[tempOffsets.length - 1] = block.length - dataOffset;
				}
				else
				{
					// skip the entry count of the next group.
					pos += 2;

					// Otherwise the end is the next group's first entry offset, so that group must
					// hold at least one entry.
					tempOffsets[tempOffsets.length - 1]  = block[ pos++ ] & 0xFF;
					tempOffsets[tempOffsets.length - 1] |= (block[ pos++ ] << 8) & 0x0000FF00;
					tempOffsets[tempOffsets.length - 1] |= (block[ pos++ ] << 16) & 0x00FF0000;
					// No increment here, because pos is reset to 6 for the next requested group.
					tempOffsets[tempOffsets.length - 1] |= (block[ pos ] << 24) & 0xFF000000;
				}

				// load all TEXT entries from this block.
				this.entries[k] = new StringBuffer[ entryCount ];

				for (int n = 0; n < tempOffsets.length - 1; n++)
				{
					// calculate data length.
					position    = dataOffset + tempOffsets[n];
					// For headerOffset 528 and offsets 0 and 12, the entry starts at byte 528 and
					// is 12 bytes long.
					entryLength = (dataOffset + tempOffsets[n + 1]) - position;

					// alloc space for data.
					this.entries[k][n] = new StringBuffer( entryLength );

					// Also bounded by the block length, so a truncated block yields a shorter
					// entry instead of an exception.
					while (position < block.length && position < dataOffset + tempOffsets[n + 1])
						this.entries[k][n].append( (char)(block[ position++ ] & 0xFF) );
				}

				// register this index in table.
				this.entryIds[k] = ids[k];
			}
	}

	/**
	 * Gets a record from TextLayout.
	 */
	public final String getString(int key)
	{
		// The upper 16 bits pick the group id and the lower 16 bits pick the entry, so 0x00030005
		// is entry 5 of group 3.
		int index = (key & 0xFFFF0000) >> 16;

	    for (int k = 0; k < this.entryIds.length; k ++)
	    {
	    	if (index == this.entryIds[k])
	    		return this.entries[k][(key & 0x0000FFFF)].toString();
	    }
	    
		// Null when the group was not loaded.
		return null;
	}
	
	public final String[] wrapId(int textIndex, byte fontId, int startX, int endX)
	{
		return wrapText( this.getString( textIndex ), fontId, startX, endX );
	}

	/**
	 * Splits a text into lines that fit between the two limits (startx, endx).
	 */
	public final String[] wrapText(String text, byte fontId, int startX, int endX)
	{
		return wrapLines( new String[] { text }, fontId, startX, endX );
	}

	public final String[] wrapLines(String[] text, byte fontId, int startX, int endX)
	{
		// Available width, measured with stringWidth for the given font.
		int width = (endX - startX);

		StringBuffer word = null;
		StringBuffer line = null;
		StringBuffer totalStr = null;

		char curChar = ' ', lastChar = ' ', nextChar = ' ';

		int  index = 0;
		int  stringLen;
		boolean isWord;

		// set when the last word ended in a breaker char.
		boolean nextWord = false;

		BitmapFont font = owner.renderer.textStyle;
		
		StringBuffer auxStr = new StringBuffer();
		// Array elements are joined with single spaces, so only '\r' forces line breaks.
		for (int t = 0; t < text.length; t ++)
		{
			if (t > 0) auxStr.append( ' ' );
			auxStr.append( text[t] );
		}

		String str  = auxStr.toString();

		stringLen = str.length();

		// Runs one pass past the end so the last pending word is flushed; on that pass curChar
		// keeps the last character.
		for (index = 0; index <= stringLen; index ++)
		{
			if (index < stringLen)
				curChar = str.charAt( index );

			// get next char.
			if (index < str.length() - 1)
				nextChar = str.charAt( index + 1 );

			// A word runs until a space, a '\r' or a break char.
			if (index < stringLen &&
					(curChar != ' ' && curChar != '\r' && !isBreakChar(curChar, lastChar, nextChar)))
			{
				// build word.
				if (word == null)
					word = new StringBuffer();

				word.append( curChar );
			}
			else if (word != null)
			{
				isWord = false;
				// This lets "and/or" wrap right after the '/'.
				if (isBreakChar(curChar, lastChar, nextChar)) // includes breaker char in the word.
				{
					isWord = true;

					word.append( curChar );
				}
				else if (curChar == ' ' || curChar == '\r' || index == stringLen)
					isWord = true;

				// word builded ok.
				if (line != null && font.stringWidth(fontId, line.toString() + " " + word.toString()) > width)
				{
					// put this text line into total text.
					if (totalStr == null)
						totalStr = new StringBuffer();
					else
					{
						if (line != null)
							totalStr.append( '\r' );
					}
					
					if (line != null)
						totalStr.append( line.toString() );

					// as we are at max. size, starts a new line.
					line = new StringBuffer();
					// The word that overflowed starts the next line. A single word wider than
					// width is still placed whole.
					line.append( word.toString() );
					
					word  = null;

					// put text line if arrived at string end...
					if (index == stringLen)
					{
						// totalStr was created above, so the final line can be appended here.
						totalStr.append( '\r' );
						totalStr.append( line.toString() );
						line = null;
					}
				}
				else
				{
					// sub-line at limit, create a new one.
					if (line == null)
						line = new StringBuffer();
					else if (isWord && !nextWord)	// no space after a word ending in a breaker char.
						line.append( ' ' );
					
					line.append( word.toString() );
					
					word = null;
					// A '\r' in the input forces a break after this word.
					if (index < stringLen && curChar == '\r')
					{
						if (totalStr == null)
							totalStr = new StringBuffer();
						else
							totalStr.append( '\r' );

						if (line != null)
							totalStr.append( line.toString() );

						line = null;
						word  = null;
					}
					else
					{
						if (index == stringLen)
						{
							if (totalStr == null)
								totalStr = new StringBuffer();
							else if (line != null)
								totalStr.append( '\r' );

							if (line != null)
							{
								totalStr.append( line.toString() );
								line = null;
							}
						}
					}
					
					if (isWord && nextWord)
						nextWord = false;
				}

				// nextWord suppresses the space before the word that follows a break char, so
				// "and/" and "or" rejoin as "and/or".
				if (isBreakChar(curChar, lastChar, nextChar))
					nextWord = true;
			}
			else
			{
				// Reached on a space, a '\r' or the end with no pending word, such as the second
				// of two spaces. It ends the current line, and a blank line adds only the break.
				if (totalStr == null)
					totalStr = new StringBuffer();
				else
					totalStr.append( '\r' );

				if (line != null && !line.toString().trim().equals( "" ))
					totalStr.append( line.toString() );

				line = null;
				word  = null;
			}
			
			lastChar = curChar;
		}

		/**
		 * Split the result into lines.
		 */
		int lineCount = 0;
		// The last pass always creates totalStr, so it is never null here.
		int iCount   = totalStr.length();
		int lineIndex = 0, k;
		
		for (k = 0; k < iCount; k ++)
		{
			if (totalStr.charAt( k ) == '\r') lineCount++;
		}

		// one line more than line-breakers.
		lineCount ++;
		
		// n breaks give n + 1 lines, so "a\rb" yields two.
		String[] lines = new String[ lineCount ];
		StringBuffer strAux = new StringBuffer();
		lineIndex = 0;
		
		for (k = 0; k < iCount; k ++)
		{
			if (totalStr.charAt( k ) == '\r')
			{
				// found a line-breaker.
				lines[lineIndex ++] = strAux.toString();

				strAux = new StringBuffer();
			}
			else strAux.append( totalStr.charAt( k ) );
		}

		// add last line.
		lines[lineIndex] = strAux.toString();
		
		// return text lines.
		return lines;
	}
	
	/**
	 * Used pretty much in text formatting (if generating line breakers) checks if current char is a line breaker or not.
	 */
	private static boolean isBreakChar(char currChar, char lastChar, char nextChar)
	{
		// A '/' or '\\' counts only when it sits between two non-space characters.
		return (lastChar != ' ' && nextChar != ' ' && (currChar == '/' || currChar == '\\'));
	}
	
	/**
	 * Returns a text from a text key, replacing all clutters specified in textRole with cText.
	 */
	public final String replaceCharById(int key, char clutterChar, String cText)
	{
		return replaceChar( getString( key ), clutterChar, cText );
	}

	/**
	 * Returns a text replacing all clutters in the string with the specified text.
	 */
	public static String replaceChar(String text, char clutterChar, String cText)
	{
		// Every occurrence is replaced, so "#/#" with '#' and "3" gives "3/3".
		StringBuffer finalStr = new StringBuffer();

		for (int k = 0; k < text.length(); k ++)
		{
			if (text.charAt( k ) != clutterChar)
				finalStr.append( text.charAt( k ) );
			else
				finalStr.append( cText );
		}

		return finalStr.toString();
	}

	/**
	 * Removes all cache.
	 */
	public final void clear()
	{
		this.entries  = null;
		this.entryIds = null;
	}
}
