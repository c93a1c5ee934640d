/*
 * Stores a node's collection of node references as a size followed by one node ID per element,
 * with -1 standing for a null collection. When the reader supports random access, read installs a
 * dynamic proxy whose LazyCollectionReader handler holds the ID array and resolves nodes on
 * demand. Otherwise each reference is read into a real collection, and unresolved entries are
 * handed back to the reader as link actions. Most operations branch on whether the stored value is
 * such a proxy and, if so, work on the handler's ID array instead of the elements. A three-way
 * merge rebuilds the result as a fresh proxy through setRefs.
 */
package com.sellenia.io.attribute;

import com.sellenia.document.NodeID;
import com.sellenia.io.AbstractAttribute;
import com.sellenia.io.AttributeImp;
import com.sellenia.io.AttributeVisitor;
import com.sellenia.io.CheckSum;
import com.sellenia.io.Context;
import com.sellenia.io.DatabaseProxyException;
import com.sellenia.io.NodeIDManager;
import com.sellenia.io.NodeParseError;
import com.sellenia.io.NodeReader;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeVisitor;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;
import com.sellenia.io.ProxyTools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LazyReferenceCollection extends AbstractAttribute
{
  /**
   * Creates the collection when a read finds the attribute null; it is also passed to each
   * LazyCollectionReader. The getter-only constructor leaves it null, and then a read that needs a
   * new collection throws NodeParseError.
   */
  CollectionFactory factory;
  /**
   * Interface the proxies built in read and setRefs implement; since the proxy is stored into the
   * attribute, it has to fit the attribute's type.
   */
  Class collectionInterface;
  
  public LazyReferenceCollection(Field field,
				 CollectionFactory factory,
				 Class collectionInterface)
    {
      this(new FieldAttributeImp(field),factory,collectionInterface);
    }

  /**
   * No factory here, so a size-0 or sequential read fails with NodeParseError whenever the getter
   * returns null.
   */
  public LazyReferenceCollection(String name, Method getCollectionMethod,
				 Class collectionInterface)
  {
      this(new MethodAttributeImp(name,null,getCollectionMethod),
	   null,collectionInterface);
  }
  
  public LazyReferenceCollection(String name,
				 Method setCollectionMethod,
				 Method getCollectionMethod,
				 CollectionFactory factory,
				 Class collectionInterface)
    {
      this(new MethodAttributeImp(name,setCollectionMethod,
				  getCollectionMethod),
	   factory, collectionInterface);
    }

  public LazyReferenceCollection(AttributeImp attrImp,
				 CollectionFactory factory,
				 Class collectionInterface)
  {
    super(attrImp);
    this.factory = factory;
    this.collectionInterface = collectionInterface;
  }

  
  public void write(Object node, NodeWriter writer)
       throws NodeWriterException
    {
      try {
	Object obj = getImp().getObject(node);

	if (obj != null) {

	  // A proxy means a lazily read collection, so the IDs come from its handler rather than from
	  // iterating the elements.
	  if (Proxy.isProxyClass(obj.getClass())) {
	    LazyCollectionReader lazyReader =
	      (LazyCollectionReader) Proxy.getInvocationHandler(obj);

	    // write updated array of nodeIDs, based on current proxy
	    // contents (could have added some nodes before)

	    NodeID [] ids = lazyReader.getUpdatedIDArray();
	    writer.writeSize(ids.length);
	
	    for (int i=0; i<ids.length; i++)
	      {
		writer.writeID(ids[i]);
	      }
	  } else {

	    Collection nodes = (Collection) obj;
	    writer.writeSize(nodes.size());

	    Iterator iter = nodes.iterator();
	    while (iter.hasNext())
	      {
		Object target = iter.next();
		// Plain collections are written element by element, each mapped to its ID through the
		// writer's context, in iteration order.
		NodeID id = writer.getContext().getNodeID(target);
		writer.writeID(id);
	      }
	  }
	}
	else {
	  // -1 keeps null distinct from an empty collection (size 0), and read turns it back into
	  // null.
	  writer.writeSize(-1);
	}

      } catch (Exception e) {
	logger.error("Collection write failed",e);
	throw new NodeWriterException("Collection write failed: " +
				      e.getMessage());
      }
    }
  
  
  public void read(Object node, NodeReader reader)
       throws NodeReaderException
  {
    try {
      int size = reader.readSize();

      if (size >= 0) {
	
	// An empty collection never becomes a proxy; the existing one is cleared and reused, or a new
	// one comes from the factory.
	if (size == 0) {
	  Collection nodes = (Collection) getImp().getObject(node);
	  if (nodes == null) {
	    if (factory == null)
	      throw new NodeParseError("Collection is null!");
	    nodes = factory.createCollection(node);
	    getImp().setObject(node,nodes);
	  }
	  else {
	    nodes.clear();
	  }
	}
	else if ((size > 0) &&
		 (reader.supportsRandomAccess()))
	  { // create dynamic proxy to access objects on-demand

	    // Only the IDs are read here; the handler resolves the referenced nodes later, through the
	    // NodeIDManager.
	    NodeID [] idArr = new NodeID[size];
	    for (int i=0; i<size; i++)
	      {
		idArr[i] = reader.readID();
	      }

	    Object proxy =
	      ProxyTools.createProxy
		(collectionInterface,
		 new LazyCollectionReader(node,getImp(),idArr,
					  factory,
					  reader.getContext().
					  getNodeIDManager()));

	    getImp().setObject(node,proxy);

	  } else {
	    
	    // Sequential fallback: the existing collection is not cleared on this path, so the read
	    // entries are added to whatever it already holds.
	    Collection nodes = (Collection) getImp().getObject(node);
	    if (nodes == null) {
	      if (factory == null)
		throw new NodeParseError("Collection is null!");
	      nodes = factory.createCollection(node);
	      getImp().setObject(node,nodes);
	    }

	    // The field-less NodeReference reads one reference into the CollectionEntry, which is
	    // pushed as the current node while it reads.
	    NodeReference attr =
	      new NodeReference((Field) null);
		
	    for (int i=0; i<size; i++)
	      {
		CollectionEntry entry = new CollectionEntry(nodes);
		reader.pushNode(entry);
		attr.read(entry,reader);
		reader.popNode();

		// A target that resolves immediately is added now; otherwise the entry goes to the reader
		// through addLinkAction.
		if (entry.isOK())
		  nodes.add(entry.item);
		else
		  reader.addLinkAction(entry);
	      }
	  }
      }
      else {
	getImp().setObject(node,null);
      }
    }

    catch (NodeReaderException e)
      {
	throw e;
      }

    catch (Exception e)
    {
      logger.error("Exception ",e);
      throw new NodeReaderException(e.getMessage());
    }
  }

  public void visit(AttributeVisitor visitor)
  {
      visitor.visit(this);
  }

  /**
   * Null yields an empty array, a proxy yields its handler's updated IDs, and a plain collection
   * maps each element through context.getNodeID.
   */
  NodeID [] getRefs(Collection coll, Context context)
  {
    if (coll == null) {
      logger.debug("LazyColl.getRefs: coll==null");
	return new NodeID[0];
    }
    if (Proxy.isProxyClass(coll.getClass()))
      {
	LazyCollectionReader lazyReader =
	  (LazyCollectionReader) Proxy.getInvocationHandler(coll);
	return lazyReader.getUpdatedIDArray();
      }
    else
      {
	NodeID [] refs = new NodeID[coll.size()];
	Iterator iter = coll.iterator();
	
	for (int i=0; iter.hasNext(); i++)
	  {
	    refs[i] = context.getNodeID(iter.next());
	  }
	
	return refs;
      }
  }

  /**
   * Copies the NodeIDs from refs into an array and replaces the node's current value with a new
   * lazy proxy over them.
   */
  void setRefs(Object node, List refs, Context context)
    throws Exception
  {
    NodeID [] idArr = new NodeID[refs.size()];
    Iterator iter = refs.iterator();
    for (int i=0; i<idArr.length; i++)
      {
        idArr[i] = (NodeID) iter.next();
      }
    Object proxy =
      ProxyTools.createProxy
        (collectionInterface,
         new LazyCollectionReader
	   (node,getImp(),idArr,
	    factory,
	    context.getNodeIDManager()));
    getImp().setObject(node,proxy);
  }
  
  /**
   * Three-way merge: version0 is the common base (null counts as empty), and version1 and version2
   * are the branches; the result is written into version2. Any exception is only logged. Example:
   * base {1,2}, v1 {2,3}, v2 {1,2,4}. ID 1 gets flags 5 and is dropped, since v1 deleted it. ID 2
   * gets 7 and is kept. ID 3 gets 2 and is kept. ID 4 gets 4 and is kept. The result is {2,3,4}.
   */
  public void mergeChanges(Object version0,
			   Object version1,
			   Object version2,
			   Context context)
  {
    try {
      Collection [] collections = new Collection[3];
      NodeID [][] refs = new NodeID[3][];

      collections[0] =
	((version0 != null) ?
	 ((Collection) getImp().getObject(version0)) :
	 null);
      collections[1] = (Collection) getImp().getObject(version1);
      collections[2] = (Collection) getImp().getObject(version2);
    
      int [] pos = new int[3];
      NodeID [] next = new NodeID[3];
      LinkedList merged = new LinkedList();
      
      if (logger.isDebugEnabled()) logger.debug("Merging attribute " + getName() + 
		   " of node " + version2 + "...");
      
      for (int i=0; i<3; i++)
	{
	  if (collections[i] == null)
	    {
	      refs[i] = new NodeID[0];
	      pos[i] = 0;
	    }
	  else
	    {
	      refs[i] = getRefs(collections[i],context);
	      // The walk below compares getID() values, so it relies on this sort order agreeing with
	      // ascending getID().
	      Arrays.sort(refs[i]); // NOTE: sorted in ascending order !!
	      logger.debug("refs[" + i + "] =");
	      for (int j=0; j<refs[i].length; j++)
		{
		  logger.debug(" " + refs[i][j]);
		}
	      logger.debug("");
	      pos[i] = 0;
	    }
	}

      boolean done = false;
      
      while (! done)
	{
	  NodeID best = null;

	  // Takes the smallest ID at the current positions of all three lists; a list that is used up
	  // shows null in next.
	  for (int i=0; i<3; i++)
	    {
	      if (pos[i] < refs[i].length)
		{
		  next[i] = refs[i][pos[i]];
		  if ((best == null) ||
		      (next[i].getID() < best.getID()))
		    best = next[i];
		}
	      else
		{
		  next[i] = null;
		}
	    }

	  // All three lists are used up.
	  if (best == null)
	    {
	      done = true;
	    }
	  else
	    {
	      // bit i of flags is set when version i holds the current ID
	      int flags = 0;
	      int j=1;

	      // j runs 1, 2, 4, so bit 0 stands for the base, bit 1 for version1 and bit 2 for
	      // version2.
	      for (int i=0; i<3; i++)
		{
		  if ((next[i] != null) &&
		      (next[i].getID() == best.getID()))
		    flags += j;
		  j *= 2;
		}

	      logger.debug("best=" + best + " flags=" + flags);
	      
	      // An ID is kept if it is missing from the base (added in one or both branches) or
	      // present in all three. An ID in the base that is missing from either branch counts as
	      // deleted. flags is never 0, because best comes from some list.
	      switch(flags)
		{
		case 1: // only 0 original
		  pos[0]++;
		  break;
		case 2: // only 1 new
		  merged.add(best);
		  pos[1]++;
		  break;
		case 3: // old two
		  pos[0]++;
		  pos[1]++;
		  break;
		case 4: // only 2 new
		  merged.add(best);
		  pos[2]++;
		  break;
		case 5: // old one
		  pos[0]++;
		  pos[2]++;
		  break;
		case 6: // new two
		  merged.add(best);
		  pos[1]++;
		  pos[2]++;
		  break;
		case 7: // old three
		  merged.add(best);
		  pos[0]++;
		  pos[1]++;
		  pos[2]++;
		  break;
		default:
		  done = true;
		} // switch
	    } // ! done
	  
	} // while not done

      // The merged list is in ascending ID order, so the new collection follows ID order rather
      // than either branch's element order.
      setRefs(version2,merged,context);
      
    } catch (Exception e) {
      logger.error("Error in merging changes",e);
    }
  }

  /**
   * With a proxy, only the ID array is walked. If loadAll is set, every node is loaded, and a
   * failed load throws, which the catch turns into false. Otherwise only nodes already found by
   * findNode are visited, and the rest are passed to visitNodeID. The proxy branch ignores
   * context.visitNode's result, while the plain branch stops at the first false.
   */
  public boolean visitNode(Object node, NodeVisitor visitor,
			   Context context)
    {
      try {
	Collection coll = (Collection) getImp().getObject(node);
	
	if (coll != null)
	  {
	    if (Proxy.isProxyClass(coll.getClass()))
	      {
		LazyCollectionReader lazyReader =
		  (LazyCollectionReader) Proxy.getInvocationHandler(coll);
		NodeID [] ids = lazyReader.getIDArray();
		NodeIDManager idManager = lazyReader.getNodeIDManager();
		
		for (int i=0; i<ids.length; i++)
		  {
		    Object subNode = null;

		    if (visitor.loadAll())
		      {
			subNode = idManager.getNode(ids[i]);
			if (subNode == null)
			  throw new DatabaseProxyException
			    ("Loading node " + ids[i] + " failed");
		      }
		    else
		      {
			subNode = idManager.findNode(ids[i]);
		      }
		    
		    if (subNode != null)
		      context.visitNode(subNode,visitor);
		    else
		      visitor.visitNodeID(ids[i]);
		  }
		return true;
	      }
	    else
	      {
		Iterator iter = coll.iterator();
		
		while (iter.hasNext()) {
		  if (! context.visitNode(iter.next(),visitor))
		    return false;
		}
		return true;
	      }
	  }
	return true;
      } catch (Exception e) {
	return false;
      }
    }

  /**
   * Only proxies are remapped, and the new IDs are written into the array returned by getIDArray.
   * Null slots and IDs missing from idMap are left as they are. Returns how many slots were
   * replaced; plain collections give 0.
   */
  public int changeIdentifiers(Object node, Map idMap,
			       Context context)
       throws Exception
    {
      int changed = 0;
      Object target = getImp().getObject(node);
      
      if ((target != null) &&
	  (Proxy.isProxyClass(target.getClass())))
	{
	  LazyCollectionReader lazyReader =
	    (LazyCollectionReader) Proxy.getInvocationHandler(target);
	  NodeID [] idArr = lazyReader.getIDArray();
	  if (idArr != null)
	    {
	      
	      for (int i=0; i<idArr.length; i++)
		{
		  NodeID oldID  = idArr[i];
		  if (oldID == null) continue;
		  
		  NodeID newID = (NodeID) idMap.get(oldID);
		  
		  if (newID != null)
		    {
		      logger.debug("LazyRefColl: " +
				   "changed " +
				   oldID + " -> " + newID);
		      idArr[i] = newID;
		      changed++;
		    }
		}
	    }
	}
      return changed;
    }
  
  /**
   * Hashes the count, then each ID. Plain elements use their persistent ID, or their identity hash
   * when they have no ID or only a runtime ID. A null value feeds updateWithNull. The method
   * always returns true.
   */
  public boolean updateCheckSum
    (Object node, CheckSum checkSum, Context context)
    throws Exception
    {
      Object obj = getImp().getObject(node);

      if (obj != null) {
	if (Proxy.isProxyClass(obj.getClass())) 
	  {
	    LazyCollectionReader lazyReader =
	      (LazyCollectionReader) Proxy.getInvocationHandler(obj);
	    NodeID [] ids = lazyReader.getUpdatedIDArray();
	    checkSum.update(ids.length);
	    for (int i=0; i<ids.length; i++)
	      checkSum.update(ids[i]);
	  }
	else
	  {
	    Collection nodes = (Collection) obj;
      
	    checkSum.update(nodes.size());
	    Iterator iter = nodes.iterator();

	    while (iter.hasNext()) // iterate through collection
	      {
		Object target = iter.next();
		NodeID id = context.findNodeID(target);

		if ((id == null) ||
		    (id.isRuntimeID()))
		  checkSum.update(System.identityHashCode(target));
		else
		  {
		    checkSum.update(id.getID());
		  }
	      }
	  }
      }
      else {
	checkSum.updateWithNull();
      }
      
      return true;
    }
}
