/*
 * Builds the application from a configuration tree: each listed component class is instantiated by
 * reflection, registered under its roles in one shared service manager, then serviced, configured
 * and initialised in listed order. start() starts the components in that order, and stop() stops
 * and disposes them in reverse. main reads the configuration file and registers a shutdown hook
 * that calls stop.
 */
package com.sellenia;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.service.DefaultServiceManager;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.log4j.Logger;

/**
 * Starts the components listed in the configuration's &lt;components&gt;
 * element, in order, and stops them in reverse order.
 */
public class Server
{
    private static Logger logger = Logger.getLogger(Server.class);

    private DefaultServiceManager manager = new DefaultServiceManager();
    private ArrayList components = new ArrayList();

    public Server(Configuration configuration) throws Exception
    {
        // Only the component elements under the components element are read, in document order,
        // which fixes both the start and the stop order.
        Configuration[] children = configuration.getChild("components").getChildren("component");
        for (int i = 0; i < children.length; i++) {
            Object component = Class.forName(children[i].getAttribute("class")).newInstance();
            // The role attribute is split on commas and spaces, so "a, b" registers the component
            // under "a" and "b"; with no role the component is never registered but still goes
            // through the lifecycle.
            StringTokenizer roles = new StringTokenizer(children[i].getAttribute("role", ""), ", ");
            while (roles.hasMoreTokens())
                manager.put(roles.nextToken(), component);
            components.add(component);
        }
        // This is a separate loop so that every component is registered before any of them looks
        // up services in service().
        for (int i = 0; i < components.size(); i++) {
            Object component = components.get(i);
            ContainerUtil.service(component, manager);
            // Each component receives the whole configuration, not just its own component element.
            ContainerUtil.configure(component, configuration);
            ContainerUtil.initialize(component);
        }
    }

    public ServiceManager getServiceManager()
    {
        return manager;
    }

    public void start() throws Exception
    {
        for (int i = 0; i < components.size(); i++) {
            ContainerUtil.start(components.get(i));
            logger.info("Started " + components.get(i).getClass().getName());
        }
    }

    public void stop()
    {
        // Components are stopped from last to first; a failure is logged and the loop goes on, so
        // later failures never leave earlier components running.
        for (int i = components.size() - 1; i >= 0; i--) {
            Object component = components.get(i);
            try {
                ContainerUtil.stop(component);
                ContainerUtil.dispose(component);
                logger.info("Stopped " + component.getClass().getName());
            }
            catch (Exception e) {
                logger.error("Stopping " + component.getClass().getName() + " failed", e);
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Without an argument the configuration is read from conf/server.xml.
        String file = args.length > 0 ? args[0] : "conf/server.xml";
        final Server server = new Server(new DefaultConfigurationBuilder().buildFromFile(file));
        Runtime.getRuntime().addShutdownHook(new Thread("shutdown") {
            public void run() {
                server.stop();
            }
        });
        server.start();
    }
}
