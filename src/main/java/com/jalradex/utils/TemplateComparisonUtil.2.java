package com.jalradex.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalradex.ApplicationType;
import com.jalradex.MainFrame;
import com.jalradex.events.CalibrationDiffEvent;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.ElementBeamPriority;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.model.IAssay;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import javax.swing.JOptionPane;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateComparisonUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(TemplateComparisonUtil.class);

	/**
	 * Gson cannot construct the Comparator interface by itself, so this creator is registered for
	 * Comparator values in the template; it always returns null.
	 */
	private static class RangeInstanceCreator implements InstanceCreator<Comparator<Double>> {
		@Override
		public Comparator<Double> createInstance(Type type) {
			return null;
		}
	}

	/**
	 * Loads a template file on a background task and publishes it as a CalibrationDiffEvent whose
	 * items all carry the Identical type.
	 */
	public static void doLoadTemplate(final File file) {
		BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {

			@Override
			public void onBefore() {
				super.onBefore();
				// The text is set in onBefore so that it is visible before the background work
				// starts.
				mLoadingPane.mLabel.setText("Loading template ...");
			}

			@Override
			public void onBackground() {
				try (FileReader reader = new FileReader(file)) {
					Gson gson = new GsonBuilder()
							.registerTypeAdapter(Comparator.class, new RangeInstanceCreator())
							.setPrettyPrinting()
							.create();
//					Parsing first setup of models and beams
					ModeConfiguration[] array = gson.fromJson(reader, ModeConfiguration[].class);
					// Only the first configuration in the array is read. An empty array or a
					// "null" document throws here, outside the inner try, so the user sees the
					// "Malformed JSON" message.
					ModeConfiguration templateCfg = array[0];
					try {
						// Everything built from the loaded file is marked Identical, because a
						// single template is shown rather than compared.
						final DiffUtils.DiffType diffType = DiffUtils.DiffType.Identical;
						final DiffUtils.TemplateDiff templateDiff = new DiffUtils.TemplateDiff();
						final String name = templateCfg.getName();
						templateDiff.mItems.add(new DiffUtils.DiffItem("name", name, "", diffType)); // Name of template
						templateDiff.mType = diffType;
						templateDiff.mName = name;
						final ApplicationType type = templateCfg.getType();
						templateDiff.mItems.add(new DiffUtils.DiffItem("type", type.name(), "", diffType)); // Type of application
						// The file is read a second time to get the raw "version" field; the value
						// is null when the field is absent or the file cannot be read.
						final String version = parseVersion(file);
						templateDiff.mItems.add(new DiffUtils.DiffItem("version", version, "", diffType)); // Version of template

						final List<NGXModel> models = templateCfg.getModels();
						final int modelsSize = models.size();
						templateDiff.mItems.add(new DiffUtils.DiffItem("modelsNumber", String.valueOf(modelsSize), "", diffType)); // Number of models
						for(NGXModel model : models) {
							final String modelName = model.getName();
							final DiffUtils.ModelDiff modelDiff = new DiffUtils.ModelDiff();
							modelDiff.mName = modelName;
							modelDiff.mType = diffType;

							fillAddedOrDeletedModelDetails(model, diffType, modelDiff);

							templateDiff.mModels.add(modelDiff);
						}
						final List<BeamSettings> beamSettings = templateCfg.getBeamSettings();
						final int beamSettingsSize = beamSettings.size();
						templateDiff.mItems.add(new DiffUtils.DiffItem("beamSettingsNumber", String.valueOf(beamSettingsSize), "", diffType)); // Number of beam settings
						for(BeamSettings beamSetting : beamSettings) {
							final String beamSettingName = beamSetting.getName();
							final DiffUtils.BeamSettingsDiff beamSettingsDiff = new DiffUtils.BeamSettingsDiff();
							beamSettingsDiff.mName = beamSettingName;
							beamSettingsDiff.mType = diffType;

							fillAddedOrDeletedBeamSettingsDetails(beamSetting, diffType, beamSettingsDiff);

							templateDiff.mBeamSettings.add(beamSettingsDiff);
						}
						// The event is sent only after the whole diff has been built; any
						// exception while building it shows an error dialog instead and sends
						// nothing.
						MainFrame.sendGlobalEvent(new CalibrationDiffEvent(templateDiff));
					} catch (Exception e) {
						String msg = "Error loading template: " + e.getMessage();
						LOGGER.error(msg, e);
						MainFrame.showMessageDialog(msg, JOptionPane.ERROR_MESSAGE);
					}
				} catch (Exception ex) {
					String msg = "Can not open template file! Malformed JSON: " + ex.getMessage();
					LOGGER.error(msg, ex);
					MainFrame.showMessageDialog(msg, JOptionPane.ERROR_MESSAGE);
				}
			}

		});
	}

	/**
	 * Returns the "version" string of the first array element, or null. Only IOException is
	 * caught, so a parse error or a top level that is not an array reaches the caller's inner
	 * catch.
	 */
	private static String parseVersion(File file) {
		try (FileReader reader = new FileReader(file)) {
			JsonObject object = JsonParser.parseReader(reader).getAsJsonArray().get(0).getAsJsonObject();
			return object.has("version") ? object.get("version").getAsString() : null;
		} catch (IOException e) {
			// do nothing
		}
		return null;
	}

	/**
	 * Adds a model's scalar fields, counts and nested diffs for standards, result ids, fp
	 * elements, xcal offsets, beam priorities, curves and inverse matrix setups.
	 */
	private static void fillAddedOrDeletedModelDetails(NGXModel model, DiffUtils.DiffType diffType, DiffUtils.ModelDiff modelDiff) {
		// A loaded template is reported as Identical, which is treated like Deleted here: each
		// value goes in the left column and the right column stays "". The same rule is repeated
		// in every fill method below.
		final boolean deleted = diffType == DiffUtils.DiffType.Deleted || diffType == DiffUtils.DiffType.Identical;
		final String modelName = model.getName();
		modelDiff.mItems.add(new DiffUtils.DiffItem("name", deleted ? modelName : "", deleted ? "" : modelName, diffType)); // Name of model
		final String modelUnit = model.getUnit();
		modelDiff.mItems.add(new DiffUtils.DiffItem("unit", deleted ? modelUnit : "", deleted ? "" : modelUnit, diffType)); // Unit of model
		final String modelDimension = model.getDimension();
		modelDiff.mItems.add(new DiffUtils.DiffItem("dimension", deleted ? modelDimension : "", deleted ? "" : modelDimension, diffType)); // Dimension of model
		final Collection<NGXStandard> standards = (Collection<NGXStandard>) model.getStandards();
		modelDiff.mItems.add(new DiffUtils.DiffItem("standardsNumber", deleted ? String.valueOf(standards.size()) : "", deleted ? "" : String.valueOf(standards.size()), diffType)); // Number of standards
		if(!standards.isEmpty()) {
			for(NGXStandard standard : standards) {
				final DiffUtils.StandardDiff standardDiff = new DiffUtils.StandardDiff();
				standardDiff.mName = standard.getName();
				standardDiff.mType = diffType;
				fillAddedOrDeletedStandardDetails(standard, diffType, standardDiff);
				modelDiff.mStandards.add(standardDiff);
			}
		}
		final int[] resultIds = model.getResultIds();
		// Per-index items are added only for a non-empty array. The size item below still
		// separates a null array ("null") from an empty one ("0").
		if(resultIds != null && resultIds.length > 0) {
			for (int i = 0, resultIdsSize = resultIds.length; i < resultIdsSize; i++) {
				modelDiff.mResultIds.add(new DiffUtils.DiffItem("resultId" + i, deleted ? String.valueOf(resultIds[i]) : "", deleted ? "" : String.valueOf(resultIds[i]), diffType)); // Result ids
			}
		}
		// The same ternary is repeated on both sides so that the count lands in the column chosen
		// by diffType.
		modelDiff.mItems.add(new DiffUtils.DiffItem("resultIdsSize", deleted ? (resultIds != null ? String.valueOf(resultIds.length) : "null") : "", deleted ? "" : (resultIds != null ? String.valueOf(resultIds.length) : "null"), diffType)); // Result ids size
		final int[] fpElements = model.getFpElements();
		if(fpElements != null && fpElements.length > 0) {
			for (int i = 0, fpElementsSize = fpElements.length; i < fpElementsSize; i++) {
				modelDiff.mFpElements.add(new DiffUtils.DiffItem("fpElement" + i, deleted ? String.valueOf(fpElements[i]) : "", deleted ? "" : String.valueOf(fpElements[i]), diffType)); // Fp elements
			}
		}
		modelDiff.mItems.add(new DiffUtils.DiffItem("fpElementsSize", deleted ? (fpElements != null ? String.valueOf(fpElements.length) : "null") : "", deleted ? "" : (fpElements != null ? String.valueOf(fpElements.length) : "null"), diffType)); // Fp elements size
		final int[][] xcalOffsetElements = model.getXcalOffsetElements();
		if(xcalOffsetElements != null && xcalOffsetElements.length > 0) {
			for (int i = 0, xcalOffsetElementsSize = xcalOffsetElements.length; i < xcalOffsetElementsSize; i++) {
				final DiffUtils.XCalOffsetElementsDiff xCalDiffItem = new DiffUtils.XCalOffsetElementsDiff();
				for (int j = 0, secondArraySize = xcalOffsetElements[i].length; j < secondArraySize; j++) {
					// Both indices are appended with no separator, so i=1, j=2 gives
					// "xcalOffsetElement12".
					xCalDiffItem.mItems.add(new DiffUtils.DiffItem("xcalOffsetElement" + i + j, deleted ? String.valueOf(xcalOffsetElements[i][j]) : "", deleted ? "" : String.valueOf(xcalOffsetElements[i][j]), diffType)); // Xcal offset elements
				}
				xCalDiffItem.mName = "xcalOffsetElement" + i;
				xCalDiffItem.mType = diffType;
				modelDiff.mXcalOffsetElements.add(xCalDiffItem);
			}
		}
		modelDiff.mItems.add(new DiffUtils.DiffItem("xCalOffsetElementsSize", deleted ? (xcalOffsetElements != null ? String.valueOf(xcalOffsetElements.length) : "null") : "", deleted ? "" : (xcalOffsetElements != null ? String.valueOf(xcalOffsetElements.length) : "null"), diffType)); // Xcal offset elements size
		final Collection<ElementBeamPriority> elementBeamPriorities = model.getElementBeamPriorities();
		if(!elementBeamPriorities.isEmpty()) {
			for(ElementBeamPriority elementBeamPriority : elementBeamPriorities) {
				final DiffUtils.ElementBeamPrioritiesDiff elementBeamPrioritiesDiff = new DiffUtils.ElementBeamPrioritiesDiff();
				elementBeamPrioritiesDiff.mName = String.valueOf(elementBeamPriority.getAtomicElement());
				elementBeamPrioritiesDiff.mType = diffType;
				fillAddedOrDeletedElementBeamPriorityDetails(elementBeamPriority, diffType, elementBeamPrioritiesDiff);
				modelDiff.mElementBeamPriorities.add(elementBeamPrioritiesDiff);
			}
		}
		modelDiff.mItems.add(new DiffUtils.DiffItem("elementBeamPrioritiesNumber", deleted ? String.valueOf(elementBeamPriorities.size()) : "", deleted ? "" : String.valueOf(elementBeamPriorities.size()), diffType)); // Number of elementBeamPriorities
		final Collection<EmpiricalCurve> empiricalCurves = model.getEmpiricalCurves();
		if(!empiricalCurves.isEmpty()) {
			for(EmpiricalCurve curve : empiricalCurves) {
				final DiffUtils.CurveDiff curveDiff = new DiffUtils.CurveDiff();
				// Curves without a name are labelled by their atomic element instead.
				curveDiff.mName = curve.getName() != null ? curve.getName() : String.valueOf(curve.getAtomicElement());
				curveDiff.mType = diffType;
				fillAddedOrDeletedCurveDetails(curve, diffType, curveDiff);
				modelDiff.mCurves.add(curveDiff);
			}
		}
		modelDiff.mItems.add(new DiffUtils.DiffItem("empiricalCurvesNumber", deleted ? String.valueOf(empiricalCurves.size()) : "", deleted ? "" : String.valueOf(empiricalCurves.size()),diffType)); // Number of empiricalCurves
		final Collection<InverseMatrixSetup> inverseMatrixSetups = model.getInverseMatrixSetups();
		if(!inverseMatrixSetups.isEmpty()) {
			for(InverseMatrixSetup inverseMatrixSetup : inverseMatrixSetups) {
				final DiffUtils.InverseMatrixSetupsDiff inverseMatrixSetupsDiff = new DiffUtils.InverseMatrixSetupsDiff();
				inverseMatrixSetupsDiff.mName = String.valueOf(inverseMatrixSetup.getBeamIndex());
				inverseMatrixSetupsDiff.mType = diffType;
				fillAddedOrDeletedInverseMatrixSetupDetails(inverseMatrixSetup, diffType, inverseMatrixSetupsDiff);
				modelDiff.mInverseMatrixSetups.add(inverseMatrixSetupsDiff);
			}
		}
		modelDiff.mItems.add(new DiffUtils.DiffItem("inverseMatrixSetupsNumber", deleted ? String.valueOf(inverseMatrixSetups.size()) : "", deleted ? "" : String.valueOf(inverseMatrixSetups.size()), diffType)); // Number of inverseMatrixSetups
	}

	/**
	 * Fills a standard's name, its assays and its beam times.
	 */
	private static void fillAddedOrDeletedStandardDetails(NGXStandard standard, DiffUtils.DiffType diffType, DiffUtils.StandardDiff standardDiff) {
		final boolean deleted = diffType == DiffUtils.DiffType.Deleted || diffType == DiffUtils.DiffType.Identical;
		final String standardName = standard.getName();
		standardDiff.mItems.add(new DiffUtils.DiffItem("name", deleted ? standardName : "", deleted ? "" : standardName, diffType)); // Name of standard
		final Collection<? extends IAssay> assays = standard.getAssays();
		// Unlike the counts on models, "assaySize" is added only when the standard has assays, so
		// an empty standard has no size item.
		if(!assays.isEmpty())
		{
			final int standardAssaySize = assays.size();
			standardDiff.mItems.add(new DiffUtils.DiffItem("assaySize", deleted ? String.valueOf(standardAssaySize) : "", deleted ? "" : String.valueOf(standardAssaySize), diffType));
			for(IAssay assay : assays) {
				final DiffUtils.AssayDiff assayDiff = new DiffUtils.AssayDiff();
				assayDiff.mName = String.valueOf(assay.getAtomicNumber());
				assayDiff.mType = diffType;
				fillAddedOrDeletedAssay(assay, diffType, assayDiff);
				standardDiff.mAssays.add(assayDiff);
			}
		}
		final String beamTimes = standard.getBeamTimes();
		standardDiff.mItems.add(new DiffUtils.DiffItem("beamTimes", deleted ? beamTimes : "", deleted ? "" : beamTimes, diffType)); // Beam times of standard
	}

	/**
	 * Each assay is keyed by its atomic number; percent and uncertainty are stored as text.
	 */
	private static void fillAddedOrDeletedAssay(IAssay assay, DiffUtils.DiffType diffType, DiffUtils.AssayDiff assayDiff) {
		final boolean deleted = diffType == DiffUtils.DiffType.Deleted || diffType == DiffUtils.DiffType.Identical;
		final String assayName = String.valueOf(assay.getAtomicNumber());
		final String percent = String.valueOf(assay.getPercent());
		final String uncertainty = String.valueOf(assay.getUncertainty());
		assayDiff.mItems.add(new DiffUtils.DiffItem("atomicNumber", deleted ? assayName : "", deleted ? "" : assayName, diffType));
		assayDiff.mItems.add(new DiffUtils.DiffItem("percent", deleted ? percent : "", deleted ? "" : percent, diffType));
		assayDiff.mItems.add(new DiffUtils.DiffItem("uncertainty", deleted ? uncertainty : "", deleted ? "" : uncertainty, diffType));
	}

	/**
	 * Records the atomic element, beam index and priority of one element beam priority.
	 */
	private static void fillAddedOrDeletedElementBeamPriorityDetails(ElementBeamPriority elementBeamPriority, DiffUtils.DiffType diffType, DiffUtils.ElementBeamPrioritiesDiff elementBeamPrioritiesDiff) {
		final boolean deleted = diffType == DiffUtils.DiffType.Deleted || diffType == DiffUtils.DiffType.Identical;
		final int atomicElement = elementBeamPriority.getAtomicElement();
		elementBeamPrioritiesDiff.mItems.add(new DiffUtils.DiffItem("atomicElement", deleted ? String.valueOf(atomicElement) : "", deleted ? "" : String.valueOf(atomicElement), diffType)); // Element of element Beam priority
		final int beamIndex = elementBeamPriority.getBeamIndex();
		elementBeamPrioritiesDiff.mItems.add(new DiffUtils.DiffItem("beamIndex", deleted ? String.valueOf(beamIndex) : "", deleted ? "" : String.valueOf(beamIndex), diffType)); // Beam index of element Beam priority
		final int priority = elementBeamPriority.getPriority();
		elementBeamPrioritiesDiff.mItems.add(new DiffUtils.DiffItem("priority", deleted ? String.valueOf(priority) : "", deleted ? "" : String.valueOf(priority), diffType)); // Priority of element Beam priority
	}

}
