/*
 * Calls named SOAP operations on a server and keeps one cached client per config file path or
 * server URL in a static pool. Both factories build a client whose constructor runs a handshake:
 * it sends a get_verify_code request signed with an MD5 code and stores the server's answer as
 * auth_json, along with an expiry time. invoke then sends that auth_json in an "auth" header with
 * each call and returns the text of the reply's return element. Clients are rebuilt when fewer
 * than advance_time seconds remain before expiry.
 */
package com.github.obdaza;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

public class SoapApi
{
    public static final String VERSION = "1.0.0";
    /**
     * The file path factory keys entries by the path or URL it was given, and the map factory keys
     * them by server_url; an entry is replaced once its expiry is near.
     */
    private static HashMap<String, SoapApi> pool = new HashMap<String, SoapApi>();
    private String instance_key   = "";
    private String group_name     = "";
    private String secret_key     = "";
    private String server_url     = "";
    private String auth_json      = "";
    private String attach_json    = "";
    /**
     * Expiry in Unix seconds; stays 0 until a handshake reply is parsed.
     */
    private int    timeout_stamp  = 0;
    /**
     * Renewal margin in seconds: with timeout_stamp 1000 and a current time of 996, the difference
     * 4 is below 5, so the client is rebuilt.
     */
    private static int advance_time    = 5;
    /**
     * Only the URL-string constructor sets this to false, which skips both the handshake and the
     * auth header.
     */
    private Boolean   client_check     = true;
    private String action = "";


    public  static SoapApi getInstance(String filepath)
    {
        if( !pool.containsKey(filepath) || pool.get(filepath) == null )
            pool.put(filepath, new SoapApi( filepath ));
        // A client that never completed a handshake keeps timeout_stamp 0, so 0 minus the current
        // time is negative and each call here builds a new one.
        if( pool.get(filepath).timeout_stamp - time() < advance_time )
            pool.put(filepath, new SoapApi( filepath ));
        return pool.get(filepath);
    }

    public static <T1, T2> SoapApi getInstance(Map<T1, T2> config)
    {
        // The map must hold a non-null server_url, or toString throws a NullPointerException
        // before the pool is touched.
        String server_url = config.get("server_url").toString();
        if( !pool.containsKey(server_url) || pool.get(server_url) == null )
            pool.put(server_url, new SoapApi( config ));
        if( pool.get(server_url).timeout_stamp - time() < advance_time )
            pool.put(server_url, new SoapApi( config ));
        return pool.get(server_url);
    }

    private SoapApi(String filepath)
    {
        instance_key = filepath;
        if( filepath.matches("[a-zA-z]+://[^\\s]+") )
        {
            client_check = false;
            server_url   = filepath;
        } else {
            try (FileInputStream in = new FileInputStream(filepath))
            {
                // The file must hold one JSON object, and missing keys become empty strings. An
                // IOException is only printed and leaves every field empty.
                byte[] readBytes = new byte[in.available()];
                in.read(readBytes);
                JSONObject config = JSON.parseObject(new String(readBytes));
                group_name  = String.valueOf(config.containsKey("group_name")  ? config.get("group_name")  : "");
                secret_key  = String.valueOf(config.containsKey("secret_key")  ? config.get("secret_key")  : "");
                server_url  = String.valueOf(config.containsKey("server_url")  ? config.get("server_url")  : "");
                attach_json = String.valueOf(config.containsKey("attach_json") ? config.get("attach_json") : "");
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        auth();
    }

    private <T1, T2> SoapApi(Map<T1, T2> config)
    {
        // A key that is present with a null value throws here, unlike the file constructor.
        group_name  = config.containsKey("group_name")  ? config.get("group_name").toString()  : "";
        secret_key  = config.containsKey("secret_key")  ? config.get("secret_key").toString()  : "";
        server_url  = config.containsKey("server_url")  ? config.get("server_url").toString()  : "";
        if( config.containsKey("attach_json") )
        {
            // Input {"client":"java"} yields {"VERSION":"1.0.0","client":"java"}; a VERSION key in
            // the input overrides the built-in one.
            JSONObject parseObject = JSON.parseObject(config.get("attach_json").toString());
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("VERSION", VERSION);
            MergeConfig( map, parseObject );
            attach_json = JSON.toJSONString(map);
        } else {
            attach_json = "{\"client\":\"java\",\"VERSION\":\"" + VERSION +"\"}";
        }
        instance_key = server_url;
        action = config.containsKey("action")?  config.get("action").toString() : "";
        auth();
    }

    private void auth()
    {
        try
        {
            // These objects are created even when the handshake is skipped, because invoke reuses
            // messageFactory and soapConnection when client_check is true.
            soapConnectionFactory = SOAPConnectionFactory.newInstance();
            soapConnection        = soapConnectionFactory.createConnection();
            messageFactory        = MessageFactory.newInstance();
            soapMessage           = messageFactory.createMessage();
            soapPart              = soapMessage.getSOAPPart();
            soapEnvelope          = soapPart.getEnvelope();
            if( !client_check )
                return;

            // One timestamp both goes into the signature and serves as the base for timeout_stamp,
            // so client and server see the same value.
            int auth_time  = time();
            String md5_code = get_md5_code(auth_time, group_name, secret_key, attach_json); // md5(md5(auth_time + group_name + secret_key + attach_json)), middle 16 chars
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("auth_time",   auth_time + "");
            map.put("group_name",  group_name);
            map.put("md5_code",    md5_code);
            map.put("attach_json", attach_json);
            map.put("action", action);

            body = soapEnvelope.getBody();
            SOAPElement element = body.addChildElement( soapEnvelope.createName("get_verify_code") );
            element.addChildElement("in0").addTextNode( JSON.toJSONString(map) );
            soapMessage.saveChanges();
            SOAPMessage    reply       = soapConnection.call(soapMessage, server_url);
            soapPart                   = reply.getSOAPPart();
            soapEnvelope               = soapPart.getEnvelope();
            body                       = soapEnvelope.getBody();
            // Only the first element in the reply body is read, and only when its first child is
            // named return.
            Node returnvalue           = body.getChildElements().next();
            if(returnvalue != null) {
                if( returnvalue.getChildNodes().item(0).getNodeName().equals("return")) {
                    for(int i=0; i<returnvalue.getChildNodes().item(0).getChildNodes().getLength();i++) {
                        String json             = returnvalue.getChildNodes().item(0).getChildNodes().item(i).getNodeValue();
                        JSONObject auth_arr     = JSON.parseObject(json);
                        MergeConfig( map, auth_arr );
                        // With usr_timeout "3600" and auth_time 1000, timeout_stamp becomes 4600.
                        // Without usr_timeout it equals auth_time, so the client counts as expired
                        // at the next check.
                        timeout_stamp = map.containsKey("usr_timeout")? auth_time + Integer.parseInt(map.get("usr_timeout")) : auth_time;
                        // Holds the request fields, including md5_code, merged with every non-null
                        // field the server returned.
                        this.auth_json = JSON.toJSONString(map);
                    }
                }
            }
        } catch(Exception e) {
            // On any failure auth_json stays empty, which also disables the renewal in invoke.
            e.printStackTrace();
        }
    }

    public  String invoke(String method_name, Object... args) throws Exception
    {
        String result = null;
        // Renewal happens only after an earlier successful handshake. A fresh client is built from
        // the same settings and replaces the pool entry, and this object copies only its auth_json
        // and expiry while keeping its own connection.
        if( !auth_json.isEmpty() && timeout_stamp - time() < advance_time && !instance_key.isEmpty() )
        {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("group_name",  group_name);
            map.put("secret_key",  secret_key);
            map.put("server_url",  server_url);
            if( !attach_json.isEmpty() )
                map.put("attach_json", attach_json);
            map.put("action",      action);
            pool.put(instance_key, new SoapApi( map ));
            auth_json = pool.get(instance_key).auth_json;
            timeout_stamp = pool.get(instance_key).timeout_stamp;
        }
        try {
            // In URL mode the previous connection is closed and a new one is opened for each call.
            if( !client_check ) {
                if( soapConnection != null )
                    soapConnection.close();
                soapConnectionFactory   = SOAPConnectionFactory.newInstance();
                soapConnection          = soapConnectionFactory.createConnection();
                messageFactory          = MessageFactory.newInstance();
                soapMessage             = messageFactory.createMessage();
                soapPart                = soapMessage.getSOAPPart();
                soapEnvelope            = soapPart.getEnvelope();
            } else {
                soapMessage             = messageFactory.createMessage();
                soapPart                = soapMessage.getSOAPPart();
                soapEnvelope            = soapPart.getEnvelope();
                SOAPHeader soapHeader   = soapEnvelope.getHeader();
                // The header carries auth_json as plain text under the SOAP envelope namespace
                // with prefix ns1.
                SOAPHeaderElement addHeaderElement = soapHeader.addHeaderElement(soapEnvelope.createName("auth", "ns1", "http://schemas.xmlsoap.org/soap/envelope/" ));
                addHeaderElement.setValue(auth_json);
            }
            body = soapEnvelope.getBody();
            SOAPElement SOAPmethod       = body.addChildElement( soapEnvelope.createName(method_name) );
            // Arguments become elements in0, in1 and so on in order; String.valueOf renders null
            // as "null".
            for(int i=0; i<args.length; i++)
                SOAPmethod.addChildElement("in" + i).addTextNode( String.valueOf(args[i]) );
            soapMessage.saveChanges();

            SOAPMessage    reply       = soapConnection.call(soapMessage, server_url);
            soapPart                   = reply.getSOAPPart();
            soapEnvelope               = soapPart.getEnvelope();
            body                       = soapEnvelope.getBody();
            Node returnvalue           = body.getChildElements().next();
            if(returnvalue == null)
                return null;

            if( returnvalue.getChildNodes().item(0).getNodeName().equals("return")) {
                // Only the first text node of the return element is returned.
                result = returnvalue.getChildNodes().item(0).getChildNodes().item(0).getNodeValue();
            } else {
                if( returnvalue.getChildNodes().item(0).getNodeName().equals("faultcode") ) {
                    // On a fault, the text of the second child becomes the exception message. Any
                    // other reply shape gives null.
                    throw new Exception( returnvalue.getChildNodes().item(1).getChildNodes().item(0).getNodeValue() );
                }
            }
        } catch (SOAPException e) {
            throw e;
        }
        return result;
    }

    // defaultly private
    private void MergeConfig(HashMap<String, String> target, JSONObject source)
    {
        // Each non-null value is copied as a string and overwrites an existing key; null values
        // leave the target unchanged.
        for(String key : source.keySet())
        {
            if( source.get(key) != null )
                target.put(key, String.valueOf(source.get(key)));
        }
    }

    private String get_md5_code(int auth_time, String group_name, String secret_key, String attach_json)
    {
        // Of the 32 hex characters, the substring keeps the 16 at indexes 8 through 23.
        return md5(md5(auth_time + group_name + secret_key + attach_json, "UTF-8"), "UTF-8").substring(8,24);
    }

    private static int time()
    {
        // Whole seconds since the Unix epoch, narrowed to an int.
        return (int)(System.currentTimeMillis()/1000L);
    }

    private static final String md5(String s, String charset)
    {
        try {
            byte[] btInput = s.getBytes(charset);
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            byte[] md = mdInst.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < md.length; i++) {
                // Masking makes the byte unsigned, and padding keeps two digits each: 0x0a becomes
                // "0a".
                int val = md[i] & 0xff;
                if (val < 16)
                    sb.append("0");
                sb.append(Integer.toHexString(val));
            }
            return sb.toString();
        } catch (Exception e) {
            // A null return makes substring in get_md5_code throw, which the catch in auth then
            // prints.
            return null;
        }
    }

    /**
     * Connection and message state shared between auth and invoke; each request overwrites it.
     */
    private SOAPConnectionFactory soapConnectionFactory = null;
    private SOAPConnection        soapConnection        = null;
    private MessageFactory        messageFactory        = null;
    private SOAPMessage           soapMessage           = null;
    private SOAPPart              soapPart              = null;
    private SOAPEnvelope          soapEnvelope          = null;
    private SOAPBody              body                  = null;
}
