/*
 * Checks DerivativeCalCalculator on a Mining calibration stored in PPM. A derivative model D1 with
 * one Fe coefficient gets three standards, and each has an empty acquisition whose shared result
 * holds a chosen Fe percent. calculate fits the assays against those results over all points.
 * After one standard is disabled, calculateCurrentModel refits and writes the new slope and offset
 * back to storage, in percent.
 */
package com.jalradex.view.calibrations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.Dimension;
import com.jalradex.Unit;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.ChemInfo;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.DerivativeCalModelMetadata;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.DatabaseUtils;
import com.jalradex.utils.SqliteDbObjLoader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The derivative fit on results and assays kept in the profile's storage. Needs a display (Xvfb).
 */
class DerivativeCalCalculatorTest {

    @Test
    void fitsAssaysOnResultsInTheModelUnitAndLeavesDisabledStandardsOut(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Mining, 1);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            ui.calibrationHome(ApplicationType.Mining);
            // The calibration's unit is PPM, which is why the fitted offset read from the
            // calculator is scaled by 10000.
            ui.createCalibration("Cal1", Dimension.MassRatio, Unit.PPM, "");
            ui.idle();

            // results (x) and assays (y) in percent: S1 and S2 lie on y = x + 3, S3 lies off it
            double[][] points = {{10, 13}, {20, 23}, {30, 40}};
            DerivativeCalModel dcm = DatabaseUtils.createDerivativeCalModel(db.getModel(ApplicationType.Mining, "Cal1"), "D1");
            dcm.setAtomicNums(new int[] {26});
            dcm.setBeams(new int[] {0});
            dcm.setCoefficientSlopes(new double[] {1.0});
            dcm.setCoefficientOffsets(new double[] {0.0});
            DerivativeCalModelMetadata metadata = new DerivativeCalModelMetadata();
            metadata.setAtomicElement(26);
            dcm.setMetadata(new ArrayList<>(List.of(metadata)));
            List<NGXStandard> standards = new ArrayList<>();
            for (int i = 0; i < points.length; i++) {
                NGXStandard std = new NGXStandard();
                std.setName("S" + (i + 1));
                std.setType(ApplicationType.Mining);
                std.addAssay(26, points[i][1], 0);
                standards.add(std);
            }
            dcm.setStandards(standards);
            db.writeDerivativeCalModel(dcm);
            // Read back so that the acquisitions below attach to the standards as they are stored.
            dcm = db.readDerivativeCalModel("D1");
            List<IStandard> saved = new ArrayList<>(dcm.getStandards());
            for (IStandard std : saved) {
                NGXAcquisition acquisition = new NGXAcquisition();
                acquisition.setDate(System.currentTimeMillis());
                db.saveAcquisition(acquisition, (NGXStandard) std);
                ChemInfo fe = new ChemInfo();
                fe.setAtomicNumber(26);
                // The number after "S" indexes the points array; for example, S3 takes row 2, a
                // result of 30 %.
                fe.setPercent(points[Integer.parseInt(std.getName().substring(1)) - 1][0]);
                AnalysisResult result = new AnalysisResult();
                result.setDate(System.currentTimeMillis());
                result.setType(ApplicationType.Mining);
                result.setChemistry(List.<IChemInfo>of(fe));
                // Each result is saved and then shared with its acquisition, which links it to the
                // standard through that acquisition.
                db.saveResult(result, true);
                db.shareAcquisitionWithResult(acquisition, result, 1);
            }

            DerivativeCalCalculator dcc = new DerivativeCalCalculator();
            dcc.calculate(dcm);
            // least squares through the three points, drawn in PPM
            assertEquals(3, dcc.getEnabledPoints(AtomicElement.Iron).size());
            assertEquals(1.35, dcc.getSlope(AtomicElement.Iron), 1e-9);
            assertEquals(-5.0 / 3 * 10000, dcc.getOffset(AtomicElement.Iron), 1e-6);
            // the stored offset is back in percent
            assertEquals(-5.0 / 3, db.readDerivativeCalModel("D1").getCoefficientOffsets()[0], 1e-9);

            IStandard s3 = saved.stream().filter(s -> s.getName().equals("S3")).findFirst().get();
            // With S3 left out, only (10, 13) and (20, 23) remain, which gives a slope of 1 and an
            // offset of 3 %.
            dcc.doAddDisabledStandard(AtomicElement.Iron, s3);
            dcc.calculateCurrentModel();
            DerivativeCalModel stored = db.readDerivativeCalModel("D1");
            assertEquals(1, dcc.getDisabledPoints(AtomicElement.Iron).size());
            assertEquals(1.0, stored.getCoefficientSlopes()[0], 1e-9);
            assertEquals(3.0, stored.getCoefficientOffsets()[0], 1e-9);
        } finally {
            ui.close();
        }
    }
}
