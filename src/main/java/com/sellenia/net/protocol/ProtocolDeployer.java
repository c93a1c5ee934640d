/*
 * Reads the protocol children of the component configuration and, during initialization, builds a
 * DefaultProtocol for each one and registers it with the gate keeper. service() supplies the gate
 * keeper, encoding and factory services, and configure() stores the protocol entries. initialize()
 * uses both, so it must run after the other two.
 */
package com.sellenia.net.protocol;

import com.sellenia.factory.ObjectFactoryService;
import com.sellenia.io.nio.EncodingService;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;

/**
 * This component service deploys all protocols configured for an application
 * in configuration file and registers them with the gate keeper.
 */
public class ProtocolDeployer
implements Serviceable, Configurable, Initializable {

    private GateKeeper gateKeeper;
    private ObjectFactoryService factoryService;
    private EncodingService encodingService;
    private Configuration[] protocols;
    private Logger logger = Logger.getLogger("com.sellenia.protocol");


    public void service(ServiceManager manager) throws ServiceException {
        gateKeeper = (GateKeeper)manager.lookup(GateKeeper.ROLE);
        factoryService = (ObjectFactoryService)
                manager.lookup(ObjectFactoryService.ROLE);
        encodingService = (EncodingService)
                manager.lookup(EncodingService.ROLE);
    }

    public void configure(Configuration configuration)
    throws ConfigurationException {
        // If there are no protocol elements this is an empty array, and initialize() registers
        // nothing.
        protocols = configuration.getChildren("protocol");
    }

    public void initialize() throws Exception {
        for (int i = 0; i < protocols.length; i++) {
            Configuration c = protocols[i];
            String name = c.getAttribute("name", null);
            // Version defaults to 1 when the attribute is missing; name and context have no
            // default.
            int version = c.getAttributeAsInteger("version", 1);
            String context = c.getAttribute("context", null);
            // An entry missing name or context is logged and skipped, and the remaining entries
            // are still processed.
            if (name != null && context != null) {
                logger.info("Adding protocol: name=" + name + " version=" 
                		+ version + " context=" + context);
                DefaultProtocol protocol = 
                	new DefaultProtocol(name, version, context, null);
                // The encoding and factory services are attached before the protocol is handed to
                // the gate keeper.
                protocol.setServices(encodingService, factoryService);
                gateKeeper.registerProtocol(protocol);
            }
            else {
                logger.error("Protocol configurations missing attributes: name=" 
                		+ name + " version=" + version + " context=" + context);
            }
        }
    }

}
