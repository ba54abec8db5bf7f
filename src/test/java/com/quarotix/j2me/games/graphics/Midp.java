/*
 * Sets up a MicroEmulator device context so that lcdui classes work inside plain JUnit tests. It
 * also gives tests helpers to build ARGB images and read single pixels. init is synchronized and
 * guarded by a static flag, so the @BeforeAll calls of several test classes set the device up only
 * once.
 */
package com.quarotix.j2me.games.graphics;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** MIDP context for plain tests (notes/microemulator.md) and pixel reads. */
public final class Midp {
	/**
	 * Set only after the device is installed. If init fails partway, the flag stays false and the
	 * next call starts over.
	 */
	private static boolean ready = false;

	public static synchronized void init() {
		if (ready) return;
		// A display component with no UI, so no window ever opens.
		final DisplayComponent display = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		EmulatorContext ctx = new EmulatorContext() {
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			// Resource lookups resolve through Midp's own class on the test classpath.
			public InputStream getResourceAsStream(String name) { return Midp.class.getResourceAsStream(name); }
			// Every platform request is refused by returning false.
			public boolean platformRequest(String url) { return false; }
		};
		// Record stores are kept in memory and are never written to disk.
		new Common(ctx).setRecordStoreManager(new MemoryRecordStoreManager());
		J2SEDevice device = new J2SEDevice();
		device.init(ctx);
		DeviceFactory.setDevice(device);
		ready = true;
	}

	/** An image of w x h ARGB pixels, row by row. */
	static Image image(int w, int h, int[] argb) {
		// The last argument keeps each pixel's alpha byte. argb must hold w * h values, given row
		// by row.
		return Image.createRGBImage(argb, w, h, true);
	}

	static int pixel(Image image, int x, int y) {
		int[] p = new int[1];
		// Reads a single pixel at (x, y) into p[0], using a scan length of 1.
		image.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0];
	}
}
