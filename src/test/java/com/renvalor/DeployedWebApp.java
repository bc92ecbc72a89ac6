/*
 * Starts one embedded Jetty server for the whole test run and sends requests to it through one
 * shared HttpClient. start builds the server only on its first call and returns the same base URL
 * after that. The client's CookieManager stores cookies from each response and sends them with
 * later requests, including requests from other tests.
 */
package com.renvalor;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application as it is deployed: Jetty on a free loopback port, serving src/main/webapp with its
 * web.xml and the built classes.
 */
public class DeployedWebApp {

    private static Server server;
    private static String baseURL;
    private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /**
     * Synchronized so that two concurrent first calls cannot build two servers.
     */
    public static synchronized String start() throws Exception {
        if (server == null) {
            server = new Server();
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            // Port 0 lets the system pick a free port; getLocalPort gives the real port only after
            // server.start().
            connector.setPort(0);
            server.addConnector(connector);
            WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
            webApp.setParentLoaderPriority(true);
            server.setHandler(webApp);
            server.start();
            baseURL = "http://127.0.0.1:" + connector.getLocalPort();
        }
        return baseURL;
    }

    public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
