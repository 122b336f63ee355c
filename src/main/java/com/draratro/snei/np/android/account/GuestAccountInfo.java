package com.draratro.snei.np.android.account;

/**
 * This class represents the guest account information that is used to register the guest
 * account to the Account Manager.
 */
public class GuestAccountInfo extends AccountInfo {

	/**
	 * These keys are the stored names of the values, so changing one leaves values saved under the
	 * old key unreadable. Region, language and the birth date go to the credential section; age
	 * goes to the userdata section.
	 */
	private static final String	KEY_USERDATA_AGE	= "zPf";
	private static final String	KEY_CREDENTIAL_REGION	= "Se4";
	private static final String	KEY_CREDENTIAL_LANGUAGE	= "K17";
	private static final String	KEY_CREDENTIAL_YOB		= "u3P";
	private static final String	KEY_CREDENTIAL_MOB		= "eMZ";
	private static final String	KEY_CREDENTIAL_DOB		= "9Zy";
	
	private static final int	CURRENT_VERSION = 1;
	private static final String	KEY_VERSION		= "CEf";
	
	private static final int	VERSION_1= 1;

	/**
	 * The invalid Age value.
	 */
	public static final long INVALID_AGE = -1;
	/**
	 * The invalid Region value.
	 */
	public static final String INVALID_REGION = "";
	/**
	 * The invalid language value.
	 */
	public static final String INVALID_LANGUAGE = "";
	/**
	 * The invalid Year of Birth value.
	 */
	public static final int INVALID_YOB = -1;
	/**
	 * The invalid Month of Birth value.
	 */
	public static final int INVALID_MOB = -1;
	/**
	 * The invalid Date of Birth value.
	 */
	public static final int INVALID_DOB = -1;
	
	/**
	 * Sets the region of the guest account.
	 * 
	 * @param value The region of the guest account.
	 */
	public void setRegion(final String value) {
		setCredentialProperty(KEY_CREDENTIAL_REGION, value, true /* mandatory */);
	}

	/**
	 * Gets the region of the guest account.
	 * 
	 * @return The region of the guest account.
	 */
	public String getRegion() {
		// INVALID_REGION is the fallback returned when no region is stored, so callers must not
		// treat an empty string as a real region.
		return getCredentialProperty(KEY_CREDENTIAL_REGION, INVALID_REGION);
	}
	
	/**
	 * Clears the region of the guest account.
	 */
	protected void clearRegion() {
		removeCredentialProperty(KEY_CREDENTIAL_REGION);
	}
	
	/**
	 * Checks if the region is modified or not.
	 * 
	 * @return {@code true} if region is modified, {@code false} if not.
	 */
	public boolean isRegionModified() {
		return isCredentialModified(KEY_CREDENTIAL_REGION);
	}
	
	/**
	 * Sets the language of the guest account.
	 * 
	 * @param value The language of the guest account.
	 */
	public void setLanguage(final String value) {
		setCredentialProperty(KEY_CREDENTIAL_LANGUAGE, value, true /* mandatory */);
	}

	/**
	 * Gets the language set of the guest account.
	 * 
	 * @return The language of the guest account.
	 */
	public String getLanguage() {
		return getCredentialProperty(KEY_CREDENTIAL_LANGUAGE, INVALID_LANGUAGE);
	}
	
	/**
	 * Clears the language of the guest account.
	 */
	protected void clearLanguage() {
		removeCredentialProperty(KEY_CREDENTIAL_LANGUAGE);
	}

	/**
	 * Checks if the language is modified or not.
	 * 
	 * @return {@code true} if language is modified, {@code false} if not.
	 */
	public boolean isLanguageModified() {
		return isCredentialModified(KEY_CREDENTIAL_LANGUAGE);
	}
	
	/**
	 * Sets year of birth of the guest account owner.
	 * 
	 * @param value Year of birth.
	 */
	public void setYob(final int value) {
		// getYob returns INVALID_YOB both when no year is stored and when -1 was stored, so only
		// isYobModified can tell those two cases apart. The same holds for month, day, age, and
		// for an empty region or language.
		setCredentialProperty(KEY_CREDENTIAL_YOB, value, true /* mandatory */);
	}
	
	/**
	 * Gets year of birth of the guest account owner.
	 * 
	 * @return Year of birth.
	 */
	public int getYob() {
		return getCredentialProperty(KEY_CREDENTIAL_YOB, INVALID_YOB);
	}
	
	/**
	 * Clears the year of birth of the guest account.
	 */
	protected void clearYob() {
		removeCredentialProperty(KEY_CREDENTIAL_YOB);
	}

	/**
	 * Checks if the year of birth is modified or not.
	 * 
	 * @return {@code true} if year of birth is modified, {@code false} if not.
	 */
	public boolean isYobModified() {
		return isCredentialModified(KEY_CREDENTIAL_YOB);
	}

	/**
	 * Sets month of birth of the guest account owner.
	 * 
	 * @param value Month of birth
	 */
	public void setMob(final int value) {
		setCredentialProperty(KEY_CREDENTIAL_MOB, value, true /* mandatory */);
	}

	/**
	 * Gets month of birth of the guest account owner.
	 * 
	 * @return month of birth.
	 */
	public int getMob() {
		return getCredentialProperty(KEY_CREDENTIAL_MOB, INVALID_MOB);
	}
	
	/**
	 * Clears the month of birth of the guest account.
	 */
	protected void clearMob() {
		removeCredentialProperty(KEY_CREDENTIAL_MOB);
	}
	
	/**
	 * Checks if the month of birth is modified or not. 
	 * @return {@code true} if the month of birth is modified, {@code false} if not.
	 */
	public boolean isMobModified() {
		return isCredentialModified(KEY_CREDENTIAL_MOB);
	}
	
	/**
	 * Sets date of birth of the guest account owner.
	 * @param value Date of birth
	 */
	public void setDob(final int value) {
		setCredentialProperty(KEY_CREDENTIAL_DOB, value, true /* mandatory */);
	}

	/**
	 * Gets date of birth of the guest account owner.
	 * 
	 * @return date of birth.
	 */
	public int getDob() {
		return getCredentialProperty(KEY_CREDENTIAL_DOB, INVALID_DOB);
	}
	
	/**
	 * Clears the date of birth of the guest account.
	 */
	protected void clearDob() {
		removeCredentialProperty(KEY_CREDENTIAL_DOB);
	}
	
	/**
	 * Checks if the date of birth is modified or not.
	 * @return {@code true} if the date of birth is modified, {@code false} if not.
	 */
	public boolean isDobModified() {
		return isCredentialModified(KEY_CREDENTIAL_DOB);
	}
	
	/**
	 * Sets age of the guest account owner.
	 * 
	 * @param value Age of the guest account owner.
	 */
	public void setAge(final long value) {
		// Age is the only value kept in the userdata section, so clearing the credential
		// properties leaves it in place.
		setUserDataProperty(KEY_USERDATA_AGE, value, true /* mandatory */ );
	}

	/**
	 * Gets age of the guest account.
	 * 
	 * @return Age of the guest account owner.
	 */
	public long getAge() {
		return getUserDataProperty(KEY_USERDATA_AGE, INVALID_AGE);
	}
	
	/**
	 * Clears the age of the guest account.
	 */
	protected void clearAge() {
		removeUserDataProperty(KEY_USERDATA_AGE);
	}
	
	/**
	 * Checks if the age is modified or not.
	 * @return {@code true} if the age is modified, {@code false} if not.
	 */
	public boolean isAgeModified() {
		return isUserDataModified(KEY_USERDATA_AGE);
	}
	
	/**
	 * Constructor.
	 */
	public GuestAccountInfo() {
	}
	
	/**
	 * Constructor.
	 * 
	 * @param region The region of the guest account.
	 * @param language The language of the guest account.
	 * @param yob The year of the date of birth.
	 * @param mob The month of the date of birth.
	 * @param dob The day of the date of birth.
	 */
	public GuestAccountInfo(final String	region,
							final String	language,
							final int		yob,
							final int		mob,
							final int		dob) {
		// Age is not a constructor argument; until setUserData is called, getAge returns
		// INVALID_AGE.
		clear();
		setCredential(region, language, yob, mob, dob);
	}

	/**
	 * Sets the Credential of the guest account.
	 * 
	 * @param region The region of the guest account.
	 * @param language The language of the guest account.
	 * @param yob The year of the date of birth.
	 * @param mob The month of the date of birth.
	 * @param dob The day of the date of birth.
	 */
	public void setCredential(final String 	region,
								final String	language,
								final int		yob,
								final int		mob,
								final int		dob) {
		// Set Credential information.
		setRegion(region);
		setLanguage(language);
		setYob(yob);
		setMob(mob);
		setDob(dob);
	}

	/**
	 * Sets the Userdata of the guest account.
	 * 
	 * @param age The age of the guest account owner.
	 */
	public void setUserData(final long age) {
		// Set UserData information.
		setAge( age );
	}

	/**
	 * Clears all account properties stored at the credential section.
	 */
	@Override
	protected void clearCredentialProperties() {
		// This must list every credential key. A credential property added later but missing here
		// would survive a clear.
		clearRegion();
		clearLanguage();
		clearYob();
		clearMob();
		clearDob();
	}

	/**
	 * Clears all account properties stored at the userdata section.
	 */
	@Override
	protected void clearUserDataProperties() {
		// Age is the only userdata property; a new userdata property must also be cleared here.
		clearAge();
	}
	
}
