/*
 * Turns encoded image bytes, given directly or read from a Resource record, into fully loaded
 * images, icons and custom cursors, each passed through DimmingImageFilter with a color. Every
 * static entry point goes through createImage into the one shared instance. Its synchronized
 * waitForImage blocks until imageUpdate, called by the image loader on another thread, reports
 * completion or failure. The image field names the single image being awaited, and the instance
 * lock makes loads run one after another.
 */
package com.mirafen.ui;

import com.mirafen.Panel;
import com.mirafen.core.Resource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;

public class ImageLoader implements ImageObserver
{
    /**
     * Single observer shared by every static method; its lock serializes the image waits.
     */
    private static ImageLoader instance=new ImageLoader();

    /**
     * Image currently awaited; null when idle or after a load aborted, failed or was interrupted.
     */
    protected Image image;

    /**
     * Used only as the host for the prepareImage and checkImage calls.
     */
    protected Component component = new Panel();

    protected synchronized Image waitForImage(Image image)
    {
        this.image = image;

        // prepareImage returns true when the image is already fully prepared, so no wait is
        // needed.
        if (component.prepareImage(image, this))
        {
            image = this.image;
            System.out.println("finishImage not waiting");
        }
        else
        {
            try {
                // A timeout of 0 waits until imageUpdate calls notify, and again until the image
                // has all its bits or failed. An interrupt ends the wait and returns null.
                while (this.image == image && (component.checkImage(image, null) & ALLBITS) == 0)
                    wait(0);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                this.image = null;
            }
            catch (Throwable e) {
            }
            // Null here when imageUpdate saw ABORT or ERROR, or when the wait was interrupted.
            image = this.image;
        }

        // Cleared so that later callbacks for this image no longer match and return false.
        this.image = null;

        return image;
    }

    public static ImageIcon createIcon(byte[] data, Color color)
    {
        Image image = createImage(data,color);
        if (image != null)
        {
            return new ImageIcon(
                image
                );
        }

        return null;
    }

    public static ImageIcon createIconFromResource(Resource resource,int index, Color color)
    {
        byte[] data = resource.recordBytes(index);

        return data!=null ? createIcon(data,color):null;
    }

    /**
        See java.awt.image.ImageObserver interface.
    */
    @Override
    public synchronized boolean imageUpdate(Image image,
            int flags,
            int x,
            int y,
            int width,
            int height)
    {
        // Returning false tells the toolkit to stop sending updates for an image nobody is waiting
        // for.
        if (image != this.image)
        {
            return false;
        }
        if ((flags & java.awt.image.ImageObserver.ALLBITS)!=0)
        {
            notify();
            return false;
        }
        if ((flags & (java.awt.image.ImageObserver.ABORT | java.awt.image.ImageObserver.ERROR))!=0) {

            // Changing the field ends the wait loop through its this.image == image test, so
            // waitForImage returns null.
            this.image = null;

            notify();

            return false;
        }

        // True keeps updates coming until all bits have arrived.
        return true;
    }

    public static Cursor createCursor(byte[] data,int x, int y, String name)
    {
         // Cursors are always dimmed with defaultColor, white.
         Image image = createImage(data, defaultColor);

         return Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(x, y),name);
    }

    public static Cursor loadCursor(Resource resource,int cursorId)
    {
        String data = resource.recordAt((short) 11, cursorId);
        // A missing cursor record gives a null cursor.
        if (data == null)
        {
            return null;
        }
        // The first two characters hold the hotspot coordinates.
        int x = data.charAt(0)&0xffff;
        int y = data.charAt(1)&0xffff;
        byte[] cursorData = Resource.toBytes(data, 2);
        return createCursor(cursorData, x, y,resource.stringOf(cursorId));
    }

    public static final Color defaultColor = Color.white;

    public static Image createImage(byte[] data, Color color)
    {
        // Blocks until the image is fully loaded; a failed or interrupted load passes null on to
        // dimImage.
        Image image = instance.waitForImage(Toolkit.getDefaultToolkit().createImage(data));

        return DimmingImageFilter.dimImage(image, color);
    }
}
