/*
 * Three loopback SOAP servers are started once for the whole class and stopped after it, so every
 * test talks to the same shared processes. Tests build a SoapApi through getInstance in three
 * ways: from a config file path, from a config map, or from a bare URL. They then check the sums
 * returned by invoke, the exact fault messages, and when getInstance hands back a pooled instance
 * or a fresh one.
 */
package com.github.obdaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.soap.SOAPException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import soapserver.SoapServer;

// Each server on its own free loopback port; the pool is keyed by server_url, so each test uses its own path.
public class SoapApiTest
{
    /**
     * signed and shortLived both accept group demo with secret s3cret; plain has no secrets, so it
     * answers calls without an auth header.
     */
    private static SoapServer signed, shortLived, plain;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception
    {
        signed     = new SoapServer(0, Collections.singletonMap("demo", "s3cret"), 3600);
        // Its six-second sign-in lifetime lets the pooling test reach renewal after only a short
        // sleep.
        shortLived = new SoapServer(0, Collections.singletonMap("demo", "s3cret"), 6);
        plain      = new SoapServer(0, Collections.<String, String>emptyMap(), 3600);
    }

    @AfterClass
    public static void stop()
    {
        signed.stop();
        shortLived.stop();
        plain.stop();
    }

    /**
     * Builds the minimal sign-in map; callers add attach_json or action on top of it.
     */
    private static Map<String, String> config(String url, String secret)
    {
        Map<String, String> config = new HashMap<String, String>();
        config.put("group_name", "demo");
        config.put("secret_key", secret);
        config.put("server_url", url);
        return config;
    }

    /**
     * The call passes only if invoke throws an exception whose message equals message exactly. The
     * AssertionError from fail is an Error, not an Exception, so it escapes the catch and still
     * fails the test.
     */
    private static void assertFault(String message, SoapApi api, String method, Object... args)
    {
        try {
            api.invoke(method, args);
            fail("expected the fault " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void signsInFromConfigFileThenCalls() throws Exception
    {
        File conf = folder.newFile("conf.json");
        Files.write(conf.toPath(), ("{\"group_name\":\"demo\",\"secret_key\":\"s3cret\",\"server_url\":\"" + signed.url()
                + "file\",\"attach_json\":{\"client\":\"test\"}}").getBytes("UTF-8"));
        // The server sums the arguments (2 + 3 + 4) and the result comes back as the string "9".
        assertEquals("9", SoapApi.getInstance(conf.getPath()).invoke("add", 2, 3, 4));
    }

    @Test
    public void signsInFromConfigMapWithAttachJsonAndAction() throws Exception
    {
        Map<String, String> config = config(signed.url() + "map", "s3cret");
        config.put("attach_json", "{\"client\":\"test\"}");
        config.put("action", "login");
        assertEquals("9", SoapApi.getInstance(config).invoke("add", 2, 3, 4));
    }

    @Test
    public void callsPlainServiceByUrl() throws Exception
    {
        // A plain URL works where a config path would go, and no secret is needed.
        assertEquals("3", SoapApi.getInstance(plain.url()).invoke("add", 1, 2));
    }

    @Test
    public void serverFaultIsThrownWithItsFaultString() throws Exception
    {
        SoapApi api = SoapApi.getInstance(config(signed.url() + "fault", "s3cret"));
        assertFault("unknown method: nosuch", api, "nosuch");
        assertFault("not a number: x", api, "add", 2, "x");

        // The port comes from a socket that is closed again at once, so nothing listens there.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A refused connection surfaces as SOAPException, not as a fault message.
        assertThrows(SOAPException.class, () -> SoapApi.getInstance("http://127.0.0.1:" + closedPort + "/").invoke("add", 1, 1));
    }

    @Test
    public void wrongSecretIsRefused() throws Exception
    {
        // getInstance does not throw for a bad secret; the refusal only shows up on the first
        // call.
        assertFault("missing sign-in", SoapApi.getInstance(config(signed.url() + "wrong", "bad")), "add", 1, 1);
    }

    @Test
    public void poolsWhileSignInLastsAndRenewsWhenItRunsOut() throws Exception
    {
        Map<String, String> config = config(signed.url() + "pool", "s3cret");
        // Within the 3600-second lifetime, two lookups with equal config give the very same
        // instance.
        assertSame(SoapApi.getInstance(config), SoapApi.getInstance(config));

        config = config(shortLived.url(), "s3cret");
        SoapApi first = SoapApi.getInstance(config);
        Thread.sleep(2000); // 4 s of the 6 s sign-in left, under advance_time
        // Once the remaining sign-in time drops low enough, getInstance returns a new instance
        // instead of the pooled one.
        assertNotSame(first, SoapApi.getInstance(config));
        // The old instance still works, because its sign-in has not actually expired yet.
        assertEquals("2", first.invoke("add", 1, 1));
        SoapApi renewed = SoapApi.getInstance(config);
        assertEquals("2", first.invoke("add", 1, 1));
        // After renewal, the new instance is the one pooled for later lookups.
        assertSame(renewed, SoapApi.getInstance(config));
    }
}
