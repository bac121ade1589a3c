/*
 * Stand-in camera: a JMF capture DataSource that JMF finds through the protocol prefix
 * "webcamstub" for the locator "stubcam://0" (this machine has no webcam). It makes a moving
 * gradient on the fly as I420 YUV frames and pushes them at the format's frame rate. Its
 * controls are a FormatControl, a MonitorControl (a small live window of its own) and the
 * driver's VideoSourceControl (a plain modal dialog).
 */
package webcamstub.media.protocol.stubcam;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.control.MonitorControl;
import javax.media.control.VideoSourceControl;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.util.BufferToImage;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DataSource extends PushBufferDataSource implements CaptureDevice {

	public static final String NAME = "Stand-in webcam";
	public static final String LOCATOR = "stubcam://0";
	public static final float DEFAULT_RATE = 15f;

	private final Stream stream = new Stream();
	private final Controls controls = new Controls();
	private YUVFormat format = (YUVFormat) getFormats()[0];
	private Thread pusher;
	private long startNanos;
	private long sequence;

	/** The two sizes of the camera, I420 with strides w and w/2. */
	public static Format[] getFormats() {
		return new Format[] { i420(320, 240, Format.NOT_SPECIFIED), i420(640, 480, Format.NOT_SPECIFIED) };
	}

	private static YUVFormat i420(int w, int h, float rate) {
		return new YUVFormat(new Dimension(w, h), w * h * 3 / 2, Format.byteArray, rate,
				YUVFormat.YUV_420, w, w / 2, 0, w * h, w * h * 5 / 4);
	}

	public CaptureDeviceInfo getCaptureDeviceInfo() {
		return new CaptureDeviceInfo(NAME, new MediaLocator(LOCATOR), getFormats());
	}

	public FormatControl[] getFormatControls() {
		return new FormatControl[] { controls };
	}

	public String getContentType() {
		return ContentDescriptor.RAW;
	}

	public void connect() throws IOException {
	}

	public void disconnect() {
		stop();
	}

	public synchronized void start() {
		if (pusher == null) {
			startNanos = System.nanoTime();
			pusher = new Thread("Stand-in webcam") {
				public void run() {
					push(this);
				}
			};
			pusher.setDaemon(true);
			pusher.start();
		}
	}

	public synchronized void stop() {
		pusher = null;
	}

	private void push(Thread self) {
		while (pusher == self) {
			try {
				Thread.sleep((long) (1000 / getRate()));
			} catch (InterruptedException e) {
				return;
			}
			BufferTransferHandler handler = stream.handler;
			if (handler != null && pusher == self) {
				handler.transferData(stream);
			}
		}
	}

	private float getRate() {
		float rate = format.getFrameRate();
		return rate > 0 ? rate : DEFAULT_RATE;
	}

	public Object[] getControls() {
		return new Object[] { controls, controls.monitor, controls.source };
	}

	public Object getControl(String name) {
		Object[] all = getControls();
		for (int i = 0; i < all.length; i++) {
			try {
				if (Class.forName(name).isInstance(all[i])) {
					return all[i];
				}
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
		return null;
	}

	public Time getDuration() {
		return DURATION_UNBOUNDED;
	}

	public PushBufferStream[] getStreams() {
		return new PushBufferStream[] { stream };
	}

	/** Fills data with frame number n: a gradient that moves with n, tinted across the width. */
	static void makeFrame(YUVFormat f, byte[] data, long n) {
		int w = f.getSize().width, h = f.getSize().height;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				data[f.getOffsetY() + y * f.getStrideY() + x] = (byte) (x + y + 4 * n);
			}
		}
		for (int y = 0; y < h / 2; y++) {
			for (int x = 0; x < w / 2; x++) {
				data[f.getOffsetU() + y * f.getStrideUV() + x] = (byte) (96 + 64 * x / w);
				data[f.getOffsetV() + y * f.getStrideUV() + x] = (byte) 128;
			}
		}
	}

	class Stream implements PushBufferStream {
		BufferTransferHandler handler;

		public Format getFormat() {
			return format;
		}

		public void read(Buffer buffer) {
			YUVFormat f = format;
			int size = f.getMaxDataLength();
			Object data = buffer.getData();
			byte[] bytes = (data instanceof byte[] && ((byte[]) data).length >= size) ? (byte[]) data : new byte[size];
			makeFrame(f, bytes, sequence);
			buffer.setData(bytes);
			buffer.setOffset(0);
			buffer.setLength(size);
			buffer.setFormat(f);
			buffer.setSequenceNumber(sequence++);
			buffer.setTimeStamp(System.nanoTime() - startNanos);
			buffer.setFlags(Buffer.FLAG_KEY_FRAME);
		}

		public void setTransferHandler(BufferTransferHandler transferHandler) {
			handler = transferHandler;
		}

		public ContentDescriptor getContentDescriptor() {
			return new ContentDescriptor(ContentDescriptor.RAW);
		}

		public long getContentLength() {
			return LENGTH_UNKNOWN;
		}

		public boolean endOfStream() {
			return false;
		}

		public Object[] getControls() {
			return new Object[0];
		}

		public Object getControl(String name) {
			return null;
		}
	}

	class Controls implements FormatControl {
		final Monitor monitor = new Monitor();
		final Source source = new Source();

		public Format getFormat() {
			return format;
		}

		/** Takes a format matching one of the camera's own, at the rate asked for. */
		public Format setFormat(Format asked) {
			Format[] own = getFormats();
			for (int i = 0; i < own.length; i++) {
				if (asked instanceof VideoFormat && asked.matches(own[i])) {
					YUVFormat f = (YUVFormat) asked.intersects(own[i]);
					float rate = f.getFrameRate() > 0 ? f.getFrameRate() : DEFAULT_RATE;
					format = i420(f.getSize().width, f.getSize().height, rate);
					return format;
				}
			}
			return null;
		}

		public Format[] getSupportedFormats() {
			return getFormats();
		}

		public boolean isEnabled() {
			return true;
		}

		/**
		 * Ignored, and isEnabled answers true regardless, whereas JMF's FormatControl.setEnabled
		 * switches the track on or off.
		 */
		public void setEnabled(boolean enabled) {
		}

		public Component getControlComponent() {
			return null;
		}
	}

	/** While enabled, a small window of its own shows the camera's live frames. */
	class Monitor implements MonitorControl, Runnable {
		private JFrame window;
		private Thread thread;
		private Image image;
		private JPanel view = new JPanel() {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (image != null) {
					g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
				}
			}
		};

		public synchronized boolean setEnabled(boolean on) {
			thread = on ? new Thread(this, "Stand-in webcam monitor") : null;
			if (on) {
				thread.setDaemon(true);
				thread.start();
			}
			SwingUtilities.invokeLater(() -> showWindow(on));
			return on;
		}

		private void showWindow(boolean on) {
			if (on && window == null) {
				window = new JFrame(NAME);
				window.add(view);
			}
			if (window != null) {
				view.setPreferredSize(new Dimension(format.getSize().width / 2, format.getSize().height / 2));
				window.pack();
				window.setVisible(on);
			}
		}

		public void run() {
			long n = 0;
			BufferToImage converter = null;
			YUVFormat converterFormat = null;
			while (thread == Thread.currentThread()) {
				YUVFormat f = format;
				if (f != converterFormat) {
					converterFormat = f;
					converter = new BufferToImage(f);
				}
				Buffer buffer = new Buffer();
				byte[] data = new byte[f.getMaxDataLength()];
				makeFrame(f, data, n++);
				buffer.setData(data);
				buffer.setLength(data.length);
				buffer.setFormat(f);
				image = converter.createImage(buffer);
				view.repaint();
				try {
					Thread.sleep((long) (1000 / getRate()));
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/**
		 * The rate asked for is ignored and the capture rate (15 when the format sets none) is
		 * returned, whereas JMF's MonitorControl sets the preview rate and returns the rate it
		 * took.
		 */
		public float setPreviewFrameRate(float rate) {
			return getRate();
		}

		public Component getControlComponent() {
			return view;
		}
	}

	/** The driver's source dialog: a plain modal dialog. */
	class Source implements VideoSourceControl {
		private volatile boolean shown;

		public boolean isSourceDialogShown() {
			return shown;
		}

		public void displaySourceDialog(Frame owner) {
			JDialog dialog = new JDialog(owner, NAME + ": video source", true);
			JButton ok = new JButton("OK");
			ok.addActionListener(e -> dialog.dispose());
			dialog.add(new JLabel("  Stand-in camera: the driver has no source settings here.  "), "Center");
			dialog.add(ok, "South");
			dialog.pack();
			shown = true;
			try {
				dialog.setVisible(true);
			} finally {
				shown = false;
			}
		}

		public Component getControlComponent() {
			return null;
		}
	}
}
