// Stand-in for the Bukkit API: chat colour codes.
package org.bukkit;

public enum ChatColor {
	BLUE('9');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}

	public static String translateAlternateColorCodes(char altColorChar, String text) {
		return text.replaceAll(java.util.regex.Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-orA-FK-OR])",
				"\u00a7$1");
	}

	/** Used by the stand-in's senders, which print to a plain console. */
	public static String stripColor(String text) {
		return text.replaceAll("\u00a7.", "");
	}
}
