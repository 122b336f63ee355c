/*
 * Wraps a remote download as a poolable album `Source` that hands its results on to a
 * `SourceDataRequestListener`. `Factory` takes an instance from a static pool or builds a new one,
 * then configures it with a URL, identifier, domain, service and downloader. `requestData` starts
 * a `Downloader` request whose callbacks go through a pooled `PooledListener` proxy. The proxy
 * locks the source before itself and drops callbacks once cleared. Completion wraps the result as
 * a lockable `FileDataResource` and records its MIME type and expiry. `recycle` wipes the state
 * and returns the instance to the pool; nearly every public method throws `IllegalStateException`
 * afterwards.
 */
package com.prirevik.album.source;

import com.prirevik.album.Domain;
import com.prirevik.album.FileDataResource;
import com.prirevik.album.Source;
import com.prirevik.album.SourceDataRequestListener;
import com.prirevik.album.SourceFactory;
import com.prirevik.downloader.DownloadRequest;
import com.prirevik.downloader.DownloadRequestListener;
import com.prirevik.downloader.DownloadRequestMode;
import com.prirevik.downloader.DownloadResult;
import com.prirevik.downloader.Downloader;
import com.prirevik.onlineservice.OnlineService;
import com.prirevik.utils.ConcurrentObjectPool;
import com.prirevik.utils.HashCode;
import com.prirevik.utils.ObjectPool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Instances are reused, so every getter and callback checks `recycled` first; `isRecycled` and
 * `recycle` are the only methods callers may use after recycling.
 */
public class DownloaderSource implements Source, DownloadRequestListener {

  // Pool and pool size limit for recycled objects.
  private static final int MAX_POOL_SIZE = 100;
  private static final ArrayList<DownloaderSource> pool = new ArrayList<DownloaderSource>();

  // Log tag for this class.
  private static final String logTag = DownloaderSource.class.getSimpleName();

  // URL to download from.
  private String url = null;

  // Online service used to download the data.
  private OnlineService service = null;

  // Downloader used to download the data.
  private Downloader downloader = null;

  // Progress listener.
  private DownloadProgressListener progressListener = null;

  // Data request listener.
  private SourceDataRequestListener dataListener = null;

  // Mime type of the data.
  private String mimeType = null;

  // Download request.
  private DownloadRequest request = null;

  // Identifier of this source.
  private long identifier = 0;

  // Domain of this source.
  private Domain domain = null;

  // Has this object been recycled?
  private boolean recycled = false;

  // Expiry time of the downloaded data.
  private long expiryTime = 0;

  // The pending listener
  private PooledListener pendingListener = null;

  // Interface for downloader source consumers to get updated on download progress.
  public interface DownloadProgressListener {
    public void onProgress(DownloadRequest request, long downloadedBytes, long totalBytes);
  }

  /**
   * Called only by `Factory.create` on a fresh or pooled instance, so it must clear `recycled`.
   * Other per-request state (`mimeType`, `request`, `dataListener`) was already reset by
   * `recycle`.
   */
  private synchronized void configure(String url, long identifier, Domain domain, OnlineService service, Downloader downloader, DownloadProgressListener progressListener) {
    this.recycled = false;
    this.url = url;
    this.identifier = identifier;
    this.domain = domain;
    this.service = service;
    this.downloader = downloader;
    this.progressListener = progressListener;
  }

  @Override
  public synchronized long getIdentifier() {
    if (recycled) {
      throw new IllegalStateException("Object is recycled");
    }
    return this.identifier;
  }

  @Override
  public synchronized String getMimeType() {
    if (recycled) {
      throw new IllegalStateException("Object is recycled");
    }
    return this.mimeType;
  }

  @Override
  public String getLocalFileName() {
    if (recycled) {
      throw new IllegalStateException("Object is recycled");
    }
    return null;
  }

  @Override
  public synchronized void requestData(SourceDataRequestListener listener, boolean conditional, Object toUser) throws IllegalStateException {
    if (recycled) {
      throw new IllegalStateException("Object is recycled");
    }

    /*
     * We'll proxy the request listener here to facilitate local notifications.
     */
    DownloadRequestMode requestMode;
    // Maps the boolean onto the downloader's request modes: false gives `ALWAYS_RETURN`, true
    // gives `CONDITIONAL_RETURN`.
    if (!conditional) {
      requestMode = DownloadRequestMode.ALWAYS_RETURN;
    } else {
      requestMode = DownloadRequestMode.CONDITIONAL_RETURN;
    }

    // Obtain a pooled listener to avoid allocation on the heap
    this.pendingListener = PooledListener.obtain(this);

    // Request the data from the downloader
    request = downloader.requestData(url, service, requestMode, pendingListener, toUser);
    // Set while this object's monitor is still held. Proxied callbacks from other threads lock
    // this source first, so they wait until this method returns and then see the listener.
    this.dataListener = listener;
  }

  @Override
  public synchronized void cancelRequest() {
    if (recycled) {
      throw new IllegalStateException("Object is recycled");
    }
    // The proxy is cleared before the request is cancelled. A later `onRequestCancelled` from the
    // downloader therefore stops at the proxy, and `dataListener` gets no failure report through
    // this path.
    if (pendingListener != null) {
      pendingListener.clear();
      pendingListener = null;
    }
    if (request != null) {
      request.cancel();
    }
  }

  @Override
  public synchronized Domain getDomain() {
    if (recycled) {
      throw new IllegalStateException("Object is recycled");
    }
    return this.domain;
  }

  @Override
  public synchronized void recycle() {
    // Idempotent: a second call neither resets anything again nor adds the instance to the pool
    // twice.
    if (!recycled) {
      recycled = true;
      domain = null;
      mimeType = null;
      url = null;
      downloader = null;
      // -1 marks the identifier as unset until `configure` gives a new one.
      identifier = -1;
      progressListener = null;
      service = null;
      dataListener = null;
      expiryTime = 0;
      if (pendingListener != null) {
        // Detaches the proxy so a late download callback is dropped instead of reaching this
        // recycled object, which would throw.
        pendingListener.clear();
      }
      pendingListener = null;
      request = null;
      synchronized (pool) {
        // Once 100 instances are pooled, further recycled ones are not kept and are left to
        // garbage collection.
        if (pool.size() < MAX_POOL_SIZE) {
          pool.add(this);
        }
      }
    }
  }

  @Override
  public synchronized boolean isRecycled() {
    return recycled;
  }

  @Override
  public synchronized void onRequestCompleted(DownloadRequest request, DownloadResult result) {
    if (recycled) {
      throw new IllegalStateException("Object is recycled");
    }
    DownloadFileResource resource = null;
    // With no data, a null resource is passed to `onRequestResult`. The MIME type and expiry are
    // recorded in either case.
    if (result.hasData()) {
      resource = new DownloadFileResource(result);
    }
    mimeType = result.getContentType();
    expiryTime = result.getExpireTime();
    // The result is delivered before completion is signalled. Both calls happen under this
    // object's lock, so listeners that call back into the source do not deadlock on the same
    // thread.
    dataListener.onRequestResult(this, resource);
    dataListener.onRequestCompleted(this);
    this.request = null;
    // Only the reference is dropped here. The proxy puts itself back in its pool once this
    // callback returns.
    pendingListener = null;
  }

  @Override
  public synchronized void onRequestCancelled(DownloadRequest request) {
    if (recycled) {
      throw new IllegalStateException("Object is recycled");
    }
    // Cancellation reaches the data listener as a failure with a fixed `RuntimeException` message;
    // the listener gets no separate cancel event.
    dataListener.onRequestFailed(this, new RuntimeException("Download request cancelled"));
    this.request = null;
    pendingListener = null;
  }

  @Override
  public synchronized void onRequestProgress(DownloadRequest request, long downloadedBytes, long totalBytes) {
    if (recycled) {
      throw new IllegalStateException("Object is recycled");
    }
    // The progress listener is optional; when none is set, progress is ignored.
    if (progressListener != null) {
      progressListener.onProgress(request, downloadedBytes, totalBytes);
    }
  }

  @Override
  public synchronized void onRequestFailed(DownloadRequest request, Throwable throwable) {
    if (recycled) {
      throw new IllegalStateException("Object is recycled");
    }
    dataListener.onRequestFailed(this, throwable);
    this.request = null;
    pendingListener = null;
  }

  @Override
  public synchronized long getExpiryTime() {
    if (recycled) {
      throw new IllegalStateException("Object is recycled");
    }
    return expiryTime;
  }

  /**
   * Download resource wrapper.
   */
  private static class DownloadFileResource implements FileDataResource {
    /**
     * Locking is delegated to the `DownloadResult`, which supplies the file and is told when it is
     * released.
     */
    private DownloadResult result = null;
    private File lockedFile = null;

    public DownloadFileResource(DownloadResult result) {
      this.result = result;
    }

    @Override
    public synchronized String lock() throws IOException {
      // Only one lock may be outstanding at a time. `unlock` clears `lockedFile`, so the resource
      // can be locked again afterwards.
      if (lockedFile != null) {
        throw new UnsupportedOperationException("FileDataResource can only be locked once");
      }
      // A null file from the result counts as failure and becomes an `IOException`.
      lockedFile = result.lock();

      if (lockedFile != null) {
        return lockedFile.getAbsolutePath();
      } else {
        throw new IOException("The resource could not be locked");
      }
    }

    @Override
    public synchronized void unlock() {
      if (lockedFile != null) {
        lockedFile = null;
      }
      // Always passed on to the result, even when `lock` never succeeded.
      result.unlock();
    }
  }

  /**
   * A re-usable download request listener that can be re-initialized with a proxied listener.
   */
  private static final class PooledListener implements DownloadRequestListener {
    /**
     * Shared by all sources, so proxies are recycled across downloads. `obtain` falls back to a
     * new instance whenever `getObject` returns null.
     */
    private static final ConcurrentObjectPool<PooledListener> pool = new ObjectPool<PooledListener>(10, new PooledListener[0]).getConcurrent();
    private DownloadRequestListener listener;

    static PooledListener obtain(DownloadRequestListener listener) {
      PooledListener listenerRef = pool.getObject();
      if (listenerRef == null) {
        listenerRef = new PooledListener();
      }
      listenerRef.setListener(listener);
      return listenerRef;
    }

    /**
     * Called only from the callbacks, after any delivery to the proxied listener.
     */
    private synchronized void release() {
      // The proxy is cleared before it returns to the pool, so a reused instance never forwards to
      // its previous source.
      listener = null;
      pool.putObject(this);
    }

    private synchronized void setListener(DownloadRequestListener listener) {
      this.listener = listener;
    }

    private synchronized DownloadRequestListener getListener() {
      return listener;
    }

    /**
     * Unlike `release`, this leaves the proxy out of the pool. It goes back only when the
     * downloader makes a terminal callback.
     */
    synchronized void clear() {
      this.listener = null;
    }

    @Override
    public void onRequestCompleted(DownloadRequest request, DownloadResult result) {
      DownloadRequestListener target = getListener();
      if (target != null) {
        // Lock the source before this proxy, the same order cancelRequest and recycle use.
        synchronized (target) {
          synchronized (this) {
            // The listener is read again under both locks. If `clear` ran after `getListener`,
            // delivery is skipped rather than reaching a cancelled or recycled source.
            if (listener == target) {
              listener.onRequestCompleted(request, result);
            }
          }
        }
      }
      // Completion, cancellation and failure each end the request, so the proxy returns to the
      // pool after each. Progress does not, because more callbacks follow.
      release();
    }

    @Override
    public void onRequestCancelled(DownloadRequest request) {
      DownloadRequestListener target = getListener();
      if (target != null) {
        synchronized (target) {
          synchronized (this) {
            if (listener == target) {
              listener.onRequestCancelled(request);
            }
          }
        }
      }
      release();
    }

    @Override
    public void onRequestProgress(DownloadRequest request, long downloadedBytes, long totalBytes) {
      DownloadRequestListener target = getListener();
      if (target != null) {
        synchronized (target) {
          synchronized (this) {
            if (listener == target) {
              listener.onRequestProgress(request, downloadedBytes, totalBytes);
            }
          }
        }
      }
    }

    @Override
    public void onRequestFailed(DownloadRequest request, Throwable throwable) {
      DownloadRequestListener target = getListener();
      if (target != null) {
        synchronized (target) {
          synchronized (this) {
            if (listener == target) {
              listener.onRequestFailed(request, throwable);
            }
          }
        }
      }
      release();
    }
  }

  /**
   * Factory for creating DownloaderSource instances.
   */
  public static class Factory implements SourceFactory {

    // The downloader used by created sources.
    private Downloader downloader = null;

    // The online service used by created sources to download data.
    private OnlineService service = null;

    // The progress listener used by created sources.
    private DownloadProgressListener progressListener = null;

    // The domain of created sources.
    private Domain domain;

    // Generator for source identifiers.
    private SourceIdentifierGenerator identifierGenerator = null;

    /**
     * Both the downloader and the service are required up front. Domain, progress listener and
     * identifier generator are optional.
     */
    public Factory(Downloader downloader, OnlineService service) {
      if (downloader == null) {
        throw new NullPointerException("downloader may not be null");
      }
      if (service == null) {
        throw new NullPointerException("service may not be null");
      }
      this.downloader = downloader;
      this.service = service;
    }

    public Factory setDomain(Domain domain) {
      this.domain = domain;
      return this;
    }

    public Factory setOnlineService(OnlineService service) {
      this.service = service;
      return this;
    }

    public Factory setDownloader(Downloader downloader) {
      if (downloader == null) {
        throw new NullPointerException("downloader may not be null");
      }
      this.downloader = downloader;
      return this;
    }

    public Factory setDownloadProgressListener(DownloadProgressListener progressListener) {
      this.progressListener = progressListener;
      return this;
    }

    @Override
    public Factory setIdentifierGenerator(SourceIdentifierGenerator identifierGenerator) {
      this.identifierGenerator = identifierGenerator;
      return this;
    }

    @Override
    public DownloaderSource create(String url) throws UnsupportedOperationException {
      // The single-argument form needs a generator to derive the identifier from the URL. Without
      // one, callers must use `create(url, identifier)`.
      if (identifierGenerator == null) {
        throw new UnsupportedOperationException("No SourceIdentifierGenerator has been set for this factory.");
      }
      return create(url, identifierGenerator.getIdentifier(url));
    }

    @Override
    public DownloaderSource create(String url, long identifier) {
      DownloaderSource retval = null;
      synchronized (pool) {
        // Takes the most recently recycled source (LIFO) and allocates a new one only when the
        // pool is empty. Every source gets this factory's current settings.
        if (pool.isEmpty() == false) {
          retval = pool.remove(pool.size() - 1);
        }
      }
      if (retval == null) {
        retval = new DownloaderSource();
      }
      retval.configure(url, identifier, domain, service, downloader, progressListener);
      return retval;
    }
  }

  /**
   * Default downloader source id assignment strategy.
   */
  public static class DefaultIdentifierGenerator implements SourceFactory.SourceIdentifierGenerator {
    @Override
    public long getIdentifier(String label) {
      // The identifier is the CRC32 of the URL, so the same URL always maps to the same
      // identifier.
      return HashCode.getCrc32(label);
    }
  }
}
