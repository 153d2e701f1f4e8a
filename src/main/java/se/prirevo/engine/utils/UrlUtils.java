/*
 * Detects http or https URLs by prefix; null gives false, and the match is case-sensitive.
 */
package se.prirevo.engine.utils;

public class UrlUtils {
	public static boolean isHttpUrl(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}
}
