// Stand-in for the cross-app server (an ad service) that MainActivity asks for the latest app.
// A small HTTP server on 127.0.0.1. The app's hosts are fixed in its code, so the JVM is pointed at
// this server as its HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=getPort()); requests then
// arrive with absolute URIs and only their path is looked at:
//   POST .../getlatestapp.php  -> the JSON in latest_app.json (next to this file)
//   GET  ...<appImgUrl>        -> a plain solid-colour PNG made here, the latest app's image
// Anything else gets 404.
package com.nortevia.contactexporter.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CrossAppServerStandIn {

    /** The default answer, relative to the project directory (the working directory of mvn). */
    public static final String DEFAULT_RESPONSE_FILE = "stubs/com/nortevia/contactexporter/standin/latest_app.json";

    private final File responseFile;
    private HttpServer server;

    public CrossAppServerStandIn() {
        this(new File(System.getProperty("user.dir"), DEFAULT_RESPONSE_FILE));
    }

    /** Answers the latest-app request with the JSON in responseFile. */
    public CrossAppServerStandIn(File responseFile) {
        this.responseFile = responseFile;
    }

    public void start() throws IOException {
        final byte[] json = Files.readAllBytes(responseFile.toPath());
        Matcher m = Pattern.compile("\"appImgUrl\"\\s*:\\s*\"([^\"]+)\"")
                .matcher(new String(json, StandardCharsets.UTF_8));
        final String imgPath = m.find() ? m.group(1) : null;
        final byte[] png = makePng();

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                InputStream in = exchange.getRequestBody();
                while (in.read() != -1) {
                    // drain the posted XML; the answer does not depend on it
                }
                if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/getlatestapp.php")) {
                    send(exchange, "application/json", json);
                } else if (imgPath != null && path.endsWith(imgPath)) {
                    send(exchange, "image/png", png);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A 320x240 PNG of one colour. */
    private static byte[] makePng() throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x3F, 0x51, 0xB5));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
