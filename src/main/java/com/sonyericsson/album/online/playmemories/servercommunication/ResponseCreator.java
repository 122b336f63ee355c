package com.sonyericsson.album.online.playmemories.servercommunication;

/**
 * Interface for creating responses
 */
public interface ResponseCreator {

    /**
     * @param useAuthentication Whether to use authentication or not.
     */
    public void useAuthentication(boolean useAuthentication);

    /**
     * @param url The URL to get an response from.
     * @return the HTTP response
     * @throws RequestException If anything occurred during network or parsing processing.
     */
    public Response getResponse(String url) throws RequestException;

    /**
     * @param url The URL to get an response from.
     * @param listener The {@link ResponseProgressListener}.
     * @return the HTTP response
     * @throws RequestException If anything occurred during network or parsing processing.
     */
    public Response getResponse(String url, ResponseProgressListener listener) throws RequestException;
}
