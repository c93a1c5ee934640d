package com.sellenia.io;

import com.sellenia.document.NodeID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * A base class for node readers.
 * It is used to read a hierarchy of NodeObjects
 * from an InputStream.
 */
public abstract class NodeReader {
    /**
     * Its NodeIDManager serves readNode(NodeID) when referenced nodes are read by id.
     */
    protected Context context;
    /**
     * Maps each NodeID to its LinkInfo. Entries are made on first lookup, for references and
     * definitions alike.
     */
    private HashMap infos;
    /**
     * Every id that has been linked to or defined during this read. It keeps a defined id from
     * going back into missing.
     */
    private TreeSet referred;
    /**
     * Ids that are linked to but not yet read. readReferred runs until this set is empty.
     */
    private TreeSet missing;
    /**
     * Parent nodes currently being read. addLink uses the top entry as the source of a link.
     */
    private Stack stack;
    /**
     * Filled only in recovery mode. It is cleared once the outermost readNode() returns or fails.
     */
    private ArrayList history = new ArrayList();
    private LinkedList linkActions;
    private LinkedList initActions;
    boolean randomAccess;
    boolean linking;
    /**
     * Starts at -1 and counts down, so runtime ids are negative and never 0, which readID treats
     * as "no id".
     */
    int nextRuntimeID;
    /**
     * Nesting depth of readNode() calls. 0 means no read is in progress.
     */
    protected int level;
    protected boolean optimize = false;
    protected boolean debug = false;

    /**
     * One step recorded in recovery mode. element is a Definition or an Attribute, and level is
     * the stack depth used for indenting in printHistory.
     */
    class HistoryEntry
    {
        int level;
        Object element;

        public HistoryEntry(int level, Object element)
        {
            this.level = level;
            this.element = element;
        }
    }

    /**
     * Creates a NodeReader.
     */
    public NodeReader(Context context) {
        this.context = context;
        this.infos = new HashMap();
        this.referred = new TreeSet();
        this.missing = new TreeSet();
        this.stack = new Stack();
        this.linkActions = new LinkedList();
        this.initActions = new LinkedList();
        this.nextRuntimeID = -1;
        this.level = 0;
        this.randomAccess = true;
        this.linking = true;
    }

    /**
     * Reset the NodeReader.
     * Does never need to be called by the user.
     */
    public void reset() {
        // The parent stack, the history and the runtime id counter are left as they are.
        this.infos.clear();
        this.referred.clear();
        this.missing.clear();
        this.linkActions.clear();
        this.initActions.clear();
        this.level = 0;
    }

    /**
     * Sets the mark for the input stream
     */
    public void setMark() {
        throw new UnsupportedOperationException();
    }

    /**
     * Goes back to the mark in the input stream
     */
    public void goBackToMark() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns true if the input stream is currently being parsed.
     */
    public boolean isActive() {
        return this.level > 0;
    }

    /**
     * Turns the use of smaller data types on.
     */
    public void setOptimize(boolean mode) {
        this.optimize = mode;
    }

    /**
     * Returns the NodeIDManager of the Context.
     * If random access to the file is available for example,
     * the NodeIDManager is capable of storing the file offset
     * of each node from where it is loaded.
     * When a node needs to be read from a specific ID,
     * the manager looks up the file offset and randomly
     * loads the object.
     */
    public NodeIDManager getNodeIDManager() {
        return this.context.getNodeIDManager();
    }

    /**
     * Notify the NodeReader that random access is supported for this file.
     */
    public void setRandomAccess(boolean supported) {
        this.randomAccess = supported;
    }

    /**
     * Turn linking (id tests) on .
     */
    public void setLinking(boolean mode) {
        this.linking = mode;
    }

    /**
     * Returns current linking mode.
     */
    public boolean getLinking() {
        return this.linking;
    }

    /**
     * Returns true if random access to the input stream
     * is supported.
     */
    public boolean supportsRandomAccess() {
        return this.randomAccess;
    }

    /**
     * Gets the current context.
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * Reads a single node with the given id through the
     * NodeIDManager, for random access purposes.
     */
    public Object readNode(NodeID id) throws NodeReaderException {
        // A null node is logged and returned. Its id has already left missing in readReferred, so
        // it is not retried, and createLinks reports it instead.
        NodeIDManager idManager = context.getNodeIDManager();
        if (idManager == null) {
            throw new NodeReaderException("Random access not supported!");
        }
        Object node = idManager.getNode(id);
        if (node !=  null) {
            this.addID(node, id);
        } else {
           logger.error("readNode(" + id + ") failed");
        }
        return node;
    }

    /**
     * Reads a single object from the input stream.
     */
    public Object readNode() throws NodeReaderException {
        // Restored on failure so that an aborted read leaves the depth, and isActive, as they were
        // before the call.
        int levelBefore = this.level;
        try {
            this.level++;
            Object node = nextNode();
            // Only the outermost call resolves references. Nested calls made while reading
            // attributes must not link a half-read graph.
            if (this.level == 1 && linking) {
                this.readReferred();
                this.doLinking();
            }
            this.level--;
            // History is kept through nested reads so it can be printed on failure. It is dropped
            // once the outermost read has finished.
            if (this.level == 0 && IOFlags.recoveryMode) {
                history.clear();
            }
            return node;
        } catch (NodeReaderException e) {
            this.level = levelBefore;
            if (this.level == 0 && IOFlags.recoveryMode) {
                history.clear();
            }
            throw e;
        } catch (Exception e) {
            this.level = levelBefore;
            if (this.level == 0 && IOFlags.recoveryMode) {
                history.clear();
            }
            // Other exceptions are wrapped. Only their message is kept.
            throw new NodeReaderException(e.getMessage());
        }
    }


    /**
     * Perform linking and the link actions.
     */
    public void doLinking() throws NodeReaderException {
        // Links are made first, so that link actions and then init actions see resolved
        // references.
        this.createLinks();
        this.performActions();
        this.performActions(this.initActions);
    }

    /**
     * Read unique nodes referred to.
     */
    public void readReferred() throws NodeReaderException {
        // Reading a referenced node can add new links and so new missing ids. The loop runs until
        // none remain.
        while (!this.missing.isEmpty()) {
            if (this.supportsRandomAccess()) {
                NodeID id = (NodeID)this.missing.first();
                // Removed before the read, so a failed read does not make this loop spin on the
                // same id.
                this.missing.remove(id);
                this.readNode(id);
            } else {
                // Without random access, nodes are read in stream order until the referenced ones
                // have appeared.
                this.nextNode();
            }
        }
    }


    /**
     * Creates all links that have been encountered.
     */
    void createLinks() throws NodeReaderException {
        // A LinkInfo without a node was referenced but never read. In debug or recovery mode this
        // is only printed and its links stay unset. Otherwise it throws.
        Iterator iter = infos.values().iterator();
        while (iter.hasNext()) {
            LinkInfo info = (LinkInfo)iter.next();
            Object to = info.getNode();
            if (to == null) {
                if (debug || IOFlags.recoveryMode) {
                    System.err.println("Node " + info.getID() + " is missing");
                } else {
                    throw new NodeParseError("Node " + info.getID() + " is missing!");
                }
            } else {
                Iterator linkiter = info.linkIterator();
                while (linkiter.hasNext()) {
                    Link link = (Link)linkiter.next();
                    link.createLink(to);
                }
            }
        }
    }

    /**
     * Perform all actions in list.
     */
    void performActions(LinkedList actions) throws NodeReaderException {
        // Actions must not add to the list being run, because the LinkedList iterator fails on
        // concurrent modification. The list is cleared only after every action has run.
        Iterator iter = actions.iterator();
        while (iter.hasNext()) {
            Action action = (Action)iter.next();
            action.perform();
        }
        actions.clear();
    }

    /**
     * Performs all pending link actions.
     */
    void performActions() throws NodeReaderException {
        performActions(linkActions);
    }

    private Definition lastNodeDef = null;
    private NodeID lastNodeID = null;

    /* Reads the next object from the stream. */
    public Object nextNode() throws NodeReaderException {
        return nextNode(null);
    }

    /**
     * Reads the next object from the stream. Assume that type is expectedType.
     */
    public Object nextNode(Class expectedType) throws NodeReaderException {
        Object node = null;
        try {
            Definition expectedDef = null;
            NodeType type = null;

            // With an expected type, the id is read as a full short rather than range-coded as in
            // nextType. The null type is accepted as well.
            if (expectedType != null) {
                expectedDef = context.getDefinition(expectedType);
                int typeID = readShort();
                int expTypeID = expectedDef.getType().getID();

                if (typeID != context.getNullType().getID() && typeID != expTypeID) {
                    System.err.println("Unexpected type " + typeID + " (expected " + expectedDef.getName() + "/" + expectedDef.getType().getID() + ")");

                    typeID = readShort();
                    typeID = readShort();
                }
                type = new NodeType(typeID);
            } else {
                type = nextType(); // read node type
            }

            if (debug) {
                System.err.println("Next node type: " + type.getID());
            }

            if (type == null) {
                return null;
            } else if (!type.equals(context.getNullType())) {
                Definition def = context.getDefinition(type);

                if (IOFlags.recoveryMode) {
                    history.add(new HistoryEntry(stack.size(), def));
                }

                if (def == null) {
                    throw new NodeParseError("Unknown Type: (" +
                        type.getID() + ")");
                }

                if (debug) {
                    System.err.println("BEGIN: " + stack.size() + " / " + def.getName());
                }

                node = this.readNode(def);

                // Read after the node content, so subclasses can check an end marker.
                this.readNodeEnd(def.getType());

                if (debug) {
                    System.err.println("READY: " + stack.size() + " / " + def.getName());
                }

            }
        } catch (NodeParseError e) {
            logger.debug("Exception in nextNode", e);
            throw e;
        } catch (Exception e) {
            logger.debug("Exception in nextNode", e);
            throw new NodeParseError("Exception: " + e.getMessage());
        } catch (Throwable e) {
            throw e;
        }
        return node;
    }

    /**
     * Counts attributes over the reader's lifetime. reset() does not clear it.
     */
    int totalAttrs = 0;

    /* Reads an object of type def from the stream. */
    public Object readNode(Definition def) throws NodeReaderException {
        Object node;

        if (logger.isDebugEnabled()) {
            logger.debug("TYPE=" + def.getName());
        }

        this.lastNodeDef = def;

        // Primitives are read directly. They get no stack entry and no id.
        if (def.isPrimitive()) {
            node = def.readNode(this);
            return node;
        }

        try {
            // The context's factory is tried first. The definition's own createInstance is the
            // fallback when it returns null.
            node = context.createInstance(def);
            if (node == null) {
                node = def.createInstance();
            }
        } catch (Exception e) {
            throw new NodeParseError("Node of type " + def.getName() + " creation failed: " + e.getMessage());
        }

        return readNode(node, def);
    }

    /**
     * Reads the next type and requires it to have the same name as def. The definition found in
     * the stream is returned.
     */
    public Definition skipHeader(Definition def) throws NodeReaderException {
        NodeType type = nextType();
        Definition def2 = context.getDefinition(type);

        if (!def2.getName().equals(def.getName())) {
            throw new NodeReaderException("Definition mismatch! " + def.getName() + "!=" + def2.getName());
        }
        return def2;
    }

    /**
     * Reads a node from the stream.
     */
    public Object readNode(Object node, Definition def)
    throws NodeReaderException {
        // Pushed before the attributes are read, so links added while reading them originate from
        // this node. The id follows the type, as written by NodeWriter.beginNode.
        this.pushNode(node);
        NodeID id = def.isUnique() ? this.readID() : null;

        if (id != null) {
            this.lastNodeID = id;
        }

        this.readNodeAttributes(node, def);
        NodeInitializer initializer = def.getInitializer();

        if (initializer != null) {
            // Init actions are queued, not run. They run after linking, at the end of the
            // outermost read.
            Action initAction = initializer.initialize(node);

            if (initAction != null) {
                this.addInitAction(initAction);
            }
        }

        // Registered after the attributes. References to this id made while reading them are
        // recorded as links and resolved later.
        if (id != null) {
            this.addID(node, id);
        }

        this.popNode();
        return node;
    }

    /**
     * Pushes a parent node onto stack.
     */
    public void pushNode(Object node) {
        this.stack.push(node);
    }

    /**
     * Pops a parent node from stack.
     */
    public void popNode() {
        this.stack.pop();
    }

    /**
     * Creates an entry when none exists. A getNode on an id that is never defined therefore makes
     * createLinks report it as missing.
     */
    LinkInfo getLinkInfo(NodeID id) {
        LinkInfo info = (LinkInfo)this.infos.get(id);

        if (info == null) {
            info = new LinkInfo(id);
            this.infos.put(id, info);
        }
        return info;
    }

    /**
     * Sets a link to id at parent attribute
     * using the specified linker.
     */
    public void addLink(NodeID id, Linker linker) {
        // Must be called while a node is being read, or peek on the empty stack throws. An id
        // already defined or referred is not put back into missing.
        LinkInfo info = getLinkInfo(id);
        Object from = this.stack.peek();
        info.addLink(new Link(from, linker));
        if (!this.referred.contains(id)) {
            this.referred.add(id);
            this.missing.add(id);
        }
    }

    /**
     * Add node with id.
     */
    public void addID(Object node, NodeID id) {
        // Marks the id as referred so that a later addLink does not put it back into missing.
        LinkInfo info = getLinkInfo(id);
        info.setNode(node);
        this.referred.add(id);
        this.missing.remove(id);
    }

    public Object getNode(NodeID id) {
        LinkInfo info = getLinkInfo(id);
        return info.getNode();
    }

    public Object findNode(NodeID id) {
        // Unlike getNode, this creates no entry for an unknown id.
        LinkInfo info = (LinkInfo)this.infos.get(id);
        if (info != null) {
            return info.getNode();
        }
        return null;
    }

    public NodeID createRuntimeID(Object node) {
        // The first call yields -1, the next -2, and so on.
        NodeID id = new NodeID(this.nextRuntimeID--);
        this.addID(node, id);
        return id;
    }

    /**
     * Add an action which will be executed after
     * all nodes have been read from the stream.
     */
    public void addLinkAction(Action action) {
        this.linkActions.addLast(action);
    }

    /**
     * Add an initialization action to the list of init actions.
     */
    public void addInitAction(Action action) {
        this.initActions.addLast(action);
    }

    /**
     * Read next type
     */
    public NodeType nextType() throws NodeReaderException {
        // Range-coded as 0..types. With optimize and fewer than 256 types this is one byte. It
        // must mirror NodeWriter.writeType.
        return new NodeType(readShort(0, context.types()));
    }

    /**
     * Read the node attributes inside a node.
     */
    protected void readNodeAttributes(Object node, Definition def)
    throws NodeReaderException {
    	Iterator iter = def.attributeIterator();
        while (iter.hasNext()) {
            Attribute attr = (Attribute)iter.next();

            totalAttrs++;

            if (logger.isDebugEnabled()) {
                logger.debug("ATTR[" + totalAttrs + "]: " + attr.getName());
            }

            if (debug) {
                System.err.println(stack.size() + "/" + def.getName() + "." + attr.getName() + ":");
            }

            if (IOFlags.recoveryMode) {
                history.add(new HistoryEntry(stack.size(), attr));
            }

            beginAttribute(attr);

            try {
                assert(node != null);
                // Failures are rethrown with the type and attribute name. Only the message of the
                // original exception is kept.
                attr.read(node, this);
            } catch (Exception ex) {
                throw new NodeReaderException(
                    "Reading of " + def.getName() + "." + attr.getName() +
                    " failed: " + ex.getMessage());
            }
            endAttribute(attr);
        }
    }


    /**
     * Notification that an attribute is about to be read.
     */
    protected void beginAttribute(Attribute attr) throws NodeReaderException {
    }

    /**
     * End of attribute.
     */
    protected void endAttribute(Attribute attr) throws NodeReaderException {
    }


    /**
     * Reads a node id from the stream.
     */
    public NodeID readID() throws NodeReaderException {
        int id = this.readInt();
        // 0 stands for "no id", matching NodeWriter.writeID(null).
        return (id != 0) ? new NodeID(id) : null;
    }

    /**
     * Reads the size of a following string or a binary stream.
     */
    public int readSize() throws NodeReaderException {
        int sz = this.readShort();
        // Short.MIN_VALUE marks that an int follows. For example, 40000 is stored as the short
        // -32768 followed by the int 40000, while 100 is the short 100 alone.
        if (sz == Short.MIN_VALUE) {
            sz = this.readInt();
        }
        return sz;
    }

    /**
     * Begin of node.
     * Reads the beginning of node definition.
     * Can be overwritten.
     */
    public boolean readBegin() throws NodeReaderException {
        return true;
    }

    /**
     * End of node (object definition).
     * Reads the end of node definition.
     * Can be overwritten.
     */
    public void readEnd() throws NodeReaderException {
    }

    /**
     * End of node (object definition).
     * Reads the end of node definition.
     * Can be overwritten.
     */
    public void readNodeEnd(NodeType type) throws NodeReaderException {
        this.readEnd();
    }

    /**
     * Reads the name of an attribute form the stream.
     */
    public String readAttributeName() throws NodeReaderException {
        return this.readString(true);
    }

    /**
     * Reads a double from the stream.
     */
    abstract public double readDouble() throws NodeReaderException;

    /**
     * Reads a float from the stream.
     */
    abstract public float readFloat() throws NodeReaderException;

    /**
     * Reads a short from stream.
     */
    abstract public short readShort() throws NodeReaderException;

    /**
     * Reads an byte from stream.
     */
    abstract public byte readByte() throws NodeReaderException;

    /**
     * Reads an integer from the stream.
     */
    abstract public int readInt() throws NodeReaderException;

    /**
     * Reads a long integer from the stream.
     */
    abstract public long readLong() throws NodeReaderException;

    /**
     * Reads a string from the stream.
     */
    abstract public String readString(boolean isName) throws NodeReaderException;

    /**
     * Reads a char from the stream.
     */
    abstract public char readChar() throws NodeReaderException;

    /**
     * Reads a boolean value from the stream.
     */
    public boolean readBoolean() throws NodeReaderException {
        // Only 't' and 'f' are valid, as written by NodeWriter.writeBoolean.
        char ch = this.readChar();
        if (ch == 't') {
            return true;
        } else if (ch == 'f') {
            return false;
        } else {
            throw new NodeParseError("Boolean value t or f expected, got " +
                ch);
        }
    }

    /**
     * Reads a short integer from the stream.
     * The number is in the range min...max.
     */
    public short readShort(int min, int max) throws NodeReaderException {
        // The stream holds the offset from min. With min=10, max=200 and optimize, the byte 0x05
        // gives 15. The 0xFF mask keeps offsets of 128 and above from turning negative.
        int val;
        if (optimize) {
            if (max - min < 256) {
                // the offset is stored as an unsigned byte
                val = (this.readByte() & 0xFF) + min;
            } else {
                val = this.readShort() + min;
            }
        } else {
            val = this.readShort() + min;
        }
        if (val < min || val > max) {
            throw new NodeParseError("Int out of range (val" + val +
                " min=" + min + " max=" + max + ")");
        }
        return (short)val;
    }

    /**
     * Reads a integer with limits from stream.
     */
    public int readInt(int min, int max) throws NodeReaderException {
        int val;
        // Field widths must match NodeWriter.writeInt(val, min, max). With min=-1000 and max=1000
        // the range is 2000, so an unsigned short is used, and a stored 1500 gives 500.
        if (optimize) {
            // offsets are stored as unsigned values of the smallest fitting size
            if (max - min < 256) {
                val = (this.readByte() & 0xFF) + min;
            } else if (max - min < 65536) {
                val = (this.readShort() & 0xFFFF) + min;
            } else {
                val = this.readInt() + min;
            }
        } else {
            val = this.readInt() + min;
        }
        if (val < min || val > max) {
            throw new NodeParseError("Int out of range (val" + val +
                " min=" + min + " max=" + max + ")");
        }
        return val;
    }

    public double readDouble(double min, double max, double step)
    throws NodeReaderException {
        // The value is quantised to step. With min=0, max=1 and step=0.25, steps is 5 and x=2
        // gives 0.5. x=5 would give 1.25, which is rejected.
        int steps = (int)((max - min) / step + 1);
        int x = this.readInt(0, steps);
        double val =  min + x * step;
        if (val < min || val > max) {
            throw new NodeReaderException("Double out of range (val" + val +
                " min=" + min + " max=" + max + ")");
        }
        return val;
    }

    /**
     * Reads a byte array from the stream.
     */
    public byte[] readByteArray() throws NodeReaderException {
        int size = this.readSize();
        // -1 stands for a null array, as written by NodeWriter.writeByteArray(null).
        if (size < 0) {
            return null;
        }
        // grow the buffer as bytes actually arrive instead of trusting the declared size
        byte[] data = new byte[Math.min(size, 8192)];
        for (int i = 0; i < size; i++) {
            if (i == data.length) {
                // Doubling is capped at the declared size. With size 20000 the buffer grows 8192,
                // 16384, 20000.
                data = Arrays.copyOf(data, (int)Math.min((long)size, 2L * data.length));
            }
            data[i] = this.readByte();
        }
        return data;
    }

    /**
     * Reads binary data from the stream.
     */
    public byte[] readData() throws NodeReaderException {
        return this.readByteArray();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public final static Logger logger = Logger.getLogger("com.sellenia.io.reader");

    /* Prints info about current history. */
    void printHistory() {
        // History is filled only in recovery mode. Each entry is indented two spaces per stack
        // level, and attribute names are prefixed with a dot.
        for (int i = 0; i < history.size(); i++) {
            HistoryEntry e = (HistoryEntry)history.get(i);
            for (int j = 0; j < e.level; j++) {
                System.err.print("  ");
            }

            if (e.element instanceof Definition) {
                System.err.println(((Definition)e.element).getName());
            } else {
                System.err.println("." + ((Attribute)e.element).getName());
            }
        }
    }

}
