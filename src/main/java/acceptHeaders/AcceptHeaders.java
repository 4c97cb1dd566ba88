package acceptHeaders;

/**
 * Reads one comma-separated element of an Accept or Accept-Language header value, such as
 * "application/signed-exchange;v=b3;q=0.7" or "de; q=0.5".
 */
public class AcceptHeaders
{
	/**
	 * Returns the number of the element's q parameter, or 1.0 (HTTP's default) when it has none.
	 * Never returns null, because callers store 1+quality.
	 */
	public static Double getQuality(String element)
	{
		final String[] parameters = element.split(";");
		for (int i=1; i<parameters.length; i++)
		{
			final String parameter = parameters[i].trim().toLowerCase();
			if (parameter.startsWith("q="))
			{
				try
				{
					return Double.parseDouble(parameter.substring(2));
				}
				catch (NumberFormatException e)
				{
					System.err.println("INVALID QUALITY <" + parameter + "> IN <" + element + ">");
				}
			}
		}
		return 1.0;
	}
}
