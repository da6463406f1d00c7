package com.jalradex.testutil;

import com.j256.ormlite.jdbc.JdbcSingleConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.jalradex.ApplicationType;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.InverseMatrixParams;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.utils.SqliteDbObjLoader;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Standards, shots and inverse matrix setups written straight to the profile, as a download brings them.
 */
public final class Shots {

    private Shots() {
    }

    /** The SQLite file as a connection source for NGXStorage. */
    public static Callable<ConnectionSource> source(Path file) {
        return () -> {
            String url = "jdbc:sqlite:" + file;
            JdbcSingleConnectionSource source = new JdbcSingleConnectionSource(url, DriverManager.getConnection(url));
            source.initialize();
            return source;
        };
    }

    /** Gives the base the one standard, with one acquisition. */
    public static void standardWithAcquisition(ApplicationType type, String base, String name) throws Exception {
        SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
        NGXModel model = db.getModel(type, base);
        NGXStandard standard = new NGXStandard();
        standard.setName(name);
        standard.setType(type);
        model.setStandards(List.of(standard));
        db.writeModel(model);
        NGXAcquisition acquisition = new NGXAcquisition();
        acquisition.setDate(1000L);
        db.saveAcquisition(acquisition, (NGXStandard) db.getModel(type, base).getStandards().iterator().next());
    }

    /** 2048 bins of 10 eV with a flat floor and Fe and Ni K-alpha peaks, shot with the given tube settings. */
    public static Spectrum spectrum(double fe, double ni, double voltage, double current, int filterPosition) {
        double[] data = new double[2048];
        for (int i = 0; i < data.length; i++) {
            data[i] = 1 + fe * Math.exp(-Math.pow((i - 640) / 8.0, 2)) + ni * Math.exp(-Math.pow((i - 748) / 8.0, 2));
        }
        Spectrum s = new Spectrum();
        s.setData(data);
        s.setNumBins(data.length);
        s.setCoefficients(new double[] {0, 10});
        s.setLiveTime(10);
        s.setRealTime(10);
        s.setLiveTimeMultiplier(1);
        s.setVoltage(voltage);
        s.setCurrent(current);
        s.setFilterPosition(filterPosition);
        s.setMetadata(new ArrayList<>());
        return s;
    }

    /** Beam 1's V2 inverse matrix setup on the Air, pure Fe and pure Ni shots. */
    public static InverseMatrixSetup inverseMatrixSetup(NGXStandard air, NGXStandard fe, NGXStandard ni) {
        InverseMatrixSetup setup = new InverseMatrixSetup();
        setup.setBeamIndex(0);
        setup.setV2(true);
        setup.addParams(param(air, 0, 0, 0));
        setup.addParams(param(fe, 26, 6.2, 6.6));
        setup.addParams(param(ni, 28, 7.3, 7.7));
        return setup;
    }

    private static InverseMatrixParams param(NGXStandard std, int element, double min, double max) {
        InverseMatrixParams p = new InverseMatrixParams();
        p.setStandard(std);
        p.setElement(element);
        p.setRegionMin(min);
        p.setRegionMax(max);
        p.setParams("{}");
        p.setRegionClass(EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION_V2);
        return p;
    }

    /** An Alloy calibration shot's result that shares the acquisition's beam 1, as XCal standards have. */
    public static void shareWithNewResult(SqliteDbObjLoader db, NGXAcquisition acq) {
        AnalysisResult result = new AnalysisResult();
        result.setDate(1000L);
        result.setType(ApplicationType.Alloy);
        db.saveResult(result, true);
        db.shareAcquisitionWithResult(acq, result, 1);
    }
}
