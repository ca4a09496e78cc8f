/*
 * Picks editor fonts, font sizes and shortcut modifiers by operating system, treating any unlisted
 * platform like Windows and Linux.
 */
package com.tordarel.gui.utils;

import com.tordarel.gui.model.primitive.ExInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.aldetec.util.exec.PlatformUtils;
import org.aldetec.util.exec.PlatformUtils.PlatformType;

/**
 * Platform-sensitive editor settings.
 *  
 */
public class EditorPreferences {
	
	/**
	 * Read once when the class loads; every method below branches on this cached value.
	 */
	private static PlatformType platformType = PlatformUtils.getPlatformType();
	
	/**
	 * @return monospace font for the current platform
	 */
	public static Font getMonospaceFont() {
		String fontName;
		int fontSize;
		
		switch(platformType) {
		case MAC : fontName = "Monaco"; fontSize = 10; break;
		case WINDOWS : fontName = "Courier New"; fontSize = 10; break;
		case LINUX : fontName = "Nimbus Mono L"; fontSize = 10; break;
		default : fontName = "Courier New"; fontSize = 10; break;
		}
		// A new Font is created on each call, size 10 on every platform, so the caller owns it and
		// must dispose it.
		return new Font(null, new FontData(fontName, fontSize, SWT.NORMAL));
	}
	
	/**
	 * Mac gets 12 here and 14 in the large variant; every other platform gets 8 and 10.
	 */
	public static ExInteger getMonospaceFontSmallSize() {
		ExInteger fontSize;
		
		switch(platformType) {
		case MAC : fontSize = new ExInteger(12); break;
		case WINDOWS : fontSize = new ExInteger(8); break;
		case LINUX : fontSize = new ExInteger(8); break;
		default : fontSize = new ExInteger(8); break;
		}
		return fontSize;
	}
	
	public static ExInteger getMonospaceFontLargeSize() {
		ExInteger fontSize;
		
		switch(platformType) {
		case MAC : fontSize = new ExInteger(14); break;
		case WINDOWS : fontSize = new ExInteger(10); break;
		case LINUX : fontSize = new ExInteger(10); break;
		default : fontSize = new ExInteger(10); break;
		}
		return fontSize;
	}
	
	public static int getShortcutModifierMask() {
		// Mac shortcuts use the Command key and everything else uses Ctrl, matching
		// getShortcutKeyName.
		return platformType == PlatformType.MAC ? SWT.COMMAND : SWT.CTRL;
	}
	
	/**
	 * @return key code offset: 96 on Mac, 0 on other platforms
	 */
	public static int getPlatformKeyOffset() {
		return platformType == PlatformType.MAC ? 96 : 0;
	}
	
	/**
	 * @return Command for Mac OSX, Ctrl for other platforms
	 */
	public static String getShortcutKeyName() {
		return platformType == PlatformType.MAC ? "Command" : "Ctrl";
	}
	
}
