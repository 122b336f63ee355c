/*
 * Describes a local file as a poolable album `Source` with no download step. Its name, identifier,
 * MIME type and domain are set when `Factory` takes it from the static pool, and it reports that
 * it never expires. The factory uses a fixed MIME type when one was set and otherwise infers it
 * from the file extension. Fields are volatile and not locked, so getters are read without
 * synchronization.
 */
package com.prirevik.album.source;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.prirevik.album.Domain;
import com.prirevik.album.Source;
import com.prirevik.album.SourceDataRequestListener;
import com.prirevik.album.SourceFactory;
import com.prirevik.utils.HashCode;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FileSource implements Source {

  // Pool and pool size limit for recycled objects.
  private static final int MAX_POOL_SIZE = 100;
  private static final ArrayList<FileSource> pool = new ArrayList<FileSource>();

  // Local file name of this source.
  private volatile String localFileName;

  // Calculated mime type or null if not specified.
  private volatile String mimeType;

  // Identifier of this source.
  private volatile long identifier;

  // Domain of the source.
  private volatile Domain domain;

  // Recycled flag.
  private volatile boolean recycled;

  private void initialize(String localFileName, long identifier, String mimeType, Domain domain) {
    this.recycled = false;
    this.localFileName = localFileName;
    this.mimeType = mimeType;
    this.identifier = identifier;
    this.domain = domain;
  }

  @Override
  public long getIdentifier() {
    return identifier;
  }

  @Override
  public String getMimeType() {
    return mimeType;
  }

  @Override
  public String getLocalFileName() {
    return localFileName;
  }

  @Override
  public Domain getDomain() {
    return domain;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and hashing use only the identifier, so two sources for different files with the
    // same identifier compare equal.
    return obj instanceof FileSource && ((FileSource) obj).getIdentifier() == this.identifier;
  }

  @Override
  public int hashCode() {
    // Keeps only the low 32 bits of the identifier. Equal identifiers still give equal hashes,
    // which keeps this consistent with `equals`.
    return (int) this.identifier;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(localFileName);
    sb.append(" (");
    sb.append("Id:");
    sb.append(identifier);
    sb.append(", Mime type:");
    sb.append(mimeType);
    if (domain != null) {
      sb.append(", Domain: ");
      sb.append(domain.getName());
    }
    if (recycled) {
      sb.append(", is recycled");
    }
    sb.append(")");
    return sb.toString();
  }

  @Override
  public void requestData(SourceDataRequestListener listener, boolean conditional, Object toUser) {
  }

  @Override
  public void cancelRequest() {
  }

  @Override
  public void recycle() {
    // Idempotent. The identifier is kept, and the instance is pooled only while fewer than 100 are
    // held.
    if (!recycled) {
      recycled = true;
      domain = null;
      mimeType = null;
      localFileName = null;
      synchronized (pool) {
        if (pool.size() < MAX_POOL_SIZE) {
          pool.add(this);
        }
      }
    }
  }

  @Override
  public boolean isRecycled() {
    return recycled;
  }

  @Override
  public long getExpiryTime() {
    // Local files never expire, unlike downloaded data.
    return Long.MAX_VALUE;
  }

  /**
   * Factory for creating FileSources.
   */
  public static class Factory implements SourceFactory {

    private Domain domain;

    private String mimeType;

    private SourceFactory.SourceIdentifierGenerator identifierGenerator  = null;

    /**
     * Sets domain for created FileSources.
     *
     * @param domain The domain.
     * @return The factory.
     */
    public Factory setDomain(Domain domain) {
      this.domain = domain;
      return this;
    }

    /**
     * Sets mime type for created FileSources.
     *
     * @param mimeType The mime type.
     * @return The factory.
     */
    public Factory setMimeType(String mimeType) {
      this.mimeType = mimeType;
      return this;
    }

    @Override
    public Factory setIdentifierGenerator(SourceFactory.SourceIdentifierGenerator identifierGenerator) {
      this.identifierGenerator = identifierGenerator;
      return this;
    }

    @Override
    public FileSource create(String label) throws UnsupportedOperationException {
      if (identifierGenerator == null) {
        throw new UnsupportedOperationException("No SourceIdentifierGenerator has been set for this factory.");
      }
      return create(label, identifierGenerator.getIdentifier(label));
    }

    @Override
    public FileSource create(String label, long id) {
      // The MIME type is resolved before taking a pooled instance, so a failure there leaves the
      // pool untouched.
      String mimeType = resolveMimeType(label);
      FileSource retval = null;
      synchronized (pool) {
        if (pool.isEmpty() == false) {
          // Reuses the most recently recycled source and allocates only when the pool is empty.
          retval = pool.remove(pool.size() - 1);
        }
      }
      if (retval == null) {
        retval = new FileSource();
      }
      retval.initialize(label, id, mimeType, domain);
      return retval;
    }

    private String resolveMimeType(String localFileName) {
      String mimeType = this.mimeType;
      // A MIME type set on the factory always wins; the extension is looked at only when none was
      // set.
      if (mimeType == null) {
        String fileExt = MimeTypeMap.getFileExtensionFromUrl(localFileName);
        if (TextUtils.isEmpty(fileExt)) {
          // When the whole name yields no extension, the lookup is retried on the part from the
          // last period. For example, for "a b.JPS" the suffix ".JPS" gives "JPS".
          int lastPeriod = localFileName.lastIndexOf('.');
          if (lastPeriod >= 0) {
            fileExt = MimeTypeMap.getFileExtensionFromUrl(localFileName.substring(lastPeriod));
          }
        }
        // Lower-cased before lookup, so "JPS" and "jps" resolve alike.
        fileExt = fileExt.toLowerCase(Locale.ROOT);
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
        // A few extensions are mapped here when `MimeTypeMap` has no entry. For any other unknown
        // extension the result stays null.
        if (mimeType == null) {
          if(fileExt.equals("jps")) {
            mimeType = "image/x-jps";
          } else if(fileExt.equals("webp")) {
            mimeType = "image/webp";
          } else if (fileExt.equals("webm")) {
            mimeType = "video/webm";
          } else if (fileExt.equals("flv")) {
            mimeType = "video/x-flv";
          }
        }
      }

      return mimeType;
    }
  }

  /**
   * Default file source id assignment strategy.
   */
  public static class DefaultIdentifierGenerator implements SourceFactory.SourceIdentifierGenerator {
    @Override
    public long getIdentifier(String label) {
      // Mixes the file's modification time into the CRC32 of the name, so a change to the file
      // changes its identifier. For example, a time of 1000 gives 31000 plus the CRC.
      // `File.lastModified` returns 0 for a missing file, leaving only the CRC.
      return new File(label).lastModified() * 31 + HashCode.getCrc32(label);
    }
  }
}
