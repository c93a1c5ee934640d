package com.sellenia.io.text;

import com.sellenia.io.Attribute;
import com.sellenia.io.NodeReaderException;
import com.sellenia.io.NodeType;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
* TextByteChannelReader which reads an XML representation from a channel.
*/
public class XMLByteChannelReader extends TextByteChannelReader
{

    /**
     * Constructor.
     */
    public XMLByteChannelReader(TextContext context, ReadableByteChannel src)
    {
        super(context, src);
    }

    /**
    * Returns the NodeType of next object in stream.
    * Throws if the tag names no known type.
    */
    public NodeType nextType() throws NodeReaderException
    {
        // Null means end of input, or that the next character does not open a tag.
        String tag = nextTag();
        if (tag == null) return null; // eof
        // Requires a TextContext. A tag with no registered type fails below instead of returning
        // null.
        NodeType type = ((TextContext) context).getType(tag);
        if (type == null)
        {
            throw new NodeReaderException("Unknown node type '" + tag + "'");
        }
        return type;
    }

    /**
    * Reads the end tag of a node and removes it from the stream.
    * @throws NodeReaderException Thrown if the next tag is not the
    * end tag of the given type.
    */
    public void readNodeEnd(NodeType type) throws NodeReaderException
    {
        // The end tag is "/" plus the type name, e.g. "/ray" for a ray node.
        readTag("/" + ((TextContext) context).getTypeName(type));
    }

    /**
    * Reads the begin tag of an attribute and removes it from
    * the stream.
    * @throws NodeReaderException Thrown if the next tag is not the
    * begin tag of the attribute.
    */
    protected void beginAttribute(Attribute attr) throws NodeReaderException
    {
        readTag(attr.getName());
    }

    /**
    * Reads the end tag of an attribute and removes it from
    * the stream.
    * @throws NodeReaderException Thrown if the next tag is not the
    * end tag of the attribute.
    */
    protected void endAttribute(Attribute attr) throws NodeReaderException
    {
        readTag("/" + attr.getName());
    }

    /**
    * Verify that the next token matches the given name.
    * Verifies the tag and removes it from the stream.
    * @throws NodeReaderException Thrown if the next token differs
    * from the one that was given as argument.
    */
    private void readTag(String tag) throws NodeReaderException
    {
        String next = nextTag();
        // A missing tag is reported as 'null' in the message.
        if (next == null || !next.equals(tag))
            throw new NodeReaderException("Tag '" + tag +
                                          "' expected, got '" + next + "'");
    }

    /**
     * Returns the tag name without its brackets, or null. An IOException is rethrown keeping only
     * its message.
     */
    private String nextTag() throws NodeReaderException
    {
        try
        {
            int ch = skipWhite();
            // If no tag begins here, putBack returns the character so the next read still sees it.
            if (isBegin(ch))
            {
                String tag = nextValue();
                if (tag != null)
                {
                    // remove ending '>' from stream
                    readEnd();
                    return tag;
                }
            }
            else putBack();
            return null;
        }
        catch (IOException ex)
        {
            throw new NodeReaderException("IOException: " +
                                          ex.getMessage());
        }
    }


}
