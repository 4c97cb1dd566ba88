/*
 * Builds a fixed-length numeric vector from a browser's recorded properties: the Accept and
 * Accept-Language headers, detected fonts, storage and feature flags, a Math.tan result, Tor
 * status, Tor Browser version and touch support. Each property owns one slot or a block of slots.
 * The start offsets are chained static fields. Offsets after the fonts block depend on the fonts
 * map and are set only by initialise, which the no-argument constructor runs on first use. Both
 * data constructors start from an all-zero array via this() and then call setters that write
 * weighted values, leaving zero for any null or missing input.
 */
package elvoVel;

import acceptHeaders.AcceptHeaders;
import acceptHeaders.Languages;
import acceptHeaders.MediaTypes;

import fonts.FontsHashMapUnweighted;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class BrowserOsGuessFingerprintNumericRepresentation 
{
	/**
	 * The layout begins with one slot per known media type, then one per known language, then a
	 * single slot at LANGUAGE_FLASH_INDEX, then the fonts block.
	 */
	public static final int ACCEPT_MEDIA_TYPE_INDEX = 0;
	public static final int ACCEPT_LANGUAGE_HEADERS_INDEX = ACCEPT_MEDIA_TYPE_INDEX + MediaTypes.getNumMediaTypes();
	public static final int LANGUAGE_FLASH_INDEX = ACCEPT_LANGUAGE_HEADERS_INDEX + Languages.getNumLanguages();
	public static FontsHashMapUnweighted fontsHashMap = null;
	public static final String DEFAULT_FONTS_FILE = "fontsIndices.fontsJS_CSS";
	public static final int FONTS_JS_CSS_INDEX = LANGUAGE_FLASH_INDEX + 1;
	/**
	 * These offsets stay zero until initialise runs, because the size of the fonts block is known
	 * only after the fonts file is read.
	 */
	public static int SUPER_COOKIE_LOCALSTORAGE_INDEX;
	public static int SUPER_COOKIE_SESSIONSTORAGE_INDEX;
	public static int SUPER_COOKIE_USERDATA_INDEX;
	public static int HSTS_ENABLED_INDEX;
	public static int INDEXEDDB_ENABLED_INDEX;
	/**
	 * Maps each listed Math.tan result string to an offset from 1 to 11 within the Math.tan block;
	 * offset 0 is kept for any value not in the list, so the block spans size()+1 slots.
	 */
	public static final HashMap<String, Integer> MATH_TAN_VALUES;
	static
	{
		final String[] MATH_TAN_VALUES_STR =
		{
			"-1.4214488238747245",
			"-4.987183803371025",
			"-1.4214488238747243",
			"-1.4214488238747247",
			"-1.4214488238747244",
			"-5.954300768033746",
			"0.8831488831618285",
			"-4.802497308567303",
			"NaN",
			"-5.954300768033747",
			"0.8831488831618289"
		};
		MATH_TAN_VALUES = new HashMap<String, Integer>();
		// Offsets start at 1 so that i+1 never collides with the unknown-value slot at offset 0.
		for (int i=0; i<MATH_TAN_VALUES_STR.length; i++)
		{
			MATH_TAN_VALUES.put(MATH_TAN_VALUES_STR[i], i+1);
		}
	}
	public static int MATH_TAN_INDEX;
	public static int USING_TOR_INDEX;
	public static int TBB_VERSION_INDEX;
	public static int TOUCH_POINTS_INDEX;
	public static int TOUCH_EVENT_INDEX;
	public static int TOUCH_START_INDEX;
	/**
	 * Length of every fingerprint array; the constructor reads it only after initialise has set
	 * it.
	 */
	public static int NUM_INDICES;	
	
	public static final double USERAGENT_OS_WEIGHT = 1.0;
	public static final double USERAGENT_BROWSER_WEIGHT = 1.0;
	public static final double ACCEPT_MEDIA_TYPE_WEIGHT = 1.0;
	public static final double ACCEPT_LANGUAGE_WEIGHT = 1.0;
	public static final double TIMEZONE_WEIGHT = 1.0;
	public static final double[] SCREEN_DETAILS_WEIGHTS = {0.0006369242349671406, 0.0010128622616234113, 0.040267592949954974};
	public static final double[] SCREEN_DETAILS_FLASH_WEIGHTS = {
		0.0005493075833357426,
		0.0009490689425847927};
	public static final double[] SCREEN_DETAILS_CSS_WEIGHTS = {0.0002, 0.0002};
	public static final double FONTS_JS_CSS_WEIGHT = 1.0;
	public static final double COOKIES_ENABLED_WEIGHT = 1.0;
	public static final double SUPER_COOKIE_LOCALSTORAGE_WEIGHT = 1.0;
	public static final double SUPER_COOKIE_SESSIONSTORAGE_WEIGHT = 1.0;
	public static final double SUPER_COOKIE_USERDATA_WEIGHT = 1.0;
	public static final double HSTS_ENABLED_WEIGHT = 1.0;
	public static final double INDEXEDDB_ENABLED_WEIGHT = 1.0;
	public static final double DO_NOT_TRACK_WEIGHT = 1.0;
	public static final double CLOCK_DIFFERENCE_WEIGHT = 0.1;
	public static final double MATH_TAN_WEIGHT = 1.0;
	public static final double USING_TOR_WEIGHT = 1.0;
	// Tor Browser version X.Y.Z is represented as the integer 100X + 10Y + Z, each part capped at 9
	public static final double TBB_VERSION_WEIGHT = 1/600.0;
	/**
	 * Dividing ln(n+1) by ln 256 gives log base 256, so 255 touch points add exactly 1.0.
	 */
	public static final double TOUCH_POINTS_WEIGHT = 1 / Math.log(256);
	public static final double TOUCH_EVENT_WEIGHT = 1.0;
	public static final double TOUCH_START_WEIGHT = 1.0;
	
	/**
	 * Zero in a slot is the default for absent or null input.
	 */
	private double[] fingerprintArray;
	
	public BrowserOsGuessFingerprintNumericRepresentation() throws FileNotFoundException, IOException
	{
		// fontsHashMap doubles as the initialised flag: while it is null, the offsets after the
		// fonts block are still zero, so NUM_INDICES would be zero and the array empty.
		if ( fontsHashMap==null )
		{
			// initialises necessary static fields
			initialise(DEFAULT_FONTS_FILE);
		}
		fingerprintArray = new double[NUM_INDICES];
	}
	
	/**
	 * Calling this again with another fonts file shifts every later offset and NUM_INDICES, so
	 * arrays built before then no longer match the new layout.
	 */
	public static void initialise(String fontsFile) throws FileNotFoundException, IOException
	{
		// initialising fontsHashMap
		fontsHashMap = new FontsHashMapUnweighted(fontsFile);
		
		// initialising static fields
		SUPER_COOKIE_LOCALSTORAGE_INDEX = FONTS_JS_CSS_INDEX + fontsHashMap.getFontsMap().size();
		SUPER_COOKIE_SESSIONSTORAGE_INDEX = SUPER_COOKIE_LOCALSTORAGE_INDEX + 1;
		SUPER_COOKIE_USERDATA_INDEX = SUPER_COOKIE_SESSIONSTORAGE_INDEX + 1;
		HSTS_ENABLED_INDEX = SUPER_COOKIE_USERDATA_INDEX + 1;
		INDEXEDDB_ENABLED_INDEX = HSTS_ENABLED_INDEX + 1;
		MATH_TAN_INDEX = INDEXEDDB_ENABLED_INDEX + 1;
		// Skips the unknown-value slot plus one slot per listed value, which is 12 slots for the
		// 11 strings.
		USING_TOR_INDEX = MATH_TAN_INDEX + MATH_TAN_VALUES.size()+1;
		TBB_VERSION_INDEX = USING_TOR_INDEX + 1;
		TOUCH_POINTS_INDEX = TBB_VERSION_INDEX + 1;
		TOUCH_EVENT_INDEX = TOUCH_POINTS_INDEX + 1;
		TOUCH_START_INDEX = TOUCH_EVENT_INDEX + 1;
		NUM_INDICES = TOUCH_START_INDEX + 1;
	}
	
	/**
	 * Each setter writes only its own slots, so the order of calls does not change the result;
	 * this() must come first to size the array.
	 */
	public BrowserOsGuessFingerprintNumericRepresentation(
			String allHeaders, String fontsJS_CSS, Boolean superCookieLocalStorage, Boolean superCookieSessionStorage, Boolean superCookieUserData,
			Boolean hstsEnabled, Boolean indexedDBEnabled, String mathTan, Boolean usingTor, String tbbVersion, Integer touchPoints,
			Boolean touchEvent, Boolean touchStart) throws SQLException, FileNotFoundException, IOException
	{
		this();
		setAcceptHeaders(allHeaders);
		setFontsJS_CSS(fontsJS_CSS);
		setBooleanProperty(SUPER_COOKIE_LOCALSTORAGE_INDEX, SUPER_COOKIE_LOCALSTORAGE_WEIGHT, superCookieLocalStorage);
		setBooleanProperty(SUPER_COOKIE_SESSIONSTORAGE_INDEX, SUPER_COOKIE_SESSIONSTORAGE_WEIGHT, superCookieSessionStorage);
		setBooleanProperty(SUPER_COOKIE_USERDATA_INDEX, SUPER_COOKIE_USERDATA_WEIGHT, superCookieUserData);
		setBooleanProperty(HSTS_ENABLED_INDEX, HSTS_ENABLED_WEIGHT, hstsEnabled);
		setBooleanProperty(INDEXEDDB_ENABLED_INDEX, INDEXEDDB_ENABLED_WEIGHT, indexedDBEnabled);
		setMathTan(mathTan);
		setBooleanProperty(USING_TOR_INDEX, USING_TOR_WEIGHT, usingTor);
		setTbbVersion(tbbVersion);
		setTouchPoints(touchPoints);
		setBooleanProperty(TOUCH_EVENT_INDEX, TOUCH_EVENT_WEIGHT, touchEvent);
		setBooleanProperty(TOUCH_START_INDEX, TOUCH_START_WEIGHT, touchStart);
	}
	
	public BrowserOsGuessFingerprintNumericRepresentation(ResultSet rs) throws SQLException, FileNotFoundException, IOException
	{
		this();
		// Column numbers are 1-based and pre-incremented: headers come from column 5, fonts from
		// 15, the five storage and feature flags from 19 to 23, Math.tan from 27, the Tor flag
		// from 28, the TBB version from 29, and touch points, touch event and touch start from 40,
		// 41 and 42.
		int index = 4;
		setAcceptHeaders(rs.getString(++index));
		// columns not used for this representation
		index+=9;
		setFontsJS_CSS(rs.getString(++index));
		// columns not used for this representation
		index+=3;
		// super cookie local storage
		Boolean superCookieLocalStorage = rs.getBoolean(++index);
		// getBoolean returns false for SQL NULL, so wasNull, which refers to the column just read,
		// turns that into null and the slot stays zero instead of becoming the negative weight.
		if (rs.wasNull()) {superCookieLocalStorage = null;}
		setBooleanProperty(SUPER_COOKIE_LOCALSTORAGE_INDEX, SUPER_COOKIE_LOCALSTORAGE_WEIGHT, superCookieLocalStorage);
		// super cookie session storage
		Boolean superCookieSessionStorage = rs.getBoolean(++index);
		if (rs.wasNull()) {superCookieSessionStorage = null;}
		setBooleanProperty(SUPER_COOKIE_SESSIONSTORAGE_INDEX, SUPER_COOKIE_SESSIONSTORAGE_WEIGHT, superCookieSessionStorage);
		// super cookie userData
		Boolean superCookieUserData = rs.getBoolean(++index);
		if (rs.wasNull()) {superCookieUserData = null;}
		setBooleanProperty(SUPER_COOKIE_USERDATA_INDEX, SUPER_COOKIE_USERDATA_WEIGHT, superCookieUserData);
		// hstsEnabled
		Boolean hstsEnabled = rs.getBoolean(++index);
		if (rs.wasNull()) {hstsEnabled = null;}
		setBooleanProperty(HSTS_ENABLED_INDEX, HSTS_ENABLED_WEIGHT, hstsEnabled);
		// indexedDBEnabled
		Boolean indexedDBEnabled = rs.getBoolean(++index);
		if (rs.wasNull()) {indexedDBEnabled = null;}
		setBooleanProperty(INDEXEDDB_ENABLED_INDEX, INDEXEDDB_ENABLED_WEIGHT, indexedDBEnabled);
		// columns not used for this representation
		index+=3;
		// Math Tan
		setMathTan(rs.getString(++index));
		// usingTor
		Boolean usingTor = rs.getBoolean(++index);
		if (rs.wasNull()) {usingTor = null;}
		setBooleanProperty(USING_TOR_INDEX, USING_TOR_WEIGHT, usingTor);
		// TBB version
		setTbbVersion(rs.getString(++index));
		// columns not used for this representation
		index+=10;
		// touchPoints
		Integer touchPoints = rs.getInt(++index);
		// getInt returns 0 for NULL; without wasNull a missing value would be written as zero
		// touch points, which encodes as 1.
		if (rs.wasNull()) {touchPoints = null;}
		setTouchPoints(touchPoints);
		// touchEvent
		Boolean touchEvent = rs.getBoolean(++index);
		if (rs.wasNull()) {touchEvent = null;}
		setBooleanProperty(TOUCH_EVENT_INDEX, TOUCH_EVENT_WEIGHT, touchEvent);
		// touchStart
		Boolean touchStart = rs.getBoolean(++index);
		if (rs.wasNull()) {touchStart = null;}
		setBooleanProperty(TOUCH_START_INDEX, TOUCH_START_WEIGHT, touchStart);
		// remaining columns are not used
		index+=6;
	}
	
	public double[] getFingerprintArray()
	{
		// Returns the live array, so changes made by the caller alter this fingerprint.
		return fingerprintArray;
	}
	
	/**
	 * Expects lowercase header names, each line ending in \n; a missing Accept header is only
	 * logged, and the Accept-Language part still runs.
	 */
	public void setAcceptHeaders(String allHeaders)
	{
		final String ACCEPT_HEADER = "accept: ";
		int acceptIndex = allHeaders.indexOf(ACCEPT_HEADER);
		if (acceptIndex==-1)
		{
			System.err.println("ACCEPT HEADER <" + ACCEPT_HEADER + "> NOT FOUND FOR HEADERS: <" + allHeaders + ">");
		}
		else
		{
			acceptIndex += ACCEPT_HEADER.length();
			int acceptEndIndex = allHeaders.indexOf("\n", acceptIndex);
			if (acceptEndIndex==-1)
			{
				System.err.println("ACCEPT HEADER NOT FOLLOWED BY \\n FOR HEADERS (00): <" + allHeaders + ">");
				// The header is last in the string, so its value runs to the end.
				acceptEndIndex = allHeaders.length();
			}
			final String acceptValue = allHeaders.substring(acceptIndex, acceptEndIndex);
			// Entries are split on a comma plus any spaces; each known media type gets the weight
			// times (1 + quality from AcceptHeaders.getQuality), so a quality of 0.9 gives 1.9.
			final String[] mediaTypes = acceptValue.split(", *");
			for (final String mediaType : mediaTypes)
			{
				final Integer index = MediaTypes.getIndexOfMediaType(mediaType);
				if (index==null)
				{
					System.err.println("INVALID MEDIA TYPE (00) <" + mediaType + ">");
				}
				else
				{
					final Double quality = AcceptHeaders.getQuality(mediaType);
					fingerprintArray[ACCEPT_MEDIA_TYPE_INDEX + index] = ACCEPT_MEDIA_TYPE_WEIGHT*(1+quality);
				}
			}
		}
		final String ACCEPT_LANGUAGE_HEADER = "accept-language: ";
		int languageIndex = allHeaders.indexOf(ACCEPT_LANGUAGE_HEADER);
		if (languageIndex==-1)
		{
			return;
		}
		languageIndex += ACCEPT_LANGUAGE_HEADER.length();
		int languageEndIndex = allHeaders.indexOf("\n", languageIndex);
		if (languageEndIndex==-1)
		{
			languageEndIndex = allHeaders.length();
		}
		final String languageHeaders = allHeaders.substring(languageIndex, languageEndIndex);
		final String[] languages = languageHeaders.split(", *");
		for (final String language : languages)
		{
			// Unknown languages are skipped silently, unlike unknown media types, which are
			// logged.
			final Integer index = Languages.getIndexOf(language);
			if (index==null)
			{
				continue;
			}
			final Double quality = AcceptHeaders.getQuality(language);
			fingerprintArray[ACCEPT_LANGUAGE_HEADERS_INDEX + index] = ACCEPT_LANGUAGE_WEIGHT*(1+quality);
		}
	}
	
	public void setFontsJS_CSS(String fonts)
	{
		// Null leaves the whole fonts block at zero; otherwise each value from createFontsArray is
		// copied in order, starting at FONTS_JS_CSS_INDEX.
		if (fonts==null) {return;}
		final double[] fontsArray = fontsHashMap.createFontsArray(fonts);
		for (int i=0; i<fontsArray.length; i++)
		{
			fingerprintArray[FONTS_JS_CSS_INDEX + i] = FONTS_JS_CSS_WEIGHT*fontsArray[i];
		}
	}
	
	/**
	 * Encodes a three-state flag: true gives +weight, false gives -weight, and null leaves 0.
	 */
	public void setBooleanProperty(int propertyIndex, double propertyWeight, Boolean value)
	{
		if (value==null) {return;}
		if (value)
		{
			fingerprintArray[propertyIndex] = propertyWeight;
		}
		else
		{
			fingerprintArray[propertyIndex] = -propertyWeight;
		}
	}
	
	/**
	 * Letters are stripped first, so 5.0a4 becomes 5.04, which is read as parts 5, 4 and a missing
	 * third part of 0, giving 540 and 540/600 = 0.9.
	 */
	public void setTbbVersion(String version)
	{
		if (version==null) {return;}
		version = version.replaceAll("[a-zA-Z]+", "");
		if (version.isEmpty())
		{
			fingerprintArray[TBB_VERSION_INDEX] = -1.0;
		}
		else
		{
			int versionInteger = 0;
			String[] parts = version.split("\\.");
			// split drops trailing empty strings, so an input of only dots, such as "..", yields
			// no parts and is marked -1 like an empty version.
			if (parts.length==0)
			{
				fingerprintArray[TBB_VERSION_INDEX] = -1.0;
				return;
			}
			for (int i=0; i<3; i++)
			{
				int partInt = 0;
				if (i<parts.length)
				{
					try
					{
						// A part that is not a plain integer counts as 0; parts after the third
						// are ignored.
						partInt = Integer.parseInt(parts[i]);
					}
					catch (NumberFormatException e)
					{
					}
					// Capping keeps each part to one decimal digit, so 10.5.1 becomes 951.
					if (partInt>9) {partInt = 9;}
				}
				versionInteger = 10*versionInteger + partInt;
			}
			fingerprintArray[TBB_VERSION_INDEX] = TBB_VERSION_WEIGHT*versionInteger;
		}
	}
	
	/**
	 * Values are matched by exact string, so a result that differs in its last printed digit lands
	 * in a different slot; any string not listed sets the block's first slot.
	 */
	public void setMathTan(String value)
	{
		if (value==null) {return;}
		Integer mathTanIndex = MATH_TAN_VALUES.get(value);
		if (mathTanIndex==null)
		{
			// value not in list
			fingerprintArray[MATH_TAN_INDEX] = MATH_TAN_WEIGHT;
		}
		else
		{
			fingerprintArray[MATH_TAN_INDEX + mathTanIndex] = MATH_TAN_WEIGHT;
		}
	}
	
	public void setTouchPoints(Integer touchPoints)
	{
		if (touchPoints==null) {return;}
		// Zero touch points still writes 1, which keeps it apart from a missing value at 0; n
		// points give 1 + log256(n+1), so 255 points give 2.0.
		if (touchPoints==0)
		{
			fingerprintArray[TOUCH_POINTS_INDEX] = 1;
		}
		else
		{
			fingerprintArray[TOUCH_POINTS_INDEX] = 1 + TOUCH_POINTS_WEIGHT*Math.log(touchPoints+1);
		}
	}
}
