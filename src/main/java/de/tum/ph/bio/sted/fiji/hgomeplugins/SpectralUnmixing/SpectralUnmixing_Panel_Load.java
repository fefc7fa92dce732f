package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

import de.tum.ph.bio.sted.fiji.hgomeplugins.GaussianFit.GaussianFit;
import de.tum.ph.bio.sted.fiji.hgomeplugins.util.ConvenientMetadata;
import de.tum.ph.bio.sted.fiji.util.MiniXMLParser;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.measure.Calibration;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import loci.common.services.ServiceException;
import loci.formats.FormatTools;
import loci.formats.meta.IMetadata;
import loci.formats.services.OMEXMLServiceImpl;

import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.stat.descriptive.moment.Mean;
import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.SamplingXYLineRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public class SpectralUnmixing_Panel_Load extends JPanel implements ActionListener {

    protected JPanel               pnlSelImp;                    /**
     * Panel containing the control for the image selection
     */
    protected JComboBox            cbxSelImp;                    /**
     * Combo box allowing selection of any of the open images
     */
    protected JPanel               buttonPanel;                  /**
     * The panel on top of the right side in the panel containing the 'load' buttons
     */
    protected JButton              ButLoadAbs;                   /**
     * The button that starts the plugin which loads a dataset from a file
     */
    protected JButton              ButLoadEm;                    /**
     * The button that starts the plugin which loads a dataset from a file
     */
    protected JComboBox            DyeList;                      /**
     * The dropdown with populated with the known dyes
     */
    protected JLabel               lblDetCutIn;                  /**
     * label in front of the textbox that takes values for minimum wavelength for detection
     */
    protected JTextField           txtDetCutIn;                  /**
     * control that takes values for minimum wavelength for detection
     */
    protected JLabel               lblDetCutOut;                 /**
     * label in front of the textbox that takes values for maximum wavelength for detection
     */
    protected JTextField           txtDetCutOut;                 /**
     * control that takes values for maximum wavelength for detection
     */

    protected ChartPanel           chartPanel;                   /**
     * The plot-containing panel
     */
    protected DefaultXYDataset     myDataset;                    /**
     * Container of the datasets to be displayed in the plot
     */
    protected SamplingXYLineRenderer myRenderer;                    /**
     * The Renderer that decides how to display the datasets.
     */
    protected NumberAxis           xax;                          /**
     * The x axis of the plot
     */
    protected NumberAxis           yax;                          /**
     * The y axis of the plot
     */
    protected XYPlot               plot;                         /**
     * The overall plot environment Panel, containing the dataset, the renderer and the 2 axes
     */
    protected JFreeChart           chart;                        /**
     * The `actual` plot inside its own panel
     */
    protected JPanel               rangePanel;                   /**
     * A Panel that will contain the controls that deals with visible range of the plot
     */
    protected JLabel               lblMinDisplaywl;              /**
     * A label that explains the use of the textfield to set the minimum visible wavelength
     */
    protected JTextField           txtMinDisplaywl;              /**
     * control that takes values for minimum visible wavelength
     */
    protected Color[]              SpectraColorSucession         = {Color.red, java.awt.Color.BLUE, ChartColor.GREEN, ChartColor.DARK_CYAN};
    protected Panel_LoadCalImps    CalImpsLoader;
    protected Panel_ShowParameters ParameterShower;
    protected JPanel               CrosstalkImpPanel;            /**
     * Panel containing Parameters and controls to load/Calibrate with imp
     */
    protected JComboBox[][]        ImpList;
    protected JLabel[][]           ImpDesc;                      /**
     * Image Description, explaining what the user is supposed to pick from the dropbox next to this label
     */
    protected JCheckBox            CrtImpDoFit;                  /**
     * Checkbox for Gaussian Fit
     */
    protected JButton              DoCalibrateWImps;             /**
     * Button for calibration
     */
    protected JButton              AutoloadCalibrationImps;      // Button that loads file-structured images
    protected JPanel               pnlShowCrtPars;               /**
     * Panel showing the parameters
     */
    protected JComboBox            cboCrtParsStructure;          /**
     * Used to toggle between parameters of each calibration structure
     */
    protected JTable               tblShowCrtPars;               /**
     * Table to show Parameters
     */
    protected JScrollPane          scpShowCrtPars;               /**
     * JscrollPane to show Parameters
     */
    protected JTable               tblShowCrtParsRowHeader;      /**
     * The separate RowHeader list of the above table
     */
    protected JPanel               pnlShowInvCrtPars;            /**
     * Panel showing the parameters
     */

    protected JTable               tblShowInvCrtPars;            /**
     * "" "" pseudoinverse
     */
    protected JScrollPane          scpShowInvCrtPars;            /**
     * "" "" pseudoinverse
     */
    protected JTable               tblShowInvCrtParsRowHeader;   /**
     * "" "" pseudoinverse
     */
    protected JPanel               DoUnmixingPanel;              // Panel containing a button that does unmixing
    protected JButton              butDoUnmixing;

    protected boolean[][]          CrosstalkDet;
    protected boolean[][]          ExSpec;
    int[]                          wList;                        /**
     * Standard wList/titles used almost everywhere...
     */
    String[]                       titles;
    int                            SelIndexSelImp;
    protected SpectralUnmixer      MyUnmixer;
    protected String[]             Dyes;
    public boolean                 canceled;

    public SpectralUnmixing_Panel_Load() {
        super();

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        wList = WindowManager.getIDList();
        // With no open images the panel stays empty and every later field stays null.
        if (wList == null) {
            IJ.error("No images are open.");
            return;
        }
        titles = new String[wList.length];
        for (int i = 0; i < wList.length; i++) {
            ImagePlus imp = WindowManager.getImage(wList[i]);
            // An empty title for an unavailable window keeps titles aligned index by index with
            // wList.
            titles[i] = imp != null ? imp.getTitle() : "";
        }
        // initDyes reads wList at this index, so it must be set before the call.
        SelIndexSelImp = 0;
        // Dyes must be filled before the dye combo box and the default spectra below use it.
        initDyes();
        pnlSelImp = new JPanel();
        pnlSelImp.setLayout(new BoxLayout(pnlSelImp, BoxLayout.X_AXIS));
        cbxSelImp = new JComboBox(titles);
        cbxSelImp.setActionCommand("cbxSelImp");
        cbxSelImp.addActionListener(this);
        pnlSelImp.add(cbxSelImp);

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        rangePanel = new JPanel();
        rangePanel.setLayout(new BoxLayout(rangePanel, BoxLayout.X_AXIS));
        lblMinDisplaywl = new JLabel("Minimum Display wavelength [nm]");
        rangePanel.add(lblMinDisplaywl);
        txtMinDisplaywl = new JTextField("");
        txtMinDisplaywl.setActionCommand("MinDisplaywl");
        txtMinDisplaywl.addActionListener(this);
        rangePanel.add(txtMinDisplaywl);
        rangePanel.setMaximumSize(new Dimension(2000, txtMinDisplaywl.getHeight()));

        ButLoadAbs = new JButton("load absorption spectrum");
        ButLoadAbs.setMnemonic(KeyEvent.VK_L);
        ButLoadAbs.setActionCommand("load_abs");
        ButLoadAbs.addActionListener(this);
        ButLoadAbs.setToolTipText("Load Spectral data");
        buttonPanel.add(ButLoadAbs);

        ButLoadEm = new JButton("load emission spectrum");
        ButLoadEm.setActionCommand("load_em");
        ButLoadEm.addActionListener(this);
        buttonPanel.add(ButLoadEm);

        DyeList = new JComboBox(Dyes);
        DyeList.setActionCommand("DyeComboBox");
        DyeList.addActionListener(this);
        buttonPanel.add(DyeList);

        lblDetCutIn = new JLabel("Detector CutIn wl[nm]");
        buttonPanel.add(lblDetCutIn);
        txtDetCutIn = new JTextField("");
        txtDetCutIn.setActionCommand("DetCutIn");
        txtDetCutIn.addActionListener(this);
        buttonPanel.add(txtDetCutIn);
        lblDetCutOut = new JLabel("Detector CutOut wl[nm]");
        buttonPanel.add(lblDetCutOut);
        txtDetCutOut = new JTextField("");
        txtDetCutOut.setActionCommand("DetCutOut");
        txtDetCutOut.addActionListener(this);
        buttonPanel.add(txtDetCutOut);

        buttonPanel.setMaximumSize(new Dimension(2000, ButLoadEm.getHeight()));

        //Init the dataset
        myDataset = new DefaultXYDataset();
        String CompactDyeName = "";

        for (int i = 0; i < Dyes.length; i++) {
            // Whitespace is removed to form both the series key and the file name. For example,
            // "Dye A 1" loads "<default path>DyeA1_abs.dat" as series "DyeA1_abs". A missing file
            // gives an empty series.
            CompactDyeName = Dyes[i].replaceAll("\\s", "");
            myDataset.addSeries(CompactDyeName + "_abs", LoadDatasetFromDefault(CompactDyeName, "_abs").toArray());
            myDataset.addSeries(CompactDyeName + "_em", LoadDatasetFromDefault(CompactDyeName, "_em").toArray());
        }

        // Now add myDataset to a line renderer
        myRenderer = new SamplingXYLineRenderer();

        // Now continue to constuct the rest of the plot panel...
        xax = new NumberAxis("wavelength [nm]");
        yax = new NumberAxis("absorption, emission [arb. u.]");
        plot = new XYPlot(myDataset, xax, yax, myRenderer);
        chart = new JFreeChart(plot);
        chartPanel = new ChartPanel(chart);

        DoUnmixingPanel = new JPanel();
        DoUnmixingPanel.setLayout(new BoxLayout(DoUnmixingPanel, BoxLayout.X_AXIS));

        butDoUnmixing = new JButton("Do Unmixing using the currently set CrosstalkParameters");
        butDoUnmixing.setActionCommand("butDoUnmixing");
        butDoUnmixing.addActionListener(this);
        DoUnmixingPanel.add(butDoUnmixing);

        add(pnlSelImp);
        add(CalImpsLoader);
        add(ParameterShower);
        add(buttonPanel);
        add(chartPanel);
        add(rangePanel);
        add(DoUnmixingPanel);

    }

    private void LoadDefaultSpectra(String DyeName) {
    }

    public void SetExAndDetWavelengths(String DyeName, int ExWl, int DetWl) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        //Handle open button action
        if ("load_em".equals(e.getActionCommand())) {
            JFileChooser fc = new JFileChooser();
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                IJ.showMessage("Opening: " + file.getName() + " for emission.");
                // Handle the data loading from the file
                String DyeName = DyeList.getSelectedItem().toString().replaceAll("\\s", "");
                XYSeries LoadedSeries = LoadDatasetFromFile(file.getPath(), DyeName + "_em");
                // a file that gives no data replaces neither the spectrum nor its saved file
                if (LoadedSeries.getItemCount() == 0) { IJ.showMessage("No spectrum read from " + file.getName()); return; }
                // add the returned series to myDataset.
                myDataset.addSeries(DyeName + "_em", LoadedSeries.toArray());
                String FileName = DyeName + "_em.dat";
                // The file is saved under the name LoadDatasetFromDefault looks for, so the
                // spectrum is loaded automatically the next time the panel is built.
                WriteDatasetToDefaultFile(LoadedSeries, FileName);
            } else {
                IJ.showMessage("Open command cancelled by user.");
            }

        } else if ("load_abs".equals(e.getActionCommand())) {
            JFileChooser fc = new JFileChooser();
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                IJ.showMessage("Opening: " + file.getName() + " for absorption.");
                // Handle the data loading from the file
                myDataset.addSeries("x_abs", LoadDatasetFromFile(file.getPath(), "x_abs").toArray());

            } else {
                IJ.showMessage("Open command cancelled by user.");
            }

        } else if ("DyeComboBox".equals(e.getActionCommand())) {
            IJ.showMessage("You selected " + DyeList.getSelectedItem().toString());
        } else if ("MinDisplaywl".equals(e.getActionCommand())) {
            try {
                Range AxisRange = xax.getRange();
                // Only the lower bound changes. Any parse or range failure just clears the field.
                xax.setRange(Double.parseDouble(txtMinDisplaywl.getText()), AxisRange.getUpperBound());
            } catch (Exception ex) {
                txtMinDisplaywl.setText("");
            }
        } else if ("DetCutIn".equals(e.getActionCommand())) {
            double NewCutIn = Double.parseDouble(txtDetCutIn.getText());
            // In a DefaultXYDataset row 0 holds the x values and row 1 the y values, so this
            // series has the points (NewCutIn, 0) and (NewCutIn, 1), a mark at that wavelength.
            double[][] NewCutInData = {{NewCutIn, NewCutIn}, {0, 1}};
            myDataset.addSeries(DyeList.getSelectedItem().toString() + "_CutIn", NewCutInData);
        } else if ("DetCutOut".equals(e.getActionCommand())) {
            double NewCutOut = Double.parseDouble(txtDetCutOut.getText());
            double[][] NewCutOutData = {{NewCutOut, NewCutOut}, {0, 1}};
            myDataset.addSeries(DyeList.getSelectedItem().toString() + "_CutOut", NewCutOutData);
        } else if ("DoCalibrateWImps".equals(e.getActionCommand())) {
            //initialize the ParameterSet
            boolean DoFit = CrtImpDoFit.isSelected();
            double[] StructureExParam = new double[Dyes.length];
            int ImpListInd;
            for (int i = 0; i < Dyes.length; i++) {
                for (int j = 0; j < Dyes.length; j++) {
                    ImpListInd = ImpList[i][j].getSelectedIndex();
                    // An index equal to titles.length is the "*none*" entry appended in initDyes.
                    if (ImpListInd < titles.length) {
                        //Case 1: the Calibration Structure exists and will be treated as such
                        ImagePlus CurrImp = WindowManager.getImage(wList[ImpListInd]);
                        StructureExParam = getCrosstalksFromAllChannels(CurrImp, Dyes[j], DoFit);
                        MyUnmixer.setStructureExcitationParameters(i, j, StructureExParam);
                    } else {
                        //Case 2: the Calibration Structure does not exist and will be treated as a non-excited channel
                        double[] ZeroParam = new double[Dyes.length];
                        for (int k = 0; k < Dyes.length; k++) {
                            if ((i == k) && (j == k)) {
                                ZeroParam[k] = 1;
                            } else {
                                ZeroParam[k] = 0;
                            }
                        }
                        MyUnmixer.setStructureExcitationParameters(i, j, ZeroParam);
                    }
                }
            }
            //Now that it is done. Update the Param View
            // The view is refilled for whichever structure the parameter combo box currently
            // shows.
            int structIndex = cboCrtParsStructure.getSelectedIndex();

            for (int i = 0; i < Dyes.length; i++) {
                for (int j = 0; j < Dyes.length; j++) {
                    tblShowCrtPars.setValueAt(MyUnmixer.getParameter(structIndex, i, j), i, j);
                }
            }
        } else if ("cboCrtParsStructure".equals(e.getActionCommand())) {
            int structIndex = cboCrtParsStructure.getSelectedIndex();
            for (int i = 0; i < Dyes.length; i++) {
                for (int j = 0; j < Dyes.length; j++) {
                    tblShowCrtPars.setValueAt(MyUnmixer.getParameter(structIndex, i, j), i, j);
                }
            }
        } else if ("butDoUnmixing".equals(e.getActionCommand())) {
            // When the DoUnmixing button has been clicked, try to unmix the Image that is currently selected
            Unmix();
            IJ.showMessage("Now I should have done some unmixing");
        } else if ("cbxSelImp".equals(e.getActionCommand())) {
            SelIndexSelImp = cbxSelImp.getSelectedIndex();
            // If the newly selected image has the same dyes, initDyes returns early and nothing is
            // reset.
            initDyes(); // re-initialize the dyes and the Parameterizer with a new set of parameters.
        } else if ("help".equals(e.getActionCommand())) {
            IJ.showMessage("Unmixes mixed channels based on images containing only one dye and one excitation at a time.\n"
                                   + " The output is given in promille of the calibration structure."
                                   + "That is, if the calibration image was recorded with 4\u00b5W and yields 60 counts, and the image to be unmixed was recorded with 1\u00b5W and has 30 counts, the result will have a pixel value of 2000.");
        }

    } // end of the ActionListener responding method.

    private void initDyes() {
        String[] oldDyes = Dyes;
        int selImpID = wList[SelIndexSelImp];
        ImagePlus selImp = WindowManager.getImage(selImpID);
        Dyes = getMetadata(selImp).getDyes();
        // An image without dye metadata keeps the dyes before it, or, at the start, none.
        if (Dyes == null && oldDyes == null) {
            Dyes = new String[0];
        }
        // On the first call there is no earlier list, so everything below is always built.
        if (oldDyes != null) {
            if (Dyes == null) {
                IJ.showMessage("Dyes is null. returning");
                Dyes = oldDyes;
                return;
            }
            if (Dyes.length == oldDyes.length) {
                boolean sameDyes = true;
                for (int i = 0; i < Dyes.length; i++) {
                    if (!java.util.Objects.equals(Dyes[i], oldDyes[i])) {
                        sameDyes = false;
                    }
                }
                if (sameDyes == true) {
                    return;
                }
            }
            // if we got this far, then IT IS NOT the same set of dyes!!!
        }
        IJ.showMessage("Different Dye set! Resetting Parameters");
        // A new unmixer discards all previously calibrated crosstalk parameters.
        MyUnmixer = new SpectralUnmixer(Dyes.length);
        if (oldDyes != null) {
            // the new panels take the places of the old ones, below the image selection
            remove(CalImpsLoader);
            remove(ParameterShower);
        }
        //add input fields and components to put the crosstalk images here.
        CalImpsLoader = new Panel_LoadCalImps(titles, wList, Dyes, MyUnmixer);
        ParameterShower = new Panel_ShowParameters(MyUnmixer, Dyes);
        if (oldDyes != null) {
            add(CalImpsLoader, 1);
            add(ParameterShower, 2);
        }
        CrosstalkImpPanel = new JPanel();
        CrosstalkImpPanel.setLayout(new BoxLayout(CrosstalkImpPanel, BoxLayout.Y_AXIS));
        CrosstalkImpPanel.add(Box.createRigidArea(new Dimension(0, 25)));

        ImpDesc = new JLabel[Dyes.length][Dyes.length];
        ImpList = new JComboBox[Dyes.length][Dyes.length];
        String[] TitlesInclNone = new String[titles.length + 1];
        for (int i = 0; i < titles.length; i++) {
            TitlesInclNone[i] = titles[i];
        }
        // The extra last entry, at index titles.length, is what calibration treats as "no
        // calibration structure".
        TitlesInclNone[titles.length] = "*none*";
        JPanel[] LabelConnectors = new JPanel[Dyes.length];
        for (int i = 0; i < Dyes.length; i++) {
            for (int j = 0; j < Dyes.length; j++) {
                LabelConnectors[i] = new JPanel();
                LabelConnectors[i].setLayout(new BoxLayout(LabelConnectors[i], BoxLayout.X_AXIS));
                ImpDesc[i][j] = new JLabel("Crosstalk with Exc for " + Dyes[i]);
                // Each label and combo box gets half of the screen width divided by the dye count.
                // For example, a 1920 px screen with 3 dyes gives 320 px.
                ImpDesc[i][j].setMaximumSize(new Dimension((int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / Dyes.length / 2),
                                                           ImpDesc[i][j].getHeight()));
                LabelConnectors[i].add(ImpDesc[i][j]);
                ImpList[i][j] = new JComboBox(TitlesInclNone);
                ImpList[i][j].setMaximumSize(new Dimension((int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() / Dyes.length / 2,
                                                           ImpList[i][j].getHeight()));
                LabelConnectors[i].add(ImpList[i][j]);
                CrosstalkImpPanel.add(LabelConnectors[i]);
            }
        }
        CrtImpDoFit = new JCheckBox("Use a Gaussian Fit");
        CrosstalkImpPanel.add(CrtImpDoFit);
        DoCalibrateWImps = new JButton("Calibrate Using Imps");
        DoCalibrateWImps.setActionCommand("DoCalibrateWImps");
        DoCalibrateWImps.addActionListener(this);
        CrosstalkImpPanel.add(DoCalibrateWImps);
        AutoloadCalibrationImps = new JButton("Load Calibration Images and calibrate");
        AutoloadCalibrationImps.setActionCommand("AutoloadCalibrationImps");
        AutoloadCalibrationImps.addActionListener(this);
        CrosstalkImpPanel.add(AutoloadCalibrationImps);

        pnlShowCrtPars = new JPanel();
        JLabel CTPTitle = new JLabel("Crosstalk Parameters");
        pnlShowCrtPars.add(CTPTitle);
        cboCrtParsStructure = new JComboBox(Dyes);
        cboCrtParsStructure.setActionCommand("cboCrtParsStructure");
        cboCrtParsStructure.addActionListener(this);
        pnlShowCrtPars.add(cboCrtParsStructure);

        Object[][] TableData = new Object[Dyes.length][Dyes.length];
        // Both tables start as the identity matrix, meaning no crosstalk between channels.
        for (int i = 0; i < Dyes.length; i++) {
            for (int j = 0; j < Dyes.length; j++) {
                if (i != j) {
                    TableData[i][j] = 0.0;
                } else {
                    TableData[i][j] = 1.0;
                }
            } // end of for(j)
        }  //end of for(i)
        String[] ColumnTitles = new String[Dyes.length];
        for (int i = 0; i < Dyes.length; i++) {
            ColumnTitles[i] = "Det Channel " + Dyes[i];
        }
        tblShowCrtPars = new JTable(TableData, ColumnTitles);
        scpShowCrtPars = new JScrollPane(tblShowCrtPars);
        tblShowCrtPars.setFillsViewportHeight(true);
        pnlShowCrtPars.add(scpShowCrtPars);

        pnlShowInvCrtPars = new JPanel();
        JLabel InvTitleLabel = new JLabel("Inverted Crosstalk Parameters");
        pnlShowInvCrtPars.add(InvTitleLabel);

        Object[][] InvTableData = new Object[Dyes.length][Dyes.length];
        for (int i = 0; i < Dyes.length; i++) {
            for (int j = 0; j < Dyes.length; j++) {
                if (i != j) {
                    InvTableData[i][j] = 0.0;
                } else {
                    InvTableData[i][j] = 1.0;
                }
            } // end of for(j)
        }  //end of for(i)
        String[] InvColumnTitles = new String[Dyes.length];
        for (int i = 0; i < Dyes.length; i++) {
            InvColumnTitles[i] = "Det Channel " + Dyes[i];
        }
        tblShowInvCrtPars = new JTable(InvTableData, InvColumnTitles);
        scpShowInvCrtPars = new JScrollPane(tblShowInvCrtPars);
        tblShowInvCrtPars.setFillsViewportHeight(true);
        pnlShowInvCrtPars.add(scpShowInvCrtPars);

        validate();
        repaint();
    }

    private XYSeries LoadDatasetFromFile(String dataFileName, String SeriesName) {
        XYSeries LoadedSeries = new XYSeries(SeriesName);

        //read the data in from all lines of the given file
        try {
            //line reader for data file
            BufferedReader bReader = new BufferedReader(new FileReader(dataFileName));
            //Data row read from data file
            String s;
            //iterate over lines in file
            while ((s = bReader.readLine()) != null) {
                //split tab-separated row
                String[] datavalue = s.split("\t");
                //if the line starts with a double, take the split parts and add it to dataseries numberformat is interpreting . as radix.
                //yes - we do not care about string headers...
                try {
                    // Header lines, non-numeric lines and lines with fewer than two tab-separated
                    // columns throw here and are skipped. Only the first two columns are used,
                    // with '.' as the decimal separator.
                    Double xval = Double.parseDouble(datavalue[0]);
                    Double yval = Double.parseDouble(datavalue[1]);
                    LoadedSeries.add(xval, yval);
                } catch (Exception e) {
                }

            }//while
            bReader.close();
        } catch (IOException e) {
        }
        return LoadedSeries;
    }

    private XYSeries LoadDatasetFromDefault(String DyeName, String mode) {
        String path = GetDefaultPath();
        return LoadDatasetFromFile(path + DyeName + mode + ".dat", DyeName + mode);
    }

    private String GetDefaultPath() {
        // The base is the directory of the jar or class folder containing this class. For example,
        // "/app/plugins/x.jar" gives "/app/plugins/HGOMEplugins/SpectralUnmixing/".
        // The location is a URL, so a space in the path comes as %20; the URI decodes it.
        File fn = new File(java.net.URI.create(getClass().getProtectionDomain().getCodeSource().getLocation().toString()));
        String path = fn.getPath();
        path = path.substring(0, path.lastIndexOf(File.separatorChar));
        // The trailing separator lets callers append a file name directly.
        path += File.separatorChar + "HGOMEplugins" + File.separatorChar + "SpectralUnmixing" + File.separatorChar;
        File HGpluginsDir = new File(path);
        // The folder is created on first use so that later writes find it.
        if (!HGpluginsDir.exists()) {
            HGpluginsDir.mkdirs();
        }
        return path;
    }

    private void WriteDatasetToDefaultFile(XYSeries Data, String FileName) {
        String path = GetDefaultPath();
        path += FileName;
        WriteDatasetToFile(Data, path);
    }

    private void WriteDatasetToFile(XYSeries Data, String path) {
        try {
            // This overwrites any existing file. Each line is "x<TAB>y", the format
            // LoadDatasetFromFile reads back.
            BufferedWriter bWriter = new BufferedWriter(new FileWriter(path));
            for (int i = 0; i < Data.getItemCount(); i++) {
                XYDataItem DataEntry = Data.getDataItem(i);
                bWriter.write(DataEntry.getX() + "\t" + DataEntry.getY() + "\n");
            }
            bWriter.close();
        } catch (Exception fe) {
            IJ.showMessage(fe.getMessage());
        }

    }

    private double calcCrossExCrossEm(String DesignDye, String CrossDye) {
        // Not implemented yet; always returns 0.
        return 0.0;
    }

    private double calcRightExCrossEm(String DesignDye, String CrossDye) {
        // Not implemented yet; always returns 0.
        return 0.0;
    }

    private double calcCrossExRightEm(String DesignDye, String CrossDye) {
        // Not implemented yet; always returns 0.
        return 0.0;
    }

    /**
     * Returns one value per entry of Dyes: 1 for DesignDye and the crosstalk into every other
     * dye's channel. Imp must come from a file whose description holds OME-XML.
     */
    private double[] getCrosstalksFromAllChannels(ImagePlus Imp, String DesignDye, boolean DoFit) {
        //first let's just initialize the result.
        double[] result = new double[Dyes.length];
        String OmeXml = Imp.getOriginalFileInfo().description;
        IMetadata Meta;
        try {
            Meta = new OMEXMLServiceImpl().createOMEXMLMetadata(OmeXml);
        } catch (ServiceException e) {
            // If the metadata cannot be built, the result is all zeros.
            return result;
        }
        // Only the first image of the OME-XML is used.
        int noC = Meta.getChannelCount(0); // get the number of channels for image whose index is 0
        String[] ImpDyes = new String[noC]; // access the dye for each channel
        for (int i = 0; i < noC; i++) {
            ImpDyes[i] = Meta.getChannelFluor(0, i);
        }
        boolean foundDye = false;
        int[] ImpDyeIndex = new int[Dyes.length]; // contains the index that each of the internal "Dyes" has in ImpDyes
        String ExIntString = "";
        double ExIntensity = 0.0;
        ImagePlus DesignImage = new ImagePlus(); //Todo:initialization hack. check!
        for (int i = 0; i < Dyes.length; i++) {
            foundDye = false;
            for (int j = 0; j < noC; j++) {
                if (ImpDyes[j].equals(Dyes[i])) {
                    foundDye = true;
                    ImpDyeIndex[i] = j;
                    // XML annotation j is taken to belong to channel j, and its
                    // ExcitationIntensity must parse as a number.
                    String XMLAnnot = Meta.getXMLAnnotationValue(j);
                    ExIntString = new MiniXMLParser().GetValue(XMLAnnot, "ExcitationIntensity");
                    ExIntensity = Double.parseDouble(ExIntString);
                    if (ImpDyes[j].equals(DesignDye)) {
                        // In a calibration image only the design dye should be excited. Violations
                        // in either direction only warn and do not stop the calibration.
                        if (ExIntensity == 0) {
                            IJ.showMessage(
                                    "Warning: The Excitation Intensity in Channel " + DesignDye + " is zero although this is what the other channels are supposed to be calibrated to.");
                        }
                        // Slices are 1-based, channel indices 0-based. crop copies the processor,
                        // so later setSlice calls do not change DesignImage.
                        Imp.setSlice(j + 1);
                        DesignImage.setProcessor(Imp.getProcessor().crop());
                        DesignImage.setTitle("Signal for " + ImpDyes[j]);
                    } else if (ExIntensity != 0) {
                        IJ.showMessage("Warning: The Excitation Intensity in Channel " + ImpDyes[j] + " is nonzero although it is supposed to be calibrated to " + DesignDye);
                    }
                } //if dyes match
            }
            // The error does not stop the loop, and the remaining dyes are still processed.
            if (!foundDye) {
                IJ.showMessage("Dye " + Dyes[i] + " does not exist in given Imp");
                IJ.error("Dye " + Dyes[i] + " does not exist in given Imp");
                ImpDyeIndex[i] = -1;
            }
        }
        for (int i = 0; i < Dyes.length; i++) {
            // a missing dye has no channel to measure, and its crosstalk stays 0
            if (ImpDyeIndex[i] == -1) continue;
            ImagePlus CrossImage = new ImagePlus();
            Imp.setSlice(ImpDyeIndex[i] + 1);
            CrossImage.setProcessor(Imp.getProcessor().crop());
            if (!Dyes[i].equals(DesignDye)) {
                CrossImage.setTitle("Crosstalk from " + DesignDye + " to " + Dyes[i] + ", Index is " + ImpDyeIndex[i]);
                result[i] = getCrosstalk(DesignImage, CrossImage, DoFit);
            } else {
                // The design dye's own channel is the reference and counts as 1.
                result[i] = 1;
            }
        }
        return result;
    }

    private double getCrosstalk(ImagePlus impDesign, ImagePlus impCross, boolean DoFit) {
        double result = 0.0;
        if (DoFit) {
            //FIT ==true => calculate result from the amplitude of the fitted Gauss curves.
            Calibration cal = impDesign.getCalibration();
            double estSigma = 0;

            // initial sigma estimate depends on the calibration unit
            if ("\u00b5m".equals(cal.getUnit()) || "micron".equals(cal.getUnit())) {
                estSigma = cal.getRawX(0.05);
            } else if ("nm".equals(cal.getUnit())) {
                estSigma = cal.getRawX(50);
            } else {
                estSigma = cal.getRawX(3);
            }
            //PreProcessing Design
            GaussianFit GFitter = new GaussianFit(1, 2);
            double[] FitParams = GFitter.doGaussianFit(impDesign.getChannelProcessor(), 100, estSigma);
            // The first fit parameter is taken as the amplitude.
            double DesignAmpl = FitParams[0];
            FitParams = GFitter.doGaussianFit(impCross.getChannelProcessor(), 100, estSigma);
            double CrossAmpl = FitParams[0];
            // The crosstalk amplitude relative to the design amplitude, as the means below.
            result = CrossAmpl / DesignAmpl;
        } else {
            double[] impDesignColMeans = new double[impDesign.getProcessor().getHeight()];
            double[] impDesignRowPixels = new double[impDesign.getProcessor().getWidth()];
            for (int i = 0; i < impDesignColMeans.length; i++) {
                for (int j = 0; j < impDesignRowPixels.length; j++) {
                    impDesignRowPixels[j] = impDesign.getProcessor().getPixelValue(j, i);
                }
                impDesignColMeans[i] = new Mean().evaluate(impDesignRowPixels);
            }
            // Every row has the same width, so the mean of row means equals the mean of all
            // pixels.
            double DesignMean = new Mean().evaluate(impDesignColMeans);
            double[] impCrossColMeans = new double[impCross.getProcessor().getHeight()];
            double[] impCrossRowPixels = new double[impCross.getProcessor().getWidth()];
            for (int i = 0; i < impCrossColMeans.length; i++) {
                for (int j = 0; j < impCrossRowPixels.length; j++) {
                    impCrossRowPixels[j] = impCross.getProcessor().getPixelValue(j, i);
                }
                impCrossColMeans[i] = new Mean().evaluate(impCrossRowPixels);
            }
            double CrossMean = new Mean().evaluate(impCrossColMeans);
            // For example, a design mean of 25 and a crosstalk mean of 5 give 0.2. A design mean
            // of zero gives an infinite or NaN ratio.
            result = CrossMean / DesignMean;
        }
        return result;
    }

    private void Unmix() {
        ImagePlus ResImp;
        ImagePlus SelImp = WindowManager.getImage(wList[cbxSelImp.getSelectedIndex()]);
        // The excitation intensities come from the selected image's metadata and are passed with
        // it so the unmixer can scale by them.
        double[] ExInts = new ConvenientMetadata(SelImp).getExInts();
        ResImp = MyUnmixer.Unmix(SelImp, ExInts);
        ResImp.show();
    }

    /**
     * Unmixes the channels of the given image: for each pixel, the channel vector is multiplied with InvCrtPars
     * and the product is subtracted from the measured values.
     *
     * @param imp
     * @param InvCrtPars
     */
    public ImagePlus DoUnmix(ImagePlus imp, RealMatrix InvCrtPars) {

        ImageStack stack = imp.getImageStack();
        ImagePlus newImp = imp.duplicate();
        ImageStack newStack = newImp.getImageStack();

        // the dimension order is assumed to be XYCZT
        String stackOrder = "XYCZT";

        int sizeZ = imp.getNSlices();
        int sizeC = imp.getNChannels();
        int sizeT = imp.getNFrames();

        //prepare buffer for multiplication operands
        double[] measChannelPx = new double[sizeC];
        double[] CrosstalkChannelPx = new double[sizeC];
        int[] sliceNdxes = new int[sizeC];

        //for each timeslice, for each zslice, extract each pixel into a C stack
        for (int zNdx = 0; zNdx < sizeZ; zNdx++) {
            for (int tNdx = 0; tNdx < sizeT; tNdx++) {
                for (int xNdx = 0; xNdx < stack.getWidth(); xNdx++) {
                    for (int yNdx = 0; yNdx < stack.getHeight(); yNdx++) {
                        // Transfer pixels of current imp into buffer
                        for (int cNdx = 0; cNdx < sizeC; cNdx++) {
                            // The plane index comes from the fixed XYCZT order, so a stack stored
                            // in any other order reads and writes the wrong planes. The index is
                            // zero-based, and the stack's voxel access takes it as z.
                            sliceNdxes[cNdx] = FormatTools.getIndex(stackOrder, sizeZ, sizeC, sizeT, sizeZ * sizeC * sizeT, zNdx, cNdx, tNdx);
                            measChannelPx[cNdx] = newStack.getVoxel(xNdx, yNdx, sliceNdxes[cNdx]);
                        } //end for each channel
                        //Matrix*Vector product
                        CrosstalkChannelPx = InvCrtPars.operate(measChannelPx);
                        //Put the results back in
                        for (int cNdx = 0; cNdx < sizeC; cNdx++) {
                            // Every channel of this pixel was buffered before any write, so a
                            // write never changes a value still to be read. The stored value is
                            // measured minus InvCrtPars times measured. For example, with two
                            // channels, InvCrtPars rows {0, 0.2} and {0, 0}, and measured (100,
                            // 50), the product is (10, 0) and the pixel becomes (90, 50).
                            newStack.setVoxel(xNdx, yNdx, sliceNdxes[cNdx], measChannelPx[cNdx] - CrosstalkChannelPx[cNdx]);
                        } //end for each channel
                    } // for y
                } // for x
            } //for t
        } //for z

        //Do a demonstration multiplication on the measChannels
        for (int i = 0; i < measChannelPx.length; i++) {
            measChannelPx[i] = 1.0;
        }
        // An all-ones vector makes each output the row sum of InvCrtPars. The message below
        // indexes Dyes by channel, so Dyes needs at least sizeC entries.
        CrosstalkChannelPx = InvCrtPars.operate(measChannelPx);
        String output = "Pixels of Channels get multiplied thusly: ";
        for (int i = 0; i < CrosstalkChannelPx.length; i++) {
            output += Dyes[i] + ": " + CrosstalkChannelPx[i];
        }
        IJ.showMessage(output);

        //Name the Imp
        newImp.setTitle(imp.getTitle() + " - unmixed ");
        newImp.setDimensions(sizeC, sizeZ, sizeT);
        // maximum value of the pixel type
        double maxValue = Math.pow(2.0, (imp.getBytesPerPixel() * 8)) - 1;
        //set minimum and maximum display range of the new image
        double max = imp.getDisplayRangeMax();
        double min = imp.getDisplayRangeMin();
        // A display range narrower than the full type range is reset on the copy; otherwise the
        // original range is copied over. The composite built below resets its ranges again.
        if ((min > 0) || (max < maxValue)) {
            newImp.resetDisplayRange();
        } else {
            newImp.setDisplayRange(min, max);
        }
        CompositeImage myNewImp = new CompositeImage(newImp, CompositeImage.COMPOSITE);
        myNewImp.resetDisplayRanges();
        return myNewImp;
    }

    private ConvenientMetadata getMetadata(ImagePlus imp) {
        /**
         * Pulls the metadata from the supplied image and returns them in a filterable format.
         */
        return new ConvenientMetadata(imp);
    }
}
