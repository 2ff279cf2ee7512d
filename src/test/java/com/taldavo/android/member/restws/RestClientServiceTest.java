/*
 * Runs RestClientService's intent handling synchronously under Robolectric against an in-process
 * HttpServer, which echoes back each request it receives. Each test gets a fresh server on a free
 * loopback port through @Before, and @After stops it. The send helper builds the intent and
 * installs a ResultReceiver that copies the status code and body into fields. It then splits the
 * echo into five parts: request line, content type, authorization, client headers, and body. The
 * tests cover query encoding, Basic auth, form, JSON and multipart bodies, error statuses, and the
 * zero code reported when no server answers.
 */
package com.taldavo.android.member.restws;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * RestClientService against a local server that answers each request with what it received:
 * method, URI, content type, authorization and client headers, then the body.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientServiceTest {

    private HttpServer server;
    private String base;
    /**
     * Written by the receiver callback in send and reset before each call, so a test reads only
     * the result of its latest request.
     */
    private int code;
    private String body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port; base reads the port actually bound once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Drains the whole request body before replying, so the echoed body is complete.
            for (int n; (n = in.read(buffer)) > 0; ) {
                received.write(buffer, 0, n);
            }
            // An absent header concatenates as the text "null", which the tests assert on
            // directly. The body goes last because it may contain newlines.
            String echo = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + exchange.getRequestHeaders().getFirst("Authorization") + "\n"
                    + exchange.getRequestHeaders().getFirst("X-App-Identifier") + " "
                    + exchange.getRequestHeaders().getFirst("X-Internal-Build") + "\n"
                    + received.toString("UTF-8");
            byte[] bytes = echo.getBytes(StandardCharsets.UTF_8);
            // Only the /missing path answers 404, which lets a test check that error statuses pass
            // through.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            // Closing the response body finishes the exchange, so the client sees the end of the
            // response.
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String[] send(String path, int verb, Bundle params, String user, String password, String json, String fileParam) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(base + path));
        intent.putExtra(RestClientService.EXTRA_HTTP_VERB, verb);
        intent.putExtra(RestClientService.EXTRA_PARAMS, params);
        intent.putExtra(RestClientService.EXTRA_HTTP_BASICAUTH_USER, user);
        intent.putExtra(RestClientService.EXTRA_HTTP_BASICAUTH_PASSWORD, password);
        intent.putExtra(RestClientService.EXTRA_JSON_PARAM, json);
        intent.putExtra(RestClientService.EXTRA_FILENAME_PARAM, fileParam);
        // Starting from -1 and null lets a test tell that no result arrived apart from a result
        // that carried no data.
        code = -1;
        body = null;
        // With a null Handler, ResultReceiver calls onReceiveResult directly on the sending
        // thread, so the fields are set before handleIntent returns.
        intent.putExtra(RestClientService.EXTRA_RESULT_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code = resultCode;
                body = resultData == null ? null
                        : new String(resultData.getByteArray(RestClientService.REST_RESULT), StandardCharsets.UTF_8);
            }
        });
        // handleIntent runs the service's work on this thread, so the request and its reply are
        // done by the next line.
        Robolectric.buildIntentService(RestClientService.class, intent).create().handleIntent();
        // The limit of 5 keeps every newline of the body inside echo[4]; for example, a multipart
        // body spanning many lines stays one element.
        return body == null ? null : body.split("\n", 5);
    }

    @Test
    public void getPutsTheParamsInTheQueryWithBasicAuthAndTheClientHeaders() {
        Bundle params = new Bundle();
        params.putString("searchTerm", "skin care");
        params.putStringArray("ids", new String[]{"a", "b"});
        params.putBoolean("flag", true);
        String[] echo = send("/restws/api/x", RestClientService.GET, params, "key", "token", null, null);

        assertEquals(200, code);
        assertTrue(echo[0], echo[0].startsWith("GET /restws/api/x?"));
        // Accepts either form-style or percent encoding of the space.
        assertTrue(echo[0], echo[0].contains("searchTerm=skin%20care") || echo[0].contains("searchTerm=skin+care"));
        assertTrue(echo[0], echo[0].contains("ids=a") && echo[0].contains("ids=b") && echo[0].contains("flag=true"));
        // The expected value is the Basic scheme credential for the user "key" and password
        // "token" passed above.
        assertEquals("Basic a2V5OnRva2Vu", echo[2]);
        assertEquals("com.taldavo.android.member false", echo[3]);
    }

    @Test
    public void anEmptyFormCarriesTheDummyPairAndNoUserSendsNoAuthorization() {
        // Null params and a null user exercise both defaults at once: the empty form body and the
        // absent Authorization header.
        String[] echo = send("/restws/api/y", RestClientService.PUT, null, null, null, null, null);

        assertEquals("PUT /restws/api/y", echo[0]);
        assertTrue(echo[1].startsWith("application/x-www-form-urlencoded"));
        assertEquals("null", echo[2]);
        // With no params at all, the form body still carries one pair rather than being empty.
        assertEquals("dummyKey=dummyValue", echo[4]);
    }

    @Test
    public void postsJsonAndMultipartWithItsFilePart() throws Exception {
        String[] echo = send("/restws/api/json", RestClientService.PUT_JSON, null, "k", "t", "{\"a\":1}", null);
        assertEquals("PUT /restws/api/json", echo[0]);
        assertTrue(echo[1].startsWith("application/json"));
        assertEquals("{\"a\":1}", echo[4]);

        File photo = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write("JPEGDATA".getBytes(StandardCharsets.UTF_8));
        out.close();
        Bundle params = new Bundle();
        params.putString("mimeType", "image/jpeg");
        params.putString("media", Uri.fromFile(photo).toString());
        // Naming "media" as the file param makes its value, a file URI, go as a file part carrying
        // the temp file's name and contents.
        echo = send("/restws/api/doc", RestClientService.POST_MULTIPART, params, "k", "t", null, "media");

        assertEquals("POST /restws/api/doc", echo[0]);
        assertTrue(echo[1].startsWith("multipart/form-data"));
        assertTrue(echo[4], echo[4].contains("name=\"mimeType\"") && echo[4].contains("image/jpeg"));
        assertTrue(echo[4], echo[4].contains("name=\"media\"; filename=\"" + photo.getName() + "\"")
                && echo[4].contains("JPEGDATA"));
    }

    @Test
    public void passesErrorStatusesOnAndReportsZeroWhenTheServerCannotBeReached() {
        String[] echo = send("/missing", RestClientService.DELETE, null, "k", "t", null, null);
        assertEquals(404, code);
        assertEquals("DELETE /missing", echo[0]);

        // With the server stopped, the next request cannot connect, and the service reports code 0
        // with no result data.
        server.stop(0);
        send("/restws/api/x", RestClientService.GET, null, "k", "t", null, null);
        assertEquals(0, code);
        assertNull(body);
    }
}
