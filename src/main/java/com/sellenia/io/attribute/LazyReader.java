/*
 * Invocation handler behind a single lazy node proxy. It keeps the owning node, the attribute and
 * the target's node ID. On the first proxied call it loads the target through the NodeIDManager,
 * caches it, and writes it into the owning node's attribute. The ID can be read, replaced with
 * setNodeID, or refreshed from runtime to persistent with getUpdatedNodeID.
 */
package com.sellenia.io.attribute;

import com.sellenia.document.NodeID;
import com.sellenia.io.AttributeImp;
import com.sellenia.io.DatabaseProxyException;
import com.sellenia.io.NodeIDManager;
import com.sellenia.io.ObjectHolder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class LazyReader implements InvocationHandler, ObjectHolder
{
    Object node;
    Object target;
    AttributeImp attrImp;
    NodeID id;
    NodeIDManager idManager;
    
    public static final Logger logger = Logger.getLogger("com.sellenia.io");

    public LazyReader(Object node, Field field, 
		      NodeID id, NodeIDManager idManager)
    {
	this(node, new FieldAttributeImp(field), id, idManager);
    }
	
    public LazyReader(Object node, AttributeImp attrImp,
		      NodeID id, NodeIDManager idManager)
    {
	this.node = node;
	this.attrImp = attrImp;
	this.id = id;
	this.idManager = idManager;
	this.target = null;
    }

    public Object getRealObject()
    {
	try {
	    // A missing node throws instead of caching null, so the next call attempts the load again.
	    if(target == null){
		target = idManager.getNode(id);
		if(target == null){
		    String errorMsg = "LazyReader failed to read node: " + 
			id;
		    logger.error(errorMsg);
		    throw new DatabaseProxyException
			("LazyReader failed to read node: " + id);
		}
		attrImp.setObject(node, target);
	    }
	    return target;
	}catch (Exception e) {
	    logger.error("Error in loading", e);
	    throw new DatabaseProxyException("Exception in reading object", e);
	}
    }

    public Object invoke(Object proxy, Method method, Object[] args)
	throws Throwable
    {
	try {
	    return method.invoke(getRealObject(), args);
	}catch (Exception e) {
	    logger.error("Error in invoking", e);
	    throw e;
	}
    }

    public NodeID getNodeID()
    {
	return id;
    }

    public void setNodeID(NodeID newID)
    {
	// Only the ID changes; a target that is already loaded stays cached and is still returned.
	id = newID;
    }

    public NodeID getUpdatedNodeID()
    {
	// A runtime ID is replaced only when the manager returns a non-null persistent ID; otherwise
	// the old ID is kept and returned.
	if(id.isRuntimeID()){
	    NodeID newID = idManager.updateNodeID(id);
	    if(newID != null && !newID.isRuntimeID()){
		if(logger.isDebugEnabled()){
		    logger.debug("LazyReader: runtimeID " + id +
				 " updated to " + newID);
		}
		id = newID;
	    }
	}
	return id;
    }

    public NodeIDManager getNodeIDManager()
    {
	return idManager;
    }

}
