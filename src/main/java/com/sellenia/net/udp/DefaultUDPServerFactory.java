/*
 * Creates and caches one DefaultUDPServer per protocol name, using per-name settings read from the
 * protocol children of the udp configuration element. configure must run before start, which
 * creates a server for each configured name. getUDPServer also creates servers on demand for
 * unconfigured names, with port 0 and no binding. stop stops each server created so far.
 */
package com.sellenia.net.udp;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public class DefaultUDPServerFactory implements UDPServerFactory, Configurable, Startable {
    private HashMap servers;
    private HashMap serverConf;

    public DefaultUDPServerFactory() {
        servers = new HashMap();
        serverConf = new HashMap();
    }

    /**
     * Settings for one server; unset fields default to port 0, no binding and no bind address.
     */
    class UDPConfiguration {
        private String name;
        private int port;
        private boolean bind;
        private String bindAddress;

        UDPConfiguration(String name) {
            this(name, 0);
        }

        UDPConfiguration(String name, int port) {
            this.name = name;
            this.port = port;
        }

        UDPConfiguration(Configuration conf) throws ConfigurationException {
            name = conf.getChild("name").getValue();
            // A missing port gives 0, i.e. a system-chosen port.
            port = conf.getChild("port").getValueAsInteger(0);
            bind = conf.getChild("bind").getValueAsBoolean(false);
            bindAddress = conf.getChild("bindAddress").getValue(null);
        }
    }

    /**
     * Synchronized so concurrent callers get the same server for a name instead of two.
     */
    public synchronized UDPServer getUDPServer(String name) {
        UDPServer udpServer = (UDPServer) servers.get(name);
        if (udpServer == null) {
            udpServer = createUDPServer(name);
        }
        return udpServer;
    }

    /**
     * Unknown names get a default entry, stored so later lookups reuse it.
     */
    UDPConfiguration getConfiguration(String name) {
        UDPConfiguration conf = (UDPConfiguration) serverConf.get(name);
        if (conf == null) {
            conf = new UDPConfiguration(name);
            serverConf.put(name, conf);
        }
        return conf;
    }

    private UDPServer createUDPServer(String name) {
        UDPConfiguration conf = getConfiguration(name);
        DefaultUDPServer udpServer = new DefaultUDPServer(name, conf.port, conf.bind, conf.bindAddress);
        // Initialized before being stored, so the buffer exists before any handler can start its
        // thread.
        udpServer.initialize();
        servers.put(name, udpServer);
        return udpServer;
    }

    public void configure(Configuration configuration) throws ConfigurationException {
        Configuration myConf = configuration.getChild("udp");
        Configuration[] protocols = myConf.getChildren("protocol");
        for (int i = 0; i < protocols.length; i++) {
            UDPConfiguration conf = new UDPConfiguration(protocols[i]);
            // A later protocol with the same name replaces the earlier one.
            serverConf.put(conf.name, conf);
        }
    }

    public void start() throws Exception {
        Iterator iter = serverConf.keySet().iterator();
        while (iter.hasNext())
            getUDPServer((String) iter.next());
    }

    public void stop() throws Exception {
        Iterator iter = servers.values().iterator();
        while (iter.hasNext()) {
            DefaultUDPServer server = (DefaultUDPServer) iter.next();
            server.stop();
        }
    }

}
