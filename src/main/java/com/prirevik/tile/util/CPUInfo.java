package com.prirevik.tile.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Facts about the device's CPU that decide which native build of a library to load.
 */
public final class CPUInfo {

	private static final String CPU_INFO_FILE = "/proc/cpuinfo";

	private static CPUInfo sInstance;

	private final boolean mHasNeon;

	private CPUInfo() {
		mHasNeon = readNeonSupport();
	}

	/**
	 * Returns the instance, reading the CPU facts on the first call.
	 *
	 * @return the instance.
	 */
	public static synchronized CPUInfo getInstance() {
		if (sInstance == null) {
			sInstance = new CPUInfo();
		}
		return sInstance;
	}

	/**
	 * Tells whether the CPU has the ARM NEON (Advanced SIMD) instructions: always on 64-bit ARM,
	 * else when /proc/cpuinfo lists "neon" among the CPU features.
	 *
	 * @return true if NEON is supported.
	 */
	public boolean hasNeonSupport() {
		return mHasNeon;
	}

	private static boolean readNeonSupport() {
		String[] abis = Build.SUPPORTED_ABIS;
		if (abis != null) {
			for (String abi : abis) {
				if ("arm64-v8a".equals(abi)) {
					return true;
				}
			}
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(CPU_INFO_FILE));
			String line;
			while ((line = reader.readLine()) != null) {
				String lower = line.toLowerCase(Locale.US);
				if (lower.startsWith("features") && (lower.contains(" neon") || lower.contains(" asimd"))) {
					return true;
				}
			}
		} catch (IOException e) {
			// No CPU information: no NEON.
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// Nothing to do.
				}
			}
		}
		return false;
	}
}
