import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Builds LCDUI images from packed resource files by wrapping palette-indexed pixel rows in a PNG
 * assembled in memory. Every image request overwrites the public width, height, scaleX and scaleY
 * fields, so read them right after the call.
 */
public final class SpriteLoader {
	private final static byte[] PNG_SIGNATURE = new byte[] {
			(byte) 137, 80, 78, 71, 13, 10, 26, 10 };
	/**
	 * IHDR fields after width and height, as PNG defines them: bit depth 8, colour type 3
	 * (indexed), then default compression, filter and interlace.
	 */
	private final static byte[] IHDR_DATA = new byte[] { 8, 3, 0, 0, 0 };
	/**
	 * A complete IEND chunk: zero length, the type and its fixed CRC.
	 */
	private final static byte[] IEND_CHUNK = new byte[] { 0, 0, 0, 0, 73, 69,
			78, 68, (byte) 174, 66, 96, (byte) 130, };
	private final static byte[] CHUNK_IHDR = new byte[] { 73, 72, 68, 82 }, CHUNK_IDAT = new byte[] {
			73, 68, 65, 84 }, CHUNK_PLTE = new byte[] { 80, 76, 84, 69 }, CHUNK_TRNS = new byte[] {
			116, 82, 78, 83 };

	public int width;

	public int height;

	public byte scaleX;

	public byte scaleY;
	private static byte palettes[][];
	private static byte spriteTable[];
	private static byte imageTable[];

	private MainMidlet host;

	private byte chunkCache[][];

	private int currentIndex;

	private static long crcTable[];

	public SpriteLoader(MainMidlet midlet) {
		host = midlet;

		// The static tables are cleared first, so a new loader always rereads them.
		reset();

		// All three tables come from resource 1 (keys 0x20001, 0x10001 and 0x00001), so only the
		// first call reads the file and the others hit the chunk cache.
		loadPalettes(131073);

		byte spriteBlock[];
		// The first byte is the entry count, and each sprite entry is 17 bytes.
		spriteTable = new byte[(0xff & (spriteBlock = loadBlock(65537))[0]) * 17];
		System.arraycopy(spriteBlock, 1, spriteTable, 0, spriteTable.length);

		byte imageBlock[];
		// Each image entry is 15 bytes.
		imageTable = new byte[(0xff & (imageBlock = loadBlock(1))[0]) * 15];
		System.arraycopy(imageBlock, 1, imageTable, 0, imageTable.length);
	}

	/**
	 * Block layout: a count byte, then five bytes per palette, holding the entry count minus one
	 * and a little-endian offset into this same block.
	 */
	private void loadPalettes(int key) {
		byte block[];
		int len;
		if ((len = (0xff & (block = loadBlock(key))[0])) > 0) {
			palettes = new byte[len][];

			for (int j = 0; j < palettes.length; j++) {
				// Palettes are RGB triples, so a stored 255 gives 256 entries and 768 bytes.
				int plen = (1 + (0xff & block[j * 5 + 1])) * 3;

				// the palette offset
				int offset = block[j * 5 + 2] & 0xff | block[j * 5 + 3] << 8
						& 0xff00 | block[j * 5 + 4] << 16 & 0xff0000
						| block[j * 5 + 5] << 24 & 0xff000000;

				palettes[j] = new byte[plen];
				System.arraycopy(block, offset, palettes[j], 0, palettes[j].length);
			}
		}
	}

	/**
	 * Standard CRC-32 with the reflected polynomial. The table is built on first use and shared by
	 * all instances.
	 */
	private static long crc32(byte buf[], int start, int end) {
		if (crcTable == null) {
			crcTable = new long[256];
			for (int k = 0; k < 256; k++) {
				long c = k;
				for (int l = 0; l < 8; l++) {
					if ((c & 1L) == 1L) {
						c = 0xedb88320L ^ c >> 1;
					} else {
						c >>= 1;
					}
				}

				crcTable[k] = c;
			}

		}
		long crc = 4294967295L;
		for (int i = start; i < end; i++) {
			crc = crcTable[(int) ((crc ^ buf[i]) & 255L)] ^ crc >> 8;
		}

		// Only the low 32 bits are meaningful, and toBigEndian keeps just those.
		return crc ^ -1L;
	}

	/**
	 * The resource starts with a 4-byte little-endian length followed by that many bytes. Any
	 * exception is swallowed, and null comes back when it happens before the buffer is allocated.
	 */
	private byte[] readResource(String name) {
		byte data[] = null;
		int pos = 0;

		try {
			// get the chunk from the resource
			InputStream in = getClass().getResourceAsStream(name);

			// the first four bytes are the chunk size
			int size = (in.read() & 0xff) | (in.read() << 8 & 0xff00)
					| (in.read() << 16 & 0xff0000) | (in.read() << 24 & 0xff000000);

			// allocate data
			data = new byte[size];

			// read the data
			while (pos < data.length) {
				// read may return fewer bytes than asked for, so this loops until the buffer is
				// full.
				pos += in.read(data, pos, data.length - pos);
			}

			// close the stream
			in.close();
		} catch (Exception e) {
			// eat the exception
		}

		return data;
	}

	public final InputStream openStream(int resourceId) {
		return getClass().getResourceAsStream(resourceName(resourceId & 0xffff));
	}

	/**
	 * Key layout: the high 16 bits pick the chunk and the low 16 bits the resource file. For
	 * example, 0x10001 is chunk 1 of "/b001.bin". Only one resource is cached at a time, and
	 * asking for another replaces the whole cache.
	 */
	public final byte[] loadBlock(int key) {
		// get the chunk id
		final int id = key >> 16 & 0xffff;

		// a negative resource index only drops the cache
		if ((short) (key & 0xffff) < 0) {
			// For example, a low half of 0xFFFF reads as -1.
			invalidate();
			return null;
		}

		// check if we need to reload
		if ((key & 0xffff) != currentIndex || chunkCache == null
				|| chunkCache[id] == null) {
			// A currentIndex of -1 never matches, because the masked index is 0 to 65535, so
			// setting it to -1 forces a reread.
			currentIndex = key & 0xffff;

			// Header: a count byte, then one 4-byte little-endian start offset per chunk.
			byte data[] = readResource(resourceName(currentIndex));

			int offset, count;
			int start, size;

			// read the number of chunks
			count = 0xff & data[0];

			// one entry per chunk
			chunkCache = new byte[count][];

			// for all chunks
			for (int j = 0; j < count; j++) {
				// get the offset of the chunk header
				offset = 1;

				// skip the chunk offsets not requested
				int k1 = 0;
				while (k1 != j) {
					offset += 4;

					if (++k1 >= count) {
						return null;
					}
				}

				// get the chunk offset
				start = 0xff & data[offset++] | data[offset++] << 8
						& 0xff00 | data[offset++] << 16 & 0xff0000
						| data[offset++] << 24 & 0xff000000;

				// the chunk ends at the next chunk offset or at the end of the data
				if (j == count - 1) {
					// The last chunk runs to the end of the file, and every other chunk ends where
					// the next one starts.
					size = data.length - start;
				} else {
					int nextStart = 0xff & data[offset++] | data[offset++] << 8
							& 0xff00 | data[offset++] << 16 & 0xff0000
							| data[offset] << 24 & 0xff000000;
					size = nextStart - start;
				}

				// initialize the chunk
				chunkCache[j] = new byte[size];
				System.arraycopy(data, start, chunkCache[j], 0, size);
			}
		}

		// return the chunk content
		return chunkCache[id];
	}

	public static Image createImage(int w, int h) {
		return Image.createImage(w, h);
	}

	public final Image getImage(int imageId) {
		return getPaletteImage(imageId, -1);
	}

	/**
	 * A negative k selects the palette stored in bytes 4 and 5 of the image entry.
	 */
	public final Image getPaletteImage(int imageId, int paletteId) {
		if (paletteId < 0) {
			paletteId = imageTable[imageId * 15 + 4] & 0xff | (imageTable[imageId * 15 + 5] & 0xff) << 8;
		}

		return buildImage(imageId, palettes != null ? palettes[paletteId] : null);
	}

	/**
	 * Image entry: bytes 0-3 hold the block key, 4-5 the palette, 6-9 the width and 10-13 the
	 * height, and bit 0 of byte 14 enables transparency.
	 */
	private Image buildImage(int imageId, byte palette[]) {
		width = 0;
		height = 0;

		// get the chunk index
		int index = imageTable[imageId * 15 + 0] & 0xff
				| imageTable[imageId * 15 + 1] << 8 & 0xff00
				| imageTable[imageId * 15 + 2] << 16 & 0xff0000
				| imageTable[imageId * 15 + 3] << 24 & 0xff000000;
		Image image = null;

		try {
			// get the chunk
			byte data[] = loadBlock(index);

			// get the dimensions
			width = (0xff & imageTable[imageId * 15 + 6]);
			width |= (imageTable[imageId * 15 + 7] << 8 & 0xff00);
			width |= (imageTable[imageId * 15 + 8] << 16 & 0xff0000);
			width |= (imageTable[imageId * 15 + 9] << 24 & 0xff000000);

			height = (0xff & imageTable[imageId * 15 + 10]);
			height |= (imageTable[imageId * 15 + 11] << 8 & 0xff00);
			height |= (imageTable[imageId * 15 + 12] << 16 & 0xff0000);
			height |= (imageTable[imageId * 15 + 13] << 24 & 0xff000000);

			// get the image flags
			byte flags = (byte) (0xff & imageTable[imageId * 15 + 14] & 1);

			// create the image
			image = encodePng(palette, data, width, height, flags != 0);
		} catch (Exception exception) {
			// Any failure, including a missing palette, falls back to a ready-made PNG named from
			// the low nine bits of the key. For example, key 0x30005 gives "/b005.png".
			try {
				StringBuffer buffer;
				buffer = new StringBuffer();
				buffer.append("/b");
				buffer.append(index >> 6 & 7);
				buffer.append(index >> 3 & 7);
				buffer.append(index & 7);
				buffer.append(".png");
				image = Image.createImage(buffer.toString());
			} catch (Exception ex) {
				// error loading image
			}
		}

		return image;
	}

	public final Image getSpriteImage(int spriteId, int paletteId) {
		if (paletteId < 0) {
			paletteId = spriteTable[spriteId * 17 + 4] & 0xff | (spriteTable[spriteId * 17 + 5] & 0xff) << 8;
		}

		return buildSprite(spriteId, palettes != null ? palettes[paletteId] : null);
	}

	/**
	 * A sprite entry is laid out like an image entry, plus scale factors in bytes 14 and 15, with
	 * the flag moved to byte 16. Afterwards width and height hold the unscaled size.
	 */
	private Image buildSprite(int spriteId, byte palette[]) {
		width = 0;
		height = 0;
		scaleX = 0;
		scaleY = 0;

		// get the chunk index
		int index = spriteTable[spriteId * 17 + 0] & 0xff
				| spriteTable[spriteId * 17 + 1] << 8 & 0xff00
				| spriteTable[spriteId * 17 + 2] << 16 & 0xff0000
				| spriteTable[spriteId * 17 + 3] << 24 & 0xff000000;

		// get the dimensions
		width = (0xff & spriteTable[spriteId * 17 + 6]);
		width |= (spriteTable[spriteId * 17 + 7] << 8 & 0xff00);
		width |= (spriteTable[spriteId * 17 + 8] << 16 & 0xff0000);
		width |= (spriteTable[spriteId * 17 + 9] << 24 & 0xff000000);

		height = (0xff & spriteTable[spriteId * 17 + 10]);
		height |= (spriteTable[spriteId * 17 + 11] << 8 & 0xff00);
		height |= (spriteTable[spriteId * 17 + 12] << 16 & 0xff0000);
		height |= (spriteTable[spriteId * 17 + 13] << 24 & 0xff000000);

		// get the scaling
		scaleX = (byte) (0xff & spriteTable[spriteId * 17 + 14]);
		scaleY = (byte) (0xff & spriteTable[spriteId * 17 + 15]);

		// get the sprite flags
		byte flags = (byte) (0xff & spriteTable[spriteId * 17 + 16] & 1);

		// create the image (overwritten by exceptions)
		Image image = null;

		try {
			// get the chunk
			byte[] data = loadBlock(index);

			// create the image
			image = encodePng(palette, data, width * scaleX, height * scaleY,
					flags != 0);
		} catch (Exception exception) {
			try {
				StringBuffer buffer;
				buffer = new StringBuffer();
				buffer.append("/b");
				buffer.append(index >> 6 & 7);
				buffer.append(index >> 3 & 7);
				buffer.append(index & 7);
				buffer.append(".png");
				image = Image.createImage(buffer.toString());
			} catch (Exception ex) {
				// error loading image
			}
		}

		return image;
	}

	public final Image getSpriteMask(int spriteId, int paletteId) {
		if (paletteId < 0) {
			paletteId = spriteTable[spriteId * 17 + 4] & 0xff | (spriteTable[spriteId * 17 + 5] & 0xff) << 8;
		}

		return buildSpriteWithMask(spriteId, palettes != null ? palettes[paletteId] : null);
	}

	private Image buildSpriteWithMask(int spriteId, byte palette[]) {
		Image image = null;

		width = 0;
		height = 0;
		scaleX = 0;
		scaleY = 0;

		// get the chunk index
		int index = spriteTable[spriteId * 17 + 0] & 0xff
				| spriteTable[spriteId * 17 + 1] << 8 & 0xff00
				| spriteTable[spriteId * 17 + 2] << 16 & 0xff0000
				| spriteTable[spriteId * 17 + 3] << 24 & 0xff000000;

		// get the dimensions
		width = (0xff & spriteTable[spriteId * 17 + 6]);
		width |= (spriteTable[spriteId * 17 + 7] << 8 & 0xff00);
		width |= (spriteTable[spriteId * 17 + 8] << 16 & 0xff0000);
		width |= (spriteTable[spriteId * 17 + 9] << 24 & 0xff000000);

		height = (0xff & spriteTable[spriteId * 17 + 10]);
		height |= (spriteTable[spriteId * 17 + 11] << 8 & 0xff00);
		height |= (spriteTable[spriteId * 17 + 12] << 16 & 0xff0000);
		height |= (spriteTable[spriteId * 17 + 13] << 24 & 0xff000000);

		// get the scaling
		scaleX = (byte) (0xff & spriteTable[spriteId * 17 + 14]);
		scaleY = (byte) (0xff & spriteTable[spriteId * 17 + 15]);
		// Unlike buildSprite, this leaves width and height holding the scaled size.
		width *= scaleX;
		height *= scaleY;

		// get the sprite flags
		byte flags = (byte) (0xff & spriteTable[spriteId * 17 + 16] & 1);

		// create the image (overwritten by exceptions)
		byte[] data = null;
		try {
			// get the chunk
			data = loadBlock(index);
		} catch (Exception e) {
			try {
				StringBuffer buffer;
				buffer = new StringBuffer();
				buffer.append("/b");
				buffer.append(index >> 6 & 7);
				buffer.append(index >> 3 & 7);
				buffer.append(index & 7);
				buffer.append(".png");
				image = Image.createImage(buffer.toString());
			} catch (Exception ex) {
				// error loading image
			}
		}

		// Without pixel data or a palette no image is made, as buildSprite returns null then.
		if (image == null && data != null && palette != null) {
			image = encodePng(palette, data, width, height, flags != 0);
		}

		return image;
	}

	/**
	 * Pixel data goes into stored (uncompressed) deflate blocks, one per IDAT chunk. data must
	 * hold one palette index per pixel, row by row.
	 */
	private Image encodePng(byte[] palette, byte[] data, int width,
			int height, boolean use_mask) {
		Image img = null;
		int output_size, input_size;

		// compute the IDAT chunk size
		input_size = width * height;
		output_size = 0;

		// the number of image chunks, each holding at most 32767 bytes
		int idat_chunks = 0;
		// 32767 stays below the 65535 limit of a stored block. A 200x200 image has 40000+200 =
		// 40200 bytes, which gives blocks of 32767 and 7433.
		for (int j = 0; j < input_size + height; j += 32767) {
			idat_chunks++;
		}

		// the pixel data with one filter byte in front of every row
		final int end_chunk = input_size + height;

		// split the rows into stored blocks
		byte blocks[][] = new byte[idat_chunks][];
		int input_pos = 0;
		int block_start = 0;
		for (int j = 0; j < blocks.length; j++) {
			final int comp_size = end_chunk - block_start < 32767 ? end_chunk
					- block_start : 32767;
			blocks[j] = new byte[comp_size];
			for (int k = 0; k < comp_size; k++) {
				// each row starts with filter type 0: every (width + 1)th byte of the stream,
				// wherever the block ends fall
				blocks[j][k] = (block_start + k) % (width + 1) == 0 ? 0 : data[input_pos++];
			}
			block_start += comp_size;
			// Counts the length, type, block header byte, data, LEN/NLEN and CRC.
			output_size += 4 + CHUNK_IDAT.length + 1 + comp_size + 4 + 4;
		}

		// room for the zlib header and the adler32
		output_size += 2 + 1;
		output_size += 4;

		// compute image header
		int header_size, extra_size;
		if (use_mask) {
			// The buffer size is fixed here, and every write below must fit in it.
			header_size = PNG_SIGNATURE.length + 4 + CHUNK_IHDR.length + 8
					+ IHDR_DATA.length + 4 + 4 + CHUNK_PLTE.length
					+ palette.length + 4 + 4 + CHUNK_TRNS.length;
			extra_size = 1;
		} else {
			// compute non-transparent image header
			header_size = PNG_SIGNATURE.length + 4 + CHUNK_IHDR.length + 8
					+ IHDR_DATA.length + 4 + 4 + CHUNK_PLTE.length;
			extra_size = palette.length;
		}

		// allocate the PNG data
		byte png[] = new byte[header_size + extra_size + 4 + output_size + IEND_CHUNK.length];

		// encode the PNG signature
		System.arraycopy(PNG_SIGNATURE, 0, png, 0, PNG_SIGNATURE.length);

		// encode the image header
		int off = 0, crc_st;
		off += PNG_SIGNATURE.length;

		// encode chunk length
		byte field[] = toBigEndian(8 + IHDR_DATA.length);
		System.arraycopy(field, 0, png, off, field.length);
		off += field.length;

		// encode the IHDR chunk
		crc_st = off;
		System.arraycopy(CHUNK_IHDR, 0, png, off, CHUNK_IHDR.length);
		off += CHUNK_IHDR.length;

		// encode the image width
		field = toBigEndian(width);
		System.arraycopy(field, 0, png, off, field.length);
		off += field.length;

		// encode the image height
		field = toBigEndian(height);
		System.arraycopy(field, 0, png, off, field.length);
		off += field.length;
		System.arraycopy(IHDR_DATA, 0, png, off, IHDR_DATA.length);
		off += IHDR_DATA.length;

		// compute the CRC of the image header
		long crc = crc32(png, crc_st, off);

		// encode the CRC
		byte crc_bytes[] = toBigEndian(crc);
		System.arraycopy(crc_bytes, 0, png, off, crc_bytes.length);
		off += crc_bytes.length;

		// encode the length of the palette
		field = toBigEndian(palette.length);
		System.arraycopy(field, 0, png, off, field.length);
		off += field.length;

		// encode the palette chunk
		crc_st = off;
		System.arraycopy(CHUNK_PLTE, 0, png, off, CHUNK_PLTE.length);
		off += CHUNK_PLTE.length;

		// encode the palette
		System.arraycopy(palette, 0, png, off, palette.length);
		off += palette.length;

		// compute the CRC of the palette chunk
		crc = crc32(png, crc_st, off);

		// encode the CRC
		crc_bytes = toBigEndian(crc);
		System.arraycopy(crc_bytes, 0, png, off, crc_bytes.length);
		off += crc_bytes.length;

		// encode transparent representation if needed
		if (use_mask) {
			// add transparency
			field = toBigEndian(1);
			// A one-byte tRNS makes palette entry 0 fully transparent, while the other entries
			// stay opaque.
			System.arraycopy(field, 0, png, off, field.length);
			off += field.length;

			// transparency chunk
			crc_st = off;
			System.arraycopy(CHUNK_TRNS, 0, png, off, CHUNK_TRNS.length);
			off += CHUNK_TRNS.length;

			// compute the CRC of the transparency chunk
			png[off++] = 0;
			crc = crc32(png, crc_st, off);

			// encode the CRC
			crc_bytes = toBigEndian(crc);
			System.arraycopy(crc_bytes, 0, png, off, crc_bytes.length);
			off += crc_bytes.length;
		}

		// add the image data
		int adler32a = 1, adler32b = 0;
		for (int chunk = 0; chunk < idat_chunks; chunk++) {
			final int output_len = blocks[chunk].length;

			// the chunk size covers the stored block and its header
			int chunk_len = CHUNK_IDAT.length + output_len + 1;

			// first data chunk needs the zlib header (two bytes)
			if (chunk == 0) {
				chunk_len += 2;
			}

			// last data chunk needs an adler32
			if (chunk == idat_chunks - 1) {
				chunk_len += 4;
			}

			// encode the chunk size
			field = toBigEndian(chunk_len);
			System.arraycopy(field, 0, png, off, field.length);
			off += field.length;
			// The chunk CRC covers the type and data, not the length field.
			crc_st = off;

			// encode the data chunk identifier
			System.arraycopy(CHUNK_IDAT, 0, png, off, CHUNK_IDAT.length);
			off += CHUNK_IDAT.length;

			// write the zlib header and the stored block header
			if (idat_chunks == 1) {
				// only one chunk, needs the zlib header and is the final block
				png[off++] = 120;
				// The zlib header is 0x78 0xDA, and 120*256+218 = 30938 = 31*998 is the multiple
				// of 31 that the header check needs.
				png[off++] = -38;
				// In the block header byte, bit 0 marks the final block and type bits 00 mean
				// stored.
				png[off++] = 1;
			} else if (chunk == 0) {
				// first chunk needs the zlib header
				png[off++] = 120;
				png[off++] = -38;
				png[off++] = 0;
			} else if (chunk == idat_chunks - 1) {
				// last chunk is the final block
				png[off++] = 1;
			} else {
				// chunk in the middle
				png[off++] = 0;
			}

			// the block length and its complement in little-endian format
			png[off++] = (byte) (output_len & 255);
			png[off++] = (byte) (output_len >>> 8 & 255);
			png[off++] = (byte) (~(output_len & 255));
			png[off++] = (byte) (~(output_len >>> 8 & 255));

			// copy the next data chunk
			int data_st = off;
			System.arraycopy(blocks[chunk], 0, png, off, output_len);
			off += output_len;

			// compute the adler32 for the current chunk
			for (int k = 0; k < output_len; k++) {
				// Adler-32 runs over the uncompressed bytes across all blocks, filter bytes
				// included.
				adler32a += 255 & png[data_st + k];
				adler32b += adler32a;

				// the adler32 is computed modulo 65521
				adler32a %= 65521;
				// Reducing at every step keeps both sums small enough for an int.
				adler32b %= 65521;
			}

			// last data chunk needs an adler32
			if (chunk == idat_chunks - 1) {
				// encode the adler32
				png[off++] = (byte) (adler32b >> 8 & 255);
				// zlib stores the checksum big-endian, high sum first.
				png[off++] = (byte) (adler32b & 255);
				png[off++] = (byte) (adler32a >> 8 & 255);
				png[off++] = (byte) (adler32a & 255);
			}

			// compute the CRC of the data chunk
			crc = crc32(png, crc_st, off);

			// encode the data chunk CRC
			crc_bytes = toBigEndian(crc);
			System.arraycopy(crc_bytes, 0, png, off, crc_bytes.length);
			off += crc_bytes.length;
		}

		// add the end chunk
		System.arraycopy(IEND_CHUNK, 0, png, off, IEND_CHUNK.length);

		// read the image data
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(png);

			// set the image and close the stream
			img = Image.createImage(stream);
			stream.close();

			// pass the new image to the canvas renderer
			if (host.canvas != null) {
				// This is skipped while the host has no canvas yet, and a decode failure returns
				// null.
				host.canvas.renderer.drawImageAnchored(img, host.canvas.width, (byte) 1,
						host.canvas.height, (byte) 8);
			}
		} catch (Exception exception) {
			// did not read our sprites
		}

		// return the created image
		return img;
	}

	/**
	 * Takes the low 32 bits, most significant byte first, so 13 becomes {0, 0, 0, 13}.
	 */
	private static byte[] toBigEndian(long v) {
		byte data[] = new byte[4];

		data[0] = (byte) ((v >> 24) & 0xff);
		data[1] |= (byte) ((v >> 16) & 0xff);
		data[2] |= (byte) ((v >> 8) & 0xff);
		data[3] |= (byte) ((v) & 0xff);

		return data;
	}

	/**
	 * Three octal digits of the low nine bits, so 75 gives "/b113.bin". Higher bits are ignored,
	 * so 75 and 587 name the same file.
	 */
	private static String resourceName(int resourceId) {
		StringBuffer buffer;
		buffer = new StringBuffer(9);
		buffer.append("/b");
		buffer.append(resourceId >> 6 & 7);
		buffer.append(resourceId >> 3 & 7);
		buffer.append(resourceId & 7);
		buffer.append(".bin");
		return buffer.toString();
	}

	/**
	 * Reads the same two bytes the sprite getters use as the default palette index.
	 */
	public static short getSpritePaletteId(int spriteId) {
		return (short) (0xff & spriteTable[spriteId * 17 + 4] | (0xff & spriteTable[spriteId * 17 + 5]) << 8);
	}

	/**
	 * The cleared tables are static, so this affects every loader, and the image getters fail
	 * until the tables are reloaded.
	 */
	public final void reset() {
		crcTable = null;
		palettes = null;
		chunkCache = null;
		currentIndex = -1;
		spriteTable = null;
		imageTable = null;
	}

	public final void invalidate() {
		chunkCache = null;
		currentIndex = -1;
		// Needs host.canvas to be set.
		host.canvas.collectGarbage();
	}
}
