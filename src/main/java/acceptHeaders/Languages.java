package acceptHeaders;

import java.util.HashMap;

/**
 * The language tags of Accept-Language headers that have a slot of their own, in lower case.
 */
public class Languages
{
	private static final String[] LANGUAGES =
	{
		"en-us", "en", "en-gb", "de-de", "de", "fr-fr", "fr", "es-es", "es", "it-it", "it", "nl-nl",
		"nl", "pt-br", "pt-pt", "pt", "ru-ru", "ru", "pl", "cs", "sv", "da", "fi", "nb", "no", "tr",
		"el", "hu", "ro", "uk", "ar", "he", "ja", "ko", "zh-cn", "zh-tw", "zh", "*"
	};
	private static final HashMap<String, Integer> LANGUAGE_INDICES;
	static
	{
		LANGUAGE_INDICES = new HashMap<String, Integer>();
		for (int i=0; i<LANGUAGES.length; i++)
		{
			LANGUAGE_INDICES.put(LANGUAGES[i], i);
		}
	}
	
	public static int getNumLanguages()
	{
		return LANGUAGES.length;
	}
	
	/**
	 * Parameters such as ";q=0.8" are dropped and case is ignored, so "en-US" and "en-us" share a
	 * slot. Returns null for a tag not in the list.
	 */
	public static Integer getIndexOf(String element)
	{
		return LANGUAGE_INDICES.get(element.split(";")[0].trim().toLowerCase());
	}
}
