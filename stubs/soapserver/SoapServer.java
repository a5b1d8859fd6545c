// Stand-in for the real sign-in SOAP server, which can't be had here; written from what SoapApi sends
// and reads. SOAP 1.1 over the JDK's HTTP server, on 127.0.0.1 only. Start (port 0 = any free port):
//   java -cp "target/dependency/*" stubs/soapserver/SoapServer.java PORT [GROUP:SECRET ...] [LIFETIME_SECONDS]
// With no GROUP:SECRET it is a plain service that needs no auth header.
package soapserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

public class SoapServer
{
    private final HttpServer http;
    private final Map<String, String> secrets;
    private final int lifetime;

    public SoapServer(int port, Map<String, String> secrets, int lifetime) throws IOException
    {
        this.secrets  = secrets;
        this.lifetime = lifetime;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop()
    {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        Map<String, String> secrets = new TreeMap<String, String>();
        int lifetime = 3600;
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            if (pair.length == 2)
                secrets.put(pair[0], pair[1]);
            else
                lifetime = Integer.parseInt(args[i]);
        }
        SoapServer server = new SoapServer(Integer.parseInt(args[0]), secrets, lifetime);
        System.out.println("SOAP stand-in on " + server.url() + " groups " + secrets.keySet() + ", sign-in lifetime " + lifetime + " s");
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try {
            MessageFactory factory = MessageFactory.newInstance();
            SOAPMessage request = factory.createMessage(null, exchange.getRequestBody());
            SOAPMessage reply = factory.createMessage();
            int status = 200;
            try {
                SOAPElement call = (SOAPElement) request.getSOAPBody().getChildElements().next();
                String method = call.getLocalName();
                List<String> args = new ArrayList<String>();
                for (Iterator<?> in; (in = call.getChildElements(new QName("in" + args.size()))).hasNext(); )
                    args.add(((SOAPElement) in.next()).getValue());
                String result = answer(method, args, request.getSOAPHeader());
                reply.getSOAPBody().addChildElement(method + "Response").addChildElement("return").addTextNode(result);
            } catch (RuntimeException e) {
                reply.getSOAPBody().addFault(new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Client"), e.getMessage());
                status = 500;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, 0);
            reply.writeTo(exchange.getResponseBody());
        } catch (SOAPException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private String answer(String method, List<String> args, SOAPHeader header)
    {
        if (method.equals("get_verify_code")) {
            verify(JSON.parseObject(args.get(0)));
            return "{\"usr_timeout\":" + lifetime + "}";
        }
        if (!secrets.isEmpty())
            checkAuth(header);
        if (!method.equals("add"))
            throw new IllegalArgumentException("unknown method: " + method);
        long sum = 0;
        for (String arg : args) {
            try {
                sum += Long.parseLong(arg.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a number: " + arg);
            }
        }
        return String.valueOf(sum);
    }

    private void checkAuth(SOAPHeader header)
    {
        String auth = null;
        if (header != null)
            for (Iterator<?> it = header.examineAllHeaderElements(); it.hasNext(); ) {
                SOAPHeaderElement element = (SOAPHeaderElement) it.next();
                if (element.getLocalName().equals("auth"))
                    auth = element.getValue();
            }
        if (auth == null || auth.isEmpty())
            throw new IllegalArgumentException("missing sign-in");
        JSONObject json = JSON.parseObject(auth);
        verify(json);
        if (json.getLongValue("auth_time") + lifetime < System.currentTimeMillis() / 1000L)
            throw new IllegalArgumentException("sign-in expired");
    }

    // md5_code = md5(md5(auth_time + group_name + secret_key + attach_json)), hex characters 8 to 24
    private void verify(JSONObject auth)
    {
        String secret = secrets.get(auth.getString("group_name"));
        String signed = auth.getString("auth_time") + auth.getString("group_name") + secret + auth.getString("attach_json");
        if (secret == null || !md5(md5(signed)).substring(8, 24).equals(auth.getString("md5_code")))
            throw new IllegalArgumentException("auth failed");
    }

    private static String md5(String text)
    {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
