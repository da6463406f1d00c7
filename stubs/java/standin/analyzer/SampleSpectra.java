// Stand-in for the XRF analyzer device: the physics part. It makes the spectra that the analyzer's
// detector would count for the sample described in the stand-in's folder, and derives chemistry
// and an energy calibration from them the plain way.
package standin.analyzer;

import com.jalradex.AcquisitionParams;
import com.jalradex.AtomicElement;
import com.jalradex.XRFLine;
import com.jalradex.http.xrf.XRFAcquireResponse;
import com.jalradex.utils.LinesUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * A sample is a map of element to mass percent. Spectra have NUM_BINS channels; the detector's
 * true gain (DETECTOR_SLOPE_EV, DETECTOR_OFFSET_EV) differs a little from the nominal one the
 * analyzer reports until an energy calibration measures it.
 */
final class SampleSpectra {

    static final int NUM_BINS = 4096;
    static final double NOMINAL_SLOPE_EV = 10.0;
    static final double NOMINAL_OFFSET_EV = 0.0;
    static final double DETECTOR_SLOPE_EV = 10.005;
    static final double DETECTOR_OFFSET_EV = -6.0;

    /** Detector resolution: FWHM(E)^2 = noise^2 + 2.456 eV * E. */
    private static final double NOISE_EV = 71.0;
    /** Counts per second per µA and percent of a fully excited line with fluorescence yield 1. */
    private static final double LINE_SENSITIVITY = 100.0;
    /** Scattered tube continuum, counts per second per µA and keV, for a sample of light matrix. */
    private static final double SCATTER_SENSITIVITY = 4.0;
    /** Pulse processor dead time per counted event, in seconds. */
    private static final double DEAD_TIME_S = 1.0e-6;

    private SampleSpectra() {
    }

    /**
     * Reads "symbol percent" lines (for example "Fe 70.5"); '#' starts a comment, and ',', ';',
     * ':' or '=' may separate the two. A missing file is an empty window: nothing but scatter.
     */
    static Map<AtomicElement, Double> readSample(File file) throws IOException {
        final Map<AtomicElement, Double> sample = new LinkedHashMap<>();
        if (!file.isFile()) {
            return sample;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            final String text = line.replaceAll("#.*", "").trim();
            if (text.isEmpty()) {
                continue;
            }
            final String[] parts = text.split("[\\s,;:=]+");
            final AtomicElement element = parts.length == 2 ? AtomicElement.getElementBySymbol(parts[0]) : null;
            if (element == null) {
                throw new IOException("sample file " + file + ": cannot read line '" + line + "'");
            }
            sample.merge(element, Double.parseDouble(parts[1]), Double::sum);
        }
        return sample;
    }

    static double fwhmEv(double energyEv) {
        return Math.sqrt(NOISE_EV * NOISE_EV + 2.456 * energyEv);
    }

    /** Fraction reaching the detector's active volume: air path and window below, thickness above. */
    private static double detectorEfficiency(double keV) {
        return Math.exp(-Math.pow(1.2 / keV, 3)) * (1.0 - Math.exp(-Math.pow(30.0 / keV, 3)));
    }

    /** Transmission of the primary beam filter; position 0 is no filter, higher positions are thicker. */
    private static double filterTransmission(int filterPos, double keV) {
        return filterPos > 0 ? Math.exp(-filterPos * Math.pow(4.0 / keV, 3)) : 1.0;
    }

    /**
     * Relative intensity of a line within its element, from its type as the line table names it
     * ("Ka1", "Ka2", "Kb1", "La1", "Lb1", "Lg1", ...): alpha strongest, beta and the rest weaker.
     */
    private static double lineWeight(String lineType) {
        final String type = lineType.trim().toLowerCase();
        final char family = type.charAt(0);
        final char branch = type.length() > 1 ? type.charAt(1) : 'a';
        double weight;
        if (branch == 'a') {
            weight = type.endsWith("2") ? (family == 'k' ? 0.5 : 0.11) : 1.0;
        } else if (branch == 'b') {
            weight = family == 'k' || type.endsWith("2") ? 0.2 : 0.6;
        } else {
            weight = 0.08;
        }
        return weight;
    }

    /** Fluorescence yield of the line's shell, and the ratio of the shell's edge to the line energy. */
    private static double[] shellYieldAndEdge(XRFLine line) {
        final double z4 = Math.pow(line.element.atomicNumber, 4);
        switch (Character.toLowerCase(line.lineType.trim().charAt(0))) {
            case 'k':
                return new double[]{z4 / (z4 + 1.0e6), 1.13};
            case 'l':
                return new double[]{z4 / (z4 + 8.9e7), 1.22};
            default:
                return new double[]{0.02, 1.10};
        }
    }

    /** Counts per second, before dead time, that one percent of the line's element gives under the condition. */
    static double lineRatePerPercent(XRFLine line, AcquisitionParams condition) {
        final double[] yieldAndEdge = shellYieldAndEdge(line);
        final double edgeKeV = line.keV * yieldAndEdge[1];
        if (condition.keV <= edgeKeV || condition.uA <= 0) {
            return 0.0;
        }
        final double excitation = 1.0 - edgeKeV / condition.keV;
        return LINE_SENSITIVITY * condition.uA * lineWeight(line.lineType) * yieldAndEdge[0] * excitation
                * filterTransmission(condition.filterPos, edgeKeV) * detectorEfficiency(line.keV);
    }

    static List<XRFLine> linesOf(AtomicElement element) {
        final List<XRFLine> lines = new ArrayList<>();
        for (XRFLine line : LinesUtils.getXRFLines()) {
            if (line.element == element) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Counts per second in each channel from the tube continuum that the sample scatters, per unit
     * of scatter, with channel energies from the given calibration.
     */
    static double[] scatterRates(AcquisitionParams condition, double offsetEv, double slopeEv) {
        final double[] rates = new double[NUM_BINS];
        for (int channel = 0; channel < NUM_BINS; channel++) {
            final double keV = (offsetEv + slopeEv * channel) / 1000.0;
            if (keV > 0.8 && keV < condition.keV) {
                rates[channel] = SCATTER_SENSITIVITY * condition.uA * (condition.keV - keV) / keV * slopeEv / 1000.0
                        * detectorEfficiency(keV) * filterTransmission(condition.filterPos, keV);
            }
        }
        return rates;
    }

    /** Counts per second in each channel from one percent of the element, peaks placed by the given calibration. */
    static double[] elementRates(AtomicElement element, AcquisitionParams condition, double offsetEv, double slopeEv) {
        final double[] rates = new double[NUM_BINS];
        for (XRFLine line : linesOf(element)) {
            final double area = lineRatePerPercent(line, condition);
            if (area > 0) {
                addPeak(rates, line.keV * 1000.0, area, offsetEv, slopeEv);
            }
        }
        return rates;
    }

    /** Expected counts per second in each channel, before dead time, as the detector's true gain places them. */
    static double[] expectedRates(Map<AtomicElement, Double> sample, AcquisitionParams condition) {
        double total = 0;
        for (double percent : sample.values()) {
            total += percent;
        }
        // Light matrix (what the listed elements leave) scatters far more than metal.
        final double scatter = 0.25 + Math.max(0.0, 100.0 - total) / 100.0;
        final double[] rates = scatterRates(condition, DETECTOR_OFFSET_EV, DETECTOR_SLOPE_EV);
        for (int channel = 0; channel < NUM_BINS; channel++) {
            rates[channel] *= scatter;
        }
        for (Map.Entry<AtomicElement, Double> entry : sample.entrySet()) {
            final double[] element = elementRates(entry.getKey(), condition, DETECTOR_OFFSET_EV, DETECTOR_SLOPE_EV);
            for (int channel = 0; channel < NUM_BINS; channel++) {
                rates[channel] += element[channel] * entry.getValue();
            }
        }
        return rates;
    }

    private static void addPeak(double[] rates, double energyEv, double area, double offsetEv, double slopeEv) {
        final double center = (energyEv - offsetEv) / slopeEv;
        final double sigma = fwhmEv(energyEv) / 2.3548 / slopeEv;
        final int from = Math.max(0, (int) Math.floor(center - 5 * sigma));
        final int to = Math.min(NUM_BINS - 1, (int) Math.ceil(center + 5 * sigma));
        for (int channel = from; channel <= to; channel++) {
            final double u = (channel - center) / sigma;
            rates[channel] += area * Math.exp(-0.5 * u * u) / (sigma * Math.sqrt(2 * Math.PI));
        }
    }

    static double totalRate(double[] rates) {
        double total = 0;
        for (double rate : rates) {
            total += rate;
        }
        return total;
    }

    /**
     * One beam being counted: {@link #count} adds the counts of the next stretch of real time,
     * with Poisson noise and the dead time of the total input rate.
     */
    static final class Counting {
        final AcquisitionParams condition;
        final double[] rates;
        final double[] counts = new double[NUM_BINS];
        final double inputRate;
        final double liveFraction;
        double realTime;
        private final Random random;

        Counting(Map<AtomicElement, Double> sample, AcquisitionParams condition, Random random) {
            this.condition = condition;
            this.rates = expectedRates(sample, condition);
            this.inputRate = totalRate(rates);
            this.liveFraction = 1.0 / (1.0 + inputRate * DEAD_TIME_S);
            this.random = random;
        }

        void count(double seconds) {
            for (int channel = 0; channel < NUM_BINS; channel++) {
                counts[channel] += poisson(rates[channel] * seconds * liveFraction);
            }
            realTime += seconds;
        }

        double liveTime() {
            return realTime * liveFraction;
        }

        private double poisson(double mean) {
            if (mean <= 0) {
                return 0;
            }
            if (mean > 30) {
                return Math.max(0, Math.round(mean + Math.sqrt(mean) * random.nextGaussian()));
            }
            final double limit = Math.exp(-mean);
            double product = random.nextDouble();
            int k = 0;
            while (product > limit) {
                product *= random.nextDouble();
                k++;
            }
            return k;
        }

        /** The counts so far, as the response carries them, with the analyzer's current calibration. */
        XRFAcquireResponse.Spectrum toResponse(double offsetEv, double slopeEv) {
            final XRFAcquireResponse.Spectrum spectrum = new XRFAcquireResponse.Spectrum();
            spectrum.data = counts.clone();
            spectrum.numBins = NUM_BINS;
            spectrum.energyOffset = offsetEv;
            spectrum.energySlope = slopeEv;
            spectrum.keV = condition.keV;
            spectrum.uA = condition.uA;
            spectrum.filterPos = condition.filterPos;
            spectrum.realTime = (float) realTime;
            spectrum.liveTime = (float) liveTime();
            spectrum.liveTimeMultiplier = 1.0f;
            spectrum.outputEvents = (int) totalRate(counts);
            spectrum.fastPeaks = (int) Math.round(inputRate * realTime);
            return spectrum;
        }
    }

    /** Net area of a peak: counts in centre ± 1.2 FWHM less a straight background from three channels on each side. */
    static double[] netArea(double[] counts, double centerChannel, double fwhmChannels) {
        final int from = (int) Math.floor(centerChannel - 1.2 * fwhmChannels);
        final int to = (int) Math.ceil(centerChannel + 1.2 * fwhmChannels);
        if (from < 3 || to > counts.length - 4) {
            return new double[]{0, 0, 0};
        }
        double gross = 0;
        for (int channel = from; channel <= to; channel++) {
            gross += counts[channel];
        }
        final double left = (counts[from - 1] + counts[from - 2] + counts[from - 3]) / 3.0;
        final double right = (counts[to + 1] + counts[to + 2] + counts[to + 3]) / 3.0;
        final double background = (left + right) / 2.0 * (to - from + 1);
        return new double[]{gross - background, gross, background};
    }

    /**
     * Concentrations from the counted beams by weighted least squares: each beam's counts are
     * fitted with one percent's response of every element (placed by the analyzer's current
     * calibration, scaled by the live time) and that beam's scatter. The percent is the fitted
     * factor (none below zero), the uncertainty its standard error, and the type 8 (not detected)
     * when it is under three standard errors.
     */
    static XRFAcquireResponse.ChemResult chemistry(List<AtomicElement> elements, List<Counting> beams,
                                                 double offsetEv, double slopeEv) {
        final List<AtomicElement> fitted = new ArrayList<>();
        final List<double[][]> responses = new ArrayList<>();
        for (AtomicElement element : elements) {
            final double[][] perBeam = new double[beams.size()][];
            boolean seen = false;
            for (int b = 0; b < beams.size(); b++) {
                perBeam[b] = elementRates(element, beams.get(b).condition, offsetEv, slopeEv);
                seen |= totalRate(perBeam[b]) > 0;
            }
            if (seen) {
                fitted.add(element);
                responses.add(perBeam);
            }
        }
        final int n = fitted.size();
        final int size = n + beams.size();
        final double[][][] columns = new double[beams.size()][size][];
        for (int b = 0; b < beams.size(); b++) {
            for (int j = 0; j < n; j++) {
                columns[b][j] = responses.get(j)[b];
            }
            columns[b][n + b] = scatterRates(beams.get(b).condition, offsetEv, slopeEv);
        }
        // Weighted by the counts first, then (second pass) by the first fit's model, which keeps
        // small peaks from being pulled low by their noisy channels.
        RealMatrix covariance = null;
        double[] factors = null;
        for (int pass = 0; pass < 2; pass++) {
            final double[][] normal = new double[size][size];
            final double[] rhs = new double[size];
            final double[] row = new double[size];
            for (int b = 0; b < beams.size(); b++) {
                final Counting beam = beams.get(b);
                final double liveTime = beam.liveTime();
                for (int channel = 0; channel < NUM_BINS; channel++) {
                    final double keV = (offsetEv + slopeEv * channel) / 1000.0;
                    if (keV <= 0.8 || keV >= beam.condition.keV) {
                        continue;
                    }
                    double model = 0;
                    for (int j = 0; j < size; j++) {
                        row[j] = columns[b][j] != null ? columns[b][j][channel] * liveTime : 0.0;
                        model += factors != null ? row[j] * factors[j] : 0.0;
                    }
                    final double y = beam.counts[channel];
                    final double weight = 1.0 / Math.max(1.0, factors != null ? model : y);
                    for (int j = 0; j < size; j++) {
                        if (row[j] == 0) {
                            continue;
                        }
                        rhs[j] += weight * row[j] * y;
                        for (int l = 0; l < size; l++) {
                            normal[j][l] += weight * row[j] * row[l];
                        }
                    }
                }
            }
            // a beam whose condition lets nothing through, or an element it lets next to nothing of
            // through (a light one's lines behind a filter), keeps an (all but) empty row: give it
            // its own zero factor
            for (int j = 0; j < size; j++) {
                if (normal[j][j] < 1e-9) {
                    normal[j][j] = 1;
                }
            }
            covariance = new LUDecomposition(new Array2DRowRealMatrix(normal)).getSolver().getInverse();
            factors = covariance.operate(rhs);
        }

        final XRFAcquireResponse.ChemResult chem = new XRFAcquireResponse.ChemResult();
        chem.atomicNums = new int[n];
        chem.percent = new double[n];
        chem.percentStdUncertainty = new double[n];
        chem.type = new int[n];
        for (int j = 0; j < n; j++) {
            final double sigma = Math.sqrt(covariance.getEntry(j, j));
            chem.atomicNums[j] = fitted.get(j).atomicNumber;
            chem.percent[j] = Math.max(0.0, factors[j]);
            chem.percentStdUncertainty[j] = sigma;
            chem.type[j] = factors[j] < 3 * sigma ? 8 : 0;
        }
        return chem;
    }

    /**
     * Finds the peak near an energy with the current calibration: the highest channel within
     * ±searchKeV, then the centroid and width over ±1.2 FWHM above the straight background.
     * Returns {centroid channel, sigma in channels, net area, background}, or null when no peak
     * stands ten sigma over the background.
     */
    static double[] findPeak(double[] counts, double energyKeV, double searchKeV, double offsetEv, double slopeEv) {
        final int from = Math.max(3, (int) Math.round(((energyKeV - searchKeV) * 1000.0 - offsetEv) / slopeEv));
        final int to = Math.min(counts.length - 4, (int) Math.round(((energyKeV + searchKeV) * 1000.0 - offsetEv) / slopeEv));
        int top = -1;
        for (int channel = from; channel <= to; channel++) {
            if (top < 0 || counts[channel] > counts[top]) {
                top = channel;
            }
        }
        if (top < 0) {
            return null;
        }
        final double fwhmChannels = fwhmEv(energyKeV * 1000.0) / slopeEv;
        final double[] area = netArea(counts, top, fwhmChannels);
        if (area[0] <= 10 * Math.sqrt(Math.max(1.0, area[2]))) {
            return null;
        }
        final int lo = (int) Math.floor(top - 1.2 * fwhmChannels);
        final int hi = (int) Math.ceil(top + 1.2 * fwhmChannels);
        final double perChannel = area[2] / (hi - lo + 1);
        double sum = 0;
        double first = 0;
        double second = 0;
        for (int channel = lo; channel <= hi; channel++) {
            final double net = Math.max(0.0, counts[channel] - perChannel);
            sum += net;
            first += net * channel;
            second += net * channel * (double) channel;
        }
        final double centroid = first / sum;
        final double sigma = Math.sqrt(Math.max(0.0, second / sum - centroid * centroid));
        return new double[]{centroid, sigma, area[0], area[2]};
    }
}
