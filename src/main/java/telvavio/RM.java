/*
 * Keeps the game's shared static data and helpers. It reads the packed resource file into parallel
 * arrays of types, sizes and objects. It loads localised strings and fills placeholder texts,
 * caches record-store bytes with loaded and dirty bit masks, and does rectangle arithmetic on
 * int[4] arrays. load() must run before any resource getter, setLocale before t() gives text, and
 * initRMS before any store call. Resources flagged 0x80 are read lazily by get(), and store
 * contents stay in memory until saveStore or flushRMS writes the dirty, loaded ones back.
 */
package telvavio;

import com.ixtatec.FourWheelX2D.FourWheelX2D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every member is static, so one copy of the resources, strings and store caches is shared by the
 * whole application.
 */
public final class RM
{
	/** The widths of all the resources. Used by images and arrays*/
	private static int[] resWidths;

	/** The heights of all the resources. Used by images and arrays*/
	private static int[] resHeights;

	/** The resource types.*/
	private static byte[] resTypes;

	/** The resources.*/
	private static Object[] resources; // may be byte[], int[], short[], Object[] or Image
	/**
	 * Array capacity set by load() to numResources plus 16; load() itself fills only indices below
	 * numResources.
	 */
	private static int maxResources;
	/**
	 * Count read from the first short of res.bin; load() fills slots 0 to numResources-1 in file
	 * order.
	 */
	private static int numResources;
	/**
	 * Index of the next resource load() reads, reported as progress; it stops short of
	 * numResources if reading fails.
	 */
	private static int currentLoading;

	/** The locales supported.*/
	private static String[] locales = {"EN", "FR", "IT", "DE", "ES"};

	/** The current locale.*/
	public static String language;

	/**
	 * Position of the matched language entry in the language file header; a one-language file
	 * always sets it to 0.
	 */
	public static int languageIndex;
	/** The application strings.*/
	private static String[] strings;

	/** The application variable strings.*/
	private static String[] varStrings;

	/** The application dynamic variable strings.*/
	private static String[] dynamicStrings;
	/**
	 * Next free slot in dynamicStrings, reset to 0 by flushDynamicStrings.
	 */
	private static int nextDynamicString;

	/** The application fitted strings.*/
	private static String[] fittedStrings;

	/**
	 * 0 on success, 1 not found, 2 store full, 3 other failure; set by the record store helpers
	 * and cleared by getRMSError.
	 */
	private static int lastRMSError;

	/** The record store names used.*/
	private static String[] storeNames;

	/** The record stores.*/
	private static byte[][] stores;

	/**
	 * Bit i of each mask stands for store i, and isDirty needs both bits set for a store to be
	 * written.
	 */
	private static int rmsLoaded, rmsDirty; // bit flags of the loaded and dirty stores respectively

	/** Used internally.*/
	private static final int[] tmpRect = new int[4];

	private static int minMemory = Integer.MAX_VALUE;

	public static int getNumResources()
	{
		return numResources;
	}
	public static int getCurrentLoading()
	{
		return currentLoading;
	}

	/**
	 * Negative ids other than -1 are masked to their low byte, so a byte id kept as a signed
	 * value, e.g. (byte)200 = -56, maps back to index 200.
	 */
	public static final String t(int i)
	{
		if (strings == null) // don't call methods while initializing
			return null;
		if (i == -1)
			return null;

		return strings[(i < 0 ? i & 0xff : i)];
	}

	/**
	 * Reads a string made by createDynamicString; -1, the id given for null or empty input, yields
	 * null.
	 */
	public static final String dt(int i)
	{
		if (i == -1)
			return null;

		return dynamicStrings[i];
	}

	/**
	 * Uses the same low-byte masking as t().
	 */
	public static final boolean isVarText(int i)
	{
		if (i == -1)
			return false;

		// the first 35 strings are variable texts
		return (i < 0 ? i & 0xff : i) < 35;
	}

	public static final int getNumStrings()
	{
		return strings.length;
	}

	/**
	 * Variable texts return their template from varStrings, which keeps its %n placeholders after
	 * prepareVarText overwrites strings[i].
	 */
	public static final String getRawString(int i)
	{
		if (i < 0) i &= 0xFF;
		return (i < 35) ? varStrings[i] : strings[i];
	}

	/**
	 * Cuts s with "..." when it is wider than maxWidth. The loop finds the first prefix whose
	 * width reaches the limit, then keeps one character less. Example: limit 40 with 6-pixel
	 * characters stops at chars 7 (width 42), so the first 6 characters are kept before the dots.
	 */
	public static final void fitString(String s, int i, int maxWidth, Font font)
	{
		// Created lazily with 24 slots, so i must be below 24.
		if (fittedStrings == null)
			fittedStrings = new String[24];

		if (getStringWidth(s, font) <= maxWidth)
		{
			fittedStrings[i] = s;
		}
		else
		{
			// Width left for text after reserving room for three dots.
			int limit	= maxWidth - getCharWidth('.', font) * 3;
			int chars	= 0;
			int length = s.length();
			for (; chars < length; chars++)
			{
				if (getSubstringWidth(s, 0, chars, font) >= limit)
					break;
			}
			fittedStrings[i] = new StringBuffer().append(s.substring(0, chars > 0 ? chars-1 : 0)).append("...").toString();
		}
	}

	public static final String getFittedString(int i)
	{
		return fittedStrings[i];
	}

	/**
	 * Replaces the %1..%9 placeholders in sb with the given strings.
	 * @param sb
	 * @param ss
	 * @return the number of replaced placeholders
	 */
	public static final int formatString(StringBuffer sb, String[] ss)
	{
		// Replacement stops once n reaches ss.length, and scanning stops one char before the end
		// because each match also reads the next char.
		int i, j, n = 0;
		int u = ss.length;
		for (i = 0; i < sb.length() - 1 && n < u; i++)
		{
			if (sb.charAt(i) == '%' && Character.isDigit(sb.charAt(i + 1)))
			{
				// Digit d selects ss[d-1]; e.g. "%2" in "Lap %2" takes ss[1].
				j = (sb.charAt(i + 1) - '0') - 1;

				// Two deletions at the same index remove the '%' and then the digit, so a null
				// entry leaves the placeholder simply removed.
				sb.deleteCharAt(i);
				sb.deleteCharAt(i);

				if (ss[j] != null)
					sb.insert(i, ss[j]);

				// Counts every placeholder removed, null entries included.
				n++;
			}
		}
		return n;
	}

	public static final void prepareVarText(int i, String s)
	{
		prepareVarText(i, new String[]{s});
	}

	public static final void prepareVarText(int i, String a, String b)
	{
		prepareVarText(i, new String[]{a, b});
	}

	public static final void prepareVarText(int i, int a, int b)
	{
		// Fills the two placeholders with other localised strings by their ids.
		prepareVarText(i, new String[]{RM.t(a), RM.t(b)});
	}

	public static final void prepareVarText(int i, String[] ss)
	{
		// Formats from the untouched template each time, so repeated calls never see already
		// filled text; the result goes to strings[i] where t(i) finds it.
		StringBuffer sb = new StringBuffer(varStrings[i]);
		formatString(sb, ss);
		setString(i, sb.toString());
	}

	public static final int getTextWidth(int i, Font font)
	{
		return getStringWidth(t(i), font);
	}

	public static final int getStringWidth(String s, Font font)
	{
		return font.stringWidth(s);
	}

	public static final int getCharWidth(char c, Font font)
	{
		return font.charWidth(c);
	}

	public static final int getSubstringWidth(String s, int pos, int len, Font font)
	{
		return font.substringWidth(s, pos, len);
	}

	public static final int getFontHeight(Font f)
	{
		return f.getHeight();
	}

	public static final void setString(int i, String s)
	{
		strings[i] = s;
	}

	public static final void flushDynamicStrings(int i)
	{
		// Sizes the pool for up to i strings; zero or less drops the array, so a positive size
		// must be set before createDynamicString gets non-empty text.
		nextDynamicString = 0;
		dynamicStrings = ( i > 0 ? new String[i] : null);
	}

	public static final int createDynamicString(String s)
	{
		if ((s == null) || (s.length() == 0))
			return -1;

		// Ids are handed out in order from 0, limited by the array length set in
		// flushDynamicStrings.
		dynamicStrings[nextDynamicString] = s;
		return nextDynamicString++;
	}

	public static void setLocale(int i)
	{
		setLocale(locales[i]);
	}

	public static void setLocale(String locale)
	{
		// Re-selecting the current locale reads nothing.
		if ((language != null) && (language.equals(locale)))
			return;

		// Cleared first, so t() returns null while the file is read.
		strings = null;
		varStrings = null;

		DataInputStream dis = RM.getNamedResource("/res/text.lng");
		try
		{
			// Header: a short and a byte are skipped, then the language count and the number of
			// strings per language.
			dis.readShort();
			dis.readByte();
			int languages = dis.readUnsignedByte();
			int strings = dis.readShort();
	
			boolean found = false;
			int size = 0;
	
			for (int i = 0; i < languages; ++i)
			{
				dis.readByte();
				dis.readByte();
	
				// A single-language file matches any locale. The matched entry's short is later
				// used as the byte offset from the end of the header to that language's UTF
				// strings.
				if (locale.equals(RM.locales[i]) || languages == 1)
				{
					languageIndex = i;
					found = true;
					size = dis.readShort() & 0xFFFF;
				}
				else
				{
					// Other entries skip their two-byte offset with two single reads.
					dis.read();
					dis.read(); // short
				}
			}
	
			if (found)
			{
				if (RM.strings == null)
					RM.strings = new String[strings];
				RM.language = locale;
				dis.skipBytes(size);
				for (int i = 0; i < strings; i++)
					RM.strings[i] = dis.readUTF();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeStream(dis);
		}

		// The first 35 strings are the variable texts; copies are kept as templates for
		// prepareVarText.
		if (varStrings == null)
			varStrings = new String[35];
		System.arraycopy(RM.strings, 0, varStrings, 0, 35);
	}

	/**
	 * @param time
	 * @return  minutes, seconds and hundredths, formatted by the timer text
	 */
	public static final String timeToString(int time)
	{
		// Each part is padded to two digits, e.g. 5 becomes "05" and 12 stays "12", then placed
		// into string 23's placeholders.
		int mins	= GCanvas.getMinute(time);
		int secs	= GCanvas.getSecond(time);
		int hundredths	= GCanvas.getHundredths(time);
		
		String sm	= (mins < 10 ? new StringBuffer().append('0').append(String.valueOf(mins)).toString() : String.valueOf(mins));
		String ss	= (secs < 10 ? new StringBuffer().append('0').append(String.valueOf(secs)).toString() : String.valueOf(secs));
		String st	= (hundredths < 10 ? new StringBuffer().append('0').append(String.valueOf(hundredths)).toString() : String.valueOf(hundredths));
	
		RM.prepareVarText(23, new String[]{sm, ss, st});
		return RM.t(23);
	}

	public static final Image getImage(int i)
	{
		// Bit 0x40 in the stored type asks for the image to be built from the slot's bytes by
		// createImage(int) before the slot is returned.
		if ((resTypes[i] & 0x40) != 0) // image not created yet
			createImage(i);

		return (Image)get(i);
	}

	private static final Image createImage(byte[] b, int i)
	{
		return Image.createImage(b, 0, b.length);
	}

	private static final void createImage(int i)
	{
		// Replaces the slot's bytes with the decoded Image and records its size.
		byte[] b = getBytes(i);
		Image img = createImage(b, i);
		resources[i] = img;

		resWidths[i] = img.getWidth();
		resHeights[i] = img.getHeight();
	}

	public static final Image createImage(int w, int h)
	{
		return Image.createImage(w, h);
	}

	public static final int getType(int i)
	{
		// The low six bits are the resource kind; bits 0x40 and 0x80 are flags used by getImage,
		// getWidth, getHeight and get.
		return resTypes[i] & 0x3f;
	}

	public static final byte[] getBytes(int i)
	{
		return (byte[])get(i);
	}

	public static final byte[] getUBytes(int i)
	{
		return (byte[])get(i);
	}

	public static final short[] getShorts(int i)
	{
		return (short[])get(i);
	}

	public static final int[] getInts(int i)
	{
		return (int[])get(i);
	}

	public static final int[] getPaletteInt(int i)
	{
		// Types 5 and 6 keep a two-element array in the slot, palette first and pixel bytes
		// second; an int[] palette comes only from type 5.
		return (int[])((Object[])get(i))[0];
	}

	public static final byte[] getPixels(int i)
	{
		return (byte[])((Object[])get(i))[1];
	}

	public static final boolean isLoaded(int i)
	{
		return resources[i] != null;
	}

	private static final Object get(int i)
	{
		// A null slot flagged 0x80 is read from /res/r<i>.bin, so this call can do file I/O and
		// still returns null if that read fails.
		Object o = resources[i];
		if (o == null && (resTypes[i] & 0x80) != 0) // loaded on demand from its own file
		{
			load("/res/r" + i + ".bin", i);
			o = resources[i];
		}
		return o;
	}

	public static final void forget(int i)
	{
		// Only the object is dropped; resTypes keeps the type, so get() can reload on-demand
		// resources and load() will not overwrite it.
		resources[i] = null;
		System.gc();
	}

	public static final int getWidth(int i)
	{
		if ((resTypes[i] & 0x40) != 0)
			createImage(i);
		return resWidths[i];
	}

	public static final int getHeight(int i)
	{
		if ((resTypes[i] & 0x40) != 0)
			createImage(i);
		return resHeights[i];
	}

	public static final int getLength(int i)
	{
		// Element count of an array resource, e.g. an 8 by 3 table gives 24.
		return resWidths[i] * resHeights[i];
	}

	protected static final void load()
	{
		// Reads a short count, then for each resource a type byte and its data, reporting progress
		// to Menu. Any exception or out-of-memory error ends the loop quietly, leaving later slots
		// empty, while onLoadingDone still runs.
		DataInputStream dis = getNamedResource("/res/res.bin");
		try
		{
			numResources 	= dis.readShort();
			maxResources  = numResources + 16; // reserved slots for runtime resources

			resTypes 		= new byte[maxResources];
			resWidths 		= new int[maxResources];
			resHeights 		= new int[maxResources];
			resources 		= new Object[maxResources]; // may be byte[], int[], short[], Object[] or Image

			Menu.onLoadingStart(numResources);
			currentLoading = 0;
			while (currentLoading < numResources)
			{
				byte type = dis.readByte();
				load(dis, currentLoading, type);
				currentLoading++;
				Menu.onLoadingStep(currentLoading);
			}
		}
		catch (OutOfMemoryError oome)
		{
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeStream(dis);
		}
		System.gc();
		Menu.onLoadingDone();
	}

	private static final void load(String fileName, int i)
	{
		// The file holds the type byte first, then the body; errors leave the slot unchanged.
		DataInputStream dis = getNamedResource(fileName);
		try
		{
			load(dis, i, dis.readByte());
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeStream(dis);
		}
	}

	private static final void load(DataInputStream dis, int i, byte type) throws IOException
	{
		// Types with bit 0x80 read no body here and record only the type with zero width and
		// height, leaving the data for get().
		int width = 0;
		int height = 0;

		Object o = null;

		if ((type & 0x80) == 0)
		{
			if (type == 1) // image
			{
				// Encoded image: an unsigned length, then that many bytes, decoded at once.
				byte[] b = new byte[dis.readUnsignedShort()];
				getBytes(dis, b);
				Image img = createImage(b, i);
				o = null;
				width = img.getWidth();
				height = img.getHeight();
				resources[i] = img;
			}

			if (type == 2 || type == 9) // bytes or unsigned bytes
			{
				// Array bodies store width and height, then width*height elements; e.g. 8 by 3
				// gives 24 bytes.
				width = dis.readUnsignedShort();
				height = dis.readUnsignedShort();

				byte[] b = new byte[width*height];

				getBytes(dis, b);
				resources[i] = b;
			}

			if (type == 3) // shorts
			{
				width = dis.readUnsignedShort();
				height = dis.readUnsignedShort();

				short[] s = new short[width*height];

				getShorts(dis, s);
				resources[i] = s;
			}

			if (type == 4) // ints
			{
				width = dis.readUnsignedShort();
				height = dis.readUnsignedShort();

				int[] ints = new int[width*height];

				getInts(dis, ints);
				resources[i] = ints;
			}

			if (type == 5 || type == 6) // indexed image with int or short palette
			{
				o = new Object[2]; // palette, bytePixels
				// One unsigned byte where 0 means 256, so sizes 1 to 256 fit.
				int paletteSize = dis.readByte() & 0xFF;
				if (paletteSize == 0)
					paletteSize = 256;

				if (type == 5)
				{
					int[] paletteInt = new int[paletteSize];

					getInts(dis, paletteInt);
					 ((Object[])o)[0] = paletteInt;
				}
				else if (type == 6)
				{
					short[] paletteShort = new short[paletteSize];

					getShorts(dis, paletteShort);
					((Object[])o)[0] = paletteShort;
				}

				// Here width and height are read as signed shorts, unlike the unsigned ones of the
				// plain arrays.
				width = dis.readShort();
				height = dis.readShort();

				byte[] pixels = new byte[width * height];

				getBytes(dis, pixels); 
				((Object[])o)[1] = pixels;
				resources[i] = o;
			}

			if (type == 7) // menu data
			{
				// Type 7 keeps nothing in resources; it hands softkey, icon and menu tables
				// straight to GCanvas and Menu, and its size stays 0.
				int count = dis.readUnsignedByte();
				byte[][] softkeys = new byte[count][4];
				for (int j = 0; j < count; j++)
					getBytes(dis, softkeys[j]);
				GCanvas.softkeys = softkeys;

				byte[] iconBases = new byte[dis.readUnsignedByte()];
				getBytes(dis, iconBases);
				Menu.iconBases = iconBases;

				count = dis.readUnsignedByte();
				byte[][] icons = new byte[count][2];
				for (int j = 0; j < count; j++)
					getBytes(dis, icons[j]);
				Menu.icons = icons;

				count = dis.readByte();
				byte[][] menus = new byte[count][5];
				for (int j = 0; j < count; j++)
					getBytes(dis, menus[j]);
				Menu.menus = menus;

				// The menu count read above also sizes menuItems, one item list per menu.
				byte[][][] menuItems = new byte[count][][];
				for (int j = 0; j < count; j++)
				{
					int itemCount = dis.readByte();
					menuItems[j] = new byte[itemCount][6];
					for (int k = 0; k < itemCount; k++)
						getBytes(dis, menuItems[j][k]);
				}
				Menu.menuItems = menuItems;
			}
		}

		if (resTypes[i] == 0) // don't overwrite when forgetting
			resTypes[i] = type;

		resWidths[i] = width;
		resHeights[i] = height;
	}

	public static final int getShortFromBytes(byte[] b, int position)
	{
		// Big-endian signed 16-bit value: the high byte keeps its sign and the low byte is masked,
		// e.g. bytes 0xFF, 0x10 give -240.
		return (b[position] << 8 | b[position+1] & 0xFF);
	}

	public static final int getBytes(DataInputStream dis, byte[] b) throws IOException
	{
		return getBytes(dis, b, 0, b.length);
	}

	public static final int getBytes(DataInputStream dis, byte[] b, int start, int end) throws IOException
	{
		 // Repeats read until [start, end) is full or the stream ends, and returns the index
		 // reached, which equals end on success.
		 int read = 0;
		do read = dis.read(b, start, end-start);
		while (read != -1 && ((start += read) < end));
		return start;
	}

	public static final void getInts(DataInputStream dis, int[] ints) throws IOException
	{
		int length = ints.length;
		for (int j = 0; j < length; ++j)
			ints[j] = dis.readInt();
	}

	public static final void getShorts(DataInputStream dis, short[] shorts) throws IOException
	{
		int length = shorts.length;
		for (int j = 0; j < length; ++j)
			shorts[j] = dis.readShort();
	}
	  /**
	   * Used to open a stream to get all the resources images.
	   *
	   * @param pkgResourceName The full name of the resource.
	   * @return The DataInputStream associated to the resource.
	   *
	   **/
	public static final DataInputStream getNamedResource(String pkgResourceName)
	{
		// A missing path gives a null stream, so the first read throws and the callers' catch
		// blocks end the load.
		InputStream is = FourWheelX2D.instance.getClass().getResourceAsStream(pkgResourceName);
		return new DataInputStream(is);
	}

	public static final int getValue(int res, int x, int y)
	{
		// Element index is x*width + y for array types 2, 3, 4 and 9; other types yield 0.
		switch (getType(res))
		{
			case 2:
				return getBytes(res)[x*RM.getWidth(res) + y];
			case 4:
				return getInts(res)[x*RM.getWidth(res) + y];
			case 9:
				// Type 9 reads as 0..255, e.g. a stored -1 gives 255.
				return getUBytes(res)[x*RM.getWidth(res) + y] & 0xFF;
			case 3:
				return getShorts(res)[x*RM.getWidth(res) + y];
		}

		return 0;
	}

	public static final int getValue(int res, int i)
	{
		switch (getType(res))
		{
			case 2:
				return getBytes(res)[i];
			case 4:
				return getInts(res)[i];
			case 9:
				return getUBytes(res)[i] & 0xFF;
			case 3:
				return getShorts(res)[i];
		}

		return 0;
	}

	public static final void setValue(int res, int i, int v)
	{
		// Needs an int[] resource, type 4.
		getInts(res)[i] = v;
	}

	public static final void setValue(int res, int x, int y, int v)
	{
		getInts(res)[x*RM.getWidth(res) + y] = v;
	}

	public static final void setValue(int res, int i, short s)
	{
		getShorts(res)[i] = s;
	}

	public static final void setValue(int res, int x, int y, short s)
	{
		getShorts(res)[x*RM.getWidth(res) + y] = s;
	}

	public static final void setValue(int res, int i, byte b)
	{
		// Types 2 and 9 share byte[] storage; only reads treat type 9 as unsigned.
		if(getType(res) == 9)
			getUBytes(res)[i] = b;
		else
			getBytes(res)[i] = b;
	}

	public static final void setValue(int res, int x, int y, byte b)
	{
		if(getType(res) == 9)
			getUBytes(res)[x*RM.getWidth(res) + y] = b;
		else
			getBytes(res)[x*RM.getWidth(res) + y] = b;
	}

	public static final DataInputStream getDataInput(byte[] someBytes)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(someBytes);
		return new DataInputStream(bais);
	}

	public static final void closeStream(InputStream is)
	{
		try
		{
			is.close();
		}
		catch (Exception e)
		{
		}
	}

	public static final void closeStream(OutputStream os)
	{
		try
		{
			os.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Initializes the RMS with the store names
	 * @param names
	 */
	public static final void initRMS(String[] names)
	{
		storeNames = names;
		stores = new byte[RM.storeNames.length][];
	}

	/**
	 * Marks a rms record store as dirty, in case
	 * you use getRMS() to access a record store
	 * @param i
	 */
	public static final void setStoreDirty(int i)
	{
		rmsDirty |= (1 << i);
	}

	public static final int getRMSError()
	{
		// Read-and-clear: later calls return 0 until another store operation fails.
		int rmsError = lastRMSError;
		lastRMSError = 0;

		return rmsError;
	}

	public static final byte[] getRMS(int i, boolean dirty)
	{
		// Loads store i only once; a failed read leaves the loaded bit clear so the next call
		// tries again, and the returned array may be null. dirty marks it for saveStore or
		// flushRMS.
		int mask = (1 << i);
		if ((rmsLoaded & mask) == 0)
		{
			RM.stores[i] = getRMSBytes(RM.storeNames[i]);
			if (RM.lastRMSError == 0) // only flag as loaded if succeeded
				rmsLoaded |= mask;
		}

		if (dirty)
			setStoreDirty(i);

		return stores[i];
	}
	
	public static final int[] getRMSInts(int i)
	{
		int[] ints = null;
		
		byte[] rmsInts = getRMS(i, false);
		
		if (lastRMSError == 0)
		{			
	    	DataInputStream dis = RM.getDataInput(rmsInts);
	    	// Four bytes per big-endian int, so a 10-byte record gives 2 ints and the last 2 bytes
	    	// are dropped.
	    	ints = new int[rmsInts.length >> 2];
	    	try
	    	{
				RM.getInts(dis, ints);
			}
			catch (Exception e)
			{
			}
			finally
			{
				RM.closeStream(dis);
			}
	    	
	    	// The cached bytes are released while the loaded bit stays set, so a later getRMS(i)
	    	// returns null instead of rereading.
	    	RM.stores[i] = null;
		}
		
		return ints;
	}

	public static final void setRMS(int i, byte[] b)
	{
		int mask = (1 << i);

		// Dirty only when null-ness, length or any byte differs, so storing identical data causes
		// no write.
		int dirty = 0;
		if (stores[i] == null && b != null)
			dirty = 1;
		if (stores[i] != null && b == null)
			dirty = 1;
		if (stores[i] != null && b != null && stores[i].length != b.length)
			dirty = 1;
		if (dirty == 0 && (stores[i] != null) && (b != null) && stores[i].length == b.length)
		{
			for (int k = 0, length = b.length; k < length; ++k)
			{
				if (stores[i][k] != b[k])
				{
					dirty = 1;
					break;
				}
			}
		}

		stores[i] = b;

		if (dirty != 0)
			rmsDirty |= mask;
		// Marked loaded even for null, so getRMS will not reread over this value.
		rmsLoaded |= mask;
	}
	
	public static final void setRMS(int i, int[] ints)
	{
		setRMS(i, intsToBytes(ints));
	}
	
	public static final byte[] intsToBytes(int[] ints)
	{
		int length = ints.length;
    	// Big-endian, four bytes per int, e.g. {1} becomes 0,0,0,1.
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(length << 2);
    	DataOutputStream dos = new DataOutputStream(baos);
    	try
    	{
	    	for (int k = 0; k < length; ++k)
	    		dos.writeInt(ints[k]);
		}
		catch (Exception e)
		{
		}
		finally
		{
			RM.closeStream(dos);
		}
		return baos.toByteArray();
	}

	public static final void saveStore(int i)
	{
		// The dirty bit is cleared only after a successful write, so a failed save is retried by
		// the next call.
		if (RM.isDirty(i))
		{
			writeRMSBytes(RM.storeNames[i], RM.stores[i]);
			if (lastRMSError == 0)
				rmsDirty &= ~(1 << i);
		}
	}

	public static final boolean isDirty(int i)
	{
		return ((rmsDirty & rmsLoaded) & (1 << i)) != 0;
	}

	/**
	 * Write an array of bytes to a record store.
	 * Saves the first record only. <p>
	 *
	 * @param id the key of the database
	 * @param b the record data
	 */
	private static final void writeRMSBytes(String id, byte[] b)
	{
		lastRMSError = 0;

		// A null store writes nothing and reports success.
		if (b == null)
			return;

		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore(id, true);
			if (rs.getNumRecords() == 0) // there are no records
			{
				rs.addRecord(b, 0, b.length);
			}
			else // there is already one or more records, and we only want one, so lets use the first one.
			{
				RecordEnumeration renum = rs.enumerateRecords(null, null, false);
				int rid = renum.nextRecordId();
				renum.destroy();
				rs.setRecord(rid, b, 0, b.length);
			}
		}
		catch (RecordStoreFullException rse)
		{
			lastRMSError = 2; // store full
		}
		catch (Exception e)
		{
			lastRMSError = 3; // generic error
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Returns an array of bytes corresponding to the first
	 * record contained in the record store.<p>
	 * If the record store does not exists the return value is null.<p>
	 *
	 * @param id
	 * @return
	 */
	private static final byte[] getRMSBytes(String id)
	{
		lastRMSError = 0;

		byte[] b = null;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(id, false);
			// An existing store with no records counts as not found.
			if (rs.getNumRecords() == 0)
			{
				b = null;
				lastRMSError = 1; // not found
			}
			else
				b = rs.getRecord(1);
		}
		catch (RecordStoreNotFoundException rsnfe)
		{
			lastRMSError = 1; // not found
		}
		catch (RecordStoreFullException rse)
		{
			lastRMSError = 2; // store full
		}
		catch (Exception e)
		{
			lastRMSError = 3; // generic error
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		return b;
	}

	private static final void deleteStore(String id)
	{
		try
		{
		 RecordStore.deleteRecordStore(id);
		}
		catch (Exception e)
		{
		}
	}

	public static final void flushRMS()
	{
		// Clean or unloaded stores are skipped inside saveStore.
		for (int i = 0, length = RM.storeNames.length; i < length; ++i)
			RM.saveStore(i);
	}

	public static final void deleteRecordStore(int i)
	{
		// Deletes the store and clears its cache and both bits, so the next getRMS reads again and
		// reports not found.
		deleteStore(RM.storeNames[i]);
		RM.stores[i] = null;
		int mask = (1 << i);
		RM.rmsDirty &= ~mask;
		RM.rmsLoaded &= ~mask;
	}

	public static final void deleteAllRecordStores()
	{
		for (int i = 0, length = storeNames.length; i < length; ++i)
			deleteRecordStore(i);
	}

	/**
	 * Rects are stored as left, top, right, bottom.
	 * @param rect
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public static final void setRect(int[] rect, int x, int y, int w, int h)
	{
		// E.g. x 10, y 20, w 5, h 5 gives left 10, top 20, right 15, bottom 25.
		rect[0]	= x;
		rect[2]	= x + w;
		rect[1]	= y;
		rect[3]	= y + h;
	}

	public static final void setRect(int[] rect, int[] source)
	{
		System.arraycopy(source, 0, rect, 0, 4);
	}

	public static final void setRectEmpty(int[] rect)
	{
		// Inverted extremes let expandRect grow the rect from its first input, e.g. expanding by
		// point (3,4) gives 3,4,3,4.
		rect[1] = Integer.MAX_VALUE;
		rect[0] = Integer.MAX_VALUE;
		rect[3] = Integer.MIN_VALUE;
		rect[2] = Integer.MIN_VALUE;
	}

	public static final void shiftRight(int[] ints, int i)
	{
		// Arithmetic shift divides by 2^i rounding toward negative infinity, e.g. -5 >> 1 is -3.
		for (int k = 0, length = ints.length; k < length; ++k)
			ints[k] >>= i;
	}

	public static final void inflateRect(int[] rect, int i)
	{
		inflateRect(rect, i, i, i, i);
	}

	public static final void inflateRect(int[] rect, int left, int top, int right, int bottom)
	{
		// Positive amounts move each edge outward.
		rect[0] -= left;
		rect[1] -= top;
		rect[2] += right;
		rect[3] += bottom;
	}

	/**
	 * Intersects two rects
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public static final void intersectRect(int[] rect, int x, int y, int w, int h)
	{
		// Goes through the shared tmpRect, so concurrent calls would overwrite each other's
		// bounds.
		setRect(tmpRect, x, y, w, h);
		intersectRect(rect, tmpRect);
	}

	public static final boolean rectContains(int[] rect, int x, int y)
	{
		// All four edges are inclusive, so points on right or bottom count as inside.
		if (x < rect[0])
			return false;
		if (x > rect[2])
			return false;
		if (y < rect[1])
			return false;
		if (y > rect[3])
			return false;
		return true;
	}

	/**
	 * Intersects two rects
	 * @param rect1
	 * @param rect2
	 */
	public static final void intersectRect(int[] rect1, int[] rect2)
	{
		// Clips rect1 in place; rects that do not overlap end with right below left or bottom
		// above top, which isRectEmpty reports as empty.
		if (rect1[0] < rect2[0])
			rect1[0] = rect2[0];
		if (rect1[1] < rect2[1])
			rect1[1] = rect2[1];
		if (rect1[2] > rect2[2])
			rect1[2] = rect2[2];
		if (rect1[3] > rect2[3])
			rect1[3] = rect2[3];
	}

	/**
	 * Checks to see if two rects intersect
	 * @param rect1
	 * @param rect2
	 * @return
	 */
	public static final boolean intersects(int[] rect1, int[] rect2)
	{
		// Comparisons are strict, so rects that only touch at an edge count as intersecting.
		if (rect1[2] < rect2[0])
			return false;
		if (rect1[3] < rect2[1])
			return false;
		if (rect1[0] > rect2[2])
			return false;
		if (rect1[1] > rect2[3])
			return false;
		return true;
	}

	/**
	 * Checks to see if two rects intersect
	 * @param rect1
	 * @param x1
	 * @param y1
	 * @param w
	 * @param h
	 * @return
	 */
	public static final boolean intersects(int[] rect1, int x1, int y1, int w, int h)
	{
		if (rect1[2] < x1)
			return false;
		if (rect1[3] < y1)
			return false;
		if (rect1[0] > x1 + w)
			return false;
		if (rect1[1] > y1 + h)
			return false;
		return true;
	}

	public static final void expandRect(int[] rect1, int[] rect2)
	{
		// Grows rect1 in place to the bounding box of both rects.
		if (rect1[0] > rect2[0])
			rect1[0] = rect2[0];
		if (rect1[1] > rect2[1])
			rect1[1] = rect2[1];
		if (rect1[2] < rect2[2])
			rect1[2] = rect2[2];
		if (rect1[3] < rect2[3])
			rect1[3] = rect2[3];
	}

	public static final void expandRect(int[] rect1, int x, int y)
	{
		if (rect1[0] > x)
			rect1[0] = x;
		if (rect1[1] > y)
			rect1[1] = y;
		if (rect1[2] < x)
			rect1[2] = x;
		if (rect1[3] < y)
			rect1[3] = y;
	}

	/**
	 * Checks to see if an int[4] is empty
	 * @param rect
	 * @return
	 */
	public static final boolean isRectEmpty(int[] rect)
	{
		// Zero width or height counts as empty, as does any rect set by setRectEmpty.
		return rect[2] <= rect[0] || rect[3] <= rect[1];
	}
}
