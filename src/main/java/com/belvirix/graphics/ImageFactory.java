/*
 * Renders button images and a full-screen background and writes each to a file at a given path.
 * createOverImage and createOutImage both call createImage. createImage sizes a canvas from
 * getButtonSize, draws a framed two-band red gradient only in the OVER state, places one of three
 * icon resources chosen by state and button type, draws the caption and saves the result as PNG.
 * createBackground tiles a pattern resource across the display size, darkens it with two gradients
 * and saves a JPEG. getTextFontSize measures a caption size against the same button width that
 * createImage draws into.
 */
package com.belvirix.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.belvirix.mechanic.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

public class ImageFactory
{
    private final static Logger logger =
        Logger.getLogger(ImageFactory.class.getName());

    /**
     * Inset of the icon from the top-left corner, before scale and density are applied. It is also
     * added to the icon height when deciding whether the icon must be shrunk.
     */
    private static float TOP_LEFT_PADDING = 6;

    /**
     * State codes passed to createImage. Only OVER is ever tested, so any other value, including
     * OUT, draws the plain button with no frame or gradient.
     */
    private int OVER = 1;
    private int OUT = 2;

    private Context context;
    private WindowManager windowManager;
    /**
     * Filled from the default display inside createImage before drawing; its density scales the
     * icon rectangle and the text positions there. getButtonSize fills its own local metrics
     * instead.
     */
    private DisplayMetrics metrics = new DisplayMetrics();

    public ImageFactory(Context context, WindowManager windowManager)
    {
        this.context = context;
        this.windowManager = windowManager;
    }

    /**
     * Writes the highlighted variant of a button to path. size is the caption text size in pixels
     * and buttonType selects the icon.
     */
    public void createOverImage(String path, String blurb, int size,
        int buttonType) throws FileNotFoundException, OutOfMemoryError,
        IOException
    {
        createImage(path, OVER, blurb, size, buttonType);
    }

    public void createOutImage(String path, String blurb, int size,
        int buttonType) throws OutOfMemoryError, FileNotFoundException,
        IOException
    {
        createImage(path, OUT, blurb, size, buttonType);
    }

    /**
     * buttonType must be 1, 2 or 3: neither switch below has a default branch, so any other value
     * leaves image null before its height is read. Both bitmaps are recycled at the end, so only
     * the written file outlasts the call.
     */
    private void createImage(String path, int state, String blurb, int size,
        int buttonType) throws FileNotFoundException,
        IOException, OutOfMemoryError
    {
        int ALPHA = 255;

        Dimension buttonSize = getButtonSize();

        //draw the appropriate background image
        Bitmap bitmap = Bitmap.createBitmap(buttonSize.getWidth(),
            buttonSize.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(bitmap);
        Paint paint = new Paint();

        // Must run before the icon rectangle and text offsets below are computed, because they
        // multiply by metrics.density.
        windowManager.getDefaultDisplay().getMetrics(metrics);

        if (state == OVER)
        {
            int BORDER_PAD = 5;

            Paint rectPaint = new Paint();
            rectPaint.setStyle(Paint.Style.STROKE);
            rectPaint.setColor(0xFF7E011C);
            rectPaint.setStrokeWidth(4);
            rectPaint.setAlpha(ALPHA);
            // Outer frame inset 5 pixels on every side; the 4-pixel stroke is centred on this
            // rectangle.
            myCanvas.drawRect
            (
                new Rect(BORDER_PAD, BORDER_PAD,
                    buttonSize.getWidth() - BORDER_PAD,
                    buttonSize.getHeight() - BORDER_PAD),
                rectPaint
            );

            // The gradients start one pixel further in, at 6, so they sit inside the frame.
            BORDER_PAD = 6;

            //Draw the top gradient
            int []color = new int[2];

            color[0] = 0XFFCC3300;
            color[1] = 0XFFFF0000;

            GradientDrawable gradient = new GradientDrawable
            (
                GradientDrawable.Orientation.TOP_BOTTOM,
                color
            );

            gradient.setSize(buttonSize.getWidth() - BORDER_PAD,
                (buttonSize.getHeight() - BORDER_PAD) / 2);

            // The top band covers 40% of the inner height. For a button 388 high, (388 - 6) * 0.4
            // = 152.8, which truncates to 152. The bottom band below starts at the same 152, so
            // the two bands meet without a gap.
            gradient.setBounds
            (
                BORDER_PAD,
                BORDER_PAD,
                buttonSize.getWidth() - BORDER_PAD,
                (int)((buttonSize.getHeight() - BORDER_PAD) * 0.4)
            );
            gradient.setAlpha(ALPHA);
            gradient.draw(myCanvas);

            //Draw the bottom gradient
            color[0] = 0XFFCE0000;
            color[1] = 0XFFD91100;

            gradient = new GradientDrawable
            (
                GradientDrawable.Orientation.TOP_BOTTOM,
                color
            );

            gradient.setSize(buttonSize.getWidth() - BORDER_PAD,
                buttonSize.getHeight() - BORDER_PAD);

            gradient.setBounds
            (
                BORDER_PAD,
                (int)((buttonSize.getHeight() - BORDER_PAD) * 0.4),
                buttonSize.getWidth() - BORDER_PAD,
                buttonSize.getHeight() - BORDER_PAD
            );
            gradient.setAlpha(ALPHA);
            gradient.draw(myCanvas);
        }
        Bitmap image = null;
        if (state == OVER)
        {
            switch(buttonType)
            {
                case 1:
                image = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.app_backup_on);
                break;

                case 2:
                image = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.file_browser_on);
                break;

                case 3:
                image = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.process_killer_on);
                break;
            }
        }
        else
        {
            switch(buttonType)
            {
                case 1:
                image = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.app_backup_off);
                break;

                case 2:
                image = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.file_browser_off);
                break;

                case 3:
                image = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.process_killer_off);
                break;
            }
        }

        float scale = 1.0f;
        // The icon is shrunk only when the icon plus its padding is taller than the button;
        // otherwise it is drawn at natural size times density. getScale always measures
        // app_backup_on, so all three icons share that ratio.
        if(image.getHeight() + TOP_LEFT_PADDING > buttonSize.getHeight())
        {
            scale = getScale();
            logger.info("Scaling to " + scale);
        }

        Rect myRect = new Rect();
        // Padding and icon size are both multiplied by scale and density. With density 1.5, scale
        // 1 and a 64x64 icon, the rectangle is left 9, top 9, right 105, bottom 105.
        myRect.top = (int)(TOP_LEFT_PADDING * scale * metrics.density);
        myRect.left = (int)(TOP_LEFT_PADDING * scale * metrics.density);
        myRect.bottom = myRect.top +
            (int)(image.getHeight() * scale * metrics.density);
        myRect.right = myRect.left +
            (int)(image.getWidth() * scale * metrics.density);

        myCanvas.drawBitmap(image, null, myRect, null);

        if (state == OVER)
        {
            paint.setColor(Color.WHITE);
        }
        else
        {
            paint.setColor(Color.RED);
        }

        paint.setTextSize(size);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setAntiAlias(true);
        // Baseline offset in density-scaled pixels. Buttons shorter than 131 times density use 55
        // instead of 65. A 388-high button at density 1.5 exceeds the limit of 196.5, so it keeps
        // (int)(65 * 1.5) = 97.
        int TOP_OFFSET = (int)(65 * metrics.density);

        if ( buttonSize.getHeight() < 131 *  metrics.density )
        {
            TOP_OFFSET = (int)(55 * metrics.density);
        }

        // The caption starts 10 density-scaled pixels right of the icon. Its baseline multiplies
        // TOP_OFFSET, which already includes density, by scale and density again.
        myCanvas.drawText(blurb, myRect.left+myRect.width() +
            10 * metrics.density, TOP_OFFSET * scale * metrics.density, paint);

        FileOutputStream fOut = new FileOutputStream(path);
        // PNG is lossless, so the quality argument 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        fOut.close();

        image.recycle();
        bitmap.recycle();
    }

    /**
     * isPortrait decides which screen side becomes the width; the image is written as a JPEG at
     * quality 50.
     */
    public void createBackground(boolean isPortrait, String path)
        throws IOException
    {
        int width;
        int height;

        // The display width and height are swapped unless the requested orientation matches the
        // current rotation value (0 or 2 for portrait, 1 or 3 for landscape). This lets either
        // background be made from either rotation.
        if (isPortrait &&
            windowManager.getDefaultDisplay().getOrientation() % 2 == 0 ||
            !isPortrait &&
            windowManager.getDefaultDisplay().getOrientation() % 2 == 1)
        {
            width = windowManager.getDefaultDisplay().getWidth();
            height = windowManager.getDefaultDisplay().getHeight();
        }
        else
        {
            width = windowManager.getDefaultDisplay().getHeight();
            height = windowManager.getDefaultDisplay().getWidth();
        }

        Bitmap pattern = BitmapFactory.decodeResource(context.getResources(),
            R.drawable.mech_bg);

        logger.info("Creating background (W,H) " + width + ", " + height);

        Bitmap bitmap = Bitmap.createBitmap(width,
            height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        //iterate image onto bitmap
        for(int x=0; x<bitmap.getWidth(); x=x+pattern.getWidth())
        {
            for(int y=0; y<bitmap.getHeight(); y=y+pattern.getHeight())
            {
                Rect bounds = new Rect();
                bounds.top = y;
                bounds.left = x;
                bounds.bottom = bounds.top + pattern.getHeight();
                bounds.right = bounds.left + pattern.getWidth();

                canvas.drawBitmap(pattern, null, bounds, null);
            }
        }

        //Draw the top gradient
        int []color = new int[2];

        color[0] = 0XFF000000;
        color[1] = 0XFF222222;

        GradientDrawable gradient = new GradientDrawable
        (
            GradientDrawable.Orientation.TOP_BOTTOM,
            color
        );

        gradient.setSize(width, height / 2);
        gradient.setBounds(0, 0, width, height / 2);
        // Alpha 200 of 255 lets the tiled pattern show through. The top half runs from black to
        // dark grey and the bottom half back to black, so the middle of the screen is lightest.
        gradient.setAlpha(200);
        gradient.draw(canvas);

        //Draw the bottom gradient
        color[0] = 0XFF222222;
        color[1] = 0XFF000000;

        gradient = new GradientDrawable
        (
            GradientDrawable.Orientation.TOP_BOTTOM,
            color
        );

        gradient.setSize(width, height / 2);
        gradient.setBounds(0, height / 2, width, height);
        gradient.setAlpha(200);
        gradient.draw(canvas);

        FileOutputStream fOut = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut);
        fOut.close();

        pattern.recycle();
        bitmap.recycle();
    }

    /**
     * Ratio of button height to the app_backup_on height plus padding. A button 90 high with a
     * 100-pixel icon gives 90 / 106, about 0.849. The icon is decoded only to measure it and is
     * recycled before returning.
     */
    private float getScale()
    {
        Bitmap image = BitmapFactory.decodeResource(context.getResources(),
            R.drawable.app_backup_on);

        Dimension buttonSize = getButtonSize();

        float scale = buttonSize.getHeight()
            / (image.getHeight() + TOP_LEFT_PADDING );

        image.recycle();

        return scale;
    }

    /**
     * Get the font size at which the longest text fills 60% of the
     * button width.
     */
    public int getTextFontSize(String blurb1, String blurb2, String blurb3)
    {
        Dimension buttonSize = getButtonSize();

        Bitmap image = BitmapFactory.decodeResource(context.getResources(),
            R.drawable.app_backup_on);

        if(image.getHeight() + TOP_LEFT_PADDING > buttonSize.getHeight())
        {
            getScale();
        }

        // Chooses the longest of the three captions by character count. A tie with blurb1 keeps
        // blurb1, but a tie between blurb2 and blurb3 that both exceed blurb1 picks blurb3.
        String measureString = blurb1;
        if (blurb2.length() > blurb1.length())
        {
            if (blurb2.length() > blurb3.length())
            {
                measureString = blurb2;
            }
            else
            {
                measureString = blurb3;
            }
        }
        else if (blurb3.length() > blurb1.length())
        {
            measureString = blurb3;
        }

        Paint paint = new Paint();
        int fontSize = 10;
        // The pre-increment makes 11 the first size tried. The loop returns the first size whose
        // width reaches the limit, or 300 if none does. For a 720-pixel button the limit is 720 -
        // 288 = 432 pixels.
        while(++fontSize < 300)
        {
            Rect bounds = new Rect
            (
                0,
                0,
                (int)(buttonSize.getWidth() - buttonSize.getWidth() * 0.4),
                0
            );

            if(isTextTooBig(paint, measureString, fontSize, bounds))
            {
                break;
            }
        }

        image.recycle();
        return fontSize;
    }

    /**
     * Sets paint's text size to fontSize as a side effect and measures the tight bounds of s.
     * Returns true when that width reaches rect's width; an exact match counts as too big.
     */
    private boolean isTextTooBig(Paint paint, String s, int fontSize, Rect rect)
    {
        Rect measure = new Rect();
        paint.setTextSize(fontSize);
        paint.getTextBounds(s, 0, s.length(), measure);

        int width = measure.right - measure.left;

        if (width >= rect.right - rect.left)
        {
            return true;
        }
        return false;
    }

    /**
     * Width is the display width times density; height is a third of the scaled display height
     * minus 12. For a 480x800 display at density 1.5, that gives width 720 and height 1200 / 3 -
     * 12 = 388. Each call queries the display again, so the result follows the current rotation.
     */
    public Dimension getButtonSize()
    {
        Dimension thisSize = new Dimension();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        logger.info("Screen size is (W,H) " + display.getWidth() + ", "
            + display.getHeight());

        int PADDING = 3;

        thisSize.setWidth((int)(display.getWidth() * metrics.density));
        thisSize.setHeight
        (
            (int)(display.getHeight() * metrics.density) / 3 - PADDING * 4
        );

        return thisSize;
    }
}
