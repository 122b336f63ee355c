/*
 * Loads one native library per loader instance, trying several sources in a fixed order until one
 * succeeds. loadFromSettings drives it: first the static name and path overrides, then the
 * settings' name and path, each tried with the "_neon" suffix when the CPU reports NEON and then
 * again without it, and last a path read from a configuration file. loadLibrary and load set
 * mIsLoaded on success and do nothing once it is set, so later attempts become no-ops. If every
 * source fails, loadFromSettings throws a RuntimeException.
 */
package com.prirevik.jni;

import com.prirevik.tile.util.CPUInfo;

import java.io.FileNotFoundException;

/**
 * Loads the library from a given LibLoaderSettings.
 * 
 *
 */
public class JniLibLoader {

	/**
	 * Per-instance flag, set only after System.loadLibrary or System.load returns without error;
	 * the static name and path below are shared by all instances.
	 */
	private boolean mIsLoaded = false;
	/**
	 * Null means no override; when set, these are tried before the values from LibLoaderSettings.
	 */
	private static String sLibraryName = null;
	private static String sLibraryPath = null;
	
	private final static String sNeonSuffix = "_neon";
	
	protected static void outputDebug( String Tag, String out )
	{
	 System.err.println(Tag + "-" + out);
	}
	
	public static synchronized void setLibraryPath(String path) {
		sLibraryPath = path;
	}
	
	public static synchronized void setLibraryName(String name) {
		sLibraryName = name;
	}
	
	public synchronized void loadFromSettings( LibLoaderSettings libLoaderSettings )
	{
		// A second call on a loaded instance only logs; it neither reloads nor throws.
		if( mIsLoaded )
		{
			outputDebug( "JNI","Native library already loaded" );
		}
		else
		{
			boolean hasNeon = CPUInfo.getInstance().hasNeonSupport();
			loadLibraryNamePathOrder( libLoaderSettings, hasNeon );
			
			// if we didn't have success using neon, then try the linking without neon
			if( !mIsLoaded && hasNeon )
			{
				// The second pass reuses the same four attempts with unsuffixed names and paths.
				loadLibraryNamePathOrder( libLoaderSettings, false );
			}
			
			if( !mIsLoaded )
			{
				if( libLoaderSettings.configurationFilename() != null &&
						libLoaderSettings.configurationPathKeyword() != null )
				{
					loadPathFromConfigurationFile( libLoaderSettings.configurationFilename(), libLoaderSettings.configurationPathKeyword() );
				}
				else
				{
					outputDebug( " - JNI","No library specified in JniLibLoaderPaths" );
				}
			}
			// Also reached when the configuration file yields no path, because load ignores a null
			// path and leaves the flag false.
			if( !mIsLoaded )
			{
				throw new RuntimeException( " - Loading library failed" );
			}
		}
	}
	
	private void loadLibraryNamePathOrder( LibLoaderSettings libLoaderSettings, boolean hasNeon )
	{
		String name = getName(sLibraryName, hasNeon);
		String path = getPath(sLibraryPath, hasNeon);
		// Each override returns at once on success; the settings attempts below need no return
		// because the flag makes every later load call a no-op.
		if( name != null )
		{
			try
			{
				loadLibrary(name); 
				return;
			}
			catch( UnsatisfiedLinkError ule )
			{
				outputDebug( " - JNI","Failed to override load(): " + name + "; " + ule.toString() );
			}
		}
		if( path != null )
		{
			try
			{
				load(path); 
				return;
			}
			catch( UnsatisfiedLinkError ule )
			{
				outputDebug( " - JNI","Failed to override load(): " + path + "; " + ule.toString() );
			}
		}
		// Reached when both overrides are null or both failed to link.
		name = getName(libLoaderSettings.libName(), hasNeon);
		path = getPath(libLoaderSettings.libPath(), hasNeon);
		if( name != null )
		{
			try
			{
				loadLibrary( name ); 
			}
			catch( UnsatisfiedLinkError ule )
			{
				outputDebug( " - JNI", "Failed to loadLibrary(): " + name + "; " + ule.toString() );
			}
		}
		if( path != null )
		{
			try
			{
				load( path );
			}
			catch( UnsatisfiedLinkError ule )
			{
				outputDebug( " - JNI", "Failed to load(): " + path + "; " + ule.toString() );
			}
		}
	}
	
	private String getName(String name, boolean hasNeon) {
		return hasNeon && name != null ? name + sNeonSuffix : name;
	}
	
	private String getPath(String path, boolean hasNeon) {
		// Example: "/lib/libx.so" becomes "/lib/libx_neon.so". Without ".so", the suffix goes
		// before the last dot, or at the end if the path contains no dot.
		return hasNeon && path != null ? appendInFileName(path, sNeonSuffix, ".so") : path;
	}
	
	private String appendInFileName(String fileName, String toAppend, String fileExtension) {
		int pos;
		StringBuffer ret = new StringBuffer(fileName.length() + toAppend.length());
		// Example: "libx.so" with ".so" gives pos 4, so the result is "libx" + "_neon" + ".so".
		if (fileExtension != null && fileName.endsWith(fileExtension)) {
			pos = fileName.length() - fileExtension.length();
		} else {
			// Example: "lib.dll" gives pos 3 and becomes "lib_neon.dll"; a name with no dot gets
			// the suffix at its end.
			pos = fileName.lastIndexOf('.');
			if (pos < 0) {
				pos = fileName.length();
			}
		}
		ret.append(fileName.substring(0, pos));
		ret.append(toAppend);
		ret.append(fileName.substring(pos, fileName.length()));
		return ret.toString();
	}

	public synchronized void loadLibrary( String libName ) throws UnsatisfiedLinkError
	{
		if( !mIsLoaded && libName != null )
		{
			outputDebug( "JNI","Trying to load native library with loadLibrary: \"" + libName + "\"" );
			// On UnsatisfiedLinkError the flag stays false and the error reaches the caller, where
			// the callers in this class catch and log it.
			System.loadLibrary( libName );
			mIsLoaded = true;
		}
	}
	
	public synchronized void load( String libPath ) throws UnsatisfiedLinkError
	{
		if( !mIsLoaded && libPath != null )
		{
			outputDebug( "JNI","Trying to load native library with load: \"" + libPath + "\"" );
			System.load( libPath );
			mIsLoaded = true;
		}
	}
	
	public synchronized void loadPathFromConfigurationFile( String configurationFileName, String keyWord )
	{
		outputDebug( "JNI", "Trying to load native library specified in " + configurationFileName + " with keyword: " + keyWord );
		String libPath = getStringFromConfigFile( configurationFileName, keyWord );
		try
		{
			load( libPath );
			// load() sets mIsLoaded itself; a null path loads nothing
			if( mIsLoaded )
			{
				outputDebug( " - JNI", "Loaded \"" + libPath + "\"" );
			}
		}
		catch( UnsatisfiedLinkError ule )
		{ 			
			outputDebug( "JNI", "Failed to load from configuration file " + configurationFileName +  
				" using key word " + keyWord + "; " + ule.toString() );
		}
	}
	
	private String getStringFromConfigFile( String configurationFileName, String keyWord )
	{
		String name = null;
		try
		{
			name = JniConfigurationFile.getString(configurationFileName, keyWord);
		}
		catch( FileNotFoundException e )
		{
			outputDebug( " - JNI", " - Can not find the configaration file or any library file configuration" +
				" in " + configurationFileName + " using key word " + keyWord );
		}
		// A missing file logs both messages, since name is still null after the catch; the null is
		// then passed to load, which skips it.
		if( name == null )
		{
			outputDebug( " - JNI", " - Can not find the keyword " + keyWord + " in file " + configurationFileName  );
		}
		return name;
	}
}
