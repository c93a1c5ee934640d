package com.sellenia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Scanner;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;

/**
 * Test configurations: a resource whose ${name} placeholders are replaced
 * by the given values (name, value, name, value, ...).
 */
public class TestConfig
{
    public static int freePort() throws Exception
    {
        // Port 0 lets the system pick a free port. The socket is closed so that the server under
        // test can bind it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    public static Configuration load(String resource, String[] values) throws Exception
    {
        InputStream in = TestConfig.class.getResourceAsStream("/" + resource);
        // The "\A" delimiter reads the whole resource as one token; an empty resource makes next()
        // throw.
        String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // values are name/value pairs, so an odd length throws. Placeholders without a value stay
        // as written.
        for (int i = 0; i < values.length; i += 2)
            xml = xml.replace("${" + values[i] + "}", values[i + 1]);
        return new DefaultConfigurationBuilder().build(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    public static Server start(String resource, String[] values) throws Exception
    {
        Server server = new Server(load(resource, values));
        server.start();
        return server;
    }
}
