// Local replacement for the cloud-backup country-list host (AmazonSupportedCountryHelper's
// GET_COUNTRIES_LIST_URL, outside this machine; no registry serves it). The app reads the list here
// when the system property AmazonSupportedCountryHelper.COUNTRIES_LIST_PROPERTY names this server's
// list URL. It serves the list file (format version 1.1) of the countries it was started with, each
// its own primary country, with the learn-more and apps-page links of each on this server.
package localserver.countries;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import localserver.LoopbackHttp;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP server on the loopback address serving the supported-country list file.
 */
public final class CountryListServer {

    private static final String LIST_PATH = "/clouddrive-supported-countries-v1-1.json";

    private final HttpServer mServer;

    private CountryListServer(HttpServer server) {
        mServer = server;
    }

    /**
     * Starts a server on a free loopback port serving the list of the given countries.
     *
     * @param countries the supported countries' ISO codes, e.g. "US", "SE"
     * @return the running server
     * @throws IOException when no port can be opened
     */
    public static CountryListServer start(String... countries) throws IOException {
        HttpServer http = LoopbackHttp.open();
        final CountryListServer server = new CountryListServer(http);
        final byte[] list = server.listFile(countries).getBytes(StandardCharsets.UTF_8);
        http.createContext(LIST_PATH, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, list.length);
            OutputStream out = exchange.getResponseBody();
            out.write(list);
            exchange.close();
        });
        http.start();
        return server;
    }

    /**
     * @return the URL of the list file, to put in the setting
     */
    public String getListUrl() {
        return LoopbackHttp.address(mServer) + LIST_PATH;
    }

    /** Stops the server. */
    public void stop() {
        mServer.stop(0);
    }

    private String listFile(String[] countries) {
        String base = LoopbackHttp.address(mServer);
        JsonArray supported = new JsonArray();
        JsonArray links = new JsonArray();
        for (String country : countries) {
            JsonObject entry = new JsonObject();
            JsonObject primary = new JsonObject();
            primary.add("primaryCountry", JsonNull.INSTANCE);
            entry.add(country, primary);
            supported.add(entry);
            JsonObject pages = new JsonObject();
            pages.addProperty("learnMore", base + "/learn-more/" + country);
            pages.addProperty("appsPage", base + "/apps/" + country);
            JsonObject link = new JsonObject();
            link.add(country, pages);
            links.add(link);
        }
        JsonObject json = new JsonObject();
        json.addProperty("version", "1.1");
        json.add("cloudDriveSupportedCountries", supported);
        json.add("links", links);
        return json.toString();
    }
}
