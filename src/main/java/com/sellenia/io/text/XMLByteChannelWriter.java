package com.sellenia.io.text;

import com.sellenia.document.NodeID;
import com.sellenia.io.Attribute;
import com.sellenia.io.NodeType;
import com.sellenia.io.NodeWriterException;

import java.nio.channels.WritableByteChannel;

/**
 * Writes typed tree structures in a simple XML format.
 * The file format may look like this:
 * <pre>
 * &lt;rays>
 *   &lt;ray>
 *     &lt;source>
 *       &lt;x>494&lt;/x>
 *       &lt;y>316&lt;/y>
 *     &lt;/source>
 *     &lt;destination>
 *       &lt;x>652&lt;/x>
 *       &lt;y>387&lt;/y>
 *     &lt;/destination>
 *   &lt;/ray>
 *   &lt;ray>
 *     ...
 *   &lt;/ray>
 * &lt;/rays>
 * </pre>
 */
public class XMLByteChannelWriter extends TextByteChannelWriter
{

    /**
     * Constructor.
     * @param context Context to use.
     * @param channel Channel to use.
     */
    public XMLByteChannelWriter(TextContext context,
                                WritableByteChannel channel)
    {
        super(context, channel);
        prettyPrint = true;
    }

    /**
     * Override to handle first node when writing all.
     */
    protected void beginNode(Object obj, NodeType type, boolean useNodeID)
        throws NodeWriterException
    {
        String tag = getTypeName(type);
        writeMargin(margin);
        // With a node ID the tag becomes "name id" inside one pair of brackets. The object is
        // added to written only when writingAll is set.
        if (useNodeID)
        {
            NodeID nodeID = getNodeID(obj);
            tag = tag + " " + nodeID;
            if (writingAll)
                written.add(obj);
        }
        writeTag(tag);
        doWrite(lineBreak);
        // endNode decrements both before writing the end tag, so the end tag lines up with its
        // begin tag.
        level++;
        margin++;
    }

    /**
     * Called by methods which have written node's data.
     *
     * @param obj Node which is closed.
     * @param type Type of the closed node.
     */
    protected void endNode(Object obj, NodeType type)
        throws NodeWriterException
    {
        String name = getTypeName(type);
        level--;
        margin--;
        // write end tag
        doWrite(lineBreak);
        writeMargin(margin);
        doWrite(beginChar);
        doWrite("/" + name);
        doWrite(endChar);
        doWrite(lineBreak);
        // Flushes once the outermost node is closed.
        if (level == 0)
        {
            flush();
        }
        if (margin < 0)
        {
            System.exit(1);
        }
    }

    protected void beginAttribute(Attribute attr)
        throws NodeWriterException
    {
        // The attribute tag gets its own line, and its value goes one step deeper on the next
        // line. endAttribute reverses this.
        doWrite(lineBreak);
        writeMargin(margin);
        writeTag(attr.getName());
        margin++;
        doWrite(lineBreak);
        writeMargin(margin);
    }

    protected void endAttribute(Attribute attr)
        throws NodeWriterException
    {
        margin--;
        doWrite(lineBreak);
        writeMargin(margin);
        writeTag("/" + attr.getName());
    }

    private void writeTag(String tag)
        throws NodeWriterException
    {
        doWrite(beginChar);
        doWrite(tag);
        doWrite(endChar);
    }

}
