/*
 * Serves local content over HTTP to devices on the same subnet using Apache HttpCore. startServer
 * picks the first IPv4 address of a wlan or eth interface, binds a ServerSocket there on a free
 * port, reads that interface's subnet mask and starts an AcceptThread. The thread accepts
 * connections, closes those from outside the subnet and queues the rest on a single-thread
 * executor, where HttpService routes every request to one HttpTask. stopServer closes the socket
 * and stops the thread and executor, while getInetAddress and getPort report the endpoint only
 * while it runs, all under INSTANCE_LOCK.
 */
package com.sonyericsson.album.playon.googlecast.httpserver;

import android.content.Context;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpException;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * A lightweight HTTP server for local URLs.
 */
public class HttpServer {
    // HTTP Scheme
    public static final String SCHEME_HTTP = "http";

    // URI types
    public static final String URL_TYPE_MEDIA = "0";
    public static final String URL_TYPE_OPENABLE = "1";
    public static final String URL_TYPE_FILE = "2";
    public static final String URL_TYPE_VIDEO = "3";

    /**
     * Each handleRequest call reads and answers one request on the connection it is given.
     */
    private final HttpService mHttpService;

    /**
     * One context object is passed to every connection's handleRequest, so all requests share any
     * attributes it holds.
     */
    private final BasicHttpContext mHttpContext;

    /**
     * Static, yet it guards this instance's socket, thread and address fields across start, stop
     * and the getters.
     */
    private static final Object INSTANCE_LOCK = new Object();
    private AcceptThread mAcceptThread;

    private ServerSocket mServerSocket;

    private LocalIpAddressHolder mAddressHolder;

    private static HttpServer sInstance;

    HttpServer(Context context) {
        // Set up the HTTP protocol processor
        BasicHttpProcessor httpproc = new BasicHttpProcessor();
        mHttpContext = new BasicHttpContext();
        // These interceptors add the Date, Server, Content-Length or Transfer-Encoding, and
        // Connection headers to each response.
        httpproc.addInterceptor(new ResponseDate());
        httpproc.addInterceptor(new ResponseServer());
        httpproc.addInterceptor(new ResponseContent());
        httpproc.addInterceptor(new ResponseConnControl());

        // Set up the HTTP service
        mHttpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(),
                new DefaultHttpResponseFactory());

        // Set up the request handler registry
        HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
        // The "*" pattern matches every request URI, so all requests reach the single HttpTask
        // built with the constructor's context.
        reqistry.register("*", new HttpTask(context));
        mHttpService.setHandlerResolver(reqistry);
    }

    /**
     * An IOException while binding is swallowed and no new accept thread starts, whereas the
     * IllegalStateException from getLocalIpAddress is unchecked and reaches the caller.
     */
    public void startServer() {
        Logger.d(LogCat.PLAY_ON, "startServer");
        synchronized (INSTANCE_LOCK) {
            try {
                mAddressHolder = getLocalIpAddress();
                // Port 0 lets the system pick any free port, and backlog 0 means its default queue
                // length.
                mServerSocket = new ServerSocket(0, 0, mAddressHolder.getAddress());
                // The mask is null when the interface reports no usable IPv4 prefix, and the
                // accept thread then closes every connection it accepts.
                mAcceptThread = new AcceptThread(mServerSocket, mHttpContext, mHttpService, getSubnetMaskAddress(mAddressHolder.getInterfaceName()));
                mAcceptThread.start();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Closing the socket first makes the blocked accept throw; shutdown then sets the halt flag,
     * waits up to a second for the executor and interrupts the thread, so this call can block for
     * about that second.
     */
    public void stopServer() {
        Logger.d(LogCat.PLAY_ON, "stopServer");
        synchronized (INSTANCE_LOCK) {
            try {
                if (mServerSocket != null) {
                    mServerSocket.close();
                    mServerSocket = null;
                }
                if (mAcceptThread != null) {
                    mAcceptThread.shutdown();
                    mAcceptThread = null;
                }
                mAddressHolder = null;
            } catch (IOException e) {
            }
        }
    }

    /**
     * @return The first non-loopback IPv4 address of a wlan or eth interface.
     */
    private LocalIpAddressHolder getLocalIpAddress() {
        // Interfaces are tried in the order the system lists them and picked by name prefix only;
        // an address counts as IPv4 by its text form, and when none is found or listing fails,
        // IllegalStateException is thrown.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    if (networkInterface.getName().startsWith("wlan")
                            || networkInterface.getName().startsWith("eth")) {
                        for (Enumeration<InetAddress> addrs = networkInterface
                                .getInetAddresses(); addrs.hasMoreElements();) {
                            InetAddress address = addrs.nextElement();
                            if (!address.isLoopbackAddress()) {
                                if (InetAddressUtils.isIPv4Address(address.getHostAddress()
                                        .toUpperCase(Locale.US))) {
                                    return new LocalIpAddressHolder(address, networkInterface.getName());
                                }
                            }
                        }
                    }
                }
            }
        } catch (SocketException ex) {
        }
        throw new IllegalStateException("Unable to find ip");
    }

    /**
     * Takes the prefix length of the first IPv4 entry on the named interface and turns it into a
     * mask; a missing interface, no IPv4 entry, a zero prefix or a SocketException all give null.
     */
    private InetAddress getSubnetMaskAddress(String nic) {
        short maskLength = 0;
        try {
            NetworkInterface netInterface = NetworkInterface.getByName(nic);
            if (netInterface != null) {
                List<InterfaceAddress> interfaceAddresses = netInterface.getInterfaceAddresses();
                for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                    if (isIPv4Address(interfaceAddress)) {
                        maskLength = interfaceAddress.getNetworkPrefixLength();
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            Logger.d(LogCat.PLAY_ON, "getSubnetMaskAddress: SocketException: " + e);
        }
        if (maskLength > 0) {
            InetAddress subnetMask = prefixLengthToInetAddress(maskLength);
            return subnetMask;
        } else {
            return null;
        }
    }

    private boolean isIPv4Address(InterfaceAddress interfaceAddress) {
        // IPv6 entries report no broadcast address, so a non-null one is taken as IPv4; an IPv4
        // entry without a broadcast is skipped.
        return interfaceAddress.getBroadcast() != null;
    }

    private InetAddress prefixLengthToInetAddress(short networkPrefixLength) {
        InetAddress netmask = null;
        // Prefix 24 gives 0xFFFFFF00, reverseBytes makes 0x00FFFFFF, and reading bytes from the
        // low end yields 255, 255, 255, 0; prefix 32 shifts by 0 and keeps all ones.
        int mask = 0xffffffff << (32 - networkPrefixLength);
        int flippedMask = Integer.reverseBytes(mask);
        byte[] netmaskBytes = new byte[] {
                (byte)(flippedMask & 0xff),
                (byte)((flippedMask >> 8) & 0xff),
                (byte)((flippedMask >> 16) & 0xff),
                (byte)((flippedMask >> 24) & 0xff) };
        try {
            netmask = InetAddress.getByAddress(netmaskBytes);
        } catch (UnknownHostException e) {
            Logger.d(LogCat.PLAY_ON, "prefixLengthToInetAddress: UnknownHostException: " + e);
        }
        return netmask;
    }

    /**
     * Null whenever no socket is bound, i.e. before start, after stop or after a failed bind.
     */
    public InetAddress getInetAddress() {
        synchronized (INSTANCE_LOCK) {
            if (mServerSocket != null) {
                return mServerSocket.getInetAddress();
            }
        }
        return null;
    }

    /**
     * The port the system chose at bind time, or -1 when no socket is bound.
     */
    public int getPort() {
        synchronized (INSTANCE_LOCK) {
            if (mServerSocket != null) {
                return mServerSocket.getLocalPort();
            }
        }
        return -1;
    }

    /**
     * Creates the instance on the first call and keeps that call's context; contexts passed later
     * are ignored.
     */
    public static HttpServer getHttpServer(Context context) {
        HttpServer server = sInstance;
        if (server == null) {
            server = new HttpServer(context);
            sInstance = server;
        }
        return server;
    }

    private static class AcceptThread extends Thread {
        /**
         * Set by shutdown so the loop stops at its next check, once the current accept has
         * returned.
         */
        private boolean mHalt;

        private final HttpService mHttpService;
        private final BasicHttpContext mHttpContext;
        private final ServerSocket mServerSocket;
        private final InetAddress mSubnetMask;
        /**
         * One worker serves connections one at a time in accept order while later ones queue;
         * threads are named "HttpServer #1", "#2" and so on as the factory is asked.
         */
        private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "HttpServer #" + mCount.getAndIncrement());
            }
        });

        public AcceptThread(ServerSocket serverSocket,
                BasicHttpContext httpContext,
                HttpService httpService,
                InetAddress subnetMask) {
            setName(getClass().getSimpleName());
            mServerSocket = serverSocket;
            mHttpContext = httpContext;
            mHttpService = httpService;
            mSubnetMask = subnetMask;
        }

        @Override
        public void run() {
            // Each pass blocks in accept until a client connects or the socket is closed.
            while (!mHalt && !mServerSocket.isClosed()) {
                Logger.d(LogCat.PLAY_ON, "AcceptThread: Establishing server connection...");
                try {
                    Socket socket = mServerSocket.accept();
                    // Connections from outside the local subnet are closed at once without any
                    // HTTP response.
                    if (isSameNetwork(socket)) {
                        try {
                            // Once the executor has been shut down, execute throws and the socket
                            // is closed instead of being served.
                            mExecutor.execute(new ExecutorTask(socket));
                        } catch (RejectedExecutionException e) {
                            Logger.d(LogCat.PLAY_ON, "AcceptThread: RejectedExecutionException: " + e);
                            closeSocket(socket);
                        }
                    } else {
                        closeSocket(socket);
                    }
                } catch (IOException e) {
                    // An accept failure caused by closing the socket shuts the executor down. If
                    // the socket stays open the loop continues and keeps serving.
                    if (mServerSocket.isClosed()) {
                        shutdownAndAwaitTermination(mExecutor);
                    }
                    Logger.d(LogCat.PLAY_ON, "AcceptThread: IOException: " + e);
                }
            }
            Logger.d(LogCat.PLAY_ON, "AcceptThread: Quiting...");
        }

        private void closeSocket(Socket socket) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.d(LogCat.PLAY_ON, "AcceptThread: IOException in close: " + e);
            }
        }

        /**
         * Carries one accepted socket from the accept thread to the executor thread that serves
         * it.
         */
        private class ExecutorTask implements Runnable {
            private final Socket mSocket;

            private ExecutorTask(Socket socket) {
                mSocket = socket;
            }

            private String subtag() {
                // The identity hash tells the log lines of different tasks apart.
                return "ExecutorTask[" + Integer.toHexString(hashCode()) + "]: ";
            }

            @Override
            public void run() {
                Logger.d(LogCat.PLAY_ON, subtag() + "handling new request...");

                DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();
                try {
                    // The accepted socket is wrapped, handleRequest reads one request and lets the
                    // registered handler answer, and the finally block then closes the connection,
                    // so each connection carries one exchange.
                    serverConnection.bind(mSocket, new BasicHttpParams());
                    mHttpService.handleRequest(serverConnection, mHttpContext);
                } catch (IOException e) {
                    Logger.d(LogCat.PLAY_ON, subtag() + "IOException: " + e);
                } catch (HttpException e) {
                    Logger.d(LogCat.PLAY_ON, subtag() + "HttpException: " + e);
                } finally {
                    closeServerConnection(serverConnection);
                }
                Logger.d(LogCat.PLAY_ON, subtag() + "handling new request...DONE");
            }

            /**
             * Flushes and closes the connection; it is shut down only if closing fails.
             */
            private void closeServerConnection(final DefaultHttpServerConnection serverConnection) {
                try {
                    // A failed flush is only logged, so closing is still attempted.
                    serverConnection.flush();
                } catch (IOException e) {
                    Logger.d(LogCat.PLAY_ON, subtag() + "IOException in flush: " + e);
                }
                boolean closed = false;
                try {
                    serverConnection.close();
                    closed = true;
                } catch (IOException e) {
                    Logger.d(LogCat.PLAY_ON, subtag() + "IOException in close: " + e);
                } finally {
                    if (!closed) {
                        try {
                            serverConnection.shutdown();
                        } catch (IOException e) {
                            Logger.d(LogCat.PLAY_ON, subtag() + "IOException in shutdown: " + e);
                        }
                    }
                }
            }
        }

        /**
         * The halt flag is set first so the loop exits once accept returns; interrupt comes last,
         * after the executor has had up to a second to finish.
         */
        public void shutdown() {
            Logger.d(LogCat.PLAY_ON, "AcceptThread: shutdown");
            mHalt = true;
            shutdownAndAwaitTermination(mExecutor);
            interrupt();
        }

        /**
         * Running tasks get one second; after that, or if this thread is interrupted while
         * waiting, shutdownNow interrupts them and drops any queued tasks.
         */
        private void shutdownAndAwaitTermination(ExecutorService pool) {
            pool.shutdown(); // Disable new tasks from being submitted
            try {
                // Wait a while for existing tasks to terminate
                if (!pool.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                    pool.shutdownNow(); // Cancel currently executing tasks
                }
            } catch (InterruptedException ie) {
                // Cancel if the current thread is interrupted while waiting
                pool.shutdownNow();
            }
        }

        private boolean isSameNetwork(Socket socket) {
            boolean isSubnetMatch = false;
            if (socket == null) {
                Logger.d(LogCat.PLAY_ON, "AcceptThread: isSameNetwork=false socket is null");
                return false;
            } else if (mSubnetMask == null) {
                Logger.d(LogCat.PLAY_ON, "AcceptThread: isSameNetwork=false mSubnetMask is null");
                return false;
            } else {
                SocketAddress localSocketAddress = socket.getLocalSocketAddress();
                SocketAddress remoteSocketAddress = socket.getRemoteSocketAddress();
                if (localSocketAddress == null || remoteSocketAddress == null) {
                    Logger.d(LogCat.PLAY_ON, "AcceptThread: isSameNetwork=false local or remote socket is null");
                    return false;
                }
                InetAddress localAddress = ((InetSocketAddress)localSocketAddress).getAddress();
                InetAddress remoteAddress = ((InetSocketAddress)remoteSocketAddress).getAddress();

                byte[] localByte = localAddress.getAddress();
                byte[] remoteByte = remoteAddress.getAddress();
                byte[] mask = mSubnetMask.getAddress();

                // Match only if every masked byte is equal
                isSubnetMatch = true;
                for (int i = 0; i < remoteByte.length; i++) {
                    if ((localByte[i] & mask[i]) != (remoteByte[i] & mask[i])) {
                        isSubnetMatch = false;
                        break;
                    }
                }
            }

            Logger.d(LogCat.PLAY_ON, "AcceptThread: isSameNetwork=" + isSubnetMatch);
            return isSubnetMatch;
        }
    }

    /**
     * Keeps the chosen address together with its interface name so the subnet mask is read from
     * that same interface.
     */
    private static class LocalIpAddressHolder {
        private final InetAddress mAddress;
        private final String mNic;

        LocalIpAddressHolder(InetAddress address, String nic) {
            mAddress = address;
            mNic = nic;
        }

        InetAddress getAddress() {
            return mAddress;
        }

        String getInterfaceName() {
            return mNic;
        }
    }
}
