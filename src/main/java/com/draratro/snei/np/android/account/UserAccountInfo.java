package com.draratro.snei.np.android.account;

/**
 * This class is used when using the NpAccountManager to manipulate a user account.  
 * It stores the user name, password, region, language, account id, and age of the user account. 
 */
public class UserAccountInfo extends AccountInfo {
	/**
	 * CURRENT_VERSION and VERSION_1 are both 1.
	 */
	private static final int CURRENT_VERSION = 1;
	private static final int VERSION_1 = 1;
	private static final String KEY_VERSION = "dSv";

	//
	// Credential properties
	//
	private static final String KEY_CREDENTIAL_USERNAME = "D8R";
	/**
	 * Sets username of an account.
	 * <p>
	 * This method API can be operated on following interface.
	 * <ul>
	 * <li>setCredential(username, password)</li>
	 * <li>setUsername(username)</li>
	 * </ul>
	 * </p>
	 * @param value Username
	 */
	public void setUsername(String value) {
		// Stored as a credential property, apart from user data, so clearCredentialProperties
		// drops it together with the password.
		setCredentialProperty(KEY_CREDENTIAL_USERNAME, value, true);
	}
	/**
	 * Gets username of an account.
	 * @return returns username of an account.
	 */
	public String getUsername() {
		// An absent username reads as INVALID_USERNAME, the empty string, so an unset username and
		// one set to "" look the same here.
		return getCredentialProperty(KEY_CREDENTIAL_USERNAME, UserAccountInfo.INVALID_USERNAME);
	}
	/**
	 * Sets the invalid username.
	 * <p>
	 * This method API can be operated on following interface.
	 * <ul>
	 * <li>clearCredential()</li>
	 * <li>clearUsername()</li>
	 * </ul>
	 * </p>
	 */
	protected void clearUsername() {
		// Removes the entry instead of storing INVALID_USERNAME; getUsername then falls back to
		// INVALID_USERNAME.
		removeCredentialProperty(KEY_CREDENTIAL_USERNAME);
	}
	/**
	 * Determines whether username of an account updates.
	 * @return true if username of an account updates otherwise false.
	 */
	public boolean isUsernameModified() {
		// Modification is tracked per key, so a username change is reported apart from a password
		// change.
		return isCredentialModified(KEY_CREDENTIAL_USERNAME);
	}
	/**
	 * Public so callers can compare getUsername() against it to detect an unset username.
	 */
	public static final String INVALID_USERNAME = "";
	private static final String KEY_CREDENTIAL_PWD = "bum";
	/**
	 * Sets password of an account.
	 * <p>
	 * This method API can be operated on following interface.
	 * <ul>
	 * <li>setCredential(username, password)</li>
	 * <li>setPassword(password)</li>
	 * </ul>
	 * </p>
	 * @param value  Password
	 */
	public void setPassword(String value) {
		setCredentialProperty(KEY_CREDENTIAL_PWD, value, true);
	}
	/**
	 * Gets password of an account.
	 * @return returns password of an account.
	 */
	public String getPassword() {
		// An absent password reads as INVALID_PWD, the empty string.
		return getCredentialProperty(KEY_CREDENTIAL_PWD, UserAccountInfo.INVALID_PWD);
	}
	/**
	 * Sets the invalid password.
	 * <p>
	 * This method API can be operated on following interface.
	 * <ul>
	 * <li>clearCredential()</li>
	 * <li>clearPassword()</li>
	 * </ul>
	 * </p>
	 */
	protected void clearPassword() {
		removeCredentialProperty(KEY_CREDENTIAL_PWD);
	}
	/**
	 * Determines whether password of an account updates.
	 * @return true if password of an account updates otherwise false.
	 */
	public boolean isPasswordModified() {
		return isCredentialModified(KEY_CREDENTIAL_PWD);
	}
	public static final String INVALID_PWD = "";

	//
	// User data properties
	//
	private static final String KEY_USERDATA_REGION = "C2W";
	/**
	 * Sets the region of a user account.
	 * <p>
	 * This method API can be operated on following interface.
	 * <ul>
	 * <li>setAccountInfo(region, language, accountId, age)</li>
	 * <li>setRegion(region)</li>
	 * </ul>
	 * </p>
	 * @param value Region of a user account
	 */
	public void setRegion(String value) {
		// Region, language, account ID, age and flags are user data properties, cleared together
		// by clearUserDataProperties.
		setUserDataProperty(KEY_USERDATA_REGION, value, true);
	}
	/**
	 * Gets the region of a user account.
	 * @return Region of a user account
	 */
	public String getRegion() {
		// An absent region reads as INVALID_REGION, the empty string.
		return getUserDataProperty(KEY_USERDATA_REGION, UserAccountInfo.INVALID_REGION);
	}
	/**
	 * Sets the invalid region of a user account.
	 * <p>
	 * This method API can be operated on following interface.
	 * <ul>
	 * <li>clearAccountInfo()</li>
	 * <li>clearRegion()</li>
	 * </ul>
	 * </p>
	 */
	protected void clearRegion() {
		removeUserDataProperty(KEY_USERDATA_REGION);
	}
	/**
	 * Determines whether a region of a user account updates.
	 * @return true if a region of a user account updates otherwise false.
	 */
	public boolean isRegionModified() {
		return isUserDataModified(KEY_USERDATA_REGION);
	}
	public static final String INVALID_REGION = "";
	private static final String KEY_USERDATA_LANGUAGE = "vVd";
	/**
	 * Sets the langauge of a user account.
	 * <p>
	 * This method API can be operated on following interface.
	 * <ul>
	 * <li>setAccountInfo(region, language, accountId, age)</li>
	 * <li>setLanguage(language)</li>
	 * </ul>
	 * </p>
	 * @param value Language of a user account
	 */
	public void setLanguage(String value) {
		setUserDataProperty(KEY_USERDATA_LANGUAGE, value, true);
	}
	/**
	 * Gets the langauge of a user account.
	 * @return Language of a user account
	 */
	public String getLanguage() {
		// An absent language reads as INVALID_LANGUAGE, the empty string.
		return getUserDataProperty(KEY_USERDATA_LANGUAGE, UserAccountInfo.INVALID_LANGUAGE);
	}
	/**
	 * Sets the invalid langauge of a user account.
	 * <p>
	 * This method API can be operated on following interface.
	 * <ul>
	 * <li>clearAccountInfo()</li>
	 * <li>clearLanguage()</li>
	 * </ul>
	 * </p>
	 */
	protected void clearLanguage() {
		removeUserDataProperty(KEY_USERDATA_LANGUAGE);
	}
	/**
	 * Determines whether a language of a user account updates.
	 * @return true if a language of a user account updates otherwise false.
	 */
	public boolean isLanguageModified() {
		return isUserDataModified(KEY_USERDATA_LANGUAGE);
	}
	public static final String INVALID_LANGUAGE = "";
	private static final String KEY_USERDATA_AID = "3qY";
	/**
	 * Sets account ID of a user account.
	 * <p>
	 * This method API can be operated on following interface.
	 * <ul>
	 * <li>setAccountInfo(region, language, accountId, age)</li>
	 * <li>setAccountId(accountId)</li>
	 * </ul>
	 * </p>
	 * @param value Account ID of a user account
	 */
	public void setAccountId(long value) {
		setUserDataProperty(KEY_USERDATA_AID, value, true);
	}
	/**
	 * Gets account ID of a user account.
	 * @return Account ID of a user account
	 */
	public long getAccountId() {
		// The -1 fallback is boxed to Long to pick the typed lookup, and longValue() unboxes the
		// result, so an absent account ID reads as -1.
		return getUserDataProperty(KEY_USERDATA_AID, UserAccountInfo.INVALID_AID).longValue();
	}
	/**
	 * Sets the invalid account ID of a user account.
	 * <p>
	 * This method API can be operated on following interface.
	 * <ul>
	 * <li>clearAccountInfo()</li>
	 * <li>clearAccountId()</li>
	 * </ul>
	 * </p>
	 */
	protected void clearAccountId() {
		removeUserDataProperty(KEY_USERDATA_AID);
	}
	/**
	 * Determines whether a account ID of a user account updates.
	 * @return true if a account ID of a user account updates otherwise false.
	 */
	public boolean isAccountIdModified() {
		return isUserDataModified(KEY_USERDATA_AID);
	}
	/**
	 * -1 marks "no account ID", which keeps a stored 0 distinguishable from an absent value.
	 */
	public static final long INVALID_AID = -1;
	private static final String KEY_USERDATA_AGE = "i9c";
	/**
	 * Sets age of a user account.
	 * <p>
	 * This method API can be operated on following interface.
	 * <ul>
	 * <li>setAccountInfo(region, language, accountId, age)</li>
	 * <li>setAge(age)</li>
	 * </ul>
	 * </p>
	 * @param value Age of a user account
	 */
	public void setAge(long value) {
		setUserDataProperty(KEY_USERDATA_AGE, value, true);
	}
	/**
	 * Gets age of a user account.
	 * @return Age of a user account
	 */
	public long getAge() {
		// Same pattern as getAccountId: an absent age reads as INVALID_AGE, -1.
		return getUserDataProperty(KEY_USERDATA_AGE, UserAccountInfo.INVALID_AGE).longValue();
	}
	/**
	 * Sets the invalid age of a user account.
	 * <p>
	 * This method API can be operated on following interface.
	 * <ul>
	 * <li>clearAccountInfo()</li>
	 * <li>clearAge()</li>
	 * </ul>
	 * </p>
	 */
	protected void clearAge() {
		removeUserDataProperty(KEY_USERDATA_AGE);
	}
	/**
	 * Determines whether a age of a user account updates.
	 * @return true if a age of a user account updates otherwise false.
	 */
	public boolean isAgeModified() {
		return isUserDataModified(KEY_USERDATA_AGE);
	}
	/**
	 * -1 marks "no age", so an age of 0 stays a real value.
	 */
	public static final long INVALID_AGE = -1;
	private static final String KEY_USERDATA_FLAGS = "5Vy";
	private void setFlags(int value) {
		// Flags are stored as an int bit set; setAutoSignInFlag is the only shown writer.
		setUserDataProperty(KEY_USERDATA_FLAGS, value, true);
	}
	private int getFlags() {
		// With no stored flags the value is INVALID_FLAGS, 0, so every flag, auto sign-in
		// included, reads as off.
		return getUserDataProperty(KEY_USERDATA_FLAGS, UserAccountInfo.INVALID_FLAGS).intValue();
	}
	private void clearFlags() {
		removeUserDataProperty(KEY_USERDATA_FLAGS);
	}
	private boolean isFlagsModified() {
		return isUserDataModified(KEY_USERDATA_FLAGS);
	}
	public static final int INVALID_FLAGS = 0;
	/**
	 * Bit 0 of the flags int; the other bits are kept as they are by setAutoSignInFlag.
	 */
	private static final int FLAG_AUTO_SIGNIN = 0x01;

	//
	// Constructor
	public UserAccountInfo() {
		super();
	}
	/**
	 * Configures username and password for an user account to UserAccountInfo class.
	 * @param username Username
	 * @param password Password
	 */
	public UserAccountInfo(String username, String password) {
		super();
		// Goes through the setters, so both credentials are recorded like any later change.
		setCredential(username, password);
	}

	//
	// Properties management
	//
	/**
	 * Configures username and password for an user account to UserAccountInfo class.
	 * @param username Username
	 * @param password Password
	 */
	public void setCredential(String username, String password) {
		// Username and password are two separate properties; each is set and tracked on its own.
		this.setUsername(username);
		this.setPassword(password);
	}

	/**
	 * Configures region, language, account ID and age of an user account to UserAccountInfo class.
	 * @param region Region of an account
	 * @param language Language of an account
	 * @param accountId Account ID of an account
	 * @param age Age of an account
	 */
	public void setAccountInfo(String region, String language, long accountId, long age) {
		this.setRegion(region);
		this.setLanguage(language);
		this.setAccountId(accountId);
		this.setAge(age);
	}
	/**
	 * Sets whether the function, auto login, is enabled for an account.
	 * An auto login uses username and password of an account. 
	 * @param enableAutoSignIn true the function, auto login, is activated otherwise false.
	 */
	public void setAutoSignInFlag(boolean enableAutoSignIn) {
		// Read-modify-write keeps the other bits: flags 0x06 become 0x07 when enabling and stay
		// 0x06 when disabling.
		int flags = this.getFlags();
		if (enableAutoSignIn) {
			flags |= FLAG_AUTO_SIGNIN;
		} else {
			// ~0x01 is 0xFFFFFFFE, which clears only bit 0.
			flags &= ~FLAG_AUTO_SIGNIN;
		}
		this.setFlags(flags);
	}
	/**
	 * Returns the current flag set on function, auto login, for an account.
	 * @return true if auto login is enabled otherwise false.
	 */
	public boolean getAutoSignInFlag() {
		// Masking first means other bits never affect the result: flags 0x06 give false, 0x07 give
		// true.
		return ((this.getFlags() & FLAG_AUTO_SIGNIN) == FLAG_AUTO_SIGNIN);
	}
	/**
	 * Sets the invalid flag for auto login function of an account.
	 * <p>
	 * This method API can be operated on following interface.
	 * <ul>
	 * <li>clearAutoSignInFlag()</li>
	 * </ul>
	 * </p>
	 */
	protected void clearAutoSignInFlag() {
		// Removes the whole flags property, not just the auto sign-in bit.
		this.clearFlags();
	}
	/**
	 * Determines whether a auto login function of an account updates.
	 * @return true if a auto login function of an account updates otherwise false.
	 */
	public boolean isAutoSignInFlagModified() {
		// Reports a change to the flags property as a whole, not to the auto sign-in bit alone.
		return this.isFlagsModified();
	}

	//
	// Abstract properties management
	//
	/**
	 * Sets the invalid username and password of an account.
	 * <p>
	 * This method API can be operated on following interface.
	 * <ul>
	 * <li>setCredential(username, password)</li>
	 * <li>clearCredential()</li>
	 * </ul>
	 * </p>
	 */
	@Override
	protected void clearCredentialProperties() {
		// Every credential property must be cleared here; a new credential key needs its own clear
		// call added.
		this.clearUsername();
		this.clearPassword();
	}
	/**
	 * Sets the invalid account ID, age, language, regions and auto login flag of an account. 
	 * <p>
	 * This method API can be operated on following interface.
	 * <ul>
	 * <li>setAccountInfo(region, language, accountId, age)</li>
	 * <li>clearAccountInfo()</li>
	 * <li>clearAutoSignInFlag()</li>
	 * </ul>
	 * </p>
	 */
	@Override
	protected void clearUserDataProperties() {
		// Every user data property must be cleared here, flags included, so a new user data key
		// needs a matching call.
		this.clearRegion();
		this.clearLanguage();
		this.clearAccountId();
		this.clearAge();
		// Clearing the flags also turns auto sign-in off, because an absent flags value reads as
		// 0.
		this.clearFlags();
	}
}
