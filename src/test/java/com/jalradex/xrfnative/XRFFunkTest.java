package com.jalradex.xrfnative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls the native FP library (its stand-in under stubs/native) the way the inverse matrix and FP
 * calibration code calls it. Needs java.library.path set to the built library.
 */
class XRFFunkTest {

    private static final String REGIONS = "[{\"type\":\"v2\",\"samples\":[\"Air\",\"Fe\",\"Ni\"],"
            + "\"atomicElements\":[0,26,28],\"regions\":[{\"min\":0,\"max\":0},"
            + "{\"min\":6.2,\"max\":6.6},{\"min\":7.3,\"max\":7.7}]}]";

    /** 2048 bins of 10 eV, a flat floor plus peaks at 6.40 and 7.48 keV. */
    private static XRFSpectrum spectrum(double fe, double ni) {
        double[] data = new double[2048];
        for (int i = 0; i < data.length; i++) {
            data[i] = 1 + fe * Math.exp(-Math.pow((i - 640) / 8.0, 2)) + ni * Math.exp(-Math.pow((i - 748) / 8.0, 2))
                    + 0.05 * fe * Math.exp(-Math.pow((i - 706) / 8.0, 2));
        }
        XRFSpectrum s = new XRFSpectrum();
        s.setMCAData(data);
        s.setNumBins(data.length);
        s.setEnergyCalSlope(10.0);
        s.setLiveTime(10f);
        s.setLiveTimeMultiplier(1f);
        return s;
    }

    @Test
    void inverseMatrixThenCalibrationGivesConcentrations(@TempDir Path root) throws Exception {
        XRFFunk.setJalradexRoot(root.toString());
        File imCfg = root.resolve("alloy_IM.cfg").toFile();
        Files.write(imCfg.toPath(), "{\"inverse_matrix_file_beam1\":[\"alloy_b1.csv\"]}".getBytes(StandardCharsets.UTF_8));

        // V2 compute, as CalInverseMatrixSetupPanel and InverseMatrixCreateUtils do
        assertEquals(0, XRFFunk.initializeIMDforModeJSONRegions(imCfg.getAbsolutePath(), REGIONS));
        assertEquals(0, XRFFunk.setCalSpectrum(0, spectrum(0, 0), 0, 0));
        assertEquals(0, XRFFunk.setCalSpectrum(0, spectrum(1000, 0), 26, 0));
        assertEquals(0, XRFFunk.setCalSpectrum(0, spectrum(0, 1000), 28, 0));
        assertEquals(0, XRFFunk.computeInverseMatrix(0));
        List<File> imFiles = XRFFunk.getRequiredIMDFiles(imCfg);
        assertTrue(imFiles.get(0).isFile());
        assertEquals(1, XRFFunk.isThisIMDFileUsed("alloy_b1.csv"));

        // reprocessing reads the IM files back and deconvolves
        assertEquals(0, XRFFunk.initializeIMDforMode(imCfg.getAbsolutePath()));
        XRFQuantResult fe = XRFFunk.deconvolveIMD(0, spectrum(1000, 0), null);
        XRFQuantResult mix = XRFFunk.deconvolveIMD(0, spectrum(600, 300), null);
        float feOwn = fe.getDeconvolvedRateValue(26);
        assertEquals(0.6, mix.getDeconvolvedRateValue(26) / feOwn, 0.01);
        assertEquals(0.0, fe.getDeconvolvedRateValue(28) / feOwn, 0.01);

        // FP calibration writes "<base>-lines" into the fp cfg; Sherman reads the factors back
        File fpCfg = root.resolve("alloy_fp.cfg").toFile();
        Files.write(fpCfg.toPath(), "{\"beams\":[{\"allLines\":[\"Fe\",\"Ni\"]}]}".getBytes(StandardCharsets.UTF_8));
        XRFFunk.setCalibrationStandard(new CalibrationStandard(1, "std", new int[] {26, 28}, new double[] {60, 40},
                new double[] {0, 0}, mix.atomicNums, new double[] {mix.deconvolveIntensities[0], mix.deconvolveIntensities[1]},
                new double[] {0, 0}));
        assertEquals(0, XRFFunk.calibrate("global", fpCfg.getAbsolutePath()));
        assertTrue(new String(Files.readAllBytes(fpCfg.toPath()), StandardCharsets.UTF_8).contains("\"global-lines\""));

        XRFQuantResult chem = XRFFunk.performSherman(new ShermanArgs[] {new ShermanArgs(0, 1, mix)}, "Fe", fpCfg.getAbsolutePath());
        assertEquals(60f, chem.percents[0], 0.5f);
        assertEquals(40f, chem.percents[1], 0.5f);
    }
}
