package com.sellenia.io;

import java.util.Random;

/**
 * A 64-bit checksum built from a fixed table of random codes.
 *
 * Each value fed to the algorithm selects codes from the table,
 * which are XOR'd into the rotated checksum value.
 *
 * Independent integers or an array of integers can be fed into the
 * algorithm as appropriate for the type of object for which the
 * checksum is being computed.
 */
public class CheckSum {
    // values are consumed maxBits at a time
    public static final int maxBits = 10;
    /**
     * 1 << 10 gives 1024 table entries.
     */
    public static final int maxCodes = (1 << maxBits);

    /**
     * 1023 keeps the low 10 bits of a value.
     */
    public static final long bitMask = (maxCodes - 1);

    /**
     * A fixed seed makes Random produce the same table on every run, so checksums can be compared
     * across runs.
     */
    public static final long randomSeed = 987654321;
    
    // code table shared by all checksums, filled on first use
    private static long[] codes = null;
    private static long nullCode = 0;
    private static void initCodes() {
	codes = new long[maxCodes];

	// fill the table from the fixed seed, and then use the next
	// value as the code for null values.
	Random random = new Random(randomSeed);
	for (int i = 0; i < codes.length; i++) {
	    codes[i] = random.nextLong();
	}
	// The 1025th value drawn, so it is never one of the table codes.
	nullCode = random.nextLong();
    }

    long checksum = 0;
    int index = 0;

    public CheckSum() {
	if (codes == null) {
	    initCodes();
	}

	// initialize the checksum to the last code
	checksum = codes[maxCodes - 1];
        index = 0;
    }

    public long getCheckSum() {
	return checksum;
    }

    public void update(boolean val) {
	update(val ? 1L : 0L);
    }

    public void update(byte val) {
	update((long) val);
    }

    public void update(char val) {
	update((long) val);
    }

    public void update(short val) {
	update((long) val);
    }

    public void update(int val) {
	update((long) val);
    }

    /**
     * The raw bits are widened as an int, so negative-bit floats go down the negative path.
     */
    public void update(float val) {
	update((long) Float.floatToRawIntBits(val));
    }

    public void update(double val) {
	update(Double.doubleToRawLongBits(val));
    }

    // update methods that operate on String and Object and which
    // handle null values as well as array types
    public void update(String str) {
	// Null feeds nullCode, but an empty string feeds nothing, so "" and null give different
	// checksums.
	if (str == null) {
	    update(nullCode);
	} else {
	    for (int i = 0; i < str.length(); i++) {
		update((long) str.charAt(i));
	    }
	}
    }

    public void update(Object obj) {
	if (obj == null) {
	    update(nullCode);
	} else {
	    // The result depends on hashCode, so it only holds while that hash stays stable.
	    update((long) obj.hashCode());
	}
    }

    public void update(byte[] arr) {
	// Null feeds nullCode; an empty array leaves the checksum unchanged.
	if (arr == null) {
	    update(nullCode);
	} else {
	    for (int i = 0; i < arr.length; i++) {
		update(arr[i]);
	    }
	}
    }

    public void update(int[] arr) {
	if (arr == null) {
	    update(nullCode);
	} else {
	    for (int i = 0; i < arr.length; i++) {
                update(arr[i]);
            }
	}
    }        

    public void update(long[] arr) {
	if (arr == null) {
	    update(nullCode);
	} else {
	    for (int i = 0; i < arr.length; i++) {
                update(arr[i]);
            }
	}
    }        

    public void update(float[] arr) {
	if (arr == null) {
	    update(nullCode);
	} else {
	    for (int i = 0; i < arr.length; i++) {
                update(arr[i]);
            }
	}
    }

    public void updateWithNull() {
        update(nullCode);
    }

    public void update(double[] arr) {
	if (arr == null) {
	    update(nullCode);
	} else {
	    for (int i = 0; i < arr.length; i++) {
                update(arr[i]);
            }
	}
    }        

    public void update(long val) {
	long code = 0L;
	// negative values start from an all-ones code
	if (val < 0) {
	    code = -1;
	    val = -val;
	}

	// consume val maxBits at a time, advancing the index by each chunk
	for (; val >= maxCodes; val >>= maxBits) {

	    // index + lastBits + 1 is at most 1023 + 1024, so one subtraction keeps index in 0..1023.
	    int lastBits = (int) (val & bitMask);

	    index = index + lastBits + 1;

	    if (index >= maxCodes) {
		index -= maxCodes;
	    }

	    code ^= codes[index];
	}

	// handle the rest (or what was initially less than maxCodes)
	index = index + (int) val + 1;
	if (index >= maxCodes) {
	    index -= maxCodes;
	}

	code ^= codes[index];

	// shift the checksum right and move its rightmost bit
	// into the leftmost position
	long rightBit = checksum & 1L;

	checksum = (checksum >> 1);
	checksum = checksum | (rightBit << 63);

	// now modify the shifted checksum with the code
	checksum = checksum ^ code;

	// Keeps the checksum nonzero after every update.
	if (checksum == 0) {
	    checksum = codes[0];
	}
    }
}
