import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Time;
import javax.media.control.MonitorControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.util.BufferToImage;
import javax.swing.JPanel;

/**
 * Wraps the camera's DataSource for movie recording. The camera's streams and formats pass
 * through unchanged; the "MonitorStream" control shows the frames as they pass while it is
 * enabled, and keeps the camera running to read them itself while the processor does not.
 */
public class MonitorCDS extends PushBufferDataSource {

	private PushBufferDataSource source;
	private PushBufferStream[] streams;
	private Monitor monitor;
	private volatile boolean started;

	public MonitorCDS(DataSource source) {
		this.source = (PushBufferDataSource) source;
		PushBufferStream[] sourceStreams = this.source.getStreams();
		streams = new PushBufferStream[sourceStreams.length];
		for (int i = 0; i < sourceStreams.length; i++) {
			streams[i] = new MonitorStream(sourceStreams[i]);
		}
		monitor = new Monitor(sourceStreams);
	}

	public String getContentType() {
		return source.getContentType();
	}

	public void connect() throws IOException {
		source.connect();
	}

	public void disconnect() {
		source.disconnect();
	}

	public void start() throws IOException {
		if (monitor.enabled) {
			// The processor starts the camera afresh, so the recording times from its start.
			source.stop();
		}
		started = true;
		source.start();
	}

	public void stop() throws IOException {
		started = false;
		if (!monitor.enabled) {
			source.stop();
		}
	}

	public Object getControl(String name) {
		if (name.equals("MonitorStream") || name.equals(MonitorControl.class.getName())) {
			return monitor;
		}
		return source.getControl(name);
	}

	public Object[] getControls() {
		return new Object[] { monitor };
	}

	public Time getDuration() {
		return source.getDuration();
	}

	public PushBufferStream[] getStreams() {
		return streams;
	}

	/**
	 * Passes one camera stream on, and hands each frame read to the monitor.
	 */
	class MonitorStream implements PushBufferStream, BufferTransferHandler {
		private PushBufferStream stream;
		private BufferTransferHandler handler;
		private Buffer monitorBuffer = new Buffer();

		MonitorStream(PushBufferStream stream) {
			this.stream = stream;
			stream.setTransferHandler(this);
		}

		public Format getFormat() {
			return stream.getFormat();
		}

		public void read(Buffer buffer) throws IOException {
			stream.read(buffer);
			monitor.show(buffer);
		}

		public void setTransferHandler(BufferTransferHandler transferHandler) {
			handler = transferHandler;
		}

		/** Hands the frame to the processor while it runs, else reads it for the monitor. */
		public void transferData(PushBufferStream pushed) {
			BufferTransferHandler h = handler;
			if (started && h != null) {
				h.transferData(this);
			} else if (monitor.enabled) {
				try {
					read(monitorBuffer);
				} catch (IOException e) {
				}
			}
		}

		public ContentDescriptor getContentDescriptor() {
			return stream.getContentDescriptor();
		}

		public long getContentLength() {
			return stream.getContentLength();
		}

		public boolean endOfStream() {
			return stream.endOfStream();
		}

		public Object[] getControls() {
			return stream.getControls();
		}

		public Object getControl(String name) {
			return stream.getControl(name);
		}
	}

	/**
	 * The monitor's picture: the last frame that passed while it was enabled.
	 */
	class Monitor implements MonitorControl {
		private volatile boolean enabled;
		private Image image;
		private BufferToImage converter;
		private Format converterFormat;
		private JPanel view = new JPanel() {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (image != null) {
					g.drawImage(image, 0, 0, null);
				}
			}
		};

		Monitor(PushBufferStream[] streams) {
			for (int i = 0; i < streams.length; i++) {
				if (streams[i].getFormat() instanceof VideoFormat) {
					view.setPreferredSize(((VideoFormat) streams[i].getFormat()).getSize());
				}
			}
		}

		void show(Buffer buffer) {
			if (enabled && !buffer.isDiscard() && buffer.getFormat() instanceof VideoFormat) {
				if (!buffer.getFormat().equals(converterFormat)) {
					converterFormat = buffer.getFormat();
					converter = new BufferToImage((VideoFormat) converterFormat);
				}
				image = converter.createImage(buffer);
				view.repaint();
			}
		}

		public boolean setEnabled(boolean enabled) {
			this.enabled = enabled;
			try {
				if (enabled) {
					source.start();
				} else if (!started) {
					source.stop();
				}
			} catch (IOException e) {
			}
			return enabled;
		}

		public float setPreviewFrameRate(float rate) {
			return rate;
		}

		public Component getControlComponent() {
			return view;
		}
	}
}
