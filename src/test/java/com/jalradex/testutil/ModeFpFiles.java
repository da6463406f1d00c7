package com.jalradex.testutil;

import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.utils.ModeConfigUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * The FP files of a mode as the analyzer's mode folder brings them with Download: the IM config naming
 * the beam 1 inverse matrix file (&lt;mode&gt;_b1.csv beside it), the FP config with the lines of beam 1
 * (deconvolved through the inverse matrix) and, where the mode has none computed, that matrix.
 */
public final class ModeFpFiles {

    /** Z and K-alpha region (keV) of the elements the tests shoot. */
    private static final Map<String, String> REGIONS = Map.of("Cr", "24,5.2,5.6", "Fe", "26,6.2,6.6", "Ni", "28,7.3,7.7");

    private ModeFpFiles() {
    }

    /** Writes the IM config and the FP config into the mode's folder; gives the IM config. */
    public static File write(ModeConfiguration mode, String... lines) throws IOException {
        File imCfg = ModeConfigUtils.getConfigFile(mode, "IM", ".cfg");
        imCfg.getParentFile().mkdirs();
        Files.writeString(imCfg.toPath(), "{\"inverse_matrix_file_beam1\":[\"" + matrixName(mode) + "\"]}");
        Files.writeString(ModeConfigUtils.getConfigFile(mode, "fp", ".cfg").toPath(),
                "{\"beams\":[{\"allLines\":[\"" + String.join("\",\"", lines) + "\"],\"deconvolutionType\":[[\""
                + String.join("\",\"jalradex\"],[\"", lines) + "\",\"jalradex\"]]}]}");
        return imCfg;
    }

    /** Writes the beam 1 inverse matrix: the identity over the lines' K-alpha regions, no air rates. */
    public static void writeMatrix(ModeConfiguration mode, String... lines) throws IOException {
        StringBuilder csv = new StringBuilder("IMD,beam 1\nRegions:\nElement,Z,Min keV,Max keV,Air rate\n");
        for (String line : lines) {
            csv.append(line).append(',').append(REGIONS.get(line)).append(",0\n");
        }
        csv.append("Inverse Matrix:\n,").append(String.join(",", lines)).append('\n');
        for (int i = 0; i < lines.length; i++) {
            csv.append(lines[i]);
            for (int k = 0; k < lines.length; k++) {
                csv.append(',').append(i == k ? 1 : 0);
            }
            csv.append('\n');
        }
        Files.writeString(ModeConfigUtils.getConfigFile(mode, "IM", ".cfg").toPath().resolveSibling(matrixName(mode)), csv);
    }

    private static String matrixName(ModeConfiguration mode) {
        return mode.getName().toLowerCase().replace(" ", "") + "_b1.csv";
    }
}
