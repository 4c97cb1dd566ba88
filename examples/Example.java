import elvoVel.BrowserOsGuessFingerprintNumericRepresentation;

import java.util.Arrays;

/**
 * Builds one browser's vector from the thirteen values on the command line, in the order of the
 * constructor, and prints it. "null" stands for an unknown value.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		if (args.length!=13)
		{
			System.err.println("USAGE: allHeaders fontsJS_CSS superCookieLocalStorage superCookieSessionStorage superCookieUserData hstsEnabled indexedDBEnabled mathTan usingTor tbbVersion touchPoints touchEvent touchStart");
			System.exit(1);
		}
		final String[] values = new String[13];
		for (int i=0; i<13; i++)
		{
			values[i] = args[i].equals("null") ? null : args[i];
		}
		final BrowserOsGuessFingerprintNumericRepresentation representation = new BrowserOsGuessFingerprintNumericRepresentation(
				values[0], values[1], flag(values[2]), flag(values[3]), flag(values[4]), flag(values[5]), flag(values[6]),
				values[7], flag(values[8]), values[9], values[10]==null ? null : Integer.valueOf(values[10]), flag(values[11]), flag(values[12]));
		System.out.println(Arrays.toString(representation.getFingerprintArray()));
	}
	
	private static Boolean flag(String value)
	{
		return value==null ? null : Boolean.valueOf(value);
	}
}
