package com.prirevik.jni;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads settings from a plain configuration file of "keyword=value" lines, such as the path of
 * a native library. Blank lines and lines starting with '#' are skipped.
 */
public final class JniConfigurationFile {

	private JniConfigurationFile() {
	}

	/**
	 * Returns the value of the first line setting a keyword.
	 *
	 * @param fileName the configuration file.
	 * @param keyWord the keyword, matched exactly after trimming.
	 * @return the trimmed value, or null if the keyword is not set or the file can't be read.
	 * @throws FileNotFoundException if the file does not exist.
	 */
	public static String getString(String fileName, String keyWord) throws FileNotFoundException {
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				int separator = line.indexOf('=');
				if (separator > 0 && line.substring(0, separator).trim().equals(keyWord)) {
					return line.substring(separator + 1).trim();
				}
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				// Nothing to do.
			}
		}
		return null;
	}
}
