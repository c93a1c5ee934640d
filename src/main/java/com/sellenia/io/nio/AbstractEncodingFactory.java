/*
 * Base for encoding factories that plug into an Avalon container: service looks up the
 * EncodingService, then initialize registers this factory under the encoding name given to the
 * constructor. service must therefore run before initialize.
 */
package com.sellenia.io.nio;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

public abstract class AbstractEncodingFactory
    implements EncodingFactory, Serviceable, Initializable
{
    protected EncodingService service;
    protected String encoding;

    protected AbstractEncodingFactory(String enc){
        this.encoding = enc;
    }

    public void service(ServiceManager manager) throws ServiceException {
	service = (EncodingService)manager.lookup(EncodingService.ROLE);
    }

    public void initialize() throws Exception {
	service.register(encoding, this);
    }
}
