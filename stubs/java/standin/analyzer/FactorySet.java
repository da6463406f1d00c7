// Stand-in for the XRF analyzer device: its factory set. A real analyzer leaves the factory holding
// files and settings that its program reads and never makes, and Download brings them. The stand-in
// writes a plain set of them into its folder on its first start:
//  - appfiles/alloy, appfiles/turnings and appfiles/mining/mining (the Mining mode "Mining"): each
//    mode's FP config (the lines of its one beam, the program's default 40 kV beam with filter 1,
//    and factory FP factors), IM config and that beam's inverse matrices, named with "IM" as the
//    program's copy of a mode folder keeps them (<prefix>_IM_b1_0.csv on): Alloy and Turnings list
//    the four beam-1 matrices the program selects among (0 first pass and Ti base, 1 general,
//    2 superalloys and refractories, 3 low-alloy steel's Ni), here one matrix under four names;
//  - alloy_mo_s_correction.cfg (no S/Mo or P correction), the Turnings pure rate factor corrections
//    and thresholds (thresholds/turnings_thresholds.csv), Mining's Compton baseline reference of
//    its K line (the light element blank's rates) and rate factors (mining_cal.json);
//  - db/ngxuserdata.db: the default test info fields, a "Job Number" field and Lead Paint "Timed"
//    and "Quick" formulas for Pb (fail from 1.0 mg/cm², pass below), written by the program's
//    storage class.
// The matrices and factors are computed from the stand-in's own detector model (SampleSpectra), as a
// factory computes them from its pure shots; every result is still computed from the spectra.
package standin.analyzer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.jdbc.JdbcSingleConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.jalradex.AcquisitionParams;
import com.jalradex.ActionLevelType;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.CSVThresholdTableSerializer;
import com.jalradex.ThresholdTable;
import com.jalradex.XRFLine;
import com.jalradex.data.ComptonBaseLineSubtraction;
import com.jalradex.data.MoSCorrectionConfig;
import com.jalradex.datastructures.ComptonBaseLineSubtractionLERates;
import com.jalradex.ngdata.Formula;
import com.jalradex.ngdata.FreeFormTestInfoField;
import com.jalradex.ngdata.NGUserDataStorage;
import com.jalradex.ngdata.StorageUtils;
import com.jalradex.ngdata.model.ITestInfoField;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.Range;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.slf4j.LoggerFactory;

final class FactorySet {

    /**
     * The beam the factory calibrates every mode with, at the program's default current (60 uA), so
     * its factors match the rates of the program's shots and the factors a calibration fits.
     */
    private static final float BEAM_KV = 40f;
    private static final float BEAM_UA = 60f;
    private static final int BEAM_FILTER = 1;
    /** Each element's region: its K-alpha (L-alpha above Z 54) line ± this. */
    private static final double REGION_HALF_KEV = 0.2;

    private static final List<String> ALLOY = List.of("Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn", "Zr", "Nb", "Mo", "Ag", "Sn", "W", "Pb");
    private static final List<String> MINING = List.of("K", "Ca", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn", "Rb", "Sr", "Zr", "Mo", "Ag", "Sn", "Pb");
    /** Mining's light element, taken net of the Compton baseline: its wings below and above its region, keV. */
    private static final String CBS_ELEMENT = "K";
    private static final double CBS_WING_BELOW_KEV = 0.2;
    private static final double CBS_WING_ABOVE_KEV = 0.05;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private FactorySet() {
    }

    static void write(File folder) throws IOException {
        final File appFiles = new File(folder, "appfiles");
        final Beam alloy = new Beam(ALLOY);
        final File alloyDir = new File(appFiles, ApplicationType.Alloy.getDirName());
        writeMode(alloyDir, "alloy", alloy, null, 4);
        Files.writeString(new File(alloyDir, "alloy_mo_s_correction.cfg").toPath(), GSON.toJson(new MoSCorrectionConfig()));

        final File turningsDir = new File(appFiles, ApplicationType.Turnings.getDirName());
        writeMode(turningsDir, "turnings", alloy, null, 4);
        // the stand-in's spectra have no turnings window to correct for
        final JsonArray corrections = new JsonArray();
        for (String symbol : ALLOY) {
            final JsonArray correction = new JsonArray();
            correction.add(symbol);
            correction.add(1.0);
            corrections.add(correction);
        }
        final JsonObject turningsCorrections = new JsonObject();
        turningsCorrections.add("corrections", corrections);
        Files.writeString(new File(turningsDir, "turnings_purerate_factor_corrections.cfg").toPath(), GSON.toJson(turningsCorrections));
        final File thresholds = new File(turningsDir, "thresholds/turnings_thresholds.csv");
        thresholds.getParentFile().mkdirs();
        new CSVThresholdTableSerializer().writeV2Format(new ThresholdTable(), thresholds);

        final Beam mining = new Beam(MINING);
        final File miningDir = new File(appFiles, ApplicationType.Mining.getDirName() + "/mining");
        writeMode(miningDir, "mining", mining, CBS_ELEMENT, 1);
        Files.writeString(new File(miningDir, "mining_comptonBaselineSubtraction.cfg").toPath(), GSON.toJson(mining.cbsReference(CBS_ELEMENT)));
        Files.writeString(new File(miningDir, "mining_cal.json").toPath(), GSON.toJson(mining.rateFactors()));

        writeUserData(new File(folder, "db/ngxuserdata.db"));
    }

    /** The FP config, IM config and beam 1 inverse matrices (prefix_IM_b1_0.csv on) of a mode, named with its prefix. */
    private static void writeMode(File dir, String prefix, Beam beam, String cbsElement, int matrices) throws IOException {
        dir.mkdirs();
        final JsonArray lines = new JsonArray();
        final JsonArray deconvolution = new JsonArray();
        final JsonArray factors = new JsonArray();
        for (int e = 0; e < beam.symbols.size(); e++) {
            final String symbol = beam.symbols.get(e);
            lines.add(symbol);
            final JsonArray type = new JsonArray();
            type.add(symbol);
            if (symbol.equals(cbsElement)) {
                // [symbol, type, right wing, left wing] in keV
                type.add("comptonBaseLineSubtraction");
                type.add(CBS_WING_ABOVE_KEV);
                type.add(CBS_WING_BELOW_KEV);
            } else {
                type.add("jalradex");
            }
            deconvolution.add(type);
            // [beam (1-based), symbol, line, factor]: percent per deconvolved count a second
            final JsonArray factor = new JsonArray();
            factor.add(1);
            factor.add(symbol);
            factor.add(beam.heavy(e) ? "La" : "Ka");
            factor.add(1.0 / beam.response[e][e]);
            factors.add(factor);
        }
        final JsonObject beam1 = new JsonObject();
        beam1.add("allLines", lines);
        beam1.add("deconvolutionType", deconvolution);
        final JsonArray beams = new JsonArray();
        beams.add(beam1);
        final JsonObject fp = new JsonObject();
        fp.add("beams", beams);
        fp.add("global-lines", factors);
        Files.writeString(new File(dir, prefix + "_fp.cfg").toPath(), GSON.toJson(fp));

        final String matrixCsv = beam.inverseMatrixCsv();
        final JsonArray beam1Files = new JsonArray();
        for (int m = 0; m < matrices; m++) {
            final String matrixName = prefix + "_IM_b1_" + m + ".csv";
            beam1Files.add(matrixName);
            Files.writeString(new File(dir, matrixName).toPath(), matrixCsv);
        }
        final JsonObject im = new JsonObject();
        im.add("inverse_matrix_file_beam1", beam1Files);
        Files.writeString(new File(dir, prefix + "_IM.cfg").toPath(), GSON.toJson(im));
    }

    /** The program's user database, made and filled through its own storage class. */
    private static void writeUserData(File file) throws IOException {
        file.getParentFile().mkdirs();
        final String url = "jdbc:sqlite:" + file.getAbsolutePath();
        try (JdbcSingleConnectionSource source = new JdbcSingleConnectionSource(url, DriverManager.getConnection(url))) {
            source.initialize();
            final UserData userData = new UserData(source);
            final Vector<ITestInfoField> fields = StorageUtils.getDefaultTestInfoFields();
            // the lead paint export filters its readings by this field
            fields.add(new FreeFormTestInfoField("Job Number", false, true, false));
            userData.createTestInfoFields(fields);

            // results and their classification level read "Timed", the lead paint export's action level "Quick"
            for (String model : List.of("Timed", "Quick")) {
                final Formula lead = new Formula();
                lead.setType(ApplicationType.LeadPaint);
                lead.setName("Pb");
                lead.setDefinition("Pb");
                lead.setAtomicElements(new int[] {AtomicElement.Lead.atomicNumber});
                // the action level reads the maxima: pass below 1.0, fail from 1.0
                lead.setPassCriteria(Range.of(0.0, 1.0));
                lead.setFailCriteria(Range.is(1.0));
                lead.setSelected(true);
                lead.setValid(true);
                lead.setFactory(true);
                lead.setModelName(model);
                lead.setActionLevelType(ActionLevelType.LeadPaint);
                userData.saveFormula(lead);
            }
        } catch (Exception e) {
            throw new IOException("cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    private static final class UserData extends NGUserDataStorage {
        UserData(ConnectionSource source) throws Exception {
            mUserDataDb = source;
            if (sLogger == null) {
                sLogger = LoggerFactory.getLogger(NGUserDataStorage.class.getSimpleName());
            }
            createTablesAndGetDaos();
        }
    }

    /**
     * The factory's beam over a list of elements: each element's region and the count rate that one
     * percent of each element gives in each region (the pure shots' response), at BEAM_UA.
     */
    private static final class Beam {
        final List<String> symbols;
        final double[] lo;
        final double[] hi;
        /** response[r][e]: counts a second in region r from one percent of element e. */
        final double[][] response;
        final AcquisitionParams condition = new AcquisitionParams();

        Beam(List<String> symbols) {
            this.symbols = symbols;
            final int n = symbols.size();
            lo = new double[n];
            hi = new double[n];
            response = new double[n][n];
            condition.keV = BEAM_KV;
            condition.uA = BEAM_UA;
            condition.filterPos = BEAM_FILTER;
            for (int e = 0; e < n; e++) {
                final double keV = mainLineKeV(e);
                lo[e] = keV - REGION_HALF_KEV;
                hi[e] = keV + REGION_HALF_KEV;
            }
            for (int e = 0; e < n; e++) {
                final double[] rates = SampleSpectra.elementRates(element(e), condition, SampleSpectra.NOMINAL_OFFSET_EV, SampleSpectra.NOMINAL_SLOPE_EV);
                for (int r = 0; r < n; r++) {
                    response[r][e] = sum(rates, lo[r], hi[r]);
                }
                if (response[e][e] <= 0) {
                    throw new IllegalStateException(symbols.get(e) + " shows no line in its region at " + BEAM_KV + " kV");
                }
            }
        }

        AtomicElement element(int e) {
            return AtomicElement.getElementBySymbol(symbols.get(e));
        }

        boolean heavy(int e) {
            return element(e).atomicNumber > 54;
        }

        private double mainLineKeV(int e) {
            final String type = heavy(e) ? "La1" : "Ka1";
            for (XRFLine line : SampleSpectra.linesOf(element(e))) {
                if (line.lineType.trim().equalsIgnoreCase(type)) {
                    return line.keV;
                }
            }
            throw new IllegalStateException("no " + type + " line of " + symbols.get(e));
        }

        /** Counts a second over [from, to] keV, channels placed by the nominal calibration. */
        private static double sum(double[] rates, double from, double to) {
            double total = 0;
            for (int channel = 0; channel < rates.length; channel++) {
                final double keV = (SampleSpectra.NOMINAL_OFFSET_EV + SampleSpectra.NOMINAL_SLOPE_EV * channel) / 1000.0;
                if (keV >= from && keV <= to) {
                    total += rates[channel];
                }
            }
            return total;
        }

        /**
         * The IM file as the native FP library reads and writes it: the regions (no air rate) and the
         * inverse of the response with each element's column in units of its own region's rate, so
         * that deconvolving gives each element's rate in its own region.
         */
        String inverseMatrixCsv() {
            final int n = symbols.size();
            final RealMatrix scaled = new Array2DRowRealMatrix(n, n);
            for (int r = 0; r < n; r++) {
                for (int e = 0; e < n; e++) {
                    scaled.setEntry(r, e, response[r][e] / response[e][e]);
                }
            }
            final RealMatrix inverse = new LUDecomposition(scaled).getSolver().getInverse();
            final StringBuilder csv = new StringBuilder("IMD,beam 1\nRegions:\nElement,Z,Min keV,Max keV,Air rate\n");
            for (int e = 0; e < n; e++) {
                csv.append(String.format(Locale.ROOT, "%s,%d,%.4f,%.4f,0\n", symbols.get(e), element(e).atomicNumber, lo[e], hi[e]));
            }
            csv.append("Inverse Matrix:\n");
            for (String symbol : symbols) {
                csv.append(',').append(symbol);
            }
            csv.append('\n');
            for (int e = 0; e < n; e++) {
                csv.append(symbols.get(e));
                for (int r = 0; r < n; r++) {
                    csv.append(String.format(Locale.ROOT, ",%.6g", inverse.getEntry(e, r)));
                }
                csv.append('\n');
            }
            return csv.toString();
        }

        /** The rate based (Mining) factors: beam 0-based, line 0 K-alpha or 2 L-alpha. */
        JsonObject rateFactors() {
            final JsonArray factors = new JsonArray();
            for (int e = 0; e < symbols.size(); e++) {
                final JsonObject factor = new JsonObject();
                factor.addProperty("beam", 0);
                factor.addProperty("atomicNum", element(e).atomicNumber);
                factor.addProperty("element", symbols.get(e));
                factor.addProperty("line", heavy(e) ? 2 : 0);
                factor.addProperty("factor", 1.0 / response[e][e]);
                factors.add(factor);
            }
            final JsonObject cal = new JsonObject();
            cal.add("factors", factors);
            return cal;
        }

        /** The light element blank's (silica's) rates in the element's region and wings, one second of live time. */
        ComptonBaseLineSubtraction cbsReference(String symbol) {
            final int e = symbols.indexOf(symbol);
            final double[] blank = SampleSpectra.expectedRates(Map.of(AtomicElement.Silicon, 46.7), condition);
            final ComptonBaseLineSubtractionLERates rates = new ComptonBaseLineSubtractionLERates();
            rates.setElement(symbol);
            rates.setElementRegion(sum(blank, lo[e], hi[e]));
            rates.setWingsRegion(sum(blank, lo[e] - CBS_WING_BELOW_KEV, lo[e] - 1e-9) + sum(blank, hi[e] + 1e-9, hi[e] + CBS_WING_ABOVE_KEV));
            rates.setLELivetime(1.0);
            rates.setBeam(1);
            final ComptonBaseLineSubtraction cbs = new ComptonBaseLineSubtraction();
            cbs.setComptonBaseLineSubtractionLERates(List.of(rates));
            return cbs;
        }
    }
}
