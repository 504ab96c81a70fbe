package com.mirafen.ui;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

/**
 * Blocks the caller until the image has loaded or failed.
 */
public class SyncImageObserver implements ImageObserver {
	private transient Image image = null;
	private transient boolean loading = false;

	public synchronized Image loadImage(Image img) {
		image = img;
		loading = true;
		if (image != null && !Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, this)) {
			try {
				// wait releases the monitor so imageUpdate can run. An interrupt ends the wait
				// and returns null.
				while (loading)
					wait(); 
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				image = null;
			}
			catch (Throwable e) {
				//should not happen anyway
			}
		}
		return image;
	}

	@Override
	public synchronized boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		// Keeps receiving updates until a frame or all bits arrive. Abort or error turns the
		// result into null.
		if ((infoflags & (FRAMEBITS | ALLBITS)) == 0 && image == img) {
			//still loading, keep receiving updates
			if ((infoflags & (ABORT | ERROR)) != 0)
				image = null;
			else 
				return true;
		}
		if (image == img || image == null)
			loading = false;
		notify(); //done with process
		return false;
	}
}
