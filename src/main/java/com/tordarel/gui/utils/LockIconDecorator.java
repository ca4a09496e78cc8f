/*
 * Adds a lock overlay to element icons. decorateIconAsync copies the element on a new background
 * thread and picks an overlay from the lock state of the copy and of the element. It builds the
 * decorated image on the UI thread through IconRegistry and later hands the image to the callback
 * on the UI thread. decorateIcon makes the same choice synchronously from a given flag.
 */
package com.tordarel.gui.utils;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.ElementPersistenceRegistry;
import com.tordarel.gui.GuiException;
import com.tordarel.gui.Lockable;
import com.tordarel.gui.editors.GraphEditor;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class LockIconDecorator {
	
	private static final TextResource LOCK_OVERLAY = GraphEditor.getResources().createText("TreeEditPart.IconLock", "icons/lock-overlay-16.png");
	private static final TextResource LOCK_UNKNOWN_OVERLAY = GraphEditor.getResources().createText("TreeEditPart.IconLockUnknown", "icons/lock-unknown-16.png");

	public interface InstanceCallback<T> {
		public void onInstance(T instance, boolean error);
	}
	
	public interface ImageCallback {
		public void onImage(Image image);
	}
	
	/**
	 * The callback runs on the background thread, not the UI thread; error is true only when the
	 * copy throws GuiException, and the instance is then null.
	 */
	public static <T> void fetchInstanceAsync(final T element, final InstanceCallback<T> task) {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				T internalInstance = null;
				boolean error = false;
				try {
					internalInstance = ElementPersistenceRegistry.copy(element);
				} catch (GuiException e) {
					error = true;
				}
				
				task.onInstance(internalInstance, error);
			}
		});
		t.start();
	}

	public static <T extends Lockable> void decorateIconAsync(final T element, final boolean isExternal, final Image originalImage, final ImageCallback task) {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				@SuppressWarnings("unchecked")
				T internalInstance = null;
				boolean error = false;
				try {
					internalInstance = ElementPersistenceRegistry.copy(element);
				} catch (GuiException ignore) {}
				
				// A null copy is treated the same as a failed one.
				if (internalInstance == null) {
					error = true;
				}
				
				final String decoration;
				if (error) {
					//error occurred, lockable data cannot be trusted
					decoration = LOCK_UNKNOWN_OVERLAY.toString();
				} else if ((internalInstance != null && internalInstance.isLocked())|| element.isLocked()) {
					// lockable data is OK, decorate the icon as the data says
					decoration = LOCK_OVERLAY.toString();
				} else {
					decoration = null;
					//nothing to do
				}
				
				final Image[] image = new Image[] {originalImage};
				
				if (decoration != null) {
					// Runs synchronously so image[0] is set before the callback is queued. The
					// overlay is the third argument, which is decoration slot 2 (bottom-left).
					Display.getDefault().syncExec(new Runnable() {
						
						@Override
						public void run() {
							// The key joins the element's class name and the original image's
							// hashCode, so the same image and class reuse one cached decorated
							// image.
							image[0] = IconRegistry.getImage(originalImage, element.getClass().getCanonicalName() + "_" + originalImage.hashCode(), null, null, decoration);
							
						}
					});
				}
				
				Display.getDefault().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						task.onImage(image[0]);						
					}
				});
			}
		});
		t.start();
	}

	public static Image decorateIcon(boolean locked, Image originalImage, Class<?> elementClass) {
		if (locked) {
			return IconRegistry.getImage(originalImage, elementClass.getCanonicalName() + "_" + originalImage.hashCode(), null, null, LOCK_OVERLAY.toString());
		} else {
			return originalImage;
		}
	}

	/**
	 * Calls the callback at once on the calling thread.
	 */
	public static void decorateIconCallback(boolean locked, Image originalImage, Class<?> elementClass, ImageCallback task) {
		task.onImage(decorateIcon(locked, originalImage, elementClass));
	}
}
