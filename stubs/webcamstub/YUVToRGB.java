/*
 * Stand-in for JMF's native YUV->RGB converter, which the pure-Java JMF lacks: a codec from the
 * stand-in camera's planar YUV 4:2:0 to 32-bit int[] RGB (pixel stride 1, not flipped), which
 * is what BufferToImage looks for.
 */
package webcamstub;

import java.awt.Dimension;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.format.YUVFormat;

/**
 * Each output pixel takes its own luma and the U and V that its 2x2 block shares, centred on 128,
 * clamped to 0–255 and made opaque. process reuses the output buffer's int[] when it holds at
 * least w*h values, and copies the timestamp, sequence number and flags from the input.
 */
public class YUVToRGB implements Codec {

	private YUVFormat input;
	private RGBFormat output;

	public static Format[] inputFormats() {
		return new Format[] { new YUVFormat(YUVFormat.YUV_420) };
	}

	public static Format[] outputFormats(Dimension size, float rate) {
		int length = size == null ? Format.NOT_SPECIFIED : size.width * size.height;
		int stride = size == null ? Format.NOT_SPECIFIED : size.width;
		return new Format[] { new RGBFormat(size, length, Format.intArray, rate, 32,
				0xFF0000, 0xFF00, 0xFF, 1, stride, RGBFormat.FALSE, Format.NOT_SPECIFIED) };
	}

	public Format[] getSupportedInputFormats() {
		return inputFormats();
	}

	public Format[] getSupportedOutputFormats(Format in) {
		if (!(in instanceof YUVFormat)) {
			return outputFormats(null, Format.NOT_SPECIFIED);
		}
		YUVFormat yuv = (YUVFormat) in;
		return outputFormats(yuv.getSize(), yuv.getFrameRate());
	}

	public Format setInputFormat(Format format) {
		if (!(format instanceof YUVFormat) || !format.matches(inputFormats()[0])) {
			return null;
		}
		input = (YUVFormat) format;
		return input;
	}

	public Format setOutputFormat(Format format) {
		if (!(format instanceof RGBFormat)) {
			return null;
		}
		output = (RGBFormat) format;
		return output;
	}

	public int process(Buffer in, Buffer out) {
		YUVFormat f = (YUVFormat) in.getFormat();
		int w = f.getSize().width, h = f.getSize().height;
		byte[] src = (byte[]) in.getData();
		Object data = out.getData();
		int[] dst = (data instanceof int[] && ((int[]) data).length >= w * h) ? (int[]) data : new int[w * h];
		int base = in.getOffset();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int luma = src[base + f.getOffsetY() + y * f.getStrideY() + x] & 0xFF;
				int uv = (y / 2) * f.getStrideUV() + x / 2;
				int u = (src[base + f.getOffsetU() + uv] & 0xFF) - 128;
				int v = (src[base + f.getOffsetV() + uv] & 0xFF) - 128;
				int r = clamp(luma + (int) (1.402f * v));
				int g = clamp(luma - (int) (0.344f * u + 0.714f * v));
				int b = clamp(luma + (int) (1.772f * u));
				dst[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		out.setData(dst);
		out.setOffset(0);
		out.setLength(w * h);
		out.setFormat(outputFormats(f.getSize(), f.getFrameRate())[0]);
		out.setTimeStamp(in.getTimeStamp());
		out.setSequenceNumber(in.getSequenceNumber());
		out.setFlags(in.getFlags());
		return BUFFER_PROCESSED_OK;
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

	public String getName() {
		return "Stand-in YUV to RGB";
	}

	public void open() {
	}

	public void close() {
	}

	public void reset() {
	}

	public Object[] getControls() {
		return new Object[0];
	}

	public Object getControl(String name) {
		return null;
	}
}
