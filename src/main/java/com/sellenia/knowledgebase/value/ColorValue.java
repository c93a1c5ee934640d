/*
 * Stores an RGBA color as four int channels, readable by dimension index 0 to 3 or as a
 * java.awt.Color, with equality over all four channels.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;

import java.awt.Color;

public class ColorValue extends AbstractValue implements DiscreteValue {
    protected int red;
    protected int green;
    protected int blue;
    protected int alpha;

    public ColorValue() {
    }

    /**
     * Alpha defaults to 255, so a color built here is fully opaque.
     */
    public ColorValue(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = 255;
    }

    public ColorValue(Color color) {
        this.red = color.getRed();
        this.green = color.getGreen();
        this.blue = color.getBlue();
        this.alpha = color.getAlpha();
    }

    public ColorValue(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public int getRedValue() {
        return red;
    }

    public int getGreenValue() {
        return green;
    }

    public int getBlueValue() {
        return blue;
    }

    public int getAlphaValue() {
        return alpha;
    }

    /**
     * Builds a fresh Color on each call; java.awt.Color throws IllegalArgumentException for a
     * channel outside 0 to 255, so stored channels must stay in that range for this to succeed.
     */
    public Color getColor() {
        return new Color(red, green, blue, alpha);
    }

    
    public Value createCopy() {
        return new ColorValue(red, green, blue, alpha);
    }

    /**
     * Folds the channels into one int; e.g. red 1, green 2, blue 3, alpha 4 gives 1 + 512 + 196608
     * + 16777216 + 4 = 16974341.
     */
    public int hashCode() {
        return red + 256 * green + 65536 * blue + 16777216 + alpha;
    }

    public boolean equals(Object val) {
        if (!(val instanceof ColorValue)) {
            return false;
        }
        ColorValue v = (ColorValue) val;
        return (
            red == v.getRedValue() &&
            green == v.getGreenValue() &&
            blue == v.getBlueValue() &&
            alpha == v.getAlphaValue());
    }

    public int getDimensions() {
        return 4;
    }

    /**
     * Index 0 is red, 1 green, 2 blue, 3 alpha; any other index reads as 0.
     */
    public int getIntValue(int dimension) {
        switch (dimension) {
            case 0 : return red;
            case 1 : return green;
            case 2 : return blue;
            case 3 : return alpha;
            default : return 0;
        }
    }

    /**
     * An index outside 0 to 3 changes nothing.
     */
    public void setIntValue(int dimensions, int val) {
        switch (dimensions) {
            case 0 : red = val; break;
            case 1 : green = val; break;
            case 2 : blue = val; break;
            case 3 : alpha = val; break;
        }
    }

    public String toString() {
        return "ColorValue " + red + " " + green + " " + blue + " " + alpha;
    }
}
