package com.sellenia.io;

import com.sellenia.document.NodeID;
import com.sellenia.io.util.UniqueNodeCollector;
import com.sellenia.util.collections.InstanceSet;

import java.util.Iterator;

/**
 * A base class for node writers.
 * It is used to write a hierarchy of node objects.
 */
public abstract class NodeWriter {
    protected Context context;
    protected int level;
    /**
     * Reused by every writeAll call and used as the lock that serialises them.
     */
    protected UniqueNodeCollector collector;
    /**
     * Unique nodes already written during the current writeAll. It is filled in beginNode only
     * while writingAll is true.
     */
    protected InstanceSet written;
    protected boolean writingAll;
    protected boolean optimize = false;

    /**
     * Creates a NodeWriter.
     */
    public NodeWriter(Context context) {
        this.context = context;
        this.collector = new UniqueNodeCollector();
        this.written = new InstanceSet();
        this.writingAll = false;
        this.level = 0;
    }

    /**
     * Gets the context of this writer.
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * Turns the use of compact binary writing on.
     */
    public void setOptimize(boolean mode) {
        this.optimize = mode;
    }

    /**
     * Returns the NodeIDManager of the Context.
     * If random access is needed, user can use this manager
     * to store read offsets and create new IDs
     * for new nodes.
     */
    public NodeIDManager getNodeIDManager() {
        return this.context.getNodeIDManager();
    }

    /**
     * Gets the NodeID for node from the context.
     */
    public NodeID getNodeID(Object node) {
        return this.context.getNodeID(node);
    }

    /**
     * Sets a new unique NodeID for node.
     */
    public void setNodeID(Object node, NodeID id) {
        this.context.setNodeID(node, id);
    }

    /**
     * Writes a graph of NodeObjects.
     * After this the writer can be closed
     * or the writeAll method can be called again
     * with another root node.
     *
     * The method first traverses all reachable
     * nodes from root and collects them with
     * a NodeCollector.
     */
    public void writeAll(Object node) throws NodeWriterException {
        synchronized (this.collector) {
            this.writingAll = true;
            this.collector.reset();
            // The collector gathers the reachable nodes first. The root is then written, followed
            // by each collected node not yet written.
            this.context.visitNode(node, collector);
            this.write(node);
            Iterator iter = collector.getVisitedNodes().iterator();

            while (iter.hasNext()) {
                Object subNode = iter.next();
                // Unique nodes already written inline inside an earlier node are skipped, so each
                // one appears once.
                if (!written.contains(subNode)) {
                    this.write(subNode);
                }
            }
            this.written.clear();
            this.writingAll = false;
        }
    }

    /**
     * Writes a single object.
     */
    public void write(Object node) throws NodeWriterException {
        if (node == null) {
            throw new NodeWriterException("Somebody tried to write NULL node!");
        }

        NodeType type = context.getType(node);
        if (type == null) {
            throw new NodeWriterException("Unknown type: " + node.getClass().getName() + ", object=" + node.toString());
        }
        Definition def = context.getDefinition(type);
        if (def == null) {
            throw new NodeWriterException("No definition: " + node.getClass().getName() + ", object=" + node.toString());
        }
        // beginNode raises level and endNode lowers it. level is back to 0 only after the
        // outermost write, and only then is the output flushed.
        this.beginNode(node, type, def.isUnique());
        if (def.isPrimitive()) {
            def.writeNode(node, this);
        } else {
            this.writeAttributes(node, def);
        }
        this.endNode(node, type);
        if (level == 0) {
            this.flush();
        }
    }

	public void flush()  throws NodeWriterException {
	}

    /**
     * Start of a new node.
     * if node is a non-primitive object, the writeAttributes
     * method should be called after this.
     */
    protected void beginNode(Object node, NodeType type, boolean unique)
    throws NodeWriterException {
        this.writeBegin();
        // Type first, then id. NodeReader reads them in this order, in nextType followed by
        // readID.
        this.writeType(type);
        if (unique) {
            NodeID id = this.getNodeID(node);
            this.writeID(id);
            // Tracked only during writeAll, where it prevents writing a node twice.
            if (this.writingAll) {
                written.add(node);
            }
        }
        this.level++;
    }

    /**
     * End of node.
     */
    protected void endNode(Object node, NodeType type)
    throws NodeWriterException {
        this.level--;
        this.writeEnd();
    }

    /**
     * Calls the write method of all attributes
     * for node object.
     */
    public void writeAttributes(Object node, Definition def)
    throws NodeWriterException {
        Iterator iter = def.attributeIterator();
        if (iter !=  null) {
            while (iter.hasNext()) {
                Attribute attr = (Attribute)iter.next();
                this.beginAttribute(attr);
                try {
                    attr.write(node, this);
                } catch (Exception e) {
                    throw new NodeWriterException("Writing attribute " +
                                        attr.getName() + " failed: " +
                                        e.getMessage());
                }
                this.endAttribute(attr);
            }
        }
    }

    protected void beginAttribute(Attribute attr) throws NodeWriterException {
    }

    protected void endAttribute(Attribute attr) throws NodeWriterException {
    }

    public void writeNull() throws NodeWriterException {
        this.writeBegin();
        this.writeType(this.context.getNullType());
        this.writeEnd();
    }

    /**
     * Begin of note object definition.
     * Can be overwritten.
     */
    public void writeBegin() throws NodeWriterException {
    }

    /**
     * End of node (object definition).
     * Can be overwritten.
     */
    public void writeEnd() throws NodeWriterException {
    }

    /**
     * Writes node type.
     */
    public void writeType(NodeType type) throws NodeWriterException {
        // Range-coded as 0..types. It must match NodeReader.nextType.
        this.writeShort((short)type.getID(), (short)0, (short)context.types());
    }

    /**
     * Writes an attribute name.
     */
    public void writeAttributeName(String attrName)
    throws NodeWriterException {
        this.writeString(attrName, true);
    }

    /**
     * Writes a node id.
     */
    public void writeID(NodeID id) throws NodeWriterException {
        // A null id is written as 0, which readID turns back into null.
        this.writeInt((id != null) ? id.getID() : 0);
    }

    /**
     * Writes size of a string or a binary block.
     */
    public void writeSize(int size) throws NodeWriterException {
        // Sizes above Short.MAX_VALUE get the Short.MIN_VALUE marker followed by an int. For
        // example, 40000 becomes -32768 and then 40000. Smaller sizes, including -1 for null, fit
        // in a plain short.
        if (size > Short.MAX_VALUE) {
            this.writeShort(Short.MIN_VALUE);
            this.writeInt(size);
        } else {
            this.writeShort((short)size);
        }
    }


    /**
     * Writes a double to stream.
     */
    abstract public void writeDouble(double value) throws NodeWriterException;

    /**
     * Writes a float to stream.
     */
    abstract public void writeFloat(float value) throws NodeWriterException;

    /**
     * Writes an string to stream.
     */
    abstract public void writeString(String value, boolean isName)
                                     throws NodeWriterException;

    /**
     * Writes an integer to stream.
     */
    abstract public void writeInt(int value) throws NodeWriterException;

    /**
     * Writes an short to stream.
     */
    abstract public void writeShort(short value) throws NodeWriterException;

    /**
     * Writes an byte to stream.
     */
    abstract public void writeByte(byte value) throws NodeWriterException;

    /**
     * Writes a long integer to stream.
     */
    abstract public void writeLong(long value) throws NodeWriterException;

    /**
     * Writes a char to stream.
     */
    abstract public void writeChar(char value) throws NodeWriterException;

    /**
     * Writes a short integer to stream.
     */
    public void writeShort(short val, short min, short max)
    throws NodeWriterException {
        if (val < min || val > max) {
            throw new NodeWriterException("Int out of range (val" + val +
                " min=" + min + " max=" + max + ")");
        }
        // Only the offset from min is written. With optimize and a range below 256 it takes one
        // byte.
        if (this.optimize) {
            int range = max - min;
            if (range < 256) {
                writeByte((byte)(val - min));
            } else {
                writeShort((short)(val - min));
            }
        } else {
            writeShort((short)(val - min));
        }
    }

    /**
     * Writes a integer to the stream.
     */
    public void writeInt(int val, int min, int max) throws NodeWriterException {
        if (val < min || val > max) {
            throw new NodeWriterException("Int out of range (val" + val +
                " min=" + min + " max=" + max + ")");
        }
        // Field widths must match NodeReader.readInt(min, max): a byte below 256, a short below
        // 65536, and an int otherwise.
        if (this.optimize) {
            int range = max - min;
            if (range < 256) {
                this.writeByte((byte)(val - min));
            } else if (range < 65536) {
                this.writeShort((short)(val - min));
            } else {
                this.writeInt(val - min);
            }
        } else {
            this.writeInt(val - min);
        }
    }

    /**
     * Writes a double to the stream.
     */
    public void writeDouble(double val, double min, double max, double step)
    throws NodeWriterException {
        if (val < min || val > max) {
            throw new NodeWriterException("Double out of range (val" + val +
                " min=" + min + " max=" + max + ")");
        }
        // Truncates toward zero. With min=0 and step=0.25, a val of 0.6 gives x=2 and reads back
        // as 0.5.
        int x = (int)((val - min) / step);

        this.writeInt(x, 0, (int)((max - min) / step + 1));
    }


    /**
     * Writes a boolean value to the stream.
     */
    public void writeBoolean(boolean val) throws NodeWriterException {
        // 't' and 'f' are the only values NodeReader.readBoolean accepts.
        if (val) {
            writeChar('t');
        } else {
            writeChar('f');
        }
    }

    /**
     * Writes a byte array to the stream.
     */
    public void writeByteArray(byte[] data) throws NodeWriterException {
        if (data == null) {
            // -1 marks a null array. NodeReader.readByteArray returns null for it.
            this.writeSize(-1);
        } else {
            this.writeSize(data.length);
            for (int i = 0; i < data.length; i++) {
                this.writeByte(data[i]);
            }
        }
    }

    /**
     * Writes binary data to the stream.
     */
    public void writeData(byte[] data) throws NodeWriterException {
        this.writeByteArray(data);
    }
}
