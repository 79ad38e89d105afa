package com.belvirix.graphics;

/**
 * A width and a height in pixels, as ImageFactory works out the size of the home screen buttons.
 */
public class Dimension
{
    private int width;
    private int height;

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }
}
