package de.tum.ph.bio.sted.fiji;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.io.FileInfo;
import ij.io.TiffEncoder;
import ij.measure.Calibration;
import ij.plugin.filter.Analyzer;
import ij.plugin.frame.RoiManager;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: makes images and OME-TIFFs, runs plug-ins as ImageJ does (dialogs answered by
 * macro options), answers Swing dialogs, and cleans up.
 */
public class TestImages {


	/** Adds a Gaussian spot to every plane of the processor. */
	public static void spot(ImageProcessor ip, double x0, double y0, double sigma, double amplitude){
		for (int y = 0; y < ip.getHeight(); y++)
			for (int x = 0; x < ip.getWidth(); x++)
				ip.putPixelValue(x, y, ip.getPixelValue(x, y) + amplitude
						* Math.exp(-((x - x0) * (x - x0) + (y - y0) * (y - y0)) / (2 * sigma * sigma)));
	}

	/** A 32-bit stack of c*z*t planes (order XYCZT), plane i filled with value(i) plus background 10. */
	public static ImagePlus stack(String title, int w, int h, int c, int z, int t, double pixelSize) {
		ImageStack stack = new ImageStack(w, h);
		for (int i = 0; i < c * z * t; i++) {
			FloatProcessor fp = new FloatProcessor(w, h);
			fp.add(10);
			stack.addSlice("plane " + i, fp);
		}
		ImagePlus imp = new ImagePlus(title, stack);
		imp.setDimensions(c, z, t);
		Calibration cal = imp.getCalibration();
		cal.pixelWidth = cal.pixelHeight = cal.pixelDepth = pixelSize;
		cal.setUnit("micron");
		return imp;
	}

	public static String annotation(String id, String value) {
		return "<XMLAnnotation ID=\"" + id + "\"><Value>" + value + "</Value></XMLAnnotation>";
	}

	/**
	 * OME-XML of one image: a filter set with an emission filter per channel, the given channel
	 * names and fluors, stage label, planes and XML annotations (already written as XML).
	 */
	public static String omeXml(ImagePlus imp, String[] names, String[] fluors, String stageLabel,
			String planes, String... annotations) {
		int c = imp.getNChannels();
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<OME xmlns=\"http://www.openmicroscopy.org/Schemas/OME/2016-06\"><Instrument ID=\"Instrument:0\">");
		for (int i = 0; i < c; i++)
			s.append("<Filter ID=\"Filter:" + i + "\"><TransmittanceRange CutIn=\"" + (500 + 50 * i)
					+ "\" CutOut=\"" + (540 + 50 * i) + "\"/></Filter>");
		for (int i = 0; i < c; i++)
			s.append("<FilterSet ID=\"FilterSet:" + i + "\"><EmissionFilterRef ID=\"Filter:" + i + "\"/></FilterSet>");
		Calibration cal = imp.getCalibration();
		s.append("</Instrument><Image ID=\"Image:0\" Name=\"" + imp.getTitle() + "\">" + stageLabel
				+ "<Pixels ID=\"Pixels:0\" DimensionOrder=\"XYCZT\" Type=\"float\" SizeX=\"" + imp.getWidth()
				+ "\" SizeY=\"" + imp.getHeight() + "\" SizeZ=\"" + imp.getNSlices() + "\" SizeC=\"" + c
				+ "\" SizeT=\"" + imp.getNFrames() + "\" PhysicalSizeX=\"" + cal.pixelWidth
				+ "\" PhysicalSizeY=\"" + cal.pixelHeight + "\" PhysicalSizeZ=\"" + cal.pixelDepth + "\">");
		for (int i = 0; i < c; i++)
			s.append("<Channel ID=\"Channel:0:" + i + "\" Name=\"" + names[i] + "\" Fluor=\"" + fluors[i]
					+ "\" SamplesPerPixel=\"1\"><FilterSetRef ID=\"FilterSet:" + i + "\"/></Channel>");
		s.append("<MetadataOnly/>" + planes + "</Pixels></Image><StructuredAnnotations>");
		for (String a : annotations)
			s.append(a);
		return s.append("</StructuredAnnotations></OME>").toString();
	}

	/** Writes the image as a TIFF whose description is the OME-XML, as an OME-TIFF holds it. */
	public static File write(ImagePlus imp, String xml, File file) throws Exception {
		FileInfo fi = imp.getFileInfo();
		fi.description = xml;
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			new TiffEncoder(fi).write(out);
		}
		return file;
	}

	/** Gives the image the OME-XML as its original file info description, as opening the file does. */
	public static ImagePlus withXml(ImagePlus imp, String xml) {
		FileInfo fi = imp.getFileInfo();
		fi.description = xml;
		imp.setFileInfo(fi);
		return imp;
	}

	/**
	 * Runs the plug-in on a thread of its own, as ImageJ runs a command; its dialogs read the
	 * macro options. Returns what it printed (ImageJ prints messages when no ImageJ window is open).
	 */
	public static String run(final ImagePlus imp, final String className, final String options) throws Exception {
		return printedBy(new Runnable() {
			public void run() {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						if (options != null)
							Macro.setOptions(options);
						if (imp == null)
							IJ.runPlugIn(className, "");
						else
							IJ.runPlugIn(imp, className, "");
					}
				}, "Run$_" + className);
				thread.start();
				try {
					thread.join(120000);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	/** Presses the button on the EDT, as a user does; returns what that printed. */
	public static String click(final javax.swing.AbstractButton button) throws Exception {
		return onEdt(new Runnable() {
			public void run() { button.doClick(); }
		});
	}

	/** Runs the user's action on the EDT; returns what that printed. */
	public static String onEdt(final Runnable action) throws Exception {
		return printedBy(new Runnable() {
			public void run() {
				try {
					SwingUtilities.invokeAndWait(action);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	private static String printedBy(Runnable action) throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	/** Runs the action on the EDT, once a dialog holding a component of the given type shows. */
	public static <T extends Component> Thread onDialog(final Class<T> type, final Consumer<T> action) {
		Thread watcher = new Thread(new Runnable() {
			public void run() {
				for (int tries = 0; tries < 600; tries++) {
					for (Window w : Window.getWindows()) {
						final T found = w instanceof JDialog && w.isShowing() ? find(w, type) : null;
						if (found != null) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() { action.accept(found); }
							});
							return;
						}
					}
					IJ.wait(100);
				}
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		return watcher;
	}

	/** Answers the next option pane: an input dialog with the value, a confirm dialog with the option. */
	public static Thread answer(final Object value) {
		return onDialog(JOptionPane.class, new Consumer<JOptionPane>() {
			public void accept(JOptionPane pane) {
				if (value instanceof Integer) {
					pane.setValue(value);
				} else {
					pane.setInputValue(value);
					pane.setValue(JOptionPane.OK_OPTION);
				}
			}
		});
	}

	/** Chooses the files in the next file chooser. */
	public static Thread choose(final File... files) {
		return onDialog(JFileChooser.class, new Consumer<JFileChooser>() {
			public void accept(JFileChooser fc) {
				if (fc.isMultiSelectionEnabled())
					fc.setSelectedFiles(files);
				else
					fc.setSelectedFile(files[0]);
				fc.approveSelection();
			}
		});
	}

	/** Cancels the next file chooser. */
	public static Thread cancelChooser() {
		return onDialog(JFileChooser.class, new Consumer<JFileChooser>() {
			public void accept(JFileChooser fc) { fc.cancelSelection(); }
		});
	}

	public static <T extends Component> T find(Component parent, Class<T> type) {
		if (type.isInstance(parent))
			return type.cast(parent);
		if (parent instanceof Container)
			for (Component child : ((Container) parent).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Every component of the type below the container, depth first in layout order. */
	public static <T extends Component> List<T> all(Container parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	/** The component of the type in a showing window, waiting up to 10 s for it to show. */
	public static <T extends Component> T inFrame(Class<T> type) {
		for (int tries = 0; tries < 100; tries++) {
			for (Window w : Window.getWindows()) {
				T found = w.isShowing() ? find(w, type) : null;
				if (found != null)
					return found;
			}
			IJ.wait(100);
		}
		return null;
	}

	/** Closes every image, table and window, and empties the Results table. */
	public static void closeAll() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				int[] ids = WindowManager.getIDList();
				if (ids != null)
					for (int id : ids) {
						ImagePlus imp = WindowManager.getImage(id);
						if (imp != null) {
							imp.changes = false;
							imp.close();
						}
					}
				if (RoiManager.getInstance() != null) {
					RoiManager.getInstance().reset();
					RoiManager.getInstance().close();
				}
				for (Window w : Window.getWindows())
					w.dispose();
			}
		});
		Analyzer.getResultsTable().reset();
	}
}
