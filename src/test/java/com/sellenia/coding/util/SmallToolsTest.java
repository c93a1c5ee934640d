package com.sellenia.coding.util;

import static org.junit.Assert.assertEquals;

import com.sellenia.term.Term;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The main methods of the small tools print their results. */
public class SmallToolsTest
{
    private static String[] run(Class tool) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer. System.out is restored in the finally
        // block even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            // main is static, so the receiver is null; it gets an empty argument array.
            tool.getMethod("main", new Class[] { String[].class }).invoke(null, new Object[] { new String[0] });
        }
        finally {
            System.setOut(out);
        }
        // Splits on either line separator so the checks do not depend on the platform.
        return printed.toString().trim().split("\\r?\\n");
    }

    @Test
    public void mainsPrintTheirResults() throws Exception
    {
        assertEquals("FF:01:AA:0E:0E:0E", run(MacFormatter.class)[0]);
        String[] numbers = run(ByteParsingTools.class);
        assertEquals("-24597\t11111111111111111001111111101011", numbers[0]);
        assertEquals(numbers[0], numbers[2]);
        String[] term = run(Term.class);
        assertEquals("0:ff", term[0]);
        assertEquals("0:ff", term[1]);
    }
}
