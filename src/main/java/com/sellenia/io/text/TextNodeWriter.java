package com.sellenia.io.text;

import com.sellenia.io.Attribute;
import com.sellenia.io.NodeType;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
Writes typed tree structures in a simple text format.
For example:
<pre>
(rays
  (ray 494 316 662 387)
  (ray 208 429 78 459))
</pre>
*/
public class TextNodeWriter extends NodeWriter
{

    protected PrintStream out;
    int margin = 0;
    DecimalFormat format;

    /**
    @param out Output stream where to write graph structures.
    */
    public TextNodeWriter(TextContext df, OutputStream out)
    {
        super(df);
        DecimalFormatSymbols sym = new DecimalFormatSymbols();
        sym.setDecimalSeparator('.');
        format = new DecimalFormat("#.###");
        format.setDecimalFormatSymbols(sym);
        setOutput(out);
    }

    public void flush() throws NodeWriterException
    {
        if (out != null)
        {
            out.flush();
        }
    }

    /**
    Set output where objects will be written.
    */
    public void setOutput(OutputStream newout)
    {
        if (newout != null)
        {
            out = new PrintStream(new BufferedOutputStream(newout));
        }
    }

    /**
    Set output where objects will be written.
    */
    public void setPrintStream(PrintStream out)
    {
        this.out = out;
    }

    /**
    Close output stream.
    */
    public void closeOutput()
    {
        if (out != null)
        {
            out.close();
        }
        out = null; // don't accept anything after close
    }

    /**
    Get output where objects will be written.
    */
    public PrintStream getOutput()
    {
        return out;
    }

    void writeMargin() throws NodeWriterException
    {
        if (margin > 0)
        {
            out.println();
            for (int   i = 0; i < margin; i++)
            {
                out.print("  ");
            }
        }
    }

    public void writeBegin() throws NodeWriterException
    {
        if (level > 0)
        {
            margin++;
            writeMargin();
        }
        out.print("(");
    }

    public void writeType(NodeType type)
        throws NodeWriterException
    {
        String name = getTypeName(type);
        if (name != null)
        {
            out.print(name);
        }
    }

    public void writeEnd() throws NodeWriterException
    {
        out.print(")");
        if (level == 0) // structure complete
        {
            // print newline
            out.println();
        }
        else margin--;
    }

    protected void beginAttribute(Attribute attr)
        throws NodeWriterException
    {
        margin++;
        writeMargin();
        out.print(":" + attr.getName());
    }

    protected void endAttribute(Attribute attr)
        throws NodeWriterException
    {
        margin--;
    }

    String getTypeName(NodeType type)
    {
        return ((TextContext) context).getTypeName(type);
    }

    public void writeDouble(double val) throws NodeWriterException
    {
        out.print(" " + format.format(val));
    }

    public void writeFloat(float val) throws NodeWriterException
    {
        out.print(" " + format.format(val));
    }

    public void writeString(String val, boolean encapsulate)
        throws NodeWriterException
    {
        if (val != null)
        {
            out.print(" \"" + val.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
        else
        {
            out.print(" \\0");
        }
    }

    public void writeInt(int val) throws NodeWriterException
    {
        out.print(" " + val);
    }

    public void writeShort(short val) throws NodeWriterException
    {
        out.print(" " + val);
    }

    public void writeByte(byte val) throws NodeWriterException
    {
        out.print(" " + val);
    }

    public void writeLong(long val) throws NodeWriterException
    {
        out.print(" " + val);
    }

    public void writeChar(char val) throws NodeWriterException
    {
        out.print(" " + val);
    }

    /**
     * Simply writes the string to the output. This can
     * be used to include out-of-band info to a node file.
     * Input may not be a tree structure, and it may not
     * contain linefeeds.
     */
    public void writeLine(String line)
    {
        if (out != null && line != null)
        {
            out.println(line);
        }
    }

}
