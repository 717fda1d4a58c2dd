package com.bratero.crunch.host;

import android.graphics.Bitmap;

import com.bratero.imgtrans.brateRoImgTrans;
import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriter;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stands in for the native libraries yuv, jpeg-turbo and iceleroimgtrans behind brateRoImgTrans.
 * Loading sets every library bit, as successful loads would. The transcodes run on the JVM: the
 * JPEG is decoded with javax.imageio, scaled per "scalex W scaley H", turned clockwise per
 * "rotate N", and written as JPEG at the given quality or as JPEG 2000 (jai-imageio) at the packed
 * rate (high 16 bits / low 16 bits = output bytes per byte of raw RGB). A transcode returns the
 * milliseconds it took, or -1 when it fails.
 */
@Implements(brateRoImgTrans.class)
public class ShadowBrateRoImgTrans {

	@Implementation
	protected static void loadLibraries() {
		int mask = ReflectionHelpers.getStaticField(brateRoImgTrans.class, "LOAD_LIB_MASK");
		ReflectionHelpers.setStaticField(brateRoImgTrans.class, "nativeInit", mask);
	}

	@Implementation
	protected static int brateroEncodeBitmap(Bitmap inBitmap, String outFilename, String outputOption,
			int rate, String tranopt, String logFilename) {
		int w = inBitmap.getWidth();
		int h = inBitmap.getHeight();
		int[] pixels = new int[w * h];
		inBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		try {
			write(transform(image, tranopt), outFilename, outputOption, rate);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	protected static int brateroTranscodeImage(String pStrInFilename, String pStrOutFilename,
			String strLogFilename, String strInputOption, String strOutputOption, int rate, String tranopt) {
		long start = System.currentTimeMillis();
		try {
			BufferedImage image = read(pStrInFilename);
			write(transform(image, tranopt), pStrOutFilename, strOutputOption, rate);
		} catch (IOException e) {
			return -1;
		}
		return (int) (System.currentTimeMillis() - start);
	}

	@Implementation
	protected static int brateroTranscodeImageDualOutput(String pStrInFilename, String strInputOption,
			String pStrOutFilename1, String strOutputOption1, int rate1, String tranopt1,
			String pStrOutFilename2, String strOutputOption2, int rate2, String tranopt2,
			String strLogFilename) {
		long start = System.currentTimeMillis();
		try {
			BufferedImage image = read(pStrInFilename);
			write(transform(image, tranopt1), pStrOutFilename1, strOutputOption1, rate1);
			write(transform(image, tranopt2), pStrOutFilename2, strOutputOption2, rate2);
		} catch (IOException e) {
			return -1;
		}
		return (int) (System.currentTimeMillis() - start);
	}

	private static BufferedImage read(String path) throws IOException {
		BufferedImage image = ImageIO.read(new File(path));
		if (image == null) {
			throw new IOException("cannot decode " + path);
		}
		return image;
	}

	/**
	 * Applies "scalex W scaley H" and then "rotate N" (clockwise degrees); the result is RGB.
	 */
	private static BufferedImage transform(BufferedImage image, String options) {
		int width = image.getWidth();
		int height = image.getHeight();
		int rotate = 0;
		String[] words = options == null ? new String[0] : options.trim().split("\\s+");
		for (int i = 0; i + 1 < words.length; i++) {
			if (words[i].equals("scalex")) {
				width = Integer.parseInt(words[i + 1]);
			} else if (words[i].equals("scaley")) {
				height = Integer.parseInt(words[i + 1]);
			} else if (words[i].equals("rotate")) {
				rotate = ((Integer.parseInt(words[i + 1]) % 360) + 360) % 360;
			}
		}
		// Halving steps first, so a large reduction still averages every source pixel.
		while (image.getWidth() / 2 >= width && image.getHeight() / 2 >= height) {
			image = draw(image, image.getWidth() / 2, image.getHeight() / 2, new AffineTransform());
		}
		if (image.getWidth() != width || image.getHeight() != height) {
			image = draw(image, width, height, new AffineTransform());
		}
		boolean quarter = rotate == 90 || rotate == 270;
		int outW = quarter ? height : width;
		int outH = quarter ? width : height;
		AffineTransform turn = new AffineTransform();
		turn.translate(outW / 2.0, outH / 2.0);
		turn.rotate(Math.toRadians(rotate));
		turn.translate(-width / 2.0, -height / 2.0);
		return draw(image, outW, outH, turn);
	}

	/**
	 * Draws the image into a new RGB image of the given size, through the given transform when it
	 * is not the identity and scaled to fill otherwise.
	 */
	private static BufferedImage draw(BufferedImage src, int w, int h, AffineTransform transform) {
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if (transform.isIdentity()) {
			g.drawImage(src, 0, 0, w, h, null);
		} else {
			g.drawImage(src, transform, null);
		}
		g.dispose();
		return dst;
	}

	private static void write(BufferedImage image, String path, String format, int rate) throws IOException {
		ImageWriter writer;
		ImageWriteParam param;
		if (brateRoImgTrans.ICIT_FORMAT_JP2.equals(format)) {
			writer = new J2KImageWriter(new J2KImageWriterSpi());
			J2KImageWriteParam j2k = new J2KImageWriteParam();
			j2k.setLossless(false);
			j2k.setFilter(J2KImageWriteParam.FILTER_97);
			// 24 bits per pixel of raw RGB times the packed byte fraction.
			j2k.setEncodingRate(24.0 * (rate >>> 16) / (rate & 0xFFFF));
			param = j2k;
		} else {
			writer = ImageIO.getImageWritersByFormatName("jpeg").next();
			param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(rate / 100f);
		}
		File file = new File(path);
		file.delete();
		ImageOutputStream out = ImageIO.createImageOutputStream(file);
		try {
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			out.close();
			writer.dispose();
		}
	}
}
