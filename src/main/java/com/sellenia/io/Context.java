/*
 * Registry that maps Java classes to numbered NodeTypes and their Definitions, so nodes can be
 * visited, checksummed, created and relabelled by type. addType hands out type IDs and registers a
 * definition under its class and any subclasses it lists. getType resolves a node's runtime class
 * and can fall back to the nearest registered superclass, caching that hit. Node-ID work goes to
 * an optional NodeIDManager, and object factories are looked up once per Definition through an
 * ObjectFactoryService. visitNode drains a shared queue, so nested visits run breadth-first.
 */
package com.sellenia.io;

import com.sellenia.document.NodeID;
import com.sellenia.factory.ObjectFactory;
import com.sellenia.factory.ObjectFactoryService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class Context {
    
    /**
     * defs maps each NodeType to its Definition; types maps a Class to its NodeType and holds the
     * defined class, each class from getSubClasses and any subclass cached by
     * findSuperClassNodeType.
     */
    HashMap defs, types;
    /**
     * Type with ID 0, returned by getType for null; addType starts numbering at 1, so addType
     * never gives it a Definition.
     */
    NodeType nullType;
    /**
     * Queue and flag shared by visitNode; both are only touched while the lock on toBeVisited is
     * held.
     */
    LinkedList toBeVisited = new LinkedList();
    boolean visiting = false;
    protected NodeIDManager idManager;
    private ObjectFactoryService factoryService;
    
    boolean searchSuperClasses = true;
    
    /**
     * ID for the next addType call; it starts at 1 because 0 belongs to nullType.
     */
    int nextTypeID = 1;

    public static final Logger logger = Logger.getLogger("com.sellenia.io.context");
    
    public Context()
    {
        defs = new HashMap();
        types = new HashMap();
        nullType = new NodeType(0);
    }
    
    /**
     * Copies the entries into new maps, so types added to the copy stay out of the original, while
     * the NodeIDManager and factory service are the same objects; the visit queue starts empty and
     * type numbering continues from the source's counter on its own.
     */
    public Context(Context context)
    {
        this();
        
        // copy contents of the given context
        
        defs.putAll(context.defs);
        types.putAll(context.types);
        idManager = context.idManager;
        nullType = context.nullType;
        
        searchSuperClasses = context.searchSuperClasses;
        factoryService = context.factoryService;
        nextTypeID = context.nextTypeID;
    }
    
    /**
     * Counts the types handed out by addType: after three calls nextTypeID is 4, so this returns
     * 3.
     */
    public int types()
    {
        return nextTypeID - 1;
    }
    
    public void setSearchSuperClasses(boolean mode)
    {
        searchSuperClasses = mode;
    }
    
    /**
     * Tries the exact runtime class first; only on a miss, and with searchSuperClasses on, does it
     * search superclasses, and it returns null when nothing matches.
     */
    public NodeType getType(Object node)
    {
        if (node == null)
            return nullType;
        
        NodeType nodeType = (NodeType)types.get(node.getClass());
        if (nodeType == null && searchSuperClasses)
            nodeType = findSuperClassNodeType(node.getClass());
        
        return nodeType;
    }
    
    public NodeType getNullType() { return nullType; }
    
    public boolean defines(Object node)
    {
        return getType(node) != null;
    }
    
    public Definition getNodeDefinition(Object node)
    {
        return getDefinition(getType(node));
    }
    
    /**
     * Falls back to "Unknown" when no definition matches, for example a class with no registered
     * superclass.
     */
    public String getTypeName(Object node)
    {
        Definition def = getDefinition(getType(node));
        return def != null ? def.getName() : "Unknown";
    }
    
    /**
     * Returns the live map rather than a copy, so changes to it change this context.
     */
    public Map getAllDefinitions()
    {
        return defs;
    }
    
    public Definition getDefinition(NodeType type)
    {
        return (Definition)defs.get(type);
    }
    
    /**
     * Uses only the exact class entry in types; unlike getType it does not search superclasses, so
     * a subclass is found only once it was registered or cached.
     */
    public Definition getDefinition(Class cl)
    {
        return getDefinition((NodeType)types.get(cl));
    }
    
    public Attribute getAttribute(Class cl, String name)
    {
        Definition def = getDefinition(cl);
        return def != null ? def.getAttribute(name) : null;
    }
    
    /**
     * Returns null, not an empty iterator, when the node has no definition.
     */
    public Iterator attributeIterator(Object node)
    {
        Definition def = getDefinition(getType(node));
        if (def == null) return null;
        else return def.attributeIterator();
    }
    
    /**
     * Takes the next type ID, maps the definition's class and each getSubClasses entry to it, and
     * records the definition under it; registering the same class again replaces its class
     * mapping, while the earlier type keeps its entry in defs.
     */
    public NodeType addType(Definition def)
    {
        NodeType type = new NodeType(nextTypeID ++);
        NodeType prevType = (NodeType)types.put(def.getNodeClass(), type);
        
        Class[] classes = def.getSubClasses();
        if (classes != null) {
            for (int i=0; i<classes.length; i++)
                types.put(classes[i], type);
        }
        
        defs.put(type, def);
        
        def.setType(type);
        
        
        return type;
    }
    
    public void setNodeIDManager(NodeIDManager idManager)
    {
        this.idManager = idManager;
    }
    
    public NodeIDManager getNodeIDManager()
    {
        return idManager;
    }
    
    /**
     * Both lookups return null without a manager; with one, getNodeID may define a new ID under
     * NodeIDManager's contract, while findNodeID only reports an existing one.
     */
    public NodeID getNodeID(Object node)
    {
        return idManager != null ? idManager.getNodeID(node) : null;
    }

        
    public NodeID findNodeID(Object node)
    {
        return idManager != null ? idManager.findNodeID(node) : null;
    }
    
    public void setNodeID(Object node, NodeID id)
    {
        if (idManager != null)
            idManager.setNodeID(node, id);
    }
    
    public void setObjectFactoryService(ObjectFactoryService factoryService)
    {
        this.factoryService = factoryService;
    }
    
    public String getNodeTypeName(Definition def)  {
        return def.getName();
    }
    
    /**
     * Resolves the object factory once per definition and stores it on the definition, even when
     * it is ObjectFactory.NULL, so later calls skip the service; with no service set, NULL is
     * stored.
     */
    public Object createInstance(Definition def)
    {
        ObjectFactory factory = def.getObjectFactory();
        
		if (factory == null) {
            
                    if (factoryService != null) {
                        String typeName = getNodeTypeName(def);
                        factory = factoryService.getObjectFactory(typeName);
                        
                        // getNodeTypeName can be overridden; if that name finds only NULL, the
                        // definition's own name is tried.
                        if (factory == ObjectFactory.NULL) {
                            factory = factoryService.getObjectFactory(def.getName());
                        }
                    } else {
                        factory = ObjectFactory.NULL;
                    }
                    
                    def.setObjectFactory(factory);
		}
       
        
        return factory.createObject(null);
    }
    
    /**
     * Nested calls made during a visit append their node and return true at once; on the same
     * thread the lock is reentrant, so this covers calls from the visitor or an attribute. The
     * outermost call drains the queue in FIFO order, so nodes are handled breadth-first.
     */
    public boolean visitNode(Object node, NodeVisitor visitor)
    {
        if (node == null) return true;

		boolean result;
		
		synchronized (toBeVisited) {

			result = true;
			
			// insert to the end of the visit chain
			toBeVisited.addLast(node);


			if (!visiting) {
				// this is the root of the visiting sequence, handle whole
				// visit chain in a big loop
				visiting = true;

				long visitCount = 0;

				try {
					// Stops at the first failing node and reports false to the outermost caller.
					while (!toBeVisited.isEmpty()) {
						// dig next node to be visited
						node = toBeVisited.removeFirst();

						if (!doVisitNode(node, visitor)) {
							result = false;
							break;
						}
					}
				} finally {
					// Clearing in finally drops nodes still queued after a failure or exception,
					// so the next visit starts with an empty queue.
					toBeVisited.clear();
					visiting = false;
				}
			}
		}
		return result;
    }
    
    
    /**
     * Returns false when the node has no definition or an attribute fails; a visitor that returns
     * false only skips this node's attributes, and that still counts as success.
     */
    private boolean doVisitNode(Object node, NodeVisitor visitor)
    {
        Definition def = getNodeDefinition(node);
        if (def == null) {
            logger.debug("visitNode: no definition for class "+node.getClass()+", object="+node.toString());
            
            new Exception("visitNode: no definition for class "+node.getClass()+", object="+node.toString()).printStackTrace(System.err);
            
            return false;
        }
        
        if (!visitor.visitNode(node, def))
            return true;
        
        Iterator iter = def.attributeIterator();
        if (iter == null) {
            logger.debug("visitNode: no attributes for definition "+def.getName());
            return false;
        }
        
        while (iter.hasNext()) {
            Attribute attr = (Attribute)iter.next();
            if (!attr.visitNode(node, visitor, this)) {
                logger.debug("visitNode: attribute "+def.getName()+"."+attr.getName()+" visit failed");
                return false;
            }
        }
        
        return true;
	}
    
    
    /**
     * Hashes the definition's own contribution and then, for non-primitive definitions, each
     * attribute in list order; 0 means no definition, a failed step or an exception. A null node
     * gets nullType, which addType never registers, so it yields 0.
     */
    public long getCheckSum(Object node)
    {
        try {
            Definition def = getNodeDefinition(node);
            if (def == null) return 0;
            
            CheckSum checkSum = new CheckSum();
            
            if (!def.updateCheckSum(node, checkSum, this)) return 0;
            
            if (!def.isPrimitive()) {
                
                Iterator iter = def.attributeIterator();
                while (iter.hasNext()) {
                    Attribute attr = (Attribute)iter.next();
                    
                    try {
                        if (!attr.updateCheckSum(node, checkSum, this))
                            return 0;
                    } catch (IllegalArgumentException e) {
                        logger.error("Argument type mismatch for attribute "
                            +def.getName()+"."+attr.getName());
                        
                        return 0;
                    }
                }
            }
            
            return checkSum.getCheckSum();
        } catch (Exception e) {
            logger.error("Exception in getCheckSum", e);
            
            return 0;
        }
    }
    
    /**
     * Delegates to the node's definition and returns how many identifiers it changed, or 0 on a
     * missing definition or an exception.
     */
    public int changeIdentifiers(Object node, Map idMap)
    {
        try {
            Definition def = getNodeDefinition(node);
            if (def == null) {
                logger.error("changeIDs: no def for "+node);
                return 0;
            }
            
            return def.changeIdentifiers(node, idMap, this);
        } catch (Exception e) {
            logger.error("Exception in changeIdentifiers", e);
            return 0;
        }
    }
    
    /**
     * Unlike getCheckSum, this feeds a caller's CheckSum and records a null node as a null update
     * instead of failing. For unique nodes it stops after the definition's contribution, so their
     * attributes are not hashed.
     */
    public boolean updateCheckSum(Object node, CheckSum checkSum)
        throws Exception
    {
        //check if node null
        if (node == null) {
            checkSum.update((Object)null);
            return true;
        }
        
        Definition def = getNodeDefinition(node);
        if (def == null) return false;
        
        if (!def.updateCheckSum(node, checkSum, this))
            return false;
        
        //check if node is unique
        if (def.isUnique()) {
            // unique nodes contribute only their ID, not their attributes
            Object id = getNodeID(node);
            if (id != null && id instanceof Integer)
                checkSum.update(((Integer)id).intValue());
            
            return true;
        }
        
        if (!def.isPrimitive()) {
            Iterator iter = def.attributeIterator();
            while (iter.hasNext()) {
                Attribute attr = (Attribute)iter.next();
                if (!attr.updateCheckSum(node, checkSum, this))
                    return false;
            }
        }
        
        return true;
    }

    /**
     * Keeps the most specific registered class that subclass can be assigned to: with Object and
     * AbstractList registered, ArrayList resolves to AbstractList in either scan order. The hit is
     * stored under subclass so the next getType finds it directly; with no hit the result is null.
     */
    public NodeType findSuperClassNodeType(Class subclass)
    {
        Iterator iter = types.keySet().iterator();
        Class theBestSuperclass = null;
        while (iter.hasNext()) {
            Class possibleSuperclass = (Class) iter.next();
            if (possibleSuperclass.isAssignableFrom(subclass)) {
                if (theBestSuperclass != null) {
                    if (theBestSuperclass.isAssignableFrom(possibleSuperclass)) {
                        theBestSuperclass = possibleSuperclass;
                    }
                } else
                    theBestSuperclass = possibleSuperclass;
            }
        }
        
        if (theBestSuperclass != null)
            types.put(subclass, types.get(theBestSuperclass));
        
        return (NodeType) types.get(subclass);
    }
}
