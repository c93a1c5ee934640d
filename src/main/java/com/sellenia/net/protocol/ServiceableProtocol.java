package com.sellenia.net.protocol;

import com.sellenia.factory.ObjectFactoryService;
import com.sellenia.io.nio.EncodingService;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * A convenient base class for implementing protocols that have services
 * depending on them. The registration of the protocol (to the gate keeper)
 * is performed in initialize() method.
 */
public abstract class ServiceableProtocol 
extends AbstractProtocol implements Serviceable {
	
	private GateKeeper gateKeeper;
	
	public ServiceableProtocol(String protocolName, int protocolVersion) {
		super(protocolName, protocolVersion);
	}
	
	/**
	 * Must run before initialize(), which needs gateKeeper for registration. The protocol's
	 * services are set here, so they exist before it is registered.
	 */
	public void service(ServiceManager manager) throws ServiceException {
		gateKeeper = (GateKeeper) manager.lookup(GateKeeper.ROLE);
    	setServices((EncodingService) manager.lookup(EncodingService.ROLE),
    		(ObjectFactoryService) manager.lookup(ObjectFactoryService.ROLE));
	}
	
	public void initialize() throws Exception {
		gateKeeper.registerProtocol(this);
	}

}
