/*
 * Holds an account's data in two concurrent maps, credentials and user data, each mapping a key to
 * a Property that pairs a value with a flag deciding merge priority. Subclasses fill the maps
 * through the protected typed setters and getters and define how each group is cleared, which the
 * constructor triggers once both maps exist. An instance can merge values from another, compare
 * itself value by value, and be written to or read from Base64 text made by Java object
 * serialization. That text covers one group at a time, or both groups joined by a colon.
 */
package com.draratro.snei.np.android.account;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AccountInfo {
	/**
	 * The digest is kept under this key in the user-data map, not the credential map.
	 */
	private static final String KEY_DIGEST = "digest";

	/**
	 * A serializable value holder: on merge, a set modified flag makes its value overwrite an
	 * existing entry, while an unflagged value only fills a missing key.
	 */
	public static final class Property implements Serializable {
		private static final long serialVersionUID = -5338658157615154763L;
		/**
		 * 値
		 */
		private Object mValue;
		/**
		 * マージ優先フラグ
		 */
		public boolean mModified;
		/**
		 * コンストラクタ
		 */
		public Property() {
			set(null, false);
		}
		/**
		 * コンストラクタ
		 * @param value 値
		 * @param modified マージ優先フラグ
		 */
		public Property(Object value, boolean modified) {
			set(value, modified);
		}
		/**
		 * 値の設定
		 * @param value 値
		 */
		public void setValue(Object value) { mValue = value; }
		/**
		 * 値の取得
		 * @return value 値
		 */
		public Object getValue() { return mValue; }
		/**
		 * マージ優先フラグの設定
		 * @param modified マージ優先フラグ
		 */
		public void setModified(boolean modified) { mModified = modified; }
		/**
		 * マージ優先フラグの取得
		 * @return マージ優先フラグ
		 */
		public boolean isModified() { return mModified; }
		/**
		 * 各種プロパティの設定
		 * @param value 値
		 * @param modified マージ優先フラグ
		 */
		public void set(Object value, boolean modified) {
			setValue(value);
			setModified(modified);
		}
		/**
		 * マージ優先フラグを立てて、値をセットする。
		 * @param value 値
		 */
		public void modify(Object value) {
			set(value, true);
		}
		/**
		 * プロパティの値の型に応じた比較処理。
		 * @param prop 比較対象となるProperty
		 * @return 同一の場合true、異なる場合はfalseを返す。
		 */
		public boolean propertyEquals(Property prop) {
			// Equal only when both values are null, or when both are of the same listed kind
			// (Number, String, Character, Boolean, Void) and equals agrees. Any other value type,
			// such as an array or a custom object, compares unequal even to itself, and a null
			// argument gives false.
			boolean rc = false;
			if (prop != null) {
				final Object valueSrc = prop.getValue();

				if (valueSrc != null && mValue != null) {
					try{
						if (mValue instanceof Number && valueSrc instanceof Number) {
							// Number.equals also compares the boxed type, so Integer 1 against
							// Long 1 gives false.
							rc = ((Number)mValue).equals(valueSrc);
						} else if (mValue instanceof String && valueSrc instanceof String) {
							rc = ((String)mValue).equals(valueSrc);
						} else if (mValue instanceof Character && valueSrc instanceof Character) {
							rc = ((Character)mValue).equals(valueSrc);
						} else if (mValue instanceof Boolean && valueSrc instanceof Boolean) {
							rc = ((Boolean)mValue).equals(valueSrc);
						} else if (mValue instanceof Void && valueSrc instanceof Void) {
							rc = true;
						}
					}catch(ClassCastException cce) {
						// キャスト例外は、無視する。
						// 互いの型情報が既に解っているため、使い捨てる。
					}
				} else if (valueSrc == null && mValue == null) {
					rc = true;
				}
			}

			return rc;
		}
		public static Property create(Object value, boolean modified) {
			return new Property(value, modified);
		}
		/**
		 * Copies the value and flag into a new holder so merged maps don't share Property
		 * instances, though the value object itself is shared.
		 */
		public static Property create(Property src) {
			return new Property(src.getValue(), src.isModified());
		}
	}

	/**
	 * ConcurrentHashMap rejects null keys and values; entries here are never null because every
	 * value is wrapped in a Property.
	 */
	private ConcurrentHashMap<String, Property> mCredentialMap;
	private ConcurrentHashMap<String, Property> mUserDataMap;

	public AccountInfo() {
		mCredentialMap = new ConcurrentHashMap<String, Property>();
		mUserDataMap = new ConcurrentHashMap<String, Property>();
		// This runs before any subclass field initializers, so the subclass clear methods can rely
		// only on these two maps being ready.
		clear();
	}

	protected abstract void clearCredentialProperties();
	protected abstract void clearUserDataProperties();

	protected void clear() {
		clearCredentialProperties();
		clearUserDataProperties();
	}

	/**
	 * 他のAccountInfoの値をマージする。
	 * @param modified マージ元になるAccountInfo
	 */
	public void merge(final AccountInfo modified) {
		// A null source leaves this object unchanged; credentials are merged before user data,
		// each by the rules of its own merge method.
		if (modified != null) {
			mergeCredentialProperties(modified);
			mergeUserDataProperties(modified);
		}
	}

	/**
	 * credentialの値を外部へ出力する。
	 * @return 出力文字列
	 * @throws IOException I/O例外
	 */
	public String serializeCredentialValue() throws IOException {
		// Only raw values are written, so modified flags are lost and entries read back by
		// deserializeCredentialValue come in unflagged.
		return serializePropertyMap(mCredentialMap);
	}

	/**
	 * 外部からcredentialの値をDeserializeして、内部のMapへ値を追加する。
	 * @param value 追加する値
	 * @throws IOException I/O例外
	 * @throws ClassNotFoundException 該当クラスが存在しない場合
	 */
	public void deserializeCredentialValue(final String value) throws IOException, ClassNotFoundException {
		final ConcurrentHashMap<String, Property> credential = deserializePropertyMap(value);
		// putAll adds or replaces the keys found in the text and keeps all other existing entries.
		mCredentialMap.putAll(credential);
	}

	/**
	 * userDataの値を外部へ出力する。
	 * @return 出力文字列
	 * @throws IOException I/O例外
	 */
	public String serializeUserDataValue() throws IOException {
		return serializePropertyMap(mUserDataMap);
	}

	/**
	 * 外部からuserDataの値をDeserializeして、内部のMapへ値を追加する。
	 * @param value 追加する値
	 * @throws IOException I/O例外
	 * @throws ClassNotFoundException 該当クラスが存在しない場合
	 */
	public void deserializeUserDataValue(final String value) throws IOException, ClassNotFoundException {
		final ConcurrentHashMap<String, Property> credential = deserializePropertyMap(value);
		mUserDataMap.putAll(credential);
	}

	/**
	 * credentialとuserDataの値を外部へ出力する。
	 * 書式： credentialのSerialize結果:userDataのSerialize結果
	 * @return 出力文字列
	 * @throws IOException I/O例外
	 */
	public String serializeAll() throws IOException {
		StringBuilder sbBuilder = new StringBuilder();

		// Unlike serializeCredentialValue, this writes the ConcurrentHashMap of Property objects
		// itself, so modified flags survive a round trip through deserializeAll.
		sbBuilder.append(serialize(mCredentialMap)).append(":").append(serialize(mUserDataMap));

		return sbBuilder.toString();
	}

	/**
	 * serializeAllで出力した文字列から、credentialとuserDataの値を取り込む。
	 * @param source Serialize可能な文字列
	 * @throws IOException I/O例外
	 * @throws ClassNotFoundException 該当クラスが存在しない場合
	 */
	public void deserializeAll(final String source) throws IOException, ClassNotFoundException {
		if (source != null) {
			// Base64 output never contains a colon, so a string from serializeAll splits into
			// exactly two parts; any other count is ignored without error.
			final String[] sources = source.split(":");

			if (sources != null && sources.length == 2) {
				// credential
				Object object = deserialize(sources[0]);
				// Anything that isn't a ConcurrentHashMap, such as the HashMap written by
				// serializeCredentialValue, is skipped silently.
				if (object != null && object instanceof ConcurrentHashMap) {
					mCredentialMap.putAll((ConcurrentHashMap<String, Property>)object);
				}

				// userData
				object = deserialize(sources[1]);
				if (object != null && object instanceof ConcurrentHashMap) {
					mUserDataMap.putAll((ConcurrentHashMap<String, Property>)object);
				}
			}
		}
	}

	/**
	 * ダイジェストの取得.
	 *
	 * @return ダイジェストを返す. 存在しない場合には空文字.
	 */
	public String getDigest() {
		return getUserDataProperty(KEY_DIGEST,"");
	}

	/**
	 * ダイジェストの設定.
	 *
	 * @param digest ダイジェスト
	 */
	public void setDigest(final String digest) {
		// The digest is flagged as modified, so a digest set here wins when this object is merged
		// into another.
		setUserDataProperty(KEY_DIGEST, digest, true);
	}

	public boolean propertyEquals(AccountInfo src) {
		// Throws NullPointerException if src is null. The result is true only when both groups
		// have the same keys and each pair of values matches under Property.propertyEquals;
		// modified flags are ignored.
		return propertyEquals(mCredentialMap, src.mCredentialMap) && propertyEquals(mUserDataMap, src.mUserDataMap);
	}

	/**
	 * プロパティの保存(Credential).
	 * 値がnullの場合は保存しない。
	 *
	 * @param key Key
	 * @param value 値
	 * @param modified 変更フラグ.
	 */
	protected void setCredentialProperty(final String key, final Object value, final boolean modified) {
		// Null values are dropped, so passing null neither stores nor removes the key.
		if (value != null) {
			mCredentialMap.put(key, Property.create(value, modified));
		}
	}
	/**
	 * プロパティの取得(Credential).
	 *
	 * @param key Key
	 * @param default_value 指定したKeyが存在しない場合、若しくは、Valueが取得出来なかった場合の初期値.
	 * @return 指定したKeyに対するValueを返す.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T getCredentialProperty(final String key, T default_value) {
		T value = default_value;
		// containsKey followed by get is two separate steps; if the key is removed concurrently
		// between them, get returns null, and the null check turns that into the default.
		if (mCredentialMap.containsKey(key)) {
			Property prop = mCredentialMap.get(key);
			if (prop != null) {
				// The cast is unchecked, so a value of another type shows up as ClassCastException
				// where the caller uses the result, not here. A stored Property holding null
				// returns null, not the default.
				value = (T)prop.getValue();
			}
		}
		return value;
	}
	/**
	 * プロパティの削除(Credential).
	 *
	 * @param key Key
	 */
	protected void removeCredentialProperty(final String key) {
		if (mCredentialMap.containsKey(key)) {
			mCredentialMap.remove(key);
		}
	}
	/**
	 * マージフラグの取得(Credential)
	 *
	 * @param key Key
	 * @return マージ優先フラグを返す。存在しない場合はfalseを返す。
	 */
	protected boolean isCredentialModified(final String key) {
		// Returns false for an absent key, so a missing entry and an unflagged one look the same
		// to callers.
		if (mCredentialMap.containsKey(key)) {
			Property prop = mCredentialMap.get(key);
			if (prop != null) {
				return prop.isModified();
			}
		}
		return false;
	}

	/**
	 * プロパティの保存(UserData).
	 * 値がnullの場合は保存しない。
	 *
	 * @param key Key
	 * @param value 値
	 * @param modified 変更フラグ.
	 */
	protected void setUserDataProperty(final String key, final Object value, final boolean modified) {
		if (value != null) {
			mUserDataMap.put(key, Property.create(value, modified));
		}
	}
	/**
	 * プロパティの取得(UserData).
	 *
	 * @param key Key
	 * @param default_value 指定したKeyが存在しない場合、若しくは、Valueが取得出来なかった場合の初期値.
	 * @return 指定したKeyに対するValueを返す.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T getUserDataProperty(final String key, T default_value) {
		T value = default_value;
		if (mUserDataMap.containsKey(key)) {
			Property prop = mUserDataMap.get(key);
			if (prop != null) {
				value = (T)prop.getValue();
			}
		}
		return value;
	}
	/**
	 * プロパティの削除(UserData).
	 *
	 * @param key Key
	 */
	protected void removeUserDataProperty(final String key) {
		if (mUserDataMap.containsKey(key)) {
			mUserDataMap.remove(key);
		}
	}
	/**
	 * マージフラグの取得(UserData)
	 *
	 * @param key Key
	 * @return マージ優先フラグを返す。存在しない場合はfalseを返す。
	 */
	protected boolean isUserDataModified(final String key) {
		if (mUserDataMap.containsKey(key)) {
			Property prop = mUserDataMap.get(key);
			if (prop != null) {
				return prop.isModified();
			}
		}
		return false;
	}

	/**
	 * Credentialプロパティの値をマージする。
	 * @param modified マージ元になるAccountInfo
	 */
	protected void mergeCredentialProperties(final AccountInfo modified) {
		// Walks the source map with a weakly consistent iterator, so concurrent changes to the
		// source may or may not be seen; empty keys are skipped.
		Iterator<Entry<String, Property>> it = modified.mCredentialMap.entrySet().iterator();
		while(it.hasNext()) {
			Entry<String, Property> entry = it.next();
			if (entry != null) {
				final String key = entry.getKey();
				if (!TextUtils.isEmpty(key)) {
					final Property prop = entry.getValue();
					if (prop != null) {
						// Example: this object holds a=1 and the source holds a=2. With the flag
						// set, a becomes 2; without it, a stays 1. A key absent here is added
						// either way and keeps the source's flag.
						if (prop.isModified()) {
							mCredentialMap.put(key, Property.create(prop));
						} else {
							mCredentialMap.putIfAbsent(key, Property.create(prop));
						}
					}
				}
			}
		}
	}

	/**
	 * UserDataの値をマージする。
	 * @param modified マージ元になるAccountInfo
	 */
	protected void mergeUserDataProperties(final AccountInfo modified) {
		// Same rules as mergeCredentialProperties, applied to the user-data maps.
		Iterator<Entry<String, Property>> it = modified.mUserDataMap.entrySet().iterator();
		while(it.hasNext()) {
			Entry<String, Property> entry = it.next();
			if (entry != null) {
				final String key = entry.getKey();
				if (!TextUtils.isEmpty(key)) {
					final Property prop = entry.getValue();
					if (prop != null) {
						if (prop.isModified()) {
							mUserDataMap.put(key, Property.create(prop));
						} else {
							mUserDataMap.putIfAbsent(key, Property.create(prop));
						}
					}
				}
			}
		}
	}

	/**
	 * Copies each non-empty key's raw value into a plain HashMap, dropping the flags, then
	 * serializes that map; a null map throws InvalidParameterException.
	 */
	private static String serializePropertyMap(ConcurrentHashMap<String, Property> value) throws IOException {
		if (value != null) {
			Iterator<Entry<String, Property>> it = value.entrySet().iterator();
			HashMap<String, Object> inner_map = new HashMap<String, Object>();

			while(it.hasNext()) {
				Entry<String, Property> entry = it.next();
				if (entry != null) {
					final String key = entry.getKey();
					if (!TextUtils.isEmpty(key)) {
						Property pair = entry.getValue();
						if (pair != null) {
							inner_map.put(key, pair.getValue());
						}
					}
				}
			}

			// Every value must be Serializable, or writeObject fails with
			// NotSerializableException, which is an IOException.
			return serialize(inner_map);
		} else {
			throw new InvalidParameterException();
		}
	}

	/**
	 * Rebuilds Property entries with the flag set to false and skips empty keys; returns null when
	 * the decoded object isn't a HashMap.
	 */
	private static ConcurrentHashMap<String, Property> deserializePropertyMap(final String value) throws ClassNotFoundException, IOException {
		Object object = deserialize(value);
		if (object != null && object instanceof HashMap) {
			final HashMap<String, Object> inner_map = (HashMap<String, Object>)object;
			Iterator<Entry<String, Object>> it = inner_map.entrySet().iterator();
			ConcurrentHashMap<String, Property> credential = new ConcurrentHashMap<String, Property>();

			while(it.hasNext()) {
				Entry<String, Object> entry = it.next();
				if (entry != null) {
					final String key = entry.getKey();
					if (!TextUtils.isEmpty(key)) {
						credential.put(key, Property.create(entry.getValue(), false));
					}
				}
			}

			return credential;
		}
		return null;
	}

	private static boolean propertyEquals(Map<String, Property> srcMap, Map<String, Property> dstMap) {
		// Starts false, so a null map or a size mismatch returns false; two empty maps return true
		// because the loop never runs.
		boolean rc = false;

		if (srcMap != null && dstMap != null && srcMap.size() == dstMap.size()) {
			rc = true;
			for (Entry<String, Property> entry : srcMap.entrySet()) {
				if (entry != null) {
					final String keySrc = entry.getKey();
					if (dstMap.containsKey(keySrc)) {
						Property propSrc = entry.getValue();
						Property propDst = dstMap.get(keySrc);
						if (propSrc != null && propDst != null) {
							// Stops at the first mismatch; with equal sizes, finding every source
							// key in dstMap means the two key sets match.
							rc = propSrc.propertyEquals(propDst);
						} else if (propSrc == null && propDst == null) {
							rc = true;
						} else {
							rc = false;
						}
					} else {
						rc = false;
					}

					if (!rc) {
						break;
					}
				}
			}
		}

		return rc;
	}

	/**
	 * Writes the object with Java serialization and encodes the bytes as Base64 with the DEFAULT
	 * flags, which insert line breaks.
	 */
	private static String serialize(Serializable object) throws IOException {
		String result = null;

		try {
			final ByteArrayOutputStream bo = new ByteArrayOutputStream();
			final ObjectOutputStream oos = new ObjectOutputStream(bo);

			oos.writeObject(object);
			// Closing flushes the stream's buffered data into bo; reading bo before the close
			// could yield incomplete bytes.
			oos.close();

			result = Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT);
		} catch (IOException e) {
			throw e;
		}

		return result;
	}

	private static Object deserialize(final String value) throws IOException, ClassNotFoundException {
		try {
			// Invalid Base64 makes Base64.decode throw IllegalArgumentException, which isn't
			// caught here and reaches the caller unchanged.
			final byte[] dec = Base64.decode(value, Base64.DEFAULT);
			final ByteArrayInputStream bis = new ByteArrayInputStream(dec);
			final ObjectInputStream ois = new ObjectInputStream(bis);
			return ois.readObject();
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}
}
