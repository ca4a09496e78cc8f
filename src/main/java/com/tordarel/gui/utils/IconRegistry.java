/*
 * Resolves image paths to descriptors and caches SWT images, plain or with overlay decorations, in
 * one static ImageRegistry. The getImage variants turn decoration paths into descriptors and build
 * a string key from the base image and each decoration slot. On a cache miss they create the
 * image, draw the overlays with DecorationOverlayIcon and store the result under that key. The
 * public image methods are synchronized on the class, so the shared registry is used by one thread
 * at a time.
 */
package com.tordarel.gui.utils;

import com.tordarel.gui.GuiPlugin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

public class IconRegistry {
	private final static String PLUGIN_URL_PREFIX = "platform:/plugin/";

	/**
	 * Images stored here belong to this registry, which is bound to the default Display.
	 */
	private static ImageRegistry imageRegistry = new ImageRegistry(Display.getDefault());

	/**
	 * Paths starting with platform:/plugin/ are opened as URLs; any other path is looked up as an
	 * entry of the given bundle. Never returns null: a missing entry throws RuntimeException.
	 */
	public static ImageDescriptor getDescriptor(Bundle bundle, String filePath) {
		ImageDescriptor result = null;

		if (filePath.startsWith(PLUGIN_URL_PREFIX)) {
			result = createUrlDescriptor(filePath);
		} else {
			URL url = bundle.getEntry(filePath);

			if (url != null) {
				result = ImageDescriptor.createFromURL(url);
			}
		}

		if (result == null)
			throw new RuntimeException("file \"" + filePath + "\" not found in bundle" + bundle);
		return result;
	}

	private static ImageDescriptor createUrlDescriptor(String filePath) {
		try {
			URL url = new URL(filePath);
			return ImageDescriptor.createFromURL(url);
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			throw new RuntimeException("cannot create descriptor " + filePath, ex);
		}
	}

	public static ImageDescriptor getDescriptor(String filePath) {
		Bundle bundle = GuiPlugin.getGuiPlugin().getBundle();
		return getDescriptor(bundle, filePath);
	}

	public static synchronized Image getImage(String filePath) {
		return getImage(filePath, (String[]) null);
	}

	public static synchronized Image getImage(ImageDescriptor descriptor) {
		return getImage(descriptor, (ImageDescriptor[]) null);
	}
	
	public static synchronized Image getImage(ImageDescriptor descriptor, ImageDescriptor... decorationPaths) {
		return getCachedImage(descriptor, decorationPaths);		
	}

	public static synchronized Image getImage(String filePath, String... decorationPaths) {
		ImageDescriptor id = IconRegistry.getDescriptor(filePath);
		
		ImageDescriptor[] descriptors = null;
		if (decorationPaths != null) {
			// The five slots match the DecorationOverlayIcon positions (top-left, top-right,
			// bottom-left, bottom-right, underlay), so each path's index picks its position; more
			// than five paths overflow the array.
			descriptors = new ImageDescriptor[5];
			Arrays.fill(descriptors, null);
			for (int i = 0; i < decorationPaths.length; i++) {
				if (decorationPaths[i] != null) {
					descriptors[i] = IconRegistry.getDescriptor(decorationPaths[i]);
				}
			}
		}
		
		return getCachedImage(id, descriptors);
	}
	
	private static Image getCachedImage(ImageDescriptor id, ImageDescriptor[] decorationDescriptors) {
		// Key example: base "B" with decorations [null, null, D, null, null] gives "B_x_x_D_x_x";
		// with no decorations the key is just "B".
		String decoratedId = buildDescriptorId(id, decorationDescriptors);
		Image img = imageRegistry.get(decoratedId);
		if (img == null) {
			// try to retrieve base image from cache (if it exists)
			img = imageRegistry.get(id.toString());
			// if it does not exist
			if (img == null) {
				img = id.createImage();	
			}
			
			// draw decorations over the base image
			if (decorationDescriptors != null) {
				DecorationOverlayIcon decorated = new DecorationOverlayIcon(img, decorationDescriptors);
				img = decorated.createImage();
			}
			// With no decorations the decorated key equals the base key, so the plain image is
			// cached as well.
			imageRegistry.put(decoratedId.toString(), img);
		}

		return img;
	}
	
	/**
	 * The caller supplies the base image and an ID used in place of a descriptor string. If
	 * decorationPaths is null, the given image itself is cached and returned. An entry already
	 * cached for the same ID and decorations is returned instead of the image passed in.
	 */
	public static synchronized Image getImage(Image image, String imageID, String... decorationPaths) {
		ImageDescriptor[] descriptors = null;
		if (decorationPaths != null) {
			descriptors = new ImageDescriptor[5];
			Arrays.fill(descriptors, null);
			for (int i = 0; i < decorationPaths.length; i++) {
				if (decorationPaths[i] != null) {
					descriptors[i] = IconRegistry.getDescriptor(decorationPaths[i]);
				}
			}
		}
		
		String decoratedId = buildImageId(imageID, descriptors);

		Image img = imageRegistry.get(decoratedId);
		if (img == null) {
			img = image;
			
			if (decorationPaths != null) {
				DecorationOverlayIcon decorated = new DecorationOverlayIcon(img, descriptors);
				img = decorated.createImage();
			}
			imageRegistry.put(decoratedId.toString(), img);
		}
		
		return img;
	}
	
	/**
	 * Uses the same key format as buildDescriptorId, but starts from the caller's ID.
	 */
	private static String buildImageId(String imageID, ImageDescriptor[] decorationDescriptors) {
		StringBuilder id = new StringBuilder(imageID);
		
		if (decorationDescriptors != null && decorationDescriptors.length > 0) {
			for (ImageDescriptor imageDescriptor : decorationDescriptors) {
				id.append("_");
				if (imageDescriptor != null) {
					id.append(imageDescriptor.toString());
				} else {
					id.append("x");
				}
			}
		}
		
		return id.toString();
	}

	private static String buildDescriptorId(ImageDescriptor mainDescriptor, ImageDescriptor[] decorationDescriptors) {
		StringBuilder id = new StringBuilder(mainDescriptor.toString());
		
		if (decorationDescriptors != null && decorationDescriptors.length > 0) {
			for (ImageDescriptor imageDescriptor : decorationDescriptors) {
				id.append("_");
				if (imageDescriptor != null) {
					id.append(imageDescriptor.toString());
				} else {
					id.append("x");
				}
			}
		}
		
		return id.toString();
	}
}
