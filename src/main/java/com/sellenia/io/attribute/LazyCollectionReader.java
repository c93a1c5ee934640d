/*
 * Acts as the invocation handler behind a proxy that stands in for a node's collection attribute,
 * holding only node IDs until the collection is first used. On the first proxied call, or a direct
 * getRealObject call, it builds the collection through the factory. It then loads each referenced
 * node through the NodeIDManager in array order and stores the result into the node's attribute.
 * setRefs replaces the ID array, and getUpdatedIDArray refreshes it; both swap runtime IDs using
 * the manager.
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LazyCollectionReader implements InvocationHandler, ObjectHolder
{

    Object node;
    /**
     * Stays null until the first load; once set, later calls return it without asking the manager
     * again.
     */
    Collection collection;
    AttributeImp attrImp;
    /**
     * Node IDs in collection order; individual entries may be null.
     */
    NodeID[] idArr;
    NodeIDManager idManager;
    CollectionFactory factory;
    static final Logger fixLogger = Logger.getLogger("com.sellenia.fix");

    static final Logger logger = Logger.getLogger("com.sellenia.io.attr");

    public LazyCollectionReader(Object node, Field field,
				NodeID[] idArr, CollectionFactory factory,
				NodeIDManager idManager)
    {
	this(node, new FieldAttributeImp(field), idArr, factory, idManager);
    }
    
    public LazyCollectionReader(Object node, AttributeImp attrImp,
				NodeID[] idArr, CollectionFactory factory,
				NodeIDManager idManager)
    {
	this.node = node;
	this.attrImp = attrImp;
	this.idArr = idArr;
	this.factory = factory;
	this.idManager = idManager;
    }

    public Object getRealObject()
    {
	try {	    
	    if(collection == null){
		collection = factory.createCollection(node);
		boolean loadOneByOne = true;
		if(loadOneByOne){
		    // A null ID, or a node the manager cannot return, aborts with a DatabaseProxyException
		    // before the collection is stored on the node.
		    for(int i = 0; i < idArr.length; i++){
			Object n = (idArr[i] != null) ?
			    idManager.getNode(idArr[i]) : null;
			if(n == null){
			    String message = "LazyCollReader: reading node " +
				idArr[i] + " failed!";
			    logger.error(message);

			    // don't allow broken links here...
			    throw new DatabaseProxyException(message);
			}
			collection.add(n);
		    }
		}else {
		    Map nodes =
			idManager.getNodes(Arrays.asList(idArr));
		    
		    if(nodes == null){
			logger.info("LazyCollReader: reading nodes failed");		    
		    }else {
			for(int i = 0; i < idArr.length; i++){
			    Object loadedNode = (idArr[i] != null) ?
				nodes.get(idArr[i]) : null;
			    if(loadedNode != null){
				collection.add(loadedNode);			
			    }else {
				logger.info("LazyCollReader: node " +
					    i + "/" + idArr[i] + " is missing");
			    }
			}		    
		    }
		}
		attrImp.setObject(node, collection);
	    }
	    return collection;
	}catch (Exception e) {
	    logger.error("Exception in reading object", e);
	    throw new DatabaseProxyException
		("Exception in reading object", e);
	}
    }

    public Object invoke(Object proxy, Method method, Object[] args)
	throws Throwable
    {
	try {
	    // Every method called on the proxy is forwarded to the loaded collection, so the first
	    // call triggers the load.
	    return method.invoke(getRealObject(), args);
	}catch (Exception e) {
	    logger.error("Exception in invoking", e);
	    throw e;
	}
    }

    public void setRefs(List refs)
    {
	// Rebuilds the array with one slot per list entry. Each runtime ID is replaced by whatever
	// updateNodeID returns, even null or another runtime ID, whereas getUpdatedIDArray keeps the
	// old ID in that case.
	idArr = new NodeID[refs.size()];
	int i = 0;
	Iterator iter = refs.iterator();
	while(iter.hasNext()){
	    NodeID nodeID = (NodeID) iter.next();
	    if(nodeID == null){
		// null entries are kept and only logged
		fixLogger.debug("Avoided null-pointer in LazyCollectionReader.setRefs "
				+ i + "/" + idArr.length);
	    }else if(nodeID.isRuntimeID()){
		nodeID = idManager.updateNodeID(nodeID);
	    }
	    idArr[i++] = nodeID;
	}
    }

    public NodeID[] getIDArray()
    {
	return idArr;
    }

    public NodeID[] getUpdatedIDArray()
    {
	// Updates the stored array in place and returns that same array, so the caller shares it with
	// this reader.
	for(int i = 0; i < idArr.length; i++){
	    if(idArr[i] == null){
		// null entries are kept and only logged
		fixLogger.debug("Avoided null-pointer in LazyCollectionReader.getUpdatedIDArray "
				+ i + "/" + idArr.length);
	    }else if(idArr[i].isRuntimeID()){
		NodeID newID = idManager.updateNodeID(idArr[i]);
		if(newID != null && !newID.isRuntimeID()){
		    if(logger.isDebugEnabled()){
			logger.debug("LazyCollReader: runtimeID " + idArr[i] +
				     " updated to " + newID);
		    }
		    idArr[i] = newID;
		}
	    }
	}
	return idArr;
    }

    public NodeIDManager getNodeIDManager()
    {
	return idManager;
    }

}
