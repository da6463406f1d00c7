/*
 * Loads a JSON configuration that describes, for each beam, which XRF lines to fit, which elements
 * get which deconvolution method, which elements count as light elements and whether Compton
 * normalization applies, along with a set of named numeric thresholds. fromFile or the Reader
 * overload fills the instance. loadFile re-reads the remembered file only once its modification
 * time has moved past the cached one, and it clears the per-beam collections first. Deconvolution
 * settings are kept as parallel lists with one index per configured element across all beams, and
 * after each beam they are copied into arrays on the shared mDeconvolutionAtomicElement object.
 * The getters then answer by beam index.
 */
package com.jalradex;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalradex.xrfnative.XRFDeconvolutionAtomicElement;
import com.jalradex.xrfnative.fastfp.XRFLine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FPConfigFile {
	
	/**
	 * Codes stored for each deconvolution entry and handed to the deconvolution object; the parser
	 * maps the names jalradex, comptonBaseLineSubtraction and trapezoidBaseLineSubtraction to 0, 2
	 * and 3.
	 */
	public static final int DECONVOLUTION_TYPE_JALRADEX = 0;
	public static final int DECONVOLUTION_TYPE_XROADS = 1;
	public static final int DECONVOLUTION_TYPE_COMPTON_BASE_LINE_SUB = 2;
	public static final int DECONVOLUTION_TYPE_TRAPEZOID_BASE_LINE_SUB = 3;
	
	public static final int KEV_TO_EV_RATIO = 1000;
	
	/**
	 * Each threshold key is also a top-level JSON field name and is paired with the default used
	 * when the file lacks that field; the protected keys are the ones callers pass to
	 * getLightElementThreshold.
	 */
	protected static final String W_SI_THRESHOLD_KEY = "W_Si_Threshold";
	private static final double W_SI_THRESHOLD_DEFAULT = 3.0;
	protected static final String W_P_THRESHOLD_KEY = "W_P_Threshold";
	private static final double W_P_THRESHOLD_DEFAULT = 10.0;
	protected static final String PB_S_THRESHOLD_KEY = "Pb_S_Threshold";
	private static final double PB_S_THRESHOLD_DEFAULT = 0.15;
	protected static final String MO_S_THRESHOLD_KEY = "Mo_S_Threshold";
	private static final double MO_S_THRESHOLD_DEFAULT = 0.10;
	protected static final String MO_S_FE_BASE_THRESHOLD_KEY = "Mo_S_FeBaseThreshold";
	private static final double MO_S_FE_BASE_THRESHOLD_DEFAULT = 1.0;
	protected static final String MO_S_SSBASE_THRESHOLD_KEY = "Mo_S_SSBaseThreshold";
	private static final double MO_S_SSBASE_THRESHOLD_DEFAULT = 3.0;
	protected static final String NB_P_THRESHOLD_KEY = "Nb_P_Threshold";
	private static final double NB_P_THRESHOLD_DEFAULT = 0.1;
	protected static final String MO_P_THRESHOLD_KEY = "Mo_P_Threshold";
	private static final double MO_P_THRESHOLD_DEFAULT = 5.0;
	protected static final String NB_S_THRESHOLD_KEY = "Nb_S_Threshold";
	private static final double NB_S_THRESHOLD_DEFAULT = 0.3;
	private static final String AL_ALLOY_LE_REL_RATE_THRESHOLD = "AlAlloy_LERelrateThreshold";
	private static final double AL_ALLOY_LE_REL_RATE_THRESHOLD_DEFAULT = 0.01;
	private static final String TR_METALS_RATIO_THRESHOLD = "trmetalsRatioThreshold";
	private static final double TR_METALS_RATIO_THRESHOLD_DEFAULT = 0.04;
	private static final String TI_RATIO_THRESHOLD = "tiRatioThreshold";
	private static final double TI_RATIO_THRESHOLD_DEFAULT = 0.1;
	private static final String NB_RATIO_THRESHOLD = "nbRatioThreshold";
	private static final double NB_RATIO_THRESHOLD_DEFAULT = 0.25;
	
	private static final Gson GSON = new GsonBuilder().create();
	private static final Logger LOGGER = LoggerFactory.getLogger(FPConfigFile.class);
	
	/**
	 * Lines to fit, by beam index; ArrayListMultimap keeps insertion order and allows the same
	 * element twice until removeDuplicateElementsFromAllLines runs.
	 */
	private ListMultimap<Integer, XRFLine> mBeamLineMap;
	
	/**
	 * Taken from the size of the beams array; it stays 0 if the file has none, in which case
	 * removeDuplicateElementsFromAllLines does nothing.
	 */
	private int mNumBeams;
	
	private ListMultimap<Integer, AtomicElement> mLEElements;
	
	/**
	 * Parallel lists: index k in every one of them describes the same deconvolution entry, and
	 * entries from all beams are appended in file order.
	 */
	private ArrayList<Integer> mDeconvolutionBeams;
	private ArrayList<Integer> mDeconvolutionAtomicElements;
	private ArrayList<Integer> mDeconvolutionDeconvolutionTypes;
	private ArrayList<Float> mCBSLeftWings;
	private ArrayList<Float> mCBSRightWings;
	private ArrayList<Integer> mTBSSmoothing;
	private ArrayList<ArrayList<Float>> mTBSLeftBounds;
	private ArrayList<ArrayList<Float>> mTBSRightBounds;
	
	/**
	 * Receives array copies of the parallel lists after each beam that has a deconvolutionType
	 * block; the two bound lists are shared by reference, not copied.
	 */
	public XRFDeconvolutionAtomicElement mDeconvolutionAtomicElement;
	
	/**
	 * One flag per beam, in beam order, so the list index equals the beam number.
	 */
	private List<Boolean> mUsesComptonNormalization;
	
	private boolean mIsCBS;
	private boolean mIsTBS;
	
	/**
	 * Light-element energy window in keV, 18.5 to 19.5 unless the file gives LERange.
	 */
	private float mMinLEValuekeV;
	private float mMaxLEValuekeV;
	
	private Map<String, Double> mThresholds;
	
	/**
	 * Set only by the File overload of parseConfigFile; loadFile compares mCacheTime with the
	 * file's current modification time.
	 */
	private File mFile;
	private long mCacheTime;
	
	public FPConfigFile()
	{
		mBeamLineMap = ArrayListMultimap.create();
		
		mLEElements = ArrayListMultimap.create();
		
		mDeconvolutionBeams = new ArrayList<Integer>();
		mDeconvolutionAtomicElements = new ArrayList<Integer>();
		mDeconvolutionDeconvolutionTypes = new ArrayList<Integer>();
		mCBSLeftWings = new ArrayList<Float>();
		mCBSRightWings = new ArrayList<Float>();
		mTBSSmoothing = new ArrayList<Integer>();
		mTBSLeftBounds = new ArrayList<ArrayList<Float>>();
		mTBSRightBounds = new ArrayList<ArrayList<Float>>();
		
		mDeconvolutionAtomicElement = new XRFDeconvolutionAtomicElement();
		
		mUsesComptonNormalization = new ArrayList<Boolean>();
		
		mIsCBS = false;
		mIsTBS = false;
		mMinLEValuekeV = 18.5f;
		mMaxLEValuekeV = 19.5f;
	}
	
	/**
	 * Parses at once, so IO and JSON errors surface here, and the returned instance remembers the
	 * file for loadFile.
	 */
	public static FPConfigFile fromFile(File f) throws IOException
	{
		FPConfigFile retval = new FPConfigFile();
		
		retval.parseConfigFile(f);
		
		return retval;
	}
	
	/**
	 * Requires a file remembered through fromFile: an instance filled only through the Reader
	 * overload has a null mFile, and lastModified then throws NullPointerException. An equal or
	 * older timestamp skips the reload. Thresholds are not cleared here because parsing rebuilds
	 * them.
	 */
	public void loadFile() throws IOException
	{
		final long lastModified = mFile.lastModified();
		if (lastModified > mCacheTime) {
			mBeamLineMap.clear();
			mLEElements.clear();
			mDeconvolutionBeams.clear();
			mDeconvolutionAtomicElements.clear();
			mDeconvolutionDeconvolutionTypes.clear();
			mCBSLeftWings.clear();
			mCBSRightWings.clear();
			mTBSSmoothing.clear();
			mTBSLeftBounds.clear();
			mTBSRightBounds.clear();
			// A fresh object is needed because its wing arrays are assigned only when a compton
			// entry exists, so stale arrays from the previous load would otherwise survive.
			mDeconvolutionAtomicElement = new XRFDeconvolutionAtomicElement();
			mUsesComptonNormalization.clear();
			mIsCBS = false;
			mIsTBS = false;
			parseConfigFile(mFile);
		}
	}
	
	private void parseConfigFile(File file) throws IOException
	{
		mFile = file;
		// The timestamp is read before the file content, so a write that lands during reading
		// carries a later time and can trigger another reload next time.
		mCacheTime = mFile.lastModified();
		
		// InputStreamReader without a charset decodes with the platform default; the finally block
		// closes the stream even when parsing throws.
		Reader reader = new InputStreamReader(new FileInputStream(mFile));
		try {
			parseConfigFile(reader);
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Reads the whole JSON object at once. Missing top-level fields leave the current values in
	 * place, except the thresholds, which are reset to defaults on every call before file values
	 * are applied.
	 */
	public void parseConfigFile(Reader reader)
	{
		JsonObject obj = GSON.fromJson(reader, JsonObject.class);
		JsonElement element;
		
		if ((element = obj.get("LERange")) != null && element.isJsonArray()) {
			JsonArray LERange = element.getAsJsonArray();
			// The order of the two entries does not matter: [19.5, 18.5] gives min 18.5 and max
			// 19.5. Fewer than two entries keeps the previous window.
			if (LERange.size() > 1) {
				mMinLEValuekeV = Math.min(LERange.get(0).getAsFloat(), LERange.get(1).getAsFloat());
				mMaxLEValuekeV = Math.max(LERange.get(0).getAsFloat(), LERange.get(1).getAsFloat());
			}
		}
		
		if ((element = obj.get("beams")) != null && element.isJsonArray()) {
			
			JsonArray beams = element.getAsJsonArray();
			mNumBeams = beams.size();
			
			for(int beamNum = 0; beamNum < mNumBeams; beamNum++){
			
				JsonObject beamObj = beams.get(beamNum).getAsJsonObject();
				
				// An explicit lines list takes precedence; allLines is read only when lines is
				// absent or is not an array.
				if ((element = beamObj.get("lines")) != null && element.isJsonArray()) {
					JsonArray lines = element.getAsJsonArray();
					
					for (int i=0; i<lines.size(); i++) {
						// An unrecognised entry yields null, and that null is not stored for
						// this beam.
						XRFLine xrfline = parseXRFLine(lines.get(i).getAsJsonArray());
						if (xrfline != null) {
							mBeamLineMap.put(beamNum, xrfline);
						}
					}
				}
				else if ((element = beamObj.get("allLines")) != null && element.isJsonArray()) {
					JsonArray lines = element.getAsJsonArray();
					
					for (int i=0; i<lines.size(); i++) {
						String symbol = lines.get(i).getAsString();
						// Each symbol gets a line guessed from its atomic number; unlike the lines
						// branch, the result is stored without a null check.
						XRFLine xrfLine = guessXRFLine(symbol);
						
						mBeamLineMap.put(beamNum, xrfLine);
					}
				}
				
				if ((element = beamObj.get("deconvolutionType")) != null && element.isJsonArray()) {
					
					// These flags cover only the current beam's entries; the wing arrays below
					// are copied when any entry gathered so far is a compton entry.
					mIsCBS = false;
					mIsTBS = false;
					
					JsonArray elementArray = element.getAsJsonArray();
					
					float[] mRightWings = new float[elementArray.size()];
					float[] mLeftWings = new float[elementArray.size()];
					
					for (int i = 0; i < elementArray.size(); ++i) {
						
						// Each entry is an array with the element symbol at position 0 and the
						// method name at position 1; the later positions depend on the method.
						AtomicElement atomicElement = AtomicElement.getElementBySymbol(elementArray.get(i).getAsJsonArray().get(0).getAsString());
						JsonArray deconElementArray = elementArray.get(i).getAsJsonArray();
						String deconvolutionType = deconElementArray.get(1).getAsString();
						
						// -1 marks a wing or smoothing value that does not apply or whose fields
						// are missing, so every entry still adds exactly one value to each
						// parallel list.
						float rightWing = -1.0f;
						float leftWing = -1.0f;
						int sgSmoothing = -1;
						
						ArrayList<Float> leftBounds = new ArrayList<Float>();
						ArrayList<Float> rightBounds = new ArrayList<Float>();
						
						int deconvolutionTypeVal;
						
						if (deconvolutionType.equals("jalradex")) {
							deconvolutionTypeVal = DECONVOLUTION_TYPE_JALRADEX;
						} else if (deconvolutionType.equals("comptonBaseLineSubtraction")) {
							mIsCBS = true;
							deconvolutionTypeVal = DECONVOLUTION_TYPE_COMPTON_BASE_LINE_SUB;
							if (deconElementArray.size() < 4) {
								LOGGER.error("Missing field in compton base line subtraction");
							} else {
								// Position 2 is the right wing and position 3 is the left: ["Fe",
								// "comptonBaseLineSubtraction", 0.4, 0.3] gives right 0.4 and left
								// 0.3.
								rightWing = deconElementArray.get(2).getAsFloat();
								leftWing = deconElementArray.get(3).getAsFloat();								
							}
						} else if (deconvolutionType.equals("trapezoidBaseLineSubtraction")) {
							mIsTBS = true;
							deconvolutionTypeVal = DECONVOLUTION_TYPE_TRAPEZOID_BASE_LINE_SUB;
							if (deconElementArray.size() < 6) {
								LOGGER.error("Missing field in compton base line subtraction");
							} else {
								// Expects the smoothing value at position 2 and three regions at
								// positions 3 to 5, each written as left-right.
								sgSmoothing = deconElementArray.get(2).getAsInt();
								for (int j = 3; j < 6; ++j)
								{
									// "1.5-2.5" gives bounds 1.5 and 2.5 and is kept, while "0-2"
									// or "3-1" fails the 0 < left < right test and is dropped, so
									// an entry may end up with fewer than three regions.
									String[] region = (deconElementArray.get(j).getAsString()).split("-");
									float leftBound = Float.parseFloat(region[0]);
									float rightBound = Float.parseFloat(region[1]);
									if (leftBound > 0 && leftBound < rightBound) {
										leftBounds.add(leftBound);
										rightBounds.add(rightBound);
									}
								}
							}
						} else {
							// Unknown type names fall back to the jalradex type.
							deconvolutionTypeVal= DECONVOLUTION_TYPE_JALRADEX;
						}
						
						// All eight lists grow together here, which keeps one shared index for
						// this entry.
						mDeconvolutionBeams.add(beamNum);
						mDeconvolutionAtomicElements.add(atomicElement.atomicNumber);
						mDeconvolutionDeconvolutionTypes.add(deconvolutionTypeVal);
						mCBSLeftWings.add(leftWing);
						mCBSRightWings.add(rightWing);
						mTBSSmoothing.add(sgSmoothing);
						mTBSLeftBounds.add(leftBounds);
						mTBSRightBounds.add(rightBounds);
					}
					
					// The arrays are rebuilt from the lists gathered across every beam so far, so
					// after the last beam with this block they cover the whole file.
					mDeconvolutionAtomicElement.mAtomicElements = convertIntegers(mDeconvolutionAtomicElements);
					mDeconvolutionAtomicElement.mBeams = convertIntegers(mDeconvolutionBeams);
					mDeconvolutionAtomicElement.mDeconvolutionTypes = convertIntegers(mDeconvolutionDeconvolutionTypes);
					mDeconvolutionAtomicElement.mSGSmoothing = convertIntegers(mTBSSmoothing);
					mDeconvolutionAtomicElement.mTBSLeftBounds = mTBSLeftBounds;
					mDeconvolutionAtomicElement.mTBSRightBounds = mTBSRightBounds;
					
					if (mIsCBS || mDeconvolutionDeconvolutionTypes.contains(DECONVOLUTION_TYPE_COMPTON_BASE_LINE_SUB)) {
						mDeconvolutionAtomicElement.mLeftWings = convertFloats(mCBSLeftWings);
						mDeconvolutionAtomicElement.mRightWings = convertFloats(mCBSRightWings);
					}
				}
				
				// Light-element symbols for this beam, read later by isLEElement and
				// getLEElements.
				if ((element = beamObj.get("LEElements")) != null && element.isJsonArray()) {
					JsonArray elementArray = element.getAsJsonArray();
					
					for (int i=0; i<elementArray.size(); i++) {
						AtomicElement e = AtomicElement.getElementBySymbol(elementArray.get(i).getAsString());
						mLEElements.put(beamNum, e);
					}
				}
				
				// Exactly one flag is appended per beam, the file value or false, which keeps list
				// position and beam number aligned.
				if ((element = beamObj.get("useComptonNormalization")) != null) {
					mUsesComptonNormalization.add(element.getAsBoolean());
				} else {
					mUsesComptonNormalization.add(false);
				}
				
			}
		}
		
		//get the settings from the config file
		populateDefaultThresholds();

		// Only keys already present in the defaults are looked up, so unknown top-level fields are
		// ignored; "Pb_S_Threshold": 0.2 replaces the 0.15 default.
		for (String key : mThresholds.keySet()) {
			if ((element = obj.get(key)) != null && element.isJsonPrimitive()) {
				mThresholds.put(key, element.getAsDouble());
			}
		}
	}
	
	/**
	 * Builds a new map on each call, so values from an earlier parse never carry over.
	 */
	private void populateDefaultThresholds() {
		mThresholds = new HashMap<String, Double>();
		mThresholds.put(W_SI_THRESHOLD_KEY, W_SI_THRESHOLD_DEFAULT);
		mThresholds.put(W_P_THRESHOLD_KEY, W_P_THRESHOLD_DEFAULT);
		mThresholds.put(PB_S_THRESHOLD_KEY, PB_S_THRESHOLD_DEFAULT);
		mThresholds.put(MO_S_THRESHOLD_KEY, MO_S_THRESHOLD_DEFAULT);
		mThresholds.put(MO_S_FE_BASE_THRESHOLD_KEY, MO_S_FE_BASE_THRESHOLD_DEFAULT);
		mThresholds.put(MO_S_SSBASE_THRESHOLD_KEY, MO_S_SSBASE_THRESHOLD_DEFAULT);
		mThresholds.put(NB_P_THRESHOLD_KEY, NB_P_THRESHOLD_DEFAULT);
		mThresholds.put(MO_P_THRESHOLD_KEY, MO_P_THRESHOLD_DEFAULT);
		mThresholds.put(NB_S_THRESHOLD_KEY, NB_S_THRESHOLD_DEFAULT);
		mThresholds.put(AL_ALLOY_LE_REL_RATE_THRESHOLD, AL_ALLOY_LE_REL_RATE_THRESHOLD_DEFAULT);
		mThresholds.put(TR_METALS_RATIO_THRESHOLD, TR_METALS_RATIO_THRESHOLD_DEFAULT);
		mThresholds.put(TI_RATIO_THRESHOLD, TI_RATIO_THRESHOLD_DEFAULT);
		mThresholds.put(NB_RATIO_THRESHOLD, NB_RATIO_THRESHOLD_DEFAULT);
	}
	
	/**
	 * Expects [symbol, lineName]. Returns null when either part is not a JSON primitive, when the
	 * element lookup gives null or when the line name is not recognised, and the caller then skips
	 * the entry.
	 */
	private XRFLine parseXRFLine(JsonArray line) {
		AtomicElement e = null;
		int lineType = -1;
		
		JsonElement element;
		
		if ((element = line.get(0)) != null && element.isJsonPrimitive()) {
			e = AtomicElement.getElementBySymbol(element.getAsString());
		}
		
		if ((element = line.get(1)) != null && element.isJsonPrimitive()) {
			
			lineType = getLineType(element.getAsString());
		}
		
		if (e != null && lineType != -1) {
			return new XRFLine(e.atomicNumber,  lineType);
		}
		
		return null;
	}
	
	/**
	 * Returns codes matching getLineType: Z 82 gets 2, Z 26 gets 0, and Z 54 itself still gets 0.
	 */
	private XRFLine guessXRFLine(String symbol) {
		
		AtomicElement element = AtomicElement.getElementBySymbol(symbol);
		
		int line = -1;
		
		// heavy elements (Z > 54) use the L-alpha line, lighter ones K-alpha
		if (element.atomicNumber > 54) {
			line = 2;
		} else {
			line = 0;
		}
		
		return new XRFLine(element.atomicNumber, line);
	}
	
	/**
	 * Case-insensitive mapping of KA, KB, LA and LB to 0 through 3; anything else, including null,
	 * gives -1.
	 */
	private static int getLineType(String str) {
		if ("KA".equalsIgnoreCase(str)) {
			return 0;
		} else if ("KB".equalsIgnoreCase(str)) {
			return 1;
		} else if ("LA".equalsIgnoreCase(str)) {
			return 2;
		} else if ("LB".equalsIgnoreCase(str)) {
			return 3;
		}
		
		return -1;
	}
	
	/**
	 * Unboxes the values in list order into a new array, which does not follow later changes to
	 * the list.
	 */
	public static int[] convertIntegers(ArrayList<Integer> integers)
	{
	    int[] ret = new int[integers.size()];
	    Iterator<Integer> iterator = integers.iterator();
	    for (int i = 0; i < ret.length; i++)
	        ret[i] = iterator.next().intValue();
	    return ret;
	}
	
	public static float[] convertFloats(ArrayList<Float> floats)
	{
	    float[] ret = new float[floats.size()];
	    Iterator<Float> iterator = floats.iterator();
	    for (int i = 0; i < ret.length; i++)
	        ret[i] = iterator.next().floatValue();
	    return ret;
	}
	
	/**
	 * A beam number with no lines gives an empty array, because the multimap returns an empty list
	 * rather than null.
	 */
	public XRFLine[] getLinesForBeam(int beamNum) {
		List<XRFLine> lines = mBeamLineMap.get(beamNum);
		
		return lines.toArray(new XRFLine[lines.size()]);
	}
	
	/**
	 * Scans from beam 0 upward, keeps the first line of each atomic number and removes later ones
	 * in any beam: beam 0 [Fe KA, Fe KB] and beam 1 [Fe KA, Cu KA] become [Fe KA] and [Cu KA].
	 * Removal works because the multimap's get returns a live view.
	 */
	public void removeDuplicateElementsFromAllLines() {
		
		Set<Integer> elements = new HashSet<Integer>();
		
		for(int i = 0; i < mNumBeams; i++)
		{
		
			List<XRFLine> lines = mBeamLineMap.get(i);
			ListIterator<XRFLine> iterator = lines.listIterator();
			
			while (iterator.hasNext()) {
			
				XRFLine line = iterator.next();
			
				if (!elements.add(line.atomicNum)) {
	            iterator.remove();
				}
			}
		}
	}
	
	public float getMaxLEValuekeV() {
		return mMaxLEValuekeV;
	}
	
	public float getMinLEValuekeV() {
		return mMinLEValuekeV;
	}
	
	public int getNumBeams()
	{
		return mNumBeams;
	}
	
	/**
	 * Tests with equals against the beam's light-element list; an unknown beam gives an empty list
	 * and so false.
	 */
	public boolean isLEElement(int beamNum, AtomicElement e)
	{
		List<AtomicElement> elements = mLEElements.get(beamNum);
		
		return Iterables.contains(elements, e);
	}
	
	/**
	 * Returns the multimap's live view, so changes made by the caller alter this configuration.
	 */
	public List<AtomicElement> getLEElements(int beamNum) {
		return mLEElements.get(beamNum);
	}
	
	/**
	 * Beam numbers past the parsed count report false rather than throwing.
	 */
	public boolean getBeamUsesComptonNormalization(int beamNum) {
		return beamNum < mUsesComptonNormalization.size() && mUsesComptonNormalization.get(beamNum);
	}
	
	public boolean hasComptonNormBeam() {
		return !mUsesComptonNormalization.isEmpty() && mUsesComptonNormalization
				.stream()
				.anyMatch(Boolean.TRUE::equals);
	}
	
	public double getAlLeRelRateThreshold() {
		return mThresholds.get(AL_ALLOY_LE_REL_RATE_THRESHOLD);
	}
	
	public double getTrMetalsRatioThreshold() {
		return mThresholds.get(TR_METALS_RATIO_THRESHOLD);
	}
	
	public double getTiRatioThreshold() {
		return mThresholds.get(TI_RATIO_THRESHOLD);
	}
	
	public double getNbRatioThreshold() {
		return mThresholds.get(NB_RATIO_THRESHOLD);
	}
	
	/**
	 * The key must be one held in the threshold map, such as W_SI_THRESHOLD_KEY; any other key, or
	 * a call before parsing, leaves nothing to unbox and throws NullPointerException.
	 */
	public double getLightElementThreshold(String thresholdKey) {
		return mThresholds.get(thresholdKey);
	}

	//Path will be null if created from an input stream - not a file
	public String getFilePath() {
		return mFile != null ? mFile.getPath() : null;
	}
}
