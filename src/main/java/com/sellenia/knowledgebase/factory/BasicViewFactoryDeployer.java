/*
 * Registers four view factories with the view pool at startup. The pool is looked up in service
 * and used in initialize, which relies on the Avalon lifecycle calling service first; the joint
 * factory receives the same pool so it can resolve nested setups.
 */
package com.sellenia.knowledgebase.factory;

import com.sellenia.knowledgebase.pool.KnowledgeBaseViewPool;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Registers some simple view factories.
 * 
 */
public class BasicViewFactoryDeployer implements Serviceable, Initializable
{

    /**
     * Set by service; initialize dereferences it, so the lookup must have run before initialize.
     */
    private KnowledgeBaseViewPool viewPool;
    
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        viewPool = (KnowledgeBaseViewPool) serviceManager.lookup(KnowledgeBaseViewPool.ROLE);
    }

    public void initialize() throws Exception
    {
        viewPool.register(new FactViewFactory());
        viewPool.register(new PropertiesViewFactory());
        viewPool.register(new ValueGroupViewFactory());
        viewPool.register(new JointViewFactory(viewPool));
    }

}
