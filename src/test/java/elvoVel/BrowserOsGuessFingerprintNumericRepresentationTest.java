/*
 * Tests for the fingerprint vector, built from thirteen browser values, a database row or setters,
 * and laid out by static indices. The expected numbers follow from HEADERS and the arguments of
 * vector. The vector's layout and the fonts map are static and shared by all tests, so the test
 * that calls initialise restores the default fonts file in a finally block.
 */
package elvoVel;

import static elvoVel.BrowserOsGuessFingerprintNumericRepresentation.*;
import static org.junit.jupiter.api.Assertions.*;

import acceptHeaders.Languages;
import acceptHeaders.MediaTypes;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowserOsGuessFingerprintNumericRepresentationTest
{
	/**
	 * text/html has no q and counts 1+1; signed-exchange counts 1+0.5. The bad q of image/png
	 * falls back to 1.0, so it also gets 2.0. en-US is lower-cased to 2.0 and de to 1.5. foo/bar
	 * and xx have no slot.
	 */
	private static final String HEADERS = "host: example.org\naccept: text/html,Application/Signed-Exchange;v=b3;q=0.5,foo/bar,image/png;q=abc\n"
			+ "accept-language: en-US, de; q=0.5, xx\n";
	
	private static double[] vector(String headers, String fonts) throws Exception
	{
		// The arguments cover each flag state: true is expected as 1, false as -1 and null as 0.
		return new BrowserOsGuessFingerprintNumericRepresentation(headers, fonts, true, false, null, true, null, "NaN", false, "4.5.1a", 1, true, null)
				.getFingerprintArray();
	}
	
	@Test
	void thirteenValuesFillTheirSlots() throws Exception
	{
		final double[] v = vector(HEADERS, "Arial, No Such Font, Verdana");
		assertEquals(NUM_INDICES, v.length);
		assertEquals(2.0, v[ACCEPT_MEDIA_TYPE_INDEX + MediaTypes.getIndexOfMediaType("text/html")]);
		// parameters and case don't move the slot; a q that is not a number counts 1
		assertEquals(1.5, v[ACCEPT_MEDIA_TYPE_INDEX + MediaTypes.getIndexOfMediaType("application/signed-exchange")]);
		assertEquals(2.0, v[ACCEPT_MEDIA_TYPE_INDEX + MediaTypes.getIndexOfMediaType("image/png")]);
		assertEquals(2.0, v[ACCEPT_LANGUAGE_HEADERS_INDEX + Languages.getIndexOf("en-us")]);
		assertEquals(1.5, v[ACCEPT_LANGUAGE_HEADERS_INDEX + Languages.getIndexOf("de")]);
		assertEquals(1.0, v[FONTS_JS_CSS_INDEX + fontsHashMap.getFontsMap().get("Arial")]);
		assertEquals(1.0, v[FONTS_JS_CSS_INDEX + fontsHashMap.getFontsMap().get("Verdana")]);
		// media types, languages and fonts: 3 + 2 + 2 slots set; unlisted ones are skipped
		double sum = 0;
		for (int i=0; i<SUPER_COOKIE_LOCALSTORAGE_INDEX; i++)
		{
			sum += v[i];
		}
		// Media types 2 + 1.5 + 2, languages 2 + 1.5, and one point for each of the two listed
		// fonts.
		assertEquals(2 + 1.5 + 2 + 2 + 1.5 + 1 + 1, sum, 1e-9);
		assertEquals(1.0, v[SUPER_COOKIE_LOCALSTORAGE_INDEX]);
		assertEquals(-1.0, v[SUPER_COOKIE_SESSIONSTORAGE_INDEX]);
		assertEquals(0.0, v[SUPER_COOKIE_USERDATA_INDEX]);
		// The string "NaN" is expected to set the slot nine past MATH_TAN_INDEX.
		assertEquals(1.0, v[MATH_TAN_INDEX + 9]);
		assertEquals(-1.0, v[USING_TOR_INDEX]);
		assertEquals(451 / 600.0, v[TBB_VERSION_INDEX], 1e-12);
		// With 0, 1 and 255 points expected as 1.0, 1.125 and 2.0, the three values fit 1 +
		// log2(points+1)/8.
		assertEquals(1.125, v[TOUCH_POINTS_INDEX], 1e-12);
		assertEquals(1.0, v[TOUCH_EVENT_INDEX]);
		assertEquals(0.0, v[TOUCH_START_INDEX]);
	}
	
	@Test
	void databaseRowGivesTheSameVectorAndKeepsNullApartFromFalse() throws Exception
	{
		// One placeholder for each of the 42 columns, so H2 returns a single row whose columns are
		// the bound values.
		final StringBuilder sql = new StringBuilder("SELECT ?");
		for (int i=2; i<=42; i++)
		{
			sql.append(", ?");
		}
		try (final Connection connection = DriverManager.getConnection("jdbc:h2:mem:fingerprints");
				final PreparedStatement statement = connection.prepareStatement(sql.toString()))
		{
			for (int i=1; i<=42; i++)
			{
				// Every parameter must be bound before the query runs, so all start as SQL NULL
				// and only the used columns are overwritten.
				statement.setObject(i, null);
			}
			statement.setString(5, HEADERS);
			statement.setString(15, "Arial, Verdana");
			statement.setBoolean(19, true);
			// Column 20 is false and column 21 stays NULL, which gives -1 and 0 in the two storage
			// slots asserted below.
			statement.setBoolean(20, false);
			statement.setBoolean(22, true);
			statement.setString(27, "NaN");
			statement.setBoolean(28, false);
			statement.setString(29, "4.5.1a");
			statement.setInt(40, 1);
			statement.setBoolean(41, true);
			try (final ResultSet rs = statement.executeQuery())
			{
				rs.next();
				final double[] v = new BrowserOsGuessFingerprintNumericRepresentation(rs).getFingerprintArray();
				assertArrayEquals(vector(HEADERS, "Arial, Verdana"), v);
				assertEquals(-1.0, v[SUPER_COOKIE_SESSIONSTORAGE_INDEX]);
				assertEquals(0.0, v[SUPER_COOKIE_USERDATA_INDEX]);
			}
		}
	}
	
	@Test
	void initialiseLaysTheVectorOutForAnotherFontsFile(@TempDir Path folder) throws Exception
	{
		final Path fontsFile = Files.writeString(folder.resolve("fonts"), "Arial\nMenlo\nRoboto\n");
		try
		{
			// With three fonts, the fonts block is 3 slots long. Every later slot moves to follow
			// it, and 22 slots remain after it.
			initialise(fontsFile.toString());
			assertEquals(FONTS_JS_CSS_INDEX + 3, SUPER_COOKIE_LOCALSTORAGE_INDEX);
			assertEquals(SUPER_COOKIE_LOCALSTORAGE_INDEX + 22, NUM_INDICES);
			final double[] v = vector("accept: */*\n", "Roboto");
			assertEquals(NUM_INDICES, v.length);
			// Roboto is on the third line, so its index is 2.
			assertEquals(1.0, v[FONTS_JS_CSS_INDEX + 2]);
			assertEquals(1.0, v[SUPER_COOKIE_LOCALSTORAGE_INDEX]);
			assertThrows(FileNotFoundException.class, () -> initialise(folder.resolve("missing").toString()));
		}
		finally
		{
			initialise(DEFAULT_FONTS_FILE);
		}
	}
	
	@Test
	void settersFillOnlyTheirSlots() throws Exception
	{
		final BrowserOsGuessFingerprintNumericRepresentation representation = new BrowserOsGuessFingerprintNumericRepresentation();
		// The same array v is checked after the setters run, so they are expected to write into
		// the array returned here.
		final double[] v = representation.getFingerprintArray();
		assertArrayEquals(new double[NUM_INDICES], v);
		// no accept line: media types stay 0 and the languages are still read
		representation.setAcceptHeaders("accept-language: fr\n");
		representation.setFontsJS_CSS(null);
		representation.setMathTan("0.5");
		representation.setTouchPoints(0);
		final double[] expected = new double[NUM_INDICES];
		expected[ACCEPT_LANGUAGE_HEADERS_INDEX + Languages.getIndexOf("fr")] = 2.0;
		expected[MATH_TAN_INDEX] = 1.0;
		expected[TOUCH_POINTS_INDEX] = 1.0;
		assertArrayEquals(expected, v);
	}
	
	@Test
	void tbbVersionAndTouchPointsScale() throws Exception
	{
		final BrowserOsGuessFingerprintNumericRepresentation representation = new BrowserOsGuessFingerprintNumericRepresentation();
		final double[] v = representation.getFingerprintArray();
		representation.setTbbVersion("12.5");
		assertEquals(950 / 600.0, v[TBB_VERSION_INDEX], 1e-12);
		// Both "alpha" and ".." are expected to give -1.
		representation.setTbbVersion("alpha");
		assertEquals(-1.0, v[TBB_VERSION_INDEX]);
		representation.setTbbVersion("..");
		assertEquals(-1.0, v[TBB_VERSION_INDEX]);
		representation.setTouchPoints(255);
		assertEquals(2.0, v[TOUCH_POINTS_INDEX], 1e-12);
	}
}
