/*
 * Static helpers for packed game resources. Binary readers turn classpath files into a string
 * list, named tables of keyed int arrays, and byte records, all held in static fields. Small
 * integer and array utilities sit alongside them. Integers read through readInt32 and the stream
 * form of readLittleEndianShort come least significant byte first. initLanguage must run before
 * getString, because it chooses the language and fills strings. loadTables and loadRecords each
 * drop their previous contents before reading, and every loader opens files through openResource,
 * which yields null when a file is absent.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class Resources {
	/**
	 * Filled by loadStrings from the chosen language file and indexed by getString.
	 */
	public static String[] strings;
	public static String language;
	/**
	 * initLanguage sets an entry to null when its language file is absent or empty, so callers
	 * must skip null entries.
	 */
	public static String[] languageCodes = { "en", "fr", "es", "it", "de", "ru", "ro", "pl", "sk", "nl" };
	
	/**
	 * Maps a table name to a Hashtable of key to int array, as built by loadTables.
	 */
	private static Hashtable tables;
	/**
	 * Maps a record key to an Object[5] of type, class, id, unique flag and data bytes.
	 */
	private static Hashtable records;
	
	/**
	 * The runtime class of type picks how keys are read (Integer reads an int, String reads a
	 * string); its value is never used. Each value is a string.
	 */
	public static final Hashtable readHashtable(DataInputStream is, Object type) throws IOException {
		int size = readInt32(is);
		Hashtable ht = new Hashtable(size);
		
		for(int i = 0; i < size; i++) {
			Object key = null;
			
			if(type instanceof Integer) {
				key = new Integer(readInt32(is));
			} else if(type instanceof String) {
				key = readString(is);
			}
			
			ht.put(key, readString(is));
		}
		
		return ht;
	}
	
	/**
	 * Bytes 192 to 255 are moved up by 848, so 200 becomes 1048, and three single values get their
	 * own targets; every other byte keeps its own code.
	 */
	private static final char toChar(int i) {
		if(i >= 192 && i <= 255) {
			i += 848;
		} else switch(i) {
			case 168: i = 1045; break;
			case 184: i = 1077; break;
			case 185: i = 8470; break;
		}
		
		return (char)i;
	}
	
	/**
	 * A length from readInt32 is followed by one byte per character, each mapped through toChar.
	 */
	public static final String readString(DataInputStream is) throws IOException {
		int l = readInt32(is);
		char[] c = new char[l];
		
		for(int i = 0; i != l; i++) {
			c[i] = toChar(is.read());
		}
		
		return new String(c);
	}
	
	/**
	 * readInt reads big-endian, so the four bytes are reversed: bytes 01 00 00 00 give 0x01000000,
	 * which is returned as 1.
	 */
	public static final int readInt32(DataInputStream is) throws IOException {
		int i = is.readInt();
		return ((i & 0xFF) << 24) | (((i >> 8) & 0xFF) << 16) | (((i >> 16) & 0xFF) << 8) | ((i >> 24) & 0xFF);
	}
	
	/**
	 * Swaps the two bytes, so stream bytes 0x34 0x12 give 0x1234.
	 */
	public static final short readLittleEndianShort(DataInputStream is) throws IOException {
		short s = is.readShort();
		return  (short)(((s & 0xFF) << 8) | ((s >> 8 ) & 0xFF));
	}
	
	/**
	 * Returns null for an unknown name.
	 */
	public static Hashtable getTable(String name) {
		return (Hashtable)tables.get(name);
	}
	
	/**
	 * The arithmetic shift keeps the sign of the high half written by packShorts.
	 */
	public static final int getHighWord(int i) {
		return i >> 16;
	}
	
	/**
	 * Reads the low 16 bits as sign and magnitude, the inverse of packShorts' low half: 0x8005
	 * gives -5, while 0x0005 stays 5.
	 */
	public static final int toSignedShort(int i) {
		i &= 0xFFFF;
		
		if((i & 0x8000) != 0) {
			i = -(i ^ 0x8000);
		}
		
		return i;
	}
	
	/**
	 * Table entries become int arrays whose slots 0 to 2 hold type, p3 and p4, and later slots
	 * depend on the type. On a read error the tables read so far remain.
	 */
	public static final void loadTables(String path) {
		clearTables();
		
		try {
			final DataInputStream is = openResource(path);
			if(is != null) {
				final int count = readInt32(is);
				tables = new Hashtable(count);
				
				for(int i = 0; i < count; i++) {
					String table = readString(is);
					int tableSize = readInt32(is);
					
					Hashtable t = new Hashtable(tableSize);
					
					for(int j = 0; j < tableSize; j++) {
						int type = readInt32(is);
						String key = readString(is);
						int[] obj = null;
						
						int p3 = readInt32(is);
						int p4 = readInt32(is);
					
						// Type 2 adds slot 3, and type 3 adds slots 3 and 4; each type decides how
						// many extra values follow p4 in the stream.
						switch(type) {
							case 1:
								obj = new int[3];
								break;
								
							case 2:
								obj = new int[4];
								obj[3] = readInt32(is);
								break;
								
							case 3:
								obj = new int[5];
								
								obj[3] = readInt32(is);
								obj[4] = readInt32(is);
								break;
								
							// Layout: slot 4 hasReward, slot 5 reward count, slot 6 visibility
							// count, slot 7 start of the visibility list or -1 when none, rewards
							// from slot 8. With 2 rewards and 1 visibility entry the array has 11
							// slots and slot 7 is 10. Slot 3 stays 0.
							case 4: {
								int hasReward = readInt32(is);
								int rewardCount = readInt32(is);
								
								int[] reward = new int[rewardCount];
								for(int k = 0; k < rewardCount; k++) {
									reward[k] = packShorts(readLittleEndianShort(is), readLittleEndianShort(is));
								}
								
								int visibilitySpecifiedCount = 0;
								int[] visibilitySpecified = null;
								
								// The visibility list is present in the stream only when hasReward
								// is nonzero, so reading it otherwise would shift every later
								// field.
								if(hasReward != 0) {
									visibilitySpecifiedCount = readInt32(is);
									visibilitySpecified = new int[visibilitySpecifiedCount];
									
									for(int k = 0; k < visibilitySpecifiedCount; k++) {
										visibilitySpecified[k] = packShorts(readLittleEndianShort(is), readLittleEndianShort(is));
									}
								}
								
								int variablesCount = 8 + reward.length;
								if(hasReward != 0) variablesCount += visibilitySpecified.length;
								
								obj = new int[variablesCount];
								
								obj[7] = -1;
								obj[6] = visibilitySpecifiedCount;
								obj[5] = rewardCount;
								obj[4] = hasReward;
								
								System.arraycopy(reward, 0, obj, 8, reward.length);
								
								int arrIndex = 8 + reward.length;
								if(hasReward != 0) {
									obj[7] = arrIndex;
									System.arraycopy(visibilitySpecified, 0, obj, arrIndex, visibilitySpecified.length);
								}
							} break;
							
							// Same scheme with a 12-slot header: slots 4 to 6 are the two flags
							// and escapeAmount, slots 7 to 9 the three list counts, and slots 10
							// and 11 the start indices of lists two and three, or -1. List one
							// always starts at 12.
							case 5: {
								int hasReward1 = readInt32(is);
								int hasReward2 = readInt32(is);
								int escapeAmount = readInt32(is);
								
								int reward1Count = readInt32(is);
								int[] reward1 = new int[reward1Count];
								
								for(int k = 0; k < reward1Count; k++) {
									reward1[k] = packShorts(readLittleEndianShort(is), readLittleEndianShort(is));
								}
								
								int reward2Count = 0;
								int[] reward2 = null;
								
								if(hasReward1 != 0) {
									reward2Count = readInt32(is);
									reward2 = new int[reward2Count];
									
									for(int k = 0; k < reward2Count; k++) {
										reward2[k] = packShorts(readLittleEndianShort(is), readLittleEndianShort(is));
									}
								}
								
								int reward3Count = 0;
								int[] reward3 = null;
								
								if(hasReward2 != 0) {
									reward3Count = readInt32(is);
									reward3 = new int[reward3Count];
									
									for(int k = 0; k < reward3Count; k++) {
										reward3[k] = packShorts(readLittleEndianShort(is), readLittleEndianShort(is));
									}
								}
								
								int variablesCount = 12 + reward1.length;
								
								if(hasReward1 != 0) {
									variablesCount += reward2.length;
								}
								
								if(hasReward2 != 0) {
									variablesCount += reward3.length;
								}
								
								obj = new int[variablesCount];
								
								obj[11] = -1;
								obj[10] = -1;
								obj[9] = reward3Count;
								obj[8] = reward2Count;
								obj[7] = reward1Count;
								obj[6] = escapeAmount;
								obj[5] = hasReward2;
								obj[4] = hasReward1;
								
								System.arraycopy(reward1, 0, obj, 12, reward1.length);
								
								int arrIndex = 12 + reward1.length;
								
								if(hasReward1 != 0) {
									obj[10] = arrIndex;
									System.arraycopy(reward2, 0, obj, arrIndex, reward2.length);
									// Moves past list two so that list three starts directly after
									// it.
									arrIndex += reward2.length;
								}
								
								if(hasReward2 != 0) {
									obj[11] = arrIndex;
									System.arraycopy(reward3, 0, obj, arrIndex, reward3.length);
								}
							} break;
							
							default:
								break;
						}
						
						obj[0] = type;
						obj[1] = p3;
						obj[2] = p4;
						
						t.put(key, obj);
					}
					
					tables.put(table, t);
				}
				
				is.close();
			}
		} catch(IOException e) {}
	}
	
	/**
	 * The high half is i0; the low half stores i1 as magnitude with bit 0x8000 as its sign. For i0
	 * = 3 and i1 = -5 the result is 0x00038005, which getHighWord and toSignedShort turn back into
	 * 3 and -5.
	 */
	private static final int packShorts(short i0, short i1) {
		int i = i0;
		i <<= 16;
		
		if(i1 < 0) {
			i |= 0x8000;
			i1 *= -1;
		}
		
		i |= i1;
		
		return i;
	}
	
	public static final void clearTables() {
		if(tables != null) {
			tables.clear();
			tables = null;
		}
	}
	
	/**
	 * Each record is read as key, four ints, and a length-prefixed byte block; read errors are
	 * swallowed, leaving the records read so far.
	 */
	public static final void loadRecords(String path) {
		clearRecords();
		
		DataInputStream is = null;
		try {
			is = openResource(path);
			if(is != null) {
				int version = readInt32(is);
				int count = readInt32(is);
				
				records = new Hashtable(count);
				
				for(int i = 0; i < count; i++) {
					Object[] r = new Object[5];
					
					String key = readString(is);
					
					Integer type = new Integer(readInt32(is));
					Integer objClass = new Integer(readInt32(is));
					Integer objId = new Integer(readInt32(is));
					Integer unique = new Integer(readInt32(is));
					byte[] data;
					
					int dataSize = readInt32(is);
					data = new byte[dataSize];
					for(int j = 0; j < data.length; j++) {
						data[j] = is.readByte();
					}
					
					r[0] = type;
					r[1] = objClass;
					r[2] = objId;
					r[3] = unique;
					r[4] = data;
					
					records.put(key, r);
				}
			}
		} catch(Exception e) {}
		try {
			is.close();
		} catch(Exception e) {}
	}
	
	private static void clearRecords() {
		if(records != null) {
			records.clear();
			records = null;
		}
	}
	
	/**
	 * Without a preset language, the order is the "Language" application property, then the first
	 * two letters of microedition.locale, then "ru". A candidate is kept only if its .str file has
	 * content.
	 */
	public static final void initLanguage(MIDlet midlet) {
		for(int i = 0; i < languageCodes.length; i++) {
			if(readResource(languageCodes[i] + ".str").length == 0) languageCodes[i] = null;
		}
		
		if(language == null) {
			String lang = null;
			
			try {
				lang = midlet.getAppProperty("Language");
				if(readResource(lang + ".str").length == 0) lang = null;
			} catch(Exception e) {}
			
			if(lang == null) {
				try {
					lang = System.getProperty("microedition.locale");
				} catch(Exception e) {}
				
				if(lang == null) lang = "ru";
				else {
					lang = lang.substring(0, 2);
					if(readResource(lang + ".str").length == 0) lang = null;
					
					if(lang == null) lang = "ru";
				}
			}
			
			language = lang;
		}
		
		// Runs even when language was already set, so calling this again reloads strings.
		loadStrings(language + ".str");
	}
	
	/**
	 * Two bytes at the start give the count most significant byte first (0x00 0x03 means 3). The
	 * strings follow, each ended by a zero byte.
	 */
	private static void loadStrings(String path) {
		byte[] b = readResource(path);
		if(b.length == 0) return;
		
		int stringCount = ((b[0] & 0xFF) << 8) + (b[1] & 0xFF);
		strings = new String[stringCount];
		
		int offset = 2;
		
		for(int i = 0; i < stringCount; i++) {
			// Scans at most 5000 bytes for the terminator; if none is found, that entry stays null
			// and the offset does not move.
			for(int j = 0; j < 5000; j++) {
				if(b[offset + j] == 0) {
					strings[i] = decodeString(b, offset, j);
					offset += j + 1;
					break;
				}
			}
		}
	}
	
	/**
	 * A byte with its top bit set is joined with the next byte, taking 6 low bits from each: 0xC3
	 * 0xA9 gives (0x03 << 6) | 0x29 = 0xE9. Other bytes pass through as their own code.
	 */
	private static String decodeString(byte[] b, int offset, int length) {
		StringBuffer buffer = new StringBuffer();
		
		for(int i = 0; i < length; i++) {
			int code = b[offset + i];
			
			if((code & 0x80) != 0 && ++i < length) code = ((code << 6) & 0xFC0) | (b[offset + i] & 0x3F);
			
			buffer.append((char)code);
		}
		
		return buffer.toString();
	}
	
	public static final String getString(int i) {
		return strings[i];
	}
	
	/**
	 * Returns an empty array, never null, when the resource is absent or reading fails; callers
	 * test length 0 for both cases.
	 */
	private static byte[] readResource(String path) {
		InputStream is = openResource(path);
		byte[] b = new byte[0];
		
		if(is != null) {
			ByteArrayOutputStream arrayIs = new ByteArrayOutputStream();
		
			int l;
			byte[] block = new byte[512];
			
			try {
				do {
					l = is.read(block);
					if(l > -1) {
						arrayIs.write(block, 0, l);
					}
				} while(l > -1);
				
				b = arrayIs.toByteArray();
			} catch(IOException e) {} finally {
				try {
					is.close();
				} catch(Exception e) {}
			}
		}
		
		return b;
	}
	
	/**
	 * A leading '/' is added so the path is resolved from the classpath root. Any failure,
	 * including an empty path, returns null.
	 */
	public static final DataInputStream openResource(String path) {
		try {
			DataInputStream is = null;
			
			if(path.charAt(0) != '/') path = '/' + path;
			InputStream iStream = Class.forName("java.lang.Object").getResourceAsStream(path);
			
			if(iStream == null) return null;
			is = new DataInputStream(iStream);
			
			return is;
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * When min exceeds max, min wins: clamp(5, 10, 3) gives 10.
	 */
	public static final int clamp(int i, int min, int max) {
		int value = i;
		
		if(i > max) {
			value = max;
		}
		
		if(value < min) {
			value = min;
		}
		
		return value;
	}
	
	/**
	 * Maps -1 to 255 and leaves 0 to 127 unchanged.
	 */
	public static final int unsignedByte(byte b) {
		int i = b;
		if(b < 0) i += 256;
		
		return i;
	}
	
	/**
	 * Despite the name, b[offset] becomes the high byte: 0x12, 0x34 gives 0x1234.
	 */
	public static final short readLittleEndianShort(byte[] b, int offset) {
		int result = 0x00000000;
		int i;
		
		for(i = 0; i < 2; i++) {
			result += (b[i + offset] & 0xFF) << ((2 - 1 - i) << 3);
		}
		
		return (short)result;
	}
	
	/**
	 * Compares the distance between centres with half the summed sizes on each axis, so edges that
	 * only touch count. Boxes at x 0 and 10, both width 10, have centres 10 apart, which is not
	 * more than 10.
	 */
	public static final boolean intersects(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) {
		return (Math.abs((x1 + (w1 >> 1)) - (x0 + (w0 >> 1))) <= (w0 + w1 >> 1)) &&
			(Math.abs((y1 + (h1 >> 1)) - (y0 + (h0 >> 1))) <= (h0 + h1 >> 1));
	}
	
	/**
	 * Stops when the array is full or the stream ends, and returns the bytes read, which is less
	 * than b.length only at end of stream.
	 */
	public static final int readFully(byte[] b, InputStream is) throws IOException {
		int offset = 0;
		
		int len;
		
		do {
			len = is.read(b, offset, b.length - offset);
			if(len > 0) offset += len;
		} while(len > -1 && offset < b.length);
		
		return offset;
	}
	
	/**
	 * Bit 0 is the most significant bit of a byte (128) and bit 7 the least (1); any other input
	 * gives 0.
	 */
	public static final int bitMask(int i) {
		switch(i) {
			case 0:
				return 128;
				
			case 1:
				return 64;
				
			case 2:
				return 32;
				
			case 3:
				return 16;
				
			case 4:
				return 8;
				
			case 5:
				return 4;
				
			case 6:
				return 2;
				
			case 7:
				return 1;
		}
		
		return 0;
	}
	
	public static final int indexOf(int[] a, int value) { 
		for(int i = 0; i < a.length; i++) {
			if(a[i] == value) return i;
		}
		
		return -1;
	}
	
	public static final boolean contains(int[] a, int value) {
		if(indexOf(a, value) > -1) return true;
		
		return false;
	}
	
	/**
	 * Finds the first slot holding newValue, writes value there, and returns that index or -1.
	 */
	public static final int replace(int[] a, int value, int newValue) {
		int index = indexOf(a, newValue);
		if(index > -1) a[index] = value;
		
		return index;
	}
	
	/**
	 * value acts as the end marker. Elements after index shift left by one up to the first marker,
	 * and the freed slot is filled with the marker. Example: {4,7,9,0,0} with index 1 and value 0
	 * becomes {4,9,0,0,0}. At the last index the slot is simply overwritten.
	 */
	public static final void removeValue(int[] a, int index, int value) {
		if(index < a.length - 1) {
			int idx1 = indexOf(a, value);
			if(idx1 < 0) idx1 = a.length;
			
			int n = idx1 - (index + 1);
			System.arraycopy(a, index + 1, a, index, n);
			n += index;
			
			idx1 = indexOf(a, value);
			if(idx1 < 0) idx1 = a.length;
			fill(a, value, n, idx1);
		} else a[index] = value;
	}
	
	/**
	 * Fills the half-open range from startIndex up to but not including endIndex.
	 */
	private static void fill(int[] a, int value, int startIndex, int endIndex) {
		for(int i = startIndex; i < endIndex; i++) a[i] = value;
	}
	
	public static final void fillAll(int[] a, int value) {
		fill(a, value, 0, a.length);
	}
	
	/**
	 * Moves one integer step per slice of totalTime. From 0 to 100 over 400, an elapsed 100 gives
	 * 100 * 100 / 400 = 25. Times before startTime give startValue, and any time past the end
	 * gives endValue.
	 */
	public static final int interpolate(long time, long startTime, int startValue, int endValue, int totalTime) {
		int value = startValue;
		
		int dTime = (int)(time - startTime);
		if(dTime < 0) return startValue;
		
		int index = dTime * Math.abs(endValue - startValue) / totalTime;
		if(index > 0) {
			if(index >= Math.abs(endValue - startValue)) value = endValue;
			else {
				int moveDir = 1;
				if(endValue < startValue) moveDir = -1;
				
				value = startValue + moveDir * index;
			}
		}
		
		return value;
	}
}
