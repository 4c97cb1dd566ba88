package fonts;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Maps each font of a fonts file (one name a line) to its index, the order of its line. Each
 * detected font counts 1.
 */
public class FontsHashMapUnweighted
{
	private final HashMap<String, Integer> fontsMap;
	
	public FontsHashMapUnweighted(String fontsFile) throws FileNotFoundException, IOException
	{
		fontsMap = new HashMap<String, Integer>();
		try (final BufferedReader reader = new BufferedReader(new FileReader(fontsFile)))
		{
			String font;
			while ((font = reader.readLine())!=null)
			{
				// A repeated name keeps its first index, so every index stays below size().
				fontsMap.putIfAbsent(font.trim(), fontsMap.size());
			}
		}
	}
	
	public HashMap<String, Integer> getFontsMap()
	{
		return fontsMap;
	}
	
	/**
	 * Takes the detected fonts as a comma-separated list and gives 1.0 at the index of each one
	 * in the map. Fonts not in the map are skipped.
	 */
	public double[] createFontsArray(String fonts)
	{
		final double[] fontsArray = new double[fontsMap.size()];
		for (final String font : fonts.split(", *"))
		{
			final Integer index = fontsMap.get(font);
			if (index!=null)
			{
				fontsArray[index] = 1.0;
			}
		}
		return fontsArray;
	}
}
