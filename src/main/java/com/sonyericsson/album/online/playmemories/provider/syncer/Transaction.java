/*
 * Describes one transaction by a type code, a foreign id and a transaction date, all boxed so each
 * can stay null when unknown. Setters return this instance for chaining. equals and hashCode both
 * cover all three fields, so transactions can serve as keys or set members in hash-based
 * collections.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer;

/**
 * Information about a Transaction.
 */
public class Transaction {

    private Integer mType;
    private Long mForeignId;
    private Long mTransactionDate;

    /**
     * Constructor.
     */
    public Transaction() {
        // Constructor with no arguments
    }

    public Integer getType() {
        return mType;
    }

    public Transaction setType(Integer type) {
        mType = type;
        return this;
    }

    public Long getForeignId() {
        return mForeignId;
    }

    public Transaction setForeignId(Long foreignId) {
        mForeignId = foreignId;
        return this;
    }

    public Long getTransactionDate() {
        return mTransactionDate;
    }

    public Transaction setTransactionDate(Long transactionDate) {
        mTransactionDate = transactionDate;
        return this;
    }

    @Override
    public int hashCode() {
        // Mixes the three field hashes with the usual multiply-by-31 scheme and counts a null
        // field as 0. For example, with only mType set to 2: 1 becomes 31 after the null foreign
        // id, 961 after the null date, and 31*961+2 = 29793 after the type.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mForeignId == null) ? 0 : mForeignId.hashCode());
        result = prime * result
                + ((mTransactionDate == null) ? 0
                        : mTransactionDate.hashCode());
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Fields are checked in the same order hashCode mixes them. Two nulls count as equal,
        // while a null and a non-null value do not. Classes must match exactly, so a subclass
        // instance never equals a plain Transaction.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Transaction other = (Transaction) obj;
        if (mForeignId == null) {
            if (other.mForeignId != null) {
                return false;
            }
        } else if (!mForeignId.equals(other.mForeignId)) {
            return false;
        }
        if (mTransactionDate == null) {
            if (other.mTransactionDate != null) {
                return false;
            }
        } else if (!mTransactionDate.equals(other.mTransactionDate)) {
            return false;
        }
        if (mType == null) {
            if (other.mType != null) {
                return false;
            }
        } else if (!mType.equals(other.mType)) {
            return false;
        }
        return true;
    }

}
