package com.prirevik.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

public class HashCode {
	final static int poolSize = 8;
	static ConcurrentObjectPool<CRC32> crc32Pool = new ObjectPool<CRC32>(poolSize, new CRC32()).getConcurrent();
	static ConcurrentObjectPool<Adler32> adler32Pool = new ObjectPool<Adler32>(poolSize, new Adler32()).getConcurrent();
	static Map<String, ConcurrentObjectPool<MessageDigest>> digestPools = new ConcurrentHashMap<String, ConcurrentObjectPool<MessageDigest>>();
	static {
		// md5 has a pool from the start. Other digest names get one on first use in getHash.
		digestPools.put("md5", new ObjectPool<MessageDigest>(poolSize).getConcurrent());
	}
	
	/** Gets a Adler32 hash of the provided <code>key</code>.
	 * Adler32 is faster but gives more collisions than a CRC32 hash. 
	 * 
	 * @param key a key to calculate the hash for.
	 * 
	 * @return the Adler32 hash of the key.
	 */
	static long getAdler32(String key) {
		final Adler32 helper = adler32Pool.getCreateObject();
		helper.update(key.getBytes());
		long hash = helper.getValue();
		return hash;
	}
    
    /** Gets a CRC32 hash of the provided <code>key</code>.
     * CRC32 is slower than an Adler32 hash but gives less collisions. 
     * 
     * @param key a key to calculate the hash for.
     * 
     * @return the CRC32 hash of the key.
     */
    public static long getCrc32(String key) {
        final CRC32 helper = crc32Pool.getCreateObject();
        // A pooled instance still holds the checksum of its previous input.
        helper.reset();
        // getBytes uses the platform default charset, so hashes of non-ASCII keys depend on it.
        helper.update(key.getBytes());
        long hash = helper.getValue();
        // The value is read before the instance returns to the pool, where another thread may
        // reset it.
        crc32Pool.putObject(helper); 
        return hash;
    }
    
    /** Uses the combination of both hashCode and crc32 and combines this into a 64-bit hash.
     * 
     * @param key a key to calculate the hash for.
     * 
     * @return a 64-bit hash consisting of a hashcode and a crc32 hash.
     */
    public static long getHybrid64(String key) {
        CRC32 crc32 = crc32Pool.getCreateObject();

        crc32.reset();
        crc32.update(key.getBytes());
        long h1 = crc32.getValue();
        crc32Pool.putObject(crc32);
        
        long h2 = key.hashCode();
        // CRC32 fills the upper 32 bits and hashCode the lower. The mask stops a negative
        // hashCode's sign extension from overwriting the CRC. For example, -1 becomes
        // 0x00000000FFFFFFFF.
        long combinedHash = (h1 << 32) | (h2 & 0xFFFFFFFFL);

        return combinedHash;
    }
    
    /** Uses the combination of both hashCode and crc32 and combines this into a 32-bit hash.
     * 
     * @param key a key to calculate the hash for.
     * 
     * @return a 32-bit hash consisting of the XORed hashcode and crc32 hash.
     */
    public static long getHybrid32(String key) {
        CRC32 crc32 = crc32Pool.getCreateObject();

        crc32.reset();
        crc32.update(key.getBytes());
        long h1 = crc32.getValue();
        crc32Pool.putObject(crc32);
        
        long h2 = key.hashCode();
        long combinedHash = h1 ^ (h2 & 0xFFFFFFFFL);

        return combinedHash;
    }
    
    public static byte[] getHash(String key, String digestName) throws NoSuchAlgorithmException {
    	// The pool is keyed in lower case, so "MD5" and "md5" share one. getInstance still gets
    	// the name as given.
    	ConcurrentObjectPool<MessageDigest> pool = digestPools.get(digestName.toLowerCase());
    	if (pool == null) {
    		pool = new ObjectPool<MessageDigest>(poolSize).getConcurrent();    		
    		digestPools.put(digestName.toLowerCase(), pool);
    	}
    	MessageDigest digest = pool.getObject();
    	if (digest == null) {    	
    		// An unknown name throws NoSuchAlgorithmException here, after its empty pool is
    		// already stored.
    		digest = MessageDigest.getInstance(digestName);
    	}
    	// Clears any state a pooled digest might hold before hashing.
    	digest.reset();
    	final byte[] result = digest.digest(key.getBytes());
    	pool.putObject(digest);
    	return result;
    }
}
