package de.tum.ph.bio.sted.fiji.hgomeplugins.SpectralUnmixing;

import de.tum.ph.bio.sted.fiji.hgomeplugins.GaussianFit.GaussianFit;
import de.tum.ph.bio.sted.fiji.hgomeplugins.util.ConvenientMetadata;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.Calibration;

import javax.swing.JOptionPane;

import org.apache.commons.math.stat.descriptive.moment.Mean;

/**
 * An object calculating the location of a structure in a 2D
 * image and the mean intensity of each channel in the image.
 * To find the structure, it uses a gaussian fit.
 * The only thing the constructor needs is the Imp to
 * measure and a list of Dyes to deal with. Otherwise, all
 * information is retrieved from the metadata. If the metadata
 * seem insufficient, the user will be asked.
 *
 * If one channel of the image shows no excitation at all, one
 * of the other channels is obviously the one that is used for
 * excitation in this image. There might be more than one of the
 * other channels lit, though. Then the excessive ones are no
 * problem. If they were not stated by the user in calDye, the
 * unmixing process does not care.
 * If the In thing was swept over several channels in one
 * image, the overlaps should be visible, so the problem
 * should not be in deciding which dye to take for this
 * channel.
 *
 */
public class ImpMeanCalculator {

    /**
     * The data from the Imp that still is to be used.
     */
    ImagePlus theImp;
    /**
     * Per-channel metadata of theImp, all in image channel order. Later loops read ExInts over
     * Dyes.length and ChannelNames over OtherDyes.length, so those arrays must be at least that
     * long.
     */
    String[]  Dyes;
    String[]  ChannelNames;
    double[]  ExInts;

    /**
     *   The resulting double array.
     */
    double[] Means;

    /**
     * Indexcy concerning the structure image channels and the in.
     */
    int[] CorrImpDyeInds;
    /**
     * CorrImpDyeInds maps each image channel to its position in OtherDyes. CalImpDyeInds maps each
     * OtherDyes entry to its image channel. Example: OtherDyes {A,B} and Dyes {B,C,A} give
     * CalImpDyeInds {2,0} and CorrImpDyeInds {1,0,0}; C stays at the default 0 unless the dialog
     * assigns it.
     */
    int[] CalImpDyeInds;

    /** The Index in Corr-Sets of the image out channel */
    int StructureIndex;

    /** The Index in Corr-Sets of the active In channel */
    int ExcitationIndex;

    //~--- constructors -------------------------------------------------------

    /**
     * Does not calculate anything; it only shows a message. Use the
     * constructor that also takes the supposed indices instead.
     *
     * @param imp An opened ImagePlus, in standard CBI-Format.
     * @param OtherDyes A String[] with the Names of the supposed In in imp, those that are
     *      to be considered.
     * @param DoFit Whether one wants to find the structure via a gaussian fit.
     *
     * @throws ExcitationException never
     * @throws DyeNotFoundException never
     * @throws StructureNotFoundException never
     *
     */
    ImpMeanCalculator(ImagePlus imp, String[] OtherDyes, boolean DoFit) throws ExcitationException, DyeNotFoundException, StructureNotFoundException {
        // Sets no field, so the getters return 0, 0 and null after this constructor.
        IJ.showMessage("ImpMeanCalculator: why cant a constructor call another constructor???");
    }

    /**
     * Constructor calculating mean intensity values of every channel of an Imp.
     *
     * @param imp                        An opened ImagePlus, in standard CBI-Format.
     * @param OtherDyes                  A String[] with the Names of the supposed In in imp, those
     *                                   that are to be considered.
     * @param DoFit                      Whether one wants to find the structure via a gaussian fit.
     * @param SupposedIndS               Where the user expects the structure to be.
     * @param SupposedIndE               Where the user expects the in to be.
     * @throws ExcitationException       If there is ambiguity about contiguous calibration image if
     *                                   SupposedIndE is not a valid index, and metadata is ambiguous or non-existent
     * @throws NonCorrChannelExcitationException   if there is excitation on a channel from which
     *                                   no calibration is required
     * @throws DyeNotFoundException      If there is no Dye for a calibration image either as supposed by
     *                                   the user or needed for unmixing.
     * @throws StructureNotFoundException If there is supposedly no structure channel, like if there
     *                                   are too many channels or the user's conventions were ignored.
     *
     */
    ImpMeanCalculator(ImagePlus imp, String[] OtherDyes, boolean DoFit, int SupposedIndS, int SupposedIndE) throws ExcitationException, DyeNotFoundException, StructureNotFoundException {
        theImp = imp;

        ConvenientMetadata Meta = new ConvenientMetadata(imp);

        Dyes         = Meta.getDyes();
        ChannelNames = Meta.getChannelNames();
        ExInts       = Meta.getExInts();

        // first, do Dyes fit as some of them are always needed, no matter what excitation
        // so find out in, where each of them is in which image. Put them in the same order
        // as the other input args.
        CorrImpDyeInds = new int[Dyes.length]; // for every channel that exists in imp
        // indicates on which field of DyesNew this channel is.
        boolean[] CalImpDyeExistsInCorrImp = new boolean[Dyes.length]; // for every channel
        // so put in those wavelengths that both share
        CalImpDyeInds                = new int[OtherDyes.length]; // for every channel that exists in DyesNew
        boolean[] CorrImpDyeExistsInCalImp = new boolean[OtherDyes.length]; // for every channel that exists in DyesNew
        // if it is this option to be seen in imp

        for (int i = 0; i < OtherDyes.length; i++) {
            // If a name occurs more than once, the last match overwrites the earlier ones.
            for (int j = 0; j < Dyes.length; j++) {
                if (OtherDyes[i].equals(Dyes[j])) {
                    CorrImpDyeInds[j] = i;
                    CalImpDyeInds[i]  = j;

                    CalImpDyeExistsInCorrImp[j] = true;
                    CorrImpDyeExistsInCalImp[i] = true;
                }
            }
        }

        // fill an order for unused ones
        int   CalImpDyesNotMatchedCount = 0;
        // Sized for the case where no dye matches, so the count can never overrun it.
        int[] CalImpDyesNotMatchedInd   = new int[Dyes.length];    // overestimating, but this will never be used anyway

        int   CorrImpDyesNotMatchedCount = 0;
        int[] CorrImpDyesNotMatchedInd   = new int[OtherDyes.length];

        for (int i = 0; i < Dyes.length; i++) {
            if (!CalImpDyeExistsInCorrImp[i]) {
                CalImpDyesNotMatchedInd[CalImpDyesNotMatchedCount] = i;
                CalImpDyesNotMatchedCount++;
            }
        }

        for (int i = 0; i < OtherDyes.length; i++) {
            if (!CorrImpDyeExistsInCalImp[i]) {
                CorrImpDyesNotMatchedInd[CorrImpDyesNotMatchedCount] = i;
                CorrImpDyesNotMatchedCount++;
            }
        }

        // Asks only when some OtherDyes entry found no image channel. The options are the
        // unmatched image dyes, with "none. cancel" last at index CalImpDyesNotMatchedCount.
        if (CorrImpDyesNotMatchedCount > 0) {
            Object[] DyeOptions = new Object[1 + CalImpDyesNotMatchedCount];

            for (int i = 0; i < CalImpDyesNotMatchedCount; i++) {
                DyeOptions[i] = Dyes[CalImpDyesNotMatchedInd[i]];
            }

            DyeOptions[CalImpDyesNotMatchedCount] = "none. cancel";

            for (int i = 0; i < CorrImpDyesNotMatchedCount; i++) {
                String WarningString = "Did not find the calibration channel for " + OtherDyes[CorrImpDyesNotMatchedInd[i]] + ". Is it one of:";
                Object selectedValue = JOptionPane.showInputDialog(null, WarningString, "About the calibration channels", JOptionPane.INFORMATION_MESSAGE, null, DyeOptions, DyeOptions[0]);
                int    AnswerInd     = 0;

                // Finds the chosen entry by equals; a closed dialog gives null, which counts as
                // "none. cancel".
                while (AnswerInd < CalImpDyesNotMatchedCount && !DyeOptions[AnswerInd].equals(selectedValue)) {
                    AnswerInd++;
                }

                if (AnswerInd == CalImpDyesNotMatchedCount) {
                    throw new DyeNotFoundException("No matching dye in Calibration impage " + imp.getTitle() + " for " + OtherDyes[CorrImpDyesNotMatchedInd[i]]);
                }

                // map the chosen unmatched dye onto the unmatched OtherDyes entry, like the matching above
                CalImpDyeInds[CorrImpDyesNotMatchedInd[i]]          = CalImpDyesNotMatchedInd[AnswerInd];
                CorrImpDyeInds[CalImpDyesNotMatchedInd[AnswerInd]]  = CorrImpDyesNotMatchedInd[i];
            }
        }

        // second, find the actually active In channels, check if they are ambiguous, and ask which one is the right one
        int   ExIntCount = 0;
        int[] ExIntInd   = new int[Dyes.length];    // overestimating, but this will never be used anyway

        for (int i = 0; i < Dyes.length; i++) {
            // Any nonzero intensity counts as a lit beam; exact comparison, so small nonzero
            // values also count.
            if (ExInts[i] != 0) {
                ExIntInd[ExIntCount] = i;
                ExIntCount++;
            }
        }

        // With no lit beam the user may pick any image dye. AnswerInd is then an image channel,
        // mapped through CorrImpDyeInds into OtherDyes order.
        if (ExIntCount < 1) {
            String   WarningString = "Metadata says no beam was on. Which one was?";
            Object[] options       = new Object[1 + Dyes.length];

            for (int i = 0; i < Dyes.length; i++) {
                options[i] = Dyes[i];
            }

            options[Dyes.length] = "none. cancel";
            WarningString        = "Image " + imp.getTitle() + " supposedly does not have any excitation on";

            Object selectedValue = JOptionPane.showInputDialog(null, "Which Beam was on?", WarningString, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            int    AnswerInd     = 0;

            while (AnswerInd < Dyes.length && !options[AnswerInd].equals(selectedValue)) {
                AnswerInd++;
            }

            if (AnswerInd == Dyes.length) {
                throw new NoExcitationException("No excitation in calibration image ");
            }

            // ExcitationIndex is kept in OtherDyes order, the same order as SupposedIndE.
            ExcitationIndex = checkSupposedIndex(CorrImpDyeInds[AnswerInd], SupposedIndE, "Excitation", imp.getTitle());
        } else if (ExIntCount == 1) {
            ExcitationIndex = checkSupposedIndex(CorrImpDyeInds[ExIntInd[0]], SupposedIndE, "Excitation", imp.getTitle());
        } else {
            String   WarningString = "Metadata says several beams were on. Which one was?";
            Object[] options       = new Object[1 + ExIntCount];

            for (int i = 0; i < ExIntCount; i++) {
                options[i] = Dyes[ExIntInd[i]];
            }

            options[ExIntCount]  = "none. cancel";
            WarningString        = "Image " + imp.getTitle() + ": " + WarningString;

            Object selectedValue = JOptionPane.showInputDialog(null, WarningString, "About the excitation", JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            int    AnswerInd     = 0;

            while (AnswerInd < ExIntCount && !options[AnswerInd].equals(selectedValue)) {
                AnswerInd++;
            }

            if (AnswerInd == ExIntCount) {
                // Cancelling a choice between several lit beams ends construction with this
                // exception.
                throw new TooManyExcitationsException("Too many excitations in calibration image " + imp.getTitle());
            }

            ExcitationIndex = checkSupposedIndex(CorrImpDyeInds[ExIntInd[AnswerInd]], SupposedIndE, "Excitation",
                                                 imp.getTitle());
        }

        // third, check which of the channel names is the that, which contains the structure
        // always assume it is two unique ones with the structure one occurring only once. If one of them is 'none',
        // it is the explicit not-a-structure channel, so filter that out, too.
        // If both occurr more than once, though, it becomes impossible to decide automatically, and an
        // StructureNotFoundException is thrown.
        String NameOne      = "neveroccurringchannelname";
        // The sentinel marks an unused name slot. A real channel with exactly this name would be
        // treated as an empty slot.
        int    NameOneCount = 0;
        int    NameOneInd   = 0;

        String NameTwo      = "neveroccurringchannelname";
        int    NameTwoCount = 0;
        int    NameTwoInd   = 0;

        // Sorts the channel names into at most two distinct names with their counts and last
        // index. Example: {"Actin","none","none"} gives Actin once at 0 and none twice at 2. A
        // third distinct name throws.
        for (int i = 0; i < OtherDyes.length; i++) {
            if (ChannelNames[i].equals(NameOne) && !NameOne.equals("neveroccurringchannelname")) {
                NameOneCount++;
                NameOneInd = i;
            } else if (ChannelNames[i].equals(NameTwo) && !"neveroccurringchannelname".equals(NameTwo)) {
                NameTwoCount++;
                NameTwoInd = i;
            } else if ("neveroccurringchannelname".equals(NameOne)) {
                NameOne      = ChannelNames[i];
                NameOneCount = 1;
                NameOneInd   = i;
            } else if ("neveroccurringchannelname".equals(NameTwo)) {
                NameTwo      = ChannelNames[i];
                NameTwoCount = 1;
                NameTwoInd   = i;
            } else {
                throw new StructureNotFoundException("There are more than two channel names. "
                        + "should be something like the actual structure and 'none', 'cross' etc., though");
            }
        }

        // NameOne is tried first, so with two names that each occur once, the first one seen wins.
        // Example: {"none","none","Actin"} resolves to index 2 through NameTwo.
        if ((NameOneCount == 1) && !NameOne.equals("") && !NameOne.equals("none")) {
            StructureIndex = checkSupposedIndex(CorrImpDyeInds[NameOneInd], SupposedIndS, "Structure", imp.getTitle());
        } else if ((NameTwoCount == 1) && !NameTwo.equals("") && !NameTwo.equals("none")) {
            StructureIndex = checkSupposedIndex(CorrImpDyeInds[NameTwoInd], SupposedIndS, "Structure", imp.getTitle());
        } else {
            throw new StructureNotFoundException("There are two channel names both of which are used more than once. "
                    + "the one containing the structure to calibrate should be alone though");
        }

        // Must run last, because it reads the finished CalImpDyeInds and ExcitationIndex.
        calcValues(DoFit);
    }

    //~--- methods ------------------------------------------------------------

    /**
     * Returns the index, over which the ImpMeanCalculator has found out,
     * the structure channel of this measurement is the one
     * at which Dyes, ActivationRatios and such were given originally.
     *
     * @return The index on which Dyes, ActivationRatios and such were given OriginallyT
     */
    public int getStructureIndex() {
        // Index in OtherDyes order of the single channel chosen as the structure.
        return StructureIndex;
    }

    /**
     * Returns the index, over which the ImpMeanCalculator has found out,
     * the in that was lit when this measurement was taken is the one
     * at which Dyes, ActivationRatios and such were given originally.
     *
     * @return The index on which Dyes, ActivationRatios and such were given OriginallyT
     */
    public int getExcitationIndex() {
        // Index in OtherDyes order of the lit beam.
        return ExcitationIndex;
    }

    /**
     * Returns the mean intensity values of all the images channels,
     * in the order of OtherDyes.
     *
     * @return The mean values
     */
    public double[] getValues() {
        // One entry per image channel (Dyes.length), the channel of OtherDyes[i] at i. The array
        // itself is returned, so callers share it.
        return Means;
    }

    /**
     * Returns MetadataInd if it matches SupposedInd or if SupposedInd is not
     * a valid index. Otherwise the user is asked which of both to use.
     * This function is currently used for Structure and Excitation.
     *
     * @param MetadataInd
     * What the Metadata says.
     * @param SupposedInd
     * What the user assumes. Originally, it was to be given to the constructor
     * as the arrays DyeStrans, DyeIns etc. at this Index.
     * @param ParameterToCheck
     * A String describing the parameter that may be wrong in the ImpMeanCalculator.
     * @param impTitle
     * The title of the image, shown to the user.
     *
     * @return The Index to use.
     * @throws ExcitationException
     * if Metadata differs from user input and the user wants to throw.
     */
    private int checkSupposedIndex(int MetadataInd, int SupposedInd, String ParameterToCheck, String impTitle) throws ExcitationException {
        // An out-of-range SupposedInd, such as -1, means "no expectation", so the metadata index
        // is used without asking. MetadataInd must be below Dyes.length for the dialog text.
        if ((MetadataInd != SupposedInd) && (SupposedInd >= 0) && (SupposedInd < Dyes.length)) {
            Object[] options = new Object[3];

            options[0] = Dyes[SupposedInd];
            options[1] = Dyes[MetadataInd];
            options[2] = "wrong image. cancel";

            Object selectedValue = JOptionPane.showInputDialog(null, ParameterToCheck + " is supposed to be for " + Dyes[SupposedInd] + " but metadata says " + Dyes[MetadataInd] + "(or it does not tell at all)" + " in image " + impTitle,
                    "About the " + ParameterToCheck,
                    JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            int Answer = 0;

            while (Answer < 2 && !options[Answer].equals(selectedValue)) {
                Answer++;
            }

            // Option 0 keeps the user's index, option 1 the metadata's, and option 2 or a closed
            // dialog aborts.
            if (Answer == 0) {
                return SupposedInd;
            }

            if (Answer == 1) {
                return MetadataInd;
            }

            if (Answer == 2) {
                throw new ExcitationException(ParameterToCheck + " in metadata does not match that of user input for image ");
            }
        }

        return MetadataInd;    // in this case, metadata is according to expectations
    }    // checkSupposedIndex(int MetadataInd,int SupposedInd)

    //~--- calcers ----------------------------------------------------------------

    /* calculates the mean values.
     *
     */
    private void calcValues(boolean DoFit) {
        Means = new double[CorrImpDyeInds.length];

        // A single ImagePlus is reused; each setProcessor call replaces the previous channel's
        // pixels.
        ImagePlus    CurrentImp = new ImagePlus();

        for (int i = 0; i < CorrImpDyeInds.length; i++) {


            // Slices and channels are 1-based in ImageJ, hence j+1 and +1. The scan stops on the
            // first slice whose channel matches, leaving that slice current.
            for (int j = 0; j < theImp.getImageStackSize(); j++) {
                theImp.setSlice(j+1);

                if (theImp.getChannel() == CalImpDyeInds[i]+1) {

                    break;
                }
            }

            // crop() returns a new processor covering the ROI, or the whole image if there is
            // none. Later setSlice calls therefore leave CurrentImp unchanged.
            CurrentImp.setProcessor(theImp.getProcessor().crop());

            if (DoFit) {
                Means[i] = getGaussAmpl(CurrentImp);
            } else {
                Means[i] = getMean(CurrentImp);
            }
            // per unit of the lit beam's intensity in this image, so that unmixing in promille of
            // the calibration structure does not depend on the calibration image's intensity
            Means[i] /= ExInts[CalImpDyeInds[ExcitationIndex]];
        }
    }

    /**
     *
     * Returns the mean count of an image.
     * Currently uses commons math.
     *
     * @param imp input image
     * @return The mean intensity of the image as a double.
     */
    private double getMean(ImagePlus imp) {
        // Holds one mean per row. All rows are equally long, so the mean of the row means equals
        // the mean over all pixels. Example: {1,3; 5,7} gives row means 2 and 6, and 4 overall. A
        // zero-height image gives NaN.
        double[] impColMeans   = new double[imp.getProcessor().getHeight()];
        double[] impRowPixels  = new double[imp.getProcessor().getWidth()];

        for (int i = 0; i < impColMeans.length; i++) {
            for (int j = 0; j < impRowPixels.length; j++) {
                // getPixelValue takes (x, y), so j is the column and i is the row.
                impRowPixels[j] = imp.getProcessor().getPixelValue(j, i);
            }

            impColMeans[i] = (new Mean()).evaluate(impRowPixels);
        }

        return (new Mean()).evaluate(impColMeans);
    }

    /**
     * Returns element 0 of the Gaussian fit result for the current channel processor.
     */
    private double getGaussAmpl(ImagePlus imp) {

        Calibration cal = imp.getCalibration();
        double  estSigma = 0;

        // The start sigma is the same physical width, 0.05 µm = 50 nm, converted to pixels. With
        // pixel width 0.02 µm and x origin 0, getRawX gives 2.5 pixels. Any other unit is treated
        // as pixels, giving 3.
        if ("\u00b5m".equals(cal.getUnit()) || "micron".equals(cal.getUnit())) {
            estSigma = cal.getRawX(0.05);
        } else if ("nm".equals(cal.getUnit())) {
            estSigma = cal.getRawX(50);
        } else {    // pixel
            estSigma = cal.getRawX(3);
        }

        GaussianFit GFitter      = new GaussianFit(1,2);

        // Only element 0 is used.
        double[]    FitParams    = GFitter.doGaussianFit(imp.getChannelProcessor(),100,estSigma);

        return FitParams[0];
    }    // getGaussAmpl(ImagePlus imp)
}    // class ImpMeanCalculator
