/*
 * Wraps a JMF video capture device and gives ImageJ either single frames or a movie recording. The
 * constructor lists the capture devices that offer a video format and fails if there are none.
 * initDataSource opens and connects the source named by CameraSettings in a YUV format.
 * initImageProcessor then realizes a Processor, waiting on stateLock until controllerUpdate
 * signals, and picks the YUV output stream and its converter for getImage. The movie path wraps
 * the same source and builds a realized Processor whose output a DataSink writes to a file.
 * Building either processor first calls close() if the other one exists, and close() clears the
 * shared fields.
 */
import ij.IJ;
import ij.ImagePlus;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Controller;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoDataSourceException;
import javax.media.NoProcessorException;
import javax.media.NotRealizedError;
import javax.media.Processor;
import javax.media.ProcessorModel;
import javax.media.RealizeCompleteEvent;
import javax.media.control.FormatControl;
import javax.media.control.MonitorControl;
import javax.media.control.VideoSourceControl;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.util.BufferToImage;

public class VideoDevice implements ControllerListener {

	
	private Vector vectorVideoDevices = null;
	/**
	 * initImageProcessor waits on this object, and controllerUpdate notifies it when realization
	 * completes.
	 */
	private Object stateLock = new Object();
	/**
	 * This is the processor's first YUV output stream, read one frame at a time; converter turns
	 * its buffers into AWT images.
	 */
	private PushBufferStream camStream = null;
	private BufferToImage converter = null;
	private Processor imageProcessor = null;
	private DataSource formattedSource = null;
	private PushBufferDataSource source = null;
	private PushBufferStream streams[] = null;
	private ResourceBundle resBun = null;
	MonitorControl monitorControl = null;
	VideoSourceControl videoSourceControl = null;
	/**
	 * The field is volatile so that isPreviewShown, which takes no lock, sees the value set by the
	 * synchronized showPreview.
	 */
	private volatile boolean preview = false;
	private Processor movieProcessor = null;
	private DataSink movieDataSink = null;
	private DataSource movieDataSource = null;

	
	/**
	 * Throws VideoDeviceException when no video-capable device is found, because
	 * detectVideoDevices throws in that case.
	 */
	public VideoDevice() throws VideoDeviceException {
		resBun = Utils.getResourceBundle();
		vectorVideoDevices = detectVideoDevices();
	}


	public synchronized  void close() throws VideoDeviceException {
		// Preview is turned off first, while the source and its monitor control still exist.
		if (formattedSource != null) {
			showPreview(false);
		}
		// When either processor existed, formattedSource is cleared along with it, so the
		// disconnect step further down runs only when neither processor existed.
		if (imageProcessor != null) {
			imageProcessor.removeControllerListener(this);
			imageProcessor.close();
			imageProcessor = null;
			movieProcessor = null;
			formattedSource = null;
		}

		if (movieProcessor != null) {
			movieProcessor.close(); 
			movieProcessor = null;
			imageProcessor = null;
			formattedSource = null;
		}

		if (formattedSource != null) {
			formattedSource.disconnect();
			formattedSource = null;
		}

		movieDataSource = null;
		monitorControl = null;
		videoSourceControl = null;
		preview = false;
	}


	/**
	 * ControllerListener for the Processor.
	 */
	public void controllerUpdate(ControllerEvent evt) {

		// Only RealizeCompleteEvent is acted on; the waiting loop in initImageProcessor rechecks
		// the processor state itself.
		if (evt instanceof RealizeCompleteEvent) {
			synchronized (stateLock) {
				stateLock.notifyAll();
			}
		}
	}


	private Vector detectVideoDevices() throws VideoDeviceException {

		// Passing null asks CaptureDeviceManager for every registered device, whatever its
		// formats.
		Vector allDevicesVector = CaptureDeviceManager.getDeviceList(null);
		Vector videoDevicesVector = new Vector();

		// find all devices that support VideoFormat
		if ((allDevicesVector != null)  && (allDevicesVector.size() > 0)) {
			int size = allDevicesVector.size();
			for (int i = 0; i  < size ; i++) {
				CaptureDeviceInfo deviceInfo = (CaptureDeviceInfo) allDevicesVector.elementAt(i);
				Format[] formats = deviceInfo.getFormats();
				for (int j = 0; j < formats.length; j++) {
					if (formats[j] instanceof VideoFormat) {
						videoDevicesVector.addElement(deviceInfo);
						// Stopping at the first VideoFormat adds each device at most once, even
						// when it lists several video formats.
						break;
					}     
				}
			}
		}
		int sizeFound = videoDevicesVector.size();
		// An empty result is an error, so a VideoDevice is only constructed when at least one
		// device is present.
		if (sizeFound <= 0) {
			throw new VideoDeviceException(resBun.getString("NoVideoDevDet"));
		} 
		else {
			return videoDevicesVector;
		}
	}


	/**
	 * The source is opened from the shared CameraSettings on first use; later calls return the
	 * same object until close() clears it.
	 */
	public DataSource getDataSource() throws VideoDeviceException {
		if (formattedSource == null) {
			initDataSource(CameraSettings.getInstance());
		}   
		return formattedSource;
	}


	public Vector getDevices() {
		return vectorVideoDevices;
	}


	public Format getFormat() throws VideoDeviceException {
		if (formattedSource == null) {
			throw new VideoDeviceException("Video source not initialized");
		} 
		else {
			FormatControl formatControls[] = 
				((CaptureDevice) formattedSource).getFormatControls();
			if ((formatControls == null) || 
					(formatControls.length == 0)) {
				throw new VideoDeviceException("No FormatControl available");
			}
			Format format = null;
			// The method returns the format of the first control whose current format is a
			// VideoFormat.
			for (int i = 0; i  < formatControls.length; i++) {
				if (formatControls[i] != null) {
					if (formatControls[i].getFormat() instanceof VideoFormat) {
						format = formatControls[i].getFormat();
						if (format != null) {
							break;
						}
					}
				}
			}
			if (format == null) {
				throw new VideoDeviceException("Failed to get camera format");
			} 
			else {
				return format;
			}
		}
	}  


	
	public Image getImage(float secondsToWait) throws VideoDeviceException, InterruptedException {
		
		Buffer frameBuffer = new Buffer();
      
		Movie.closeAll();
		
		// Long exposure takes one of two routes: on Linux, frames are read from the stream;
		// elsewhere the device is closed and the picture is read back from a file.
		if (CameraSettings.getInstance().ifLongExposure()) {
			if (Utils.isLinux()) {
				return getImageLongLinux(secondsToWait);
			}
			close();
			return getImageLong(secondsToWait);
		}
		
		// The pipeline is rebuilt when it is missing or when the settings changed since they were
		// last applied.
		if ((imageProcessor == null) || (formattedSource == null) || (CameraSettings.getInstance().ifChanged())) {
			reconfigure(CameraSettings.getInstance());
		}
        
	    try {
			// The processor runs only for the single read, which fills frameBuffer with one frame
			// from the YUV stream.
			imageProcessor.start();
	        camStream.read(frameBuffer);
	        imageProcessor.stop();
		} 
		catch (IOException e) {
			throw new VideoDeviceException("Unable to capture frame from camera");
		} 
		return converter.createImage(frameBuffer);
	}
	
	
	public Image getImageLong(float secondsToWait) throws VideoDeviceException, InterruptedException {
		final String pathName ="grabb.bmp";
		// Seconds become whole milliseconds by truncation: 2.5 gives 2500 and 0.0004 gives 0, and
		// a value at or below zero skips the sleep.
		int timeToWait = (int) (1000.0 * secondsToWait);
		CameraSettings instance = CameraSettings.getInstance();
		int portInit = instance.getPortInit();
		int expStart = instance.getExpStart();
		int startStage = instance.getPreExpStop();
		int stopStage = instance.getExpStop();
		int portIndex = instance.getPortIndex();

		try {
			instance.getAdvancedSettings().startLongExposure(portIndex, expStart);
		} 
		catch(Exception io) {
			throw new VideoDeviceException("Unable to capture frame from camera: "+io);
		}

		try { 
			if (timeToWait > 0) {
				// An interrupt only ends the wait early; the exposure is then stopped as usual.
				Thread.sleep(timeToWait);
			}
		}   
		catch (InterruptedException e) {
		}

		Image image;
		try {
			// The file grabb.bmp is loaded from the working directory after stopLongExposure
			// returns, and it is deleted below only when this block succeeds.
			instance.getAdvancedSettings().stopLongExposure(portIndex, startStage, stopStage, portInit);
         	ImagePlus longImage = new ImagePlus(pathName);
           	image = longImage.getImage();
        } 
		catch(Exception io) {
			throw new VideoDeviceException("Unable to capture frame from camera: "+io);
		}
		  
		File grabbedFile = new File(pathName);
		grabbedFile.delete();
		return image;
	  }


	public Image getImageLongLinux(float secondsToWait) throws VideoDeviceException, InterruptedException {
		int timeToWait = (int) (1000.0 * secondsToWait);
		int portInit = CameraSettings.getInstance().getPortInit();
		int expStart = CameraSettings.getInstance().getExpStart();
		int startStage = CameraSettings.getInstance().getPreExpStop();
		int stopStage = CameraSettings.getInstance().getExpStop();
		int portIndex = CameraSettings.getInstance().getPortIndex();
        // Eight frames are read after the exposure ends, and one of them is returned.
        int nb_images = 8;
		Buffer[] frameBuffer = new Buffer[nb_images];
        int threshold[];

        int max_thresh = 0;
        int best_image = 0;

     	threshold = new int[nb_images];

        if (imageProcessor == null || formattedSource == null || CameraSettings.getInstance().ifChanged()) {
			reconfigure(CameraSettings.getInstance());
		}

		try {
			CameraSettings.getInstance().getAdvancedSettings().startLongExposure(portIndex, expStart);
		} 
		catch(Exception io) {
			throw new VideoDeviceException("Unable to capture frame from camera: "+io);
		}

		try { 
			if (timeToWait > 0) {
				Thread.sleep(timeToWait);
			}
		}   
		catch (InterruptedException e) {
		}
        
		try {
	      	// The processor is started before stopLongExposure, so the frames are read from a
	      	// stream that is already running right after the stop.
	      	imageProcessor.start();
    		CameraSettings.getInstance().getAdvancedSettings().stopLongExposure(portIndex, startStage, stopStage, portInit);
            ImagePlus displayImage = new ImagePlus();
            for (int i = 0; i < nb_images; i++)
            {
            	frameBuffer[i] = new Buffer();
            	camStream.read(frameBuffer[i]);
            }
            imageProcessor.stop();

            // keep the frame with the highest auto threshold, skipping the first two
            for (int i = 0; i < nb_images; i++)
            {
                // One ImagePlus is reused, and setImage swaps in each frame so that getProcessor
                // reads the current one.
                displayImage.setImage(converter.createImage(frameBuffer[i]));

                threshold[i] = displayImage.getProcessor().getAutoThreshold();

                // The strict comparison keeps the earliest of equal maxima: thresholds 90, 120,
                // 120 at indexes 2..4 pick 3. If no frame from index 2 onward exceeds 0,
                // best_image stays 0 and frame 0 is returned.
                if ((i > 1) && (threshold[i] > max_thresh))
                {
                	max_thresh = threshold[i];
                	best_image = i;
                }
            }

        }
		catch (IOException e) {
			throw new VideoDeviceException("Unable to capture frame from camera");
		} 
		// The chosen buffer is converted again, because the ImagePlus holds only the last frame.
		return converter.createImage(frameBuffer[best_image]);
	}

	/**
	 * The source and the processor are built on the first call only.
	 */
	public Processor getImageProcessor() throws VideoDeviceException{
		if (imageProcessor == null) {
			initDevice(CameraSettings.getInstance());
		}
		return imageProcessor;
	}


	public MonitorControl getMovieMonitorControl() throws VideoDeviceException {
		initMovieDataSource(CameraSettings.getInstance());
		// The control is looked up under the name MonitorStream on the wrapped movie source, and
		// the cast assumes the result is a MonitorControl.
		return (MonitorControl)movieDataSource.getControl("MonitorStream"); 
	}


	public DataSource initDataSource(CameraSettings cs)  throws VideoDeviceException {

		VideoFormat vf = null;
		MediaLocator ml = null;

		// The method returns early when a source exists, so cs is ignored until close() clears
		// formattedSource.
		if (formattedSource != null)
			return formattedSource;
		// The processor references and the preview flag are reset, since they belonged to an
		// earlier source.
		movieProcessor = null;
		imageProcessor = null;
		preview = false;

		CaptureDeviceInfo deviceInfo = cs.getCaptureDeviceInfo();

		// Only YUV capture formats are accepted, which matches the YUV stream and converter chosen
		// in initImageProcessor.
		if (!(cs.getVideoFormat() instanceof YUVFormat)) {
			throw new VideoDeviceException("No YUV format");
		}
		vf = cs.getVideoFormat();

		ml = deviceInfo.getLocator();

		if (ml != null) {
			try {
				formattedSource = Manager.createDataSource(ml);
			} 
			catch (IOException e) {
				throw new VideoDeviceException("IO Error creating dataSource");
			}
			catch (NoDataSourceException e) {
				throw new VideoDeviceException(resBun.getString("CantCreateDataSrc"));    
			}
			if (formattedSource instanceof CaptureDevice) {
				Object[] controls = formattedSource.getControls();

				if ((controls == null)  || (controls.length == 0)) {
					throw new VideoDeviceException("No Controls available");
				} 
				// If several controls of one type appear, the last one found is kept.
				for (int i = 0; i < controls.length; i++) {
					if (controls[i] != null) {
						if (controls[i] instanceof MonitorControl) {
							monitorControl = (MonitorControl) controls[i];
						}
						else {
							if (controls[i] instanceof VideoSourceControl) {
								videoSourceControl = (VideoSourceControl) controls[i];
							}
						}
					}
				}

				// The format is applied before connect(), and setFormat throws if no control
				// accepts it.
				setFormat(vf);

				try {
					formattedSource.connect();
				} 
				catch (IOException e) {
					throw new VideoDeviceException("Unable to connect to DataSource");
				}
			} 
			else {
				throw new VideoDeviceException("DataSource not a CaptureDevice");
			}
		}  
		else {
			throw new VideoDeviceException("Can't getLocator");
		}
		return formattedSource;
	}


	public void initDevice(CameraSettings cs) throws VideoDeviceException {
		initDataSource(cs);
		initImageProcessor(cs);
	}

	/*
	 * Initialize the Processor for on-demand Image.
	 */
	public  Processor initImageProcessor(CameraSettings cs) throws VideoDeviceException {

		// Close movieProcessor if initiated
		if (movieProcessor != null) {
			close();
		} 

		// Returns the existing source, or opens a new one from cs.
		initDataSource(cs);    
		try {
			imageProcessor = Manager.createProcessor(formattedSource);
		} catch (IOException e)  {
			throw new VideoDeviceException("Unable to get Processor for device: " + e.getMessage());
		} catch (NoProcessorException e)  {
			throw new VideoDeviceException("Unable to get Processor for device: " + e.getMessage());
		}

		// The listener is registered before realize(), which runs asynchronously, so that the
		// completion event reaches controllerUpdate.
		imageProcessor.addControllerListener(this);
		imageProcessor.realize(); 

		// The loop checks the state before each wait, holding stateLock, so the notifyAll in
		// controllerUpdate cannot come between the check and the wait. If realization finishes
		// before the first wait, the loop does not block; if a wakeup comes early, it waits again.
		synchronized (stateLock) {
			while (imageProcessor.getState() != Controller.Realized ) {
				try {
					stateLock.wait();
				} 
				catch (InterruptedException interrupted) {
					throw new VideoDeviceException("Failed to get to realized state");
				}
			}
		}

		source = null;
		try {
			source = (PushBufferDataSource) imageProcessor.getDataOutput();
		}
		catch (NotRealizedError e) {
			throw new VideoDeviceException("Processor not realized");
		}
		streams = source.getStreams();
		camStream = null;
		// Only the first YUV stream is used; if there is none, camStream stays null.
		for (int i = 0; i < streams.length; i++) {
			if (streams[i].getFormat() instanceof YUVFormat) {
				camStream = streams[i];
				YUVFormat format = (YUVFormat)streams[i].getFormat();
				converter = new BufferToImage(format);
				break;
			}
		}
		return imageProcessor;
	}


	private DataSource initMovieDataSource(CameraSettings cs) throws VideoDeviceException {
		if (movieDataSource == null) {
			// The wrapped source is cached until close() clears movieDataSource.
			movieDataSource = new MonitorCDS(initDataSource(cs));
			if (movieDataSource == null) {
				close();
				throw new VideoDeviceException("Movie: "+ resBun.getString("CantCreateDataSrc"));
			}
		}
		return movieDataSource;
	}


	/*
	 * Initialize the Processor for Movie creation.
	 */
	public Processor initMovieProcessor(CameraSettings cs) throws VideoDeviceException {
		// Close imageProcessor if initiated
		if (imageProcessor != null) {
			// close() also clears movieProcessor, so the check below falls through and a new
			// processor is built.
			close();
		}
		// check if movieProcessor has already been created
		if (movieProcessor != null) {
			return movieProcessor;
		}

		initMovieDataSource(cs);

		// Create processor
		FileTypeDescriptor outputType = 
			new FileTypeDescriptor(FileTypeDescriptor.MSVIDEO);
		
		Format outputContentDescriptor[] = new Format[1];
		outputContentDescriptor[0] = new VideoFormat(null);
		// A VideoFormat with a null encoding matches any video encoding, so the model asks for one
		// video track of any kind in an MSVIDEO file.
		ProcessorModel processorModel = new ProcessorModel(movieDataSource, outputContentDescriptor , outputType);
		try {
			// This call blocks until the processor is realized; on failure, close() clears all
			// state before the exception is rethrown.
			movieProcessor = Manager.createRealizedProcessor(processorModel);
		}
		catch (Exception e) {
			close();
			throw new VideoDeviceException("MovieProcessor: " +e);
		}
		return movieProcessor;
	}

	
	public boolean isPreviewShown() {
		return preview;
	}


	/**
	 * Returns false when the source has no VideoSourceControl.
	 */
	public boolean isSourceDialogShown() {	
		boolean sourceDialogShown = false;
		if (videoSourceControl != null) {
			sourceDialogShown = videoSourceControl.isSourceDialogShown();
		}
		return sourceDialogShown;
	}


	public void printVideoDevices() {
		int size = vectorVideoDevices.size();
		for(int i = 0; i<size; i++) {
			CaptureDeviceInfo captureDeviceInfo = (CaptureDeviceInfo) vectorVideoDevices.elementAt(i);
			System.out.println("Device: " + captureDeviceInfo.getName());
		}    
	}


	public void reconfigure(CameraSettings cs) throws VideoDeviceException {
		Movie.closeAll();
		// A source built for earlier settings, and its processor, are closed, so that initDevice
		// builds them from cs.
		if (cs.ifChanged()) {
			close();
		}
		initDevice(cs);
		// This line is reached only when initDevice did not throw.
		cs.settingsApplied();
	}


	public Format setFormat(Format format) throws VideoDeviceException {
		if (formattedSource == null) {
			throw new VideoDeviceException("Video source not initialized");
		} 
		else {
			FormatControl formatControls[] = ((CaptureDevice) formattedSource).getFormatControls();
			if ((formatControls == null) || 
					(formatControls.length == 0)) {
				throw new VideoDeviceException("No FormatControl available");
			}
			Format setFormat = null;
			// Each control is offered the format in turn, and the first non-null result, which is
			// the format the control actually set, is returned.
			for (int i = 0; i  < formatControls.length; i++) {
				if (formatControls[i] != null) {
					setFormat = formatControls[i].setFormat(format);
					if (setFormat != null) {
						break;
					}
				}
			} 
			if (setFormat == null) {
				throw new VideoDeviceException("Failed to set camera format");
			}
			else {
				return setFormat;
			}
		}
	}


	public synchronized void showPreview(boolean show) throws VideoDeviceException {
		// A request that matches the current state returns at once.
		if (preview == show) {
			return;
		}

		// Opens the source if needed, so monitorControl is set whenever the source has one;
		// without that control only the flag changes.
		getDataSource();   // check if the camera configured
		preview = show;
		if (monitorControl != null) {
			monitorControl.setEnabled(preview);
		}
	}

	public void showSource() throws VideoDeviceException {
		
		getDataSource();
		if (videoSourceControl != null) {
			// The source dialog is parented to the ImageJ main window.
			videoSourceControl.displaySourceDialog(IJ.getInstance());
		}
	}

	

	public  Processor startMovieCapture(String movieFilename, Movie movie) throws VideoDeviceException { 

		initMovieProcessor(CameraSettings.getInstance());

		showPreview(true);
		try {
			// Create datasink
			movieDataSink = Manager.createDataSink(
					movieProcessor.getDataOutput(),
					new MediaLocator("file:" + movieFilename));
			movieDataSink.addDataSinkListener(movie);
			movieDataSink.open();
			// The sink is opened and started before the processor starts producing output.
			movieDataSink.start();
			movieProcessor.start();
		}
		catch (Exception e) {
			throw new VideoDeviceException("Error: " +e);
		}
		return movieProcessor;
   	}


	public void stopMovieCapture() throws VideoDeviceException {

		if (movieProcessor!= null) {
			movieProcessor.stop();
		}
		// close() releases the processor and the source, and the sink, whose field close() leaves
		// alone, is closed afterwards.
		close();
		if (movieDataSink != null) {
			movieDataSink.close();
			movieDataSink = null;
		}
	}
	
}
