package acceptHeaders;

import java.util.HashMap;

/**
 * The media types that browsers put in a page request's Accept header, each with its own slot.
 */
public class MediaTypes
{
	private static final String[] MEDIA_TYPES =
	{
		"text/html",
		"application/xhtml+xml",
		"application/xml",
		"*/*",
		"image/webp",
		"image/apng",
		"image/avif",
		"image/jxr",
		"application/signed-exchange",
		"image/png",
		"image/jpeg",
		"image/pjpeg",
		"image/gif",
		"image/x-xbitmap",
		"image/*",
		"text/plain",
		"text/*",
		"application/x-ms-application",
		"application/xaml+xml",
		"application/x-ms-xbap",
		"application/x-shockwave-flash",
		"application/vnd.ms-excel",
		"application/vnd.ms-powerpoint",
		"application/msword",
		"application/json"
	};
	private static final HashMap<String, Integer> MEDIA_TYPE_INDICES;
	static
	{
		MEDIA_TYPE_INDICES = new HashMap<String, Integer>();
		for (int i=0; i<MEDIA_TYPES.length; i++)
		{
			MEDIA_TYPE_INDICES.put(MEDIA_TYPES[i], i);
		}
	}
	
	public static int getNumMediaTypes()
	{
		return MEDIA_TYPES.length;
	}
	
	/**
	 * Parameters such as ";q=0.9" are dropped and case is ignored. Returns null for a media type
	 * not in the list.
	 */
	public static Integer getIndexOfMediaType(String element)
	{
		return MEDIA_TYPE_INDICES.get(element.split(";")[0].trim().toLowerCase());
	}
}
