package com.daltara.hiviewplus2;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * One measured shape as the live views and MeasureActivity keep it: its style (the measuring
 * tool), the unit, decimals, line width, colour and font size in force when it was made, its
 * points in the order they were placed, and the text of a text shape.
 */
public class Shape {
    public int currentshapstyle;
    public String currentunit;
    public int currentdecimal;
    public int currentlinesize;
    public int currentcolor;
    public int currentfontsize;
    public ArrayList<Point> arrayPoint = new ArrayList<Point>();
    public String sText = "";

    public Shape(int style, String unit, int decimal, int lineSize, int color, int fontSize) {
        currentshapstyle = style;
        currentunit = unit;
        currentdecimal = decimal;
        currentlinesize = lineSize;
        currentcolor = color;
        currentfontsize = fontSize;
    }
}
