/*
 * Resizes, rotates in quarter turns and saves AWT images, returning null or doing nothing when
 * given a null image. rotate redraws the picture onto a new translucent canvas with width and
 * height swapped and recurses for each further quarter turn, while save draws any non-buffered
 * image onto a translucent buffer before encoding it.
 */
package com.rennetix.common2.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageUtil {

	public static Image scale(Image img, int width, int height) {
		if (img == null) {
			return null;
		}

		return img.getScaledInstance(width, height, Image.SCALE_DEFAULT);

	}

	/**
	 * Both sides use the same factor and are rounded, e.g. 200x101 at 0.5 gives 100x51 because
	 * 50.5 rounds up.
	 */
	public static Image scale(Image img, float percentage) {
		if (img == null) {
			return null;
		}
		float width = img.getWidth(null) * percentage;
		float height = img.getHeight(null) * percentage;

		return img.getScaledInstance(Math.round(width), Math.round(height),
				Image.SCALE_DEFAULT);

	}

	public static Image rotate(Image img, float radian) {
		if (img == null) {
			return null;
		}
		BufferedImage bufImage = null;
		int width = img.getWidth(null);
		int height = img.getHeight(null);
		if (img instanceof BufferedImage) {
			bufImage = (BufferedImage) img;
		} else {
			// Only used to obtain a Graphics2D whose device configuration creates the swapped
			// canvas below.
			bufImage = new BufferedImage(width, height,
					BufferedImage.TYPE_INT_BGR);
		}
		Graphics2D g2d = bufImage.createGraphics();
		bufImage = g2d.getDeviceConfiguration().createCompatibleImage(height,
				width, Transparency.TRANSLUCENT);
		g2d.dispose();
		g2d = bufImage.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		AffineTransform origXform = g2d.getTransform();
		AffineTransform newXform = (AffineTransform) (origXform.clone());
		// Turning 90 degrees about (h/2, h/2) maps a source point (x, y) to (h - y, x), so a
		// w-by-h image lands exactly on the h-by-w canvas: (0,0) goes to (h,0) and (w,h) to (0,w).
		double xRot = height / 2.0f;
		newXform.rotate(Math.toRadians(90), xRot, xRot);
		g2d.setTransform(newXform);
		g2d.drawImage(img, 0, 0, null);
		g2d.setTransform(origXform);

		Image newImg = bufImage;

		// rotates in steps of 90 degrees until the remaining angle is used up
		float x = (radian - 90);
		// Each call turns once and subtracts 90, e.g. 270 gives three turns (at 270, 180 and 90)
		// and any value up to 90 gives one.
		if (x > 0)
			newImg = rotate(bufImage, x);

		return newImg;

	}

	public static void save(Image img, String format, File file)
			throws IOException {
		if (img == null) {
			return;
		}
		int width = img.getWidth(null);
		int height = img.getHeight(null);

		BufferedImage bufImage = null;
		if (img instanceof BufferedImage) {
			bufImage = (BufferedImage) img;
		} else {
			// Used only to reach a device configuration; the image is then drawn onto a
			// translucent compatible buffer of the same size.
			bufImage = new BufferedImage(width, height,
					BufferedImage.TYPE_INT_BGR);

			Graphics2D g2d = bufImage.createGraphics();
			bufImage = g2d.getDeviceConfiguration().createCompatibleImage(
					width, height, Transparency.TRANSLUCENT);
			g2d.dispose();

			g2d = bufImage.createGraphics();

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			g2d.drawImage(img, 0, 0, null);
		}

		ImageIO.write(bufImage, "png", file);
	}

}
