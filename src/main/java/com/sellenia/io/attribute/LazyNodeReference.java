/*
 * Handles an attribute that points to another node and lets the target be loaded lazily. Writing
 * stores only the target's node ID, taken from the LazyReader behind a proxy or from the writer
 * for a plain object. Reading either installs a proxy for nodeInterface, when the reader supports
 * random access, or registers this object as a Linker so that createLink sets the real target
 * later. Visiting, identifier remapping and checksums each distinguish three cases: no target, a
 * lazy proxy, or a plain object.
 */
package com.sellenia.io.attribute;

import com.sellenia.document.NodeID;
import com.sellenia.io.AbstractAttribute;
import com.sellenia.io.AttributeImp;
import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.DatabaseProxyException;
import com.sellenia.io.Linker;
import com.sellenia.io.NodeIDManager;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeVisitor;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;
import com.sellenia.io.ProxyTools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

public class LazyNodeReference extends AbstractAttribute implements Linker
{
    Class nodeInterface;

    public LazyNodeReference(Field field, Class nodeInterface)
    {
	this(new FieldAttributeImp(field), nodeInterface);
    }

    public LazyNodeReference(String name, Method setter, Method getter,
			     Class nodeInterface)
    {
	this(new MethodAttributeImp(name, setter, getter), nodeInterface);
    }
    
    public LazyNodeReference(AttributeImp imp, Class nodeInterface)
    {
	super(imp);
	this.nodeInterface = nodeInterface;
    }
    
    public void write(Object node, NodeWriter writer)
	throws NodeWriterException
    {
	try {
	    Object target = getImp().getObject(node);

	    // a null target is written as a null node id
	    if(target != null){
		// Any proxy found here is cast to a LazyReader handler. The updated ID is used so that a
		// runtime ID already replaced by a persistent one is written in its persistent form.
		if(Proxy.isProxyClass(target.getClass())){
		    LazyReader lazyReader =
			(LazyReader) Proxy.getInvocationHandler(target);
		    NodeID id = lazyReader.getUpdatedNodeID();
		    writer.writeID(id);
		}else {
		    NodeID id = writer.getNodeID(target);
		    writer.writeID(id);
		}		
	    }else {
		writer.writeID(null);
	    }

	}catch (NodeWriterException e) {
	    throw e;
	}catch (Exception e) {
	    logger.error("Exception in node writing", e);
	    throw new NodeWriterException
		("Node writing failed: " +
		 e.getMessage());
	}
    }   
    
    public void read(Object node, NodeReader reader)
	throws NodeReaderException
    {
	try {
	    NodeID id = reader.readID();
	    // A null ID leaves the attribute untouched rather than setting it to null.
	    if(id != null){
		if(reader.supportsRandomAccess()){
		    Object proxy = ProxyTools.createProxy
			(nodeInterface,
			 new LazyReader
			 (node, getImp(), id, reader.getNodeIDManager()));
		    getImp().setObject(node, proxy);
		}else {

		    if(logger.isDebugEnabled()){
			logger.debug("Delayed link to node " + id + " created");
		    }

		    // Without random access, the ID is handed to the reader together with this Linker,
		    // which later receives createLink(from, to) to set the real target.
		    reader.addLink(id, this);
		}
	    }
	}catch (NodeReaderException e) {
	    throw e;
	}catch (Exception e) {
	    logger.error("Error in node reading", e);
	    throw new NodeReaderException(e.getMessage());
	}
    }

    public void createLink(Object from, Object to)
    {
	try {
	    // Failures are only logged, so a link that cannot be set leaves the attribute as it was.
	    getImp().setObject(from, to);
	}catch (Exception e) {
	    logger.error("Error in create link", e);
	}
    }

    public void visit(AttributeVisitor visitor)
    {
	visitor.visit(this);
    }

    public boolean visitNode(Object node, NodeVisitor visitor,
			     Context context)
    {
	// Returns true once the step finishes; any exception, including a failed load under loadAll,
	// is logged and yields false.
	try {
            Object nextNode = getImp().getObject(node);
            if(nextNode != null){
                if(Proxy.isProxyClass(nextNode.getClass())){
                    LazyReader lazyReader =
                        (LazyReader) Proxy.getInvocationHandler(nextNode);
                    NodeID id = lazyReader.getUpdatedNodeID();
                    NodeIDManager idManager = lazyReader.getNodeIDManager();
                    Object target = null;
                    // With loadAll, the target is fetched and a missing node is an error.
                    // Otherwise only a node the manager already holds is used, and an unloaded
                    // target is reported to the visitor by its ID alone.
                    if(visitor.loadAll()){
                        target = idManager.getNode(id);
                        if(target == null)
                            throw new DatabaseProxyException("Loading node " + id + " failed");
                    }else {
                        // Note that the lazy reference is NOT loaded
                        // by using the lazy reader; only an already
                        // available node is looked up
                        target = idManager.findNode(id);
                    }
                    if(target != null){
                        context.visitNode(target, visitor);
                    }else {
                        visitor.visitNodeID(id);
                    }
                }else {
                    context.visitNode(nextNode, visitor);
                }
            }
            return true;
	}catch (Exception e) {
	    logger.error("LazyRef visit EXCEPTION!", e);
	    return false;
	}
    }

    public int changeIdentifiers(Object node, Map idMap,
				 Context context)
	throws Exception
    {
	Object target = getImp().getObject(node);
	
	// Only lazy proxies are remapped. If idMap has a new ID for the proxy's current ID, it is set
	// on the LazyReader and 1 is returned; otherwise 0 is returned. Plain object targets always
	// count 0.
	if(target != null && Proxy.isProxyClass(target.getClass())){
	    LazyReader lazyReader =
		(LazyReader) Proxy.getInvocationHandler(target);
	    NodeID oldID = lazyReader.getNodeID();
	    if(oldID != null){
		NodeID newID = (NodeID) idMap.get(oldID);
		if(newID != null){
		    logger.debug("LazyNodeRef: changed " +
				 oldID + " -> " + newID);
		    lazyReader.setNodeID(newID);
		    return 1;
		}
	    }
	}
	return 0;
    }

    public boolean updateCheckSum(Object node, CheckSum checkSum,
				  Context context)
	throws Exception
    {
	Object target = getImp().getObject(node);
	// A null target contributes 0, and a proxy contributes its updated ID. A plain object
	// contributes its persistent ID when the context knows one, and otherwise its
	// System.identityHashCode.
	if(target == null)
	    checkSum.update(0);
	else if(Proxy.isProxyClass(target.getClass())){
	    LazyReader lazyReader =
		(LazyReader) Proxy.getInvocationHandler(target);
	    NodeID id = lazyReader.getUpdatedNodeID();
	    checkSum.update(id.getID());
	}else {	    
	    NodeID id = context.findNodeID(target);
	    if(id != null && !id.isRuntimeID()){
		checkSum.update(id.getID());
	    }else {
		checkSum.update(System.identityHashCode(target));
	    }
	}
	return true;
    }

    public void handleLinkTargetMissing(Object from)
    {
	System.err.println("Link " + getName() + " target is missing");
    }

}
