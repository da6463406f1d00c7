/*
 * Sets up the application's Swing look and builds its common widgets in one shared style. Three
 * immutable maps give each ApplicationType a plain display name, an HTML label and a color, and
 * the getMode* lookups read them, throwing for types they lack. setupLookAndFeel and initFonts
 * write global UIManager defaults; Swing components pick up defaults when they are created, so
 * these should run before any window is built. The factory methods make labels, text fields,
 * placeholder fields, checkboxes, borders and scroll panes, and the validate* methods read a
 * JTextField, paint it white or red and return a parsed value or a sentinel.
 */
package com.jalradex.utils;

import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.icons.FlatWindowAbstractIcon;
import com.formdev.flatlaf.util.SystemInfo;
import com.google.common.collect.ImmutableMap;
import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.components.AnalysisResultCheckBox;
import com.jalradex.components.PBTreeIcon;
import com.jalradex.components.TestInfoFieldCheckBox;
import com.jalradex.ngdata.model.IAnalysisResultDescriptor;
import com.jalradex.ngdata.model.ITestInfoField;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only static members, so it is used without an instance; the nested icon class is static as
 * well and needs no outer object.
 */
public class UiUtils {
    /**
     * Used by setupLookAndFeel and loadFont to report failures; both then carry on with the
     * defaults instead of throwing.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(UiUtils.class);

    /**
     * Each mode below has three constants: a plain name for text and reverse lookup, an HTML form
     * for labels, and a color. Swing renders label text that begins with an HTML tag as HTML, so
     * CENTER centers the name and BR breaks long names onto several lines. Some colors are shared:
     * 204,153,0 serves Soil, Mining, Minerals and Precious Metals.
     */
    private static final String NAME_ALLOY = "Alloy";
    private static final String NAME_ALLOY_HTML = "<HTML><CENTER>"+NAME_ALLOY+"</CENTER></HTML>";
    private static final Color ALLOY_COLOR = new Color(106, 106, 106);

    private static final String NAME_FINGERPRINT_ALLOY = "Fingerprint Alloy";
    /**
     * Unlike the plain name, the HTML form splits the words across two lines with BR.
     */
    private static final String NAME_FINGERPRINT_ALLOY_HTML = "<HTML><CENTER>Fingerprint <BR> "+"Alloy</CENTER></HTML>";
    private static final Color FINGERPRINT_ALLOY_COLOR = new Color(106, 106, 106);

    private static final String NAME_ALUMINUM = "Aluminum";
    private static final String NAME_ALUMINUM_HTML = "<HTML><CENTER>"+NAME_ALUMINUM+"</CENTER></HTML>";
    private static final Color ALUMINUM_COLOR = new Color(160, 160, 160);

    private static final String NAME_EMPIRICAL = "Empirical";
    private static final String NAME_EMPIRICAL_HTML = "<HTML><CENTER>"+NAME_EMPIRICAL+"</CENTER></HTML>";
    private static final Color EMPIRICAL_COLOR = new Color(20, 48, 255);

    private static final String NAME_GEOCHEM = "Geo Chem";
    private static final String NAME_GEOCHEM_HTML = "<HTML><CENTER>Geo<BR>Chem</CENTER></HTML>";
    private static final Color GEOCHEM_COLOR = new Color(11, 219, 0);

    private static final String NAME_GEOCHEM_PRO = "Geo Chem Pro";
    private static final String NAME_GEOCHEM_PRO_HTML = "<HTML><CENTER>Geo<BR>Chem<BR>Pro</CENTER></HTML>";
    private static final Color GEOCHEM_PRO_COLOR = new Color(200, 220, 50);

    private static final String NAME_ELEMENT_PRO = "Element Pro";
    private static final String NAME_ELEMENT_PRO_HTML = "<HTML><CENTER>Element<BR>Pro</CENTER></HTML>";
    private static final Color ELEMENT_PRO_COLOR = new Color(50, 200, 200);

    private static final String NAME_SOIL = "Soil";
    private static final String NAME_SOIL_HTML = "<HTML><CENTER>"+NAME_SOIL+"</CENTER></HTML>";
    private static final Color SOIL_COLOR = new Color(204, 153, 0);

    private static final String NAME_MINING = "Mining";
    private static final String NAME_MINING_HTML = "<HTML><CENTER>"+NAME_MINING+"</CENTER></HTML>";
    private static final Color MINING_COLOR = new Color(204, 153, 0);

    private static final String NAME_MINERALS = "Minerals";
    private static final String NAME_MINERALS_HTML = "<HTML><CENTER>"+NAME_MINERALS+"</CENTER></HTML>";
    private static final Color MINERALS_COLOR = new Color(204, 153, 0);

    private static final String NAME_COATINGS = "Coatings";
    private static final String NAME_COATINGS_HTML = "<HTML><CENTER>"+NAME_COATINGS+"</CENTER></HTML>";
    private static final Color COATINGS_COLOR = new Color(75, 0, 130);

    private static final String NAME_PRECIOUS_METALS = "Precious Metals";
    private static final String NAME_PRECIOUS_METALS_HTML = "<HTML><CENTER>Precious<BR>Metals</CENTER></HTML>";
    private static final Color PRECIOUS_METALS_COLOR = new Color(204, 153, 0);

    /**
     * RoHS has only a plain name, with no HTML form or color constant, so it appears in
     * APP_TYPE_NAME alone.
     */
    private static final String NAME_ROHS = "RoHS";

    private static final String NAME_ROHS_ALLOY = "Rohs Alloy";
    /**
     * The HTML label shows a hyphen ("Rohs-Alloy") where the plain name has a space, so the two
     * forms are not interchangeable in lookups.
     */
    private static final String NAME_ROHS_ALLOY_HTML = "<HTML><CENTER>Rohs-" + "Alloy</CENTER></HTML>";
    private static final Color ROHS_ALLOY_COLOR = new Color(75, 0, 130);

    private static final String NAME_ROHS_POLYMER = "Rohs Polymer";
    private static final String NAME_ROHS_POLYMER_HTML = "<HTML><CENTER>Rohs-" + "Polymer</CENTER></HTML>";
    private static final Color ROHS_POLYMER_COLOR = new Color(150, 90, 20);

    private static final String NAME_SULFIDIC_CORROSION = "Sulfidic Corrosion";
    private static final String NAME_SULFIDIC_CORROSION_HTML = "<HTML><CENTER>"+NAME_SULFIDIC_CORROSION +"</CENTER></HTML>";
    private static final Color SULFIDIC_CORROSION_COLOR = new Color(150, 90, 20);

    private static final String NAME_RESIDUALS = "Residuals";
    private static final String NAME_RESIDUALS_HTML = "<HTML><CENTER>"+NAME_RESIDUALS+"</CENTER></HTML>";
    private static final Color RESIDUALS_COLOR = new Color(0, 200, 250);

    private static final String NAME_REE = "Ree";
    private static final String NAME_REE_HTML = "<HTML><CENTER>"+NAME_REE+"</CENTER></HTML>";
    private static final Color REE_COLOR = new Color(99, 99, 99);

    private static final String NAME_LEAD_PAINT = "Lead Paint";
    private static final String NAME_LEAD_PAINT_HTML = "<HTML><CENTER>"+NAME_LEAD_PAINT+"</CENTER></HTML>";
    private static final Color LEAD_PAINT_COLOR = new Color(108, 108, 106);

    private static final String NAME_CAR_CATS = "Car Cats";
    private static final String NAME_CAR_CATS_HTML = "<HTML><CENTER>"+NAME_CAR_CATS+"</CENTER></HTML>";
    private static final Color CAR_CATS_COLOR = new Color(0, 77, 225);

    private static final String NAME_TURNINGS = "Turnings";
    private static final String NAME_TURNINGS_HTML = "<HTML><CENTER>"+NAME_TURNINGS+"</CENTER></HTML>";
    private static final Color TURNINGS_COLOR = new Color(0, 191, 255);

    private static final String NAME_DETECT_ORE = "detectORE";
    private static final String NAME_DETECT_ORE_HTML = "<HTML><CENTER>"+NAME_DETECT_ORE+"</CENTER></HTML>";
    private static final Color DETECT_ORE_COLOR = new Color(215, 167, 41);

    private static final String NAME_WATER = "Water";
    private static final String NAME_WATER_HTML = "<HTML><CENTER>"+NAME_WATER+"</CENTER></HTML>";
    private static final Color DETECT_WATER_COLOR = new Color(30, 124, 211);

    private static final String NAME_ALLOY_PLUS = "Alloy+";
    private static final String NAME_ALLOY_PLUS_HTML = "<HTML><CENTER>"+NAME_ALLOY_PLUS+"</CENTER></HTML>";
    private static final Color ALLOY_PLUS_COLOR = new Color(153, 153, 153);

    private static final String NAME_QUICKSORT = "QuickSort";
    private static final String NAME_QUICKSORT_HTML = "<HTML><CENTER>"+NAME_QUICKSORT+"</CENTER></HTML>";
    private static final Color QUICKSORT_COLOR = new Color(153, 153, 153);

    private static final String NAME_QUICKSORT_PLUS = "QuickSort+";
    private static final String NAME_QUICKSORT_PLUS_HTML = "<HTML><CENTER>"+NAME_QUICKSORT_PLUS+"</CENTER></HTML>";
    private static final Color QUICKSORT_PLUS_COLOR = new Color(153, 153, 153);

    private static final String NAME_CARBON = "Carbon";
    private static final String NAME_CARBON_HTML = "<HTML><CENTER>"+NAME_CARBON+"</CENTER></HTML>";
    private static final Color CARBON_COLOR = new Color(102, 102, 102);

    private static final String NAME_CARBON_PLUS = "Carbon+";
    private static final String NAME_CARBON_PLUS_HTML = "<HTML><CENTER>"+NAME_CARBON_PLUS+"</CENTER></HTML>";
    private static final Color CARBON_PLUS_COLOR = new Color(102, 102, 102);

    private static final String NAME_CARBON_SI = "Carbon Si";
    private static final String NAME_CARBON_SI_HTML = "<HTML><CENTER>"+NAME_CARBON_SI+"</CENTER></HTML>";
    private static final Color CARBON_SI_COLOR = new Color(102, 102, 102);

    private static final String NAME_PIPELINE = "Pipeline";
    private static final String NAME_PIPELINE_HTML = "<HTML><CENTER>"+NAME_PIPELINE+"</CENTER></HTML>";
    private static final Color PIPELINE_COLOR = new Color(102, 102, 102);

    private static final String NAME_LITHIUM_BRINES = "Lithium Brines";
    private static final String NAME_LITHIUM_BRINE_HTML = "<HTML><CENTER>"+NAME_LITHIUM_BRINES+"</CENTER></HTML>";
    private static final Color LITHIUM_BRINE_COLOR = new Color(6, 90, 168);

    private static final String NAME_AGRICULTURE = "Agriculture";
    private static final String NAME_AGRICULTURE_HTML = "<HTML><CENTER>"+NAME_AGRICULTURE+"</CENTER></HTML>";
    private static final Color AGRICULTURE_COLOR = new Color(102, 102, 102);

    /**
     * Source for getModeName and, read in reverse, for getModeTypeByDisplayName. ImmutableMap
     * keeps insertion order, which fixes the order of that reverse scan. The builder rejects a
     * duplicate key when the class loads. Every display name in this map is distinct, so a name
     * leads back to exactly one type.
     */
    private static final ImmutableMap<ApplicationType, String> APP_TYPE_NAME = ImmutableMap.<ApplicationType, String>builder()
            .put(ApplicationType.Alloy, NAME_ALLOY)
            .put(ApplicationType.PreciousMetals, NAME_PRECIOUS_METALS)
            .put(ApplicationType.Residuals, NAME_RESIDUALS)
            .put(ApplicationType.SulfidicCorrosion, NAME_SULFIDIC_CORROSION)
            .put(ApplicationType.Aluminum, NAME_ALUMINUM)
            .put(ApplicationType.Empirical, NAME_EMPIRICAL)
            .put(ApplicationType.Soil, NAME_SOIL)
            .put(ApplicationType.Ree, NAME_REE)
            .put(ApplicationType.LeadPaint, NAME_LEAD_PAINT)
            .put(ApplicationType.Mining, NAME_MINING)
            .put(ApplicationType.Minerals, NAME_MINERALS)
            .put(ApplicationType.Coatings, NAME_COATINGS)
            .put(ApplicationType.Rohs, NAME_ROHS)
            .put(ApplicationType.RohsAlloy, NAME_ROHS_ALLOY)
            .put(ApplicationType.RohsPolymer, NAME_ROHS_POLYMER)
            .put(ApplicationType.CarCats, NAME_CAR_CATS)
            .put(ApplicationType.Turnings, NAME_TURNINGS)
            .put(ApplicationType.DetectOre, NAME_DETECT_ORE)
            .put(ApplicationType.Water, NAME_WATER)
            .put(ApplicationType.AlloyPlus, NAME_ALLOY_PLUS)
            .put(ApplicationType.AlloyAirburn, NAME_QUICKSORT)
            .put(ApplicationType.AlloyAirburnPlus, NAME_QUICKSORT_PLUS)
            .put(ApplicationType.Carbon, NAME_CARBON)
            .put(ApplicationType.CarbonPlus, NAME_CARBON_PLUS)
            .put(ApplicationType.CarbonSi, NAME_CARBON_SI)
            .put(ApplicationType.Pipeline, NAME_PIPELINE)
            .put(ApplicationType.LithiumBrines, NAME_LITHIUM_BRINES)
            .put(ApplicationType.Geochem, NAME_GEOCHEM)
            .put(ApplicationType.GeochemPro, NAME_GEOCHEM_PRO)
            .put(ApplicationType.ElementPro, NAME_ELEMENT_PRO)
            .put(ApplicationType.FingerprintAlloy, NAME_FINGERPRINT_ALLOY)
            .put(ApplicationType.Agriculture, NAME_AGRICULTURE)
            .build();

    /**
     * Lacks the Rohs entry that APP_TYPE_NAME has, so getModeNameHtml(Rohs) throws rather than
     * returning a label.
     */
    private static final ImmutableMap<ApplicationType, String> APP_TYPE_NAME_HTML = ImmutableMap.<ApplicationType, String>builder()
            .put(ApplicationType.Alloy, NAME_ALLOY_HTML)
            .put(ApplicationType.PreciousMetals, NAME_PRECIOUS_METALS_HTML)
            .put(ApplicationType.Residuals, NAME_RESIDUALS_HTML)
            .put(ApplicationType.SulfidicCorrosion, NAME_SULFIDIC_CORROSION_HTML)
            .put(ApplicationType.Aluminum, NAME_ALUMINUM_HTML)
            .put(ApplicationType.Empirical, NAME_EMPIRICAL_HTML)
            .put(ApplicationType.Soil, NAME_SOIL_HTML)
            .put(ApplicationType.Ree, NAME_REE_HTML)
            .put(ApplicationType.LeadPaint, NAME_LEAD_PAINT_HTML)
            .put(ApplicationType.Mining, NAME_MINING_HTML)
            .put(ApplicationType.Minerals, NAME_MINERALS_HTML)
            .put(ApplicationType.Coatings, NAME_COATINGS_HTML)
            .put(ApplicationType.RohsAlloy, NAME_ROHS_ALLOY_HTML)
            .put(ApplicationType.RohsPolymer, NAME_ROHS_POLYMER_HTML)
            .put(ApplicationType.CarCats, NAME_CAR_CATS_HTML)
            .put(ApplicationType.Turnings, NAME_TURNINGS_HTML)
            .put(ApplicationType.DetectOre, NAME_DETECT_ORE_HTML)
            .put(ApplicationType.Water, NAME_WATER_HTML)
            .put(ApplicationType.AlloyPlus, NAME_ALLOY_PLUS_HTML)
            .put(ApplicationType.AlloyAirburn, NAME_QUICKSORT_HTML)
            .put(ApplicationType.AlloyAirburnPlus, NAME_QUICKSORT_PLUS_HTML)
            .put(ApplicationType.Carbon, NAME_CARBON_HTML)
            .put(ApplicationType.CarbonPlus, NAME_CARBON_PLUS_HTML)
            .put(ApplicationType.CarbonSi, NAME_CARBON_SI_HTML)
            .put(ApplicationType.Pipeline, NAME_PIPELINE_HTML)
            .put(ApplicationType.LithiumBrines, NAME_LITHIUM_BRINE_HTML)
            .put(ApplicationType.Geochem, NAME_GEOCHEM_HTML)
            .put(ApplicationType.GeochemPro, NAME_GEOCHEM_PRO_HTML)
            .put(ApplicationType.ElementPro, NAME_ELEMENT_PRO_HTML)
            .put(ApplicationType.FingerprintAlloy, NAME_FINGERPRINT_ALLOY_HTML)
            .put(ApplicationType.Agriculture, NAME_AGRICULTURE_HTML)
            .build();


    /**
     * Like the HTML map, it has no Rohs entry, so getModeColor(Rohs) throws.
     */
    private static final ImmutableMap<ApplicationType, Color> APP_TYPE_COLOR = ImmutableMap.<ApplicationType, Color>builder()
            .put(ApplicationType.Alloy, ALLOY_COLOR)
            .put(ApplicationType.PreciousMetals, PRECIOUS_METALS_COLOR)
            .put(ApplicationType.Residuals, RESIDUALS_COLOR)
            .put(ApplicationType.SulfidicCorrosion, SULFIDIC_CORROSION_COLOR)
            .put(ApplicationType.Aluminum, ALUMINUM_COLOR)
            .put(ApplicationType.Empirical, EMPIRICAL_COLOR)
            .put(ApplicationType.Soil, SOIL_COLOR)
            .put(ApplicationType.Ree, REE_COLOR)
            .put(ApplicationType.LeadPaint, LEAD_PAINT_COLOR)
            .put(ApplicationType.Mining, MINING_COLOR)
            .put(ApplicationType.Minerals, MINERALS_COLOR)
            .put(ApplicationType.Coatings, COATINGS_COLOR)
            .put(ApplicationType.RohsAlloy, ROHS_ALLOY_COLOR)
            .put(ApplicationType.RohsPolymer, ROHS_POLYMER_COLOR)
            .put(ApplicationType.CarCats, CAR_CATS_COLOR)
            .put(ApplicationType.Turnings, TURNINGS_COLOR)
            .put(ApplicationType.DetectOre, DETECT_ORE_COLOR)
            .put(ApplicationType.Water, DETECT_WATER_COLOR)
            .put(ApplicationType.AlloyPlus, ALLOY_PLUS_COLOR)
            .put(ApplicationType.AlloyAirburn, QUICKSORT_COLOR)
            .put(ApplicationType.AlloyAirburnPlus, QUICKSORT_PLUS_COLOR)
            .put(ApplicationType.Carbon, CARBON_COLOR)
            .put(ApplicationType.CarbonPlus, CARBON_PLUS_COLOR)
            .put(ApplicationType.CarbonSi, CARBON_SI_COLOR)
            .put(ApplicationType.Pipeline, PIPELINE_COLOR)
            .put(ApplicationType.LithiumBrines, LITHIUM_BRINE_COLOR)
            .put(ApplicationType.Geochem, GEOCHEM_COLOR)
            .put(ApplicationType.GeochemPro, GEOCHEM_PRO_COLOR)
            .put(ApplicationType.ElementPro, ELEMENT_PRO_COLOR)
            .put(ApplicationType.FingerprintAlloy, FINGERPRINT_ALLOY_COLOR)
            .put(ApplicationType.Agriculture, AGRICULTURE_COLOR)
            .build();

    /**
     * Accepts only unsigned digits with optional surrounding whitespace, so 0 and upward pass and
     * "-3" or "4.5" fail. Because the pattern is anchored at both ends, the lazy +? still has to
     * match every digit.
     */
    private static final String POSITIVE_INT = "^\\s*(\\d+?)\\s*$";
    /**
     * Allows an optional leading minus and an optional fractional part with digits on both sides
     * of the dot. Whitespace, a leading "+" and forms like ".5" or "5." do not match.
     */
    private static final String INT_OR_FLOAT = "^-?\\d+(\\.\\d+)?$";

    public static final String SEARCH_HINT_NAME = "Search";
    public static final String CLEAR_FILTERS_BUTTON_NAME = "Clear Filters";
    public static final String TABLE_FILTERS_PANEL_NAME = "Table Filters:";

    /**
     * Returns a new bold 13-point Helvetica font on each call; getTitledBorder uses it for section
     * headings.
     */
    public static Font getSectionTitleFont() {
        return getBoldHelveticaFont(13);
    }

    /**
     * Gives the plain display name for a type. No_Type yields an empty string, any type missing
     * from APP_TYPE_NAME throws RuntimeException, and a null appType fails on the name() call with
     * a NullPointerException.
     */
    public static String getModeName(final ApplicationType appType){

        // Compares enum constant names rather than references; the result is the same as an
        // identity check, since each constant has a unique name.
        if(ApplicationType.No_Type.name().equals(appType.name())) {
            return "";
        }
        if(APP_TYPE_NAME.containsKey(appType)){
            return APP_TYPE_NAME.get(appType);
        }else{
            throw new RuntimeException("Unknown appType: "+appType);

        }
    }

    /**
     * Reverse of getModeName: returns the first type in map order whose display name exactly
     * equals modeName, or null when none does. The match is case-sensitive, so "Geo Chem" gives
     * Geochem but "geo chem" gives null.
     */
    public static ApplicationType getModeTypeByDisplayName(String modeName){
        ApplicationType appType = null;
        // The containsValue check means the scan below only runs when a match exists; otherwise
        // appType stays null.
        if(APP_TYPE_NAME.containsValue(modeName)){
            Iterator iterator = APP_TYPE_NAME.entrySet().iterator();
            Map.Entry<ApplicationType, String> entry;
            // Walks the entries until one has the wanted name. The hasNext exit only returns null
            // if the map were to change between the check and the scan, which an immutable map
            // cannot do.
            do {
                if(!iterator.hasNext()){
                    return appType;
                }
                entry = (Map.Entry<ApplicationType, String>) iterator.next();
            }while(!entry.getValue().equals(modeName));
            // Reached only when the loop stops on a matching entry; its key is the result.
            appType = entry.getKey();
        }
        return appType;
    }

    /**
     * Unlike getModeName, there is no No_Type case here; No_Type has no entry, so it throws along
     * with any other unmapped type, including Rohs.
     */
    public static String getModeNameHtml(final ApplicationType appType){

        if(APP_TYPE_NAME_HTML.containsKey(appType)){
            return APP_TYPE_NAME_HTML.get(appType);
        }else{
            throw new RuntimeException("Unknown appType: "+appType);

        }
    }

    /**
     * Throws RuntimeException for any type without an entry; No_Type and Rohs have none.
     */
    public static Color getModeColor(final ApplicationType appType){

        if(APP_TYPE_COLOR.containsKey(appType)){
            return APP_TYPE_COLOR.get(appType);
        }else{
            throw new RuntimeException("Unknown appType: "+appType);
        }
    }

    /**
     * Installs FlatLaf's IntelliJ theme and then overrides chosen defaults. The overrides go into
     * the defaults of whatever look and feel ended up installed, so they still apply when the
     * setup fails.
     */
    public static void setupLookAndFeel() {
        // Must come before frames are created, because only frames made afterwards take
        // decorations drawn by the look and feel.
        JFrame.setDefaultLookAndFeelDecorated(true);

        // FlatLaf's setup returns false instead of throwing when it cannot install the theme; this
        // is only logged, and the previous look and feel stays in place.
        if (!FlatIntelliJLaf.setup()) {
            LOGGER.error("Failed to apply custom look and feel. Default is used.");
        }


        // Read after the setup call, so the puts below change the newly installed theme's table.
        UIDefaults defaults = UIManager.getLookAndFeelDefaults();

        // The tree's expand and collapse handles are drawn by PBTreeIcon; the boolean gives the
        // collapsed form for true and the expanded form for false.
        defaults.put("Tree.collapsedIcon", new PBTreeIcon(true));
        defaults.put("Tree.expandedIcon", new PBTreeIcon(false));

        // Copies one theme color onto lists. If the theme has no such key, getColor returns null,
        // and UIDefaults.put with a null value removes List.background.
        defaults.put("List.background", defaults.getColor("Checkbox.Background.Default"));

        defaults.put("TableHeader.separatorColor", Color.lightGray);
        defaults.put("TableHeader.bottomSeparatorColor", Color.lightGray);
        defaults.put("TableHeader.background", BaseFrame.LIGHT_GREY_HEADER_COLOR);
        // These three work together: grid lines on, a one-pixel gap between cells so the lines
        // have room, and light gray drawn into that gap.
        defaults.put("Table.showHorizontalLines", true);
        defaults.put("Table.showVerticalLines", true);
        defaults.put("Table.intercellSpacing", new Dimension(1, 1));
        defaults.put("Table.gridColor", Color.lightGray);
        defaults.put("Table.alternateRowColor", BaseFrame.LIGHT_GREY_HEADER_COLOR);
        defaults.put("ComboBox.selectionBackground", Color.lightGray);
        defaults.put("ComboBox.selectionForeground", Color.BLACK);

        defaults.put("Table.selectionBackground", new Color(211, 211, 211));
        defaults.put("Table.selectionForeground", Color.black);

        // Tells FlatLaf to give every tab in a tabbed pane the same width.
        defaults.put("TabbedPane.tabWidthMode", "equal");
    }

    /**
     * Loads bundled TrueType fonts from the classpath, registers them with the graphics
     * environment and sets font defaults. Each step depends on the load before it succeeding; a
     * failed load leaves the related defaults unchanged and has already been logged by loadFont.
     */
    public static void initFonts() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

        Font robotoRegular = loadFont("/font/Roboto-Regular.ttf");
        if (robotoRegular != null) {
            ge.registerFont(robotoRegular);
            // Only runs when the regular font loaded, and then replaces every FontUIResource
            // default with plain Helvetica 12, not with the loaded font.
            setUIFont (new FontUIResource(new Font("Helvetica", Font.PLAIN, 12)));
        }

        // BaseFrame.ROBOTO_BLACK is set whenever either the black or the regular resource loaded;
        // if both failed it keeps its previous value.
        Font robotoBlack = loadFont("/font/Roboto-Black.ttf");
        if (robotoBlack != null) {
            BaseFrame.ROBOTO_BLACK = new Font("Helvetica", Font.PLAIN, 12);
            ge.registerFont(robotoBlack);
        } else if(robotoRegular != null) {
            BaseFrame.ROBOTO_BLACK = new Font("Helvetica", Font.PLAIN, 12);
        }

        // Reads the same resource again, so it succeeds or fails exactly as the load at 388 did;
        // ROBOTO_BLACK_14 follows the same two-branch rule at size 14.
        Font robotoBlackBigger = loadFont("/font/Roboto-Black.ttf");
        if (robotoBlackBigger != null) {
            BaseFrame.ROBOTO_BLACK_14 = new Font("Helvetica", Font.PLAIN, 14);
            ge.registerFont(robotoBlack);
        } else if(robotoRegular != null) {
            BaseFrame.ROBOTO_BLACK_14 = new Font("Helvetica", Font.PLAIN, 14);
        }
    }

    /**
     * Returns a 12-point font from a classpath resource, or null after logging if anything goes
     * wrong while opening or parsing it, so every caller must check for null.
     */
    private static Font loadFont(String url) {
        Font font = null;
        // The try-with-resources closes the stream on both paths; the stream is only read inside
        // createFont.
        try (InputStream is = UiUtils.class.getResourceAsStream(url)) {

            Font tmpFont = Font.createFont(Font.TRUETYPE_FONT, is);
            // createFont gives a 1-point font, so it is resized here to the 12 points the callers
            // expect.
            font = tmpFont.deriveFont(12.0F);

        } catch (Exception e) {
            LOGGER.error("Failed to load custom font: " + url + ". Default is used.", e);
        }
        return font;
    }

    /**
     * Replaces every UIManager default whose value is a FontUIResource with f. Values set as plain
     * Font objects are not FontUIResource, so they are left alone, and components that already
     * exist keep their current fonts.
     */
    private static void setUIFont (FontUIResource f){
        Enumeration keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = UIManager.get (key);
            // Checking for FontUIResource limits the change to look-and-feel font keys and leaves
            // keys that hold colors, borders and other values untouched.
            if (value instanceof FontUIResource)
                UIManager.put (key, f);
        }
    }

    /**
     * Builds a text field that shows placeHolderText in gray while empty and unfocused, and
     * switches between the two borders as focus comes and goes. Callers read input through
     * getText, which hides the placeholder, so an untouched field reads as "".
     */
    public static JTextComponent getTextComponentWithHint(String placeHolderText, Border defaultBorder,
                                                          Border focusedBorder){
        // The field starts with the placeholder as its actual text, which the overrides and the
        // focus listener below then manage.
        final JTextField textField = new JTextField(placeHolderText){
            @Override
            public void setText(String text) {
                // A null argument fails on isEmpty. An empty value while unfocused shows the
                // placeholder in gray instead; while focused, or with an empty placeholder, the
                // text is set as given.
                if(text.isEmpty() && !isFocusOwner() && !placeHolderText.isEmpty()){
                    setForeground(Color.gray);
                    super.setText(placeHolderText);
                }else {
                    super.setText(text);
                }
            }

            @Override
            public String getText() {
                final String retval = super.getText();
                // Returns "" whenever the stored text equals the placeholder and the field is
                // unfocused. Text the user typed that happens to equal the placeholder also reads
                // as "" once focus leaves.
                if (retval.equals(placeHolderText) && !hasFocus()) { //No setting fake placeholder
                    return "";
                }
                return retval;
            }
        };
        // The initial foreground is gray to match the placeholder. Text set from code before the
        // first focus also appears gray, since only focusGained switches the color to black.
        textField.setBackground(Color.white);
        textField.setForeground(Color.gray);
        textField.setBorder(defaultBorder);
        // Keeps the text, color and border in sync with focus. The overridden getText shows the
        // raw placeholder while the field has focus, which is why focusGained can spot it.
        textField.addFocusListener(new FocusListener() {
            private final String mPlaceHolderText = placeHolderText;
            @Override
            public void focusGained(FocusEvent e) {
                // Clears the placeholder on first focus so typing starts in an empty, black field;
                // typed text that is already present is kept.
                if(mPlaceHolderText.equals(textField.getText())) {
                    textField.setForeground(Color.black);
                    textField.setText("");
                }
                textField.setBorder(focusedBorder);
            }
            @Override
            public void focusLost(FocusEvent e) {
                // getText is "" both for a truly empty field and for the placeholder, so either
                // way the gray placeholder is shown again.
                if(textField.getText().isEmpty()) {
                    textField.setForeground(Color.gray);
                    textField.setText(placeHolderText);
                }
                textField.setBorder(defaultBorder);
            }
        });
        return textField;
    }

    /**
     * Returns the field's value when it holds a whole number of 0 or more, painting it white;
     * otherwise paints it red and returns -1. " 42 " gives 42, "-1" and "4.5" give -1 in red, and
     * a digit string too large for int passes the pattern but getStringToInt yields -1.
     */
    public static int validateZeroOrGreater(JTextField txtField) {
        // The pattern is compiled again on every call; both validators read the same POSITIVE_INT
        // text.
        Pattern pattern = Pattern.compile(POSITIVE_INT);
        if(pattern.matcher(txtField.getText()).matches()) {
            txtField.setBackground(Color.white);
            // getStringToInt trims, so the surrounding whitespace the pattern allowed does not
            // break parsing.
            return getStringToInt(txtField.getText());
        }else {
            txtField.setBackground(Color.red);
            return -1;
        }
    }

    /**
     * Like validateZeroOrGreater, except that 0 is rejected as well. "0" matches the pattern,
     * fails the > 0 test and falls through to the red path with -1.
     */
    public static int validateOneOrGreater(JTextField txtField) {
        Pattern pattern = Pattern.compile(POSITIVE_INT);
        if(pattern.matcher(txtField.getText()).matches()){
            int val = getStringToInt(txtField.getText());
            // A digit string that overflows int yields -1 from getStringToInt, also fails here,
            // and ends up red.
            if( val > 0){
                txtField.setBackground(Color.white);
                return val;
            }
        }
        txtField.setBackground(Color.red);
        return -1;
    }


    /**
     * Checks that the text is a number within [min, max], both bounds included. With 1..10, "5.5"
     * paints white and returns true, while "12" paints red and returns false. Blank text, or text
     * that fails INT_OR_FLOAT such as "abc", leaves the background as it was and returns false.
     */
    public static boolean validateBetween(int min, int max, JTextField txtField, boolean autoDeleteInvalid) {
        if((!txtField.getText().isBlank())) {
            Pattern pattern = Pattern.compile(INT_OR_FLOAT);
            // The pattern runs before parseFloat, so parseFloat only sees digit forms and cannot
            // throw here.
            if(pattern.matcher(txtField.getText()).matches()) {
                float val = Float.parseFloat(txtField.getText());
                // The bounds are ints, but the value is compared as a float, so fractions inside
                // the range pass.
                if (val >= min && val <= max) {
                    txtField.setBackground(Color.white);
                    return true;
                } else {
                    txtField.setBackground(Color.red);
                }
            }
        }
        // When asked to, trims one trailing character from text that failed and checks again with
        // deletion turned off, so each call removes at most one character.
        if(autoDeleteInvalid && !txtField.getText().isEmpty()){
            txtField.setText(txtField.getText().substring(0, txtField.getText().length()-1));
            // The recheck's result is ignored: with max 10, "12" becomes "1" and turns white, yet
            // this call still returns false.
            validateBetween(min, max, txtField, false);
        }
        return false;
    }

    /**
     * Accepts any non-empty text, including whitespace only, returns it and paints white; empty
     * text paints red and returns "".
     */
    public static String validateVersionNumber(JTextField txtField) {
        if((!txtField.getText().isEmpty() )){
            txtField.setBackground(Color.white);
            return txtField.getText();
        }else{
            txtField.setBackground(Color.red);
        }
        return "";
    }

    /**
     * Parses a trimmed integer, returning -1 on any parse failure, so " 7 " gives 7 while "7a" and
     * "" give -1. A real "-1" also returns -1, so the two cases look the same to callers. A null
     * argument throws from trim, which runs before the try.
     */
    public static int getStringToInt(String valStr){
        String val = valStr.trim();
        try {
            return Integer.parseInt(val);
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * The overloads all go through the four-argument form, each filling in one of title,
     * testInfoField or result.
     */
    public static JCheckBox createCheckBox(final String title) {
        return createCheckBox(title, null, null, false);
    }
    public static JCheckBox createCheckBox(final String title, boolean addBorder) {
        return createCheckBox(title, null, null, addBorder);
    }

    /**
     * Test-info checkboxes always get the padding border.
     */
    public static JCheckBox createCheckBox(final ITestInfoField testInfoField) {
        return createCheckBox(null, testInfoField, null, true);
    }

    public static JCheckBox createCheckBox(final IAnalysisResultDescriptor result) {
        return createCheckBox(null, null, result, false);
    }

    /**
     * Builds a selected, black checkbox of one of three kinds. A non-null result comes first and
     * beats testInfoField, which in turn beats title. Result checkboxes use 12-point text and no
     * border; the others use 13-point.
     */
    public static JCheckBox createCheckBox(final String title, final ITestInfoField testInfoField,
                                           final IAnalysisResultDescriptor result, boolean addBorder){
        final JCheckBox retval;
        if(result != null){
            final AnalysisResultCheckBox checkBox = new AnalysisResultCheckBox(result);
            checkBox.setFont(getPlainHelveticaFont(12));
            checkBox.setBorder(BorderFactory.createEmptyBorder());
            retval = checkBox;
        }else if(testInfoField != null){
            final TestInfoFieldCheckBox checkBox = new TestInfoFieldCheckBox(testInfoField);
            checkBox.setFont(getPlainHelveticaFont(13));
            retval = checkBox;
        } else {
            final JCheckBox checkBox = new JCheckBox(title);
            checkBox.setFont(getPlainHelveticaFont(13));
            retval = checkBox;
        }
        // Applied after the type-specific setup, so with addBorder true this padding replaces the
        // empty border given to result checkboxes.
        if(addBorder){
            retval.setBorder(BorderFactory.createEmptyBorder(6, 5, 5, 5));
        }
        retval.setForeground(Color.BLACK);
        // Every checkbox starts checked, whichever kind it is.
        retval.setSelected(true);
        return retval;
    }

    /**
     * Makes a new Font on each call; if Helvetica is not installed, Java maps the name to its
     * logical Dialog font.
     */
    public static Font getPlainHelveticaFont(final int size){
        return new Font("Helvetica", Font.PLAIN, size);
    }

    public static Font getBoldHelveticaFont(final int size){
        return new Font("Helvetica", Font.BOLD, size);
    }

    /**
     * Wraps the component in a borderless scroll pane whose bars have zero preferred size. The
     * bars take up no space, so nothing is visible, while the mouse wheel still scrolls.
     */
    public static JScrollPane addScrollPane(JComponent component) {
        JScrollPane scrollPane = new JScrollPane(component);
        scrollPane.setWheelScrollingEnabled(true);
        JScrollBar horizontalScrollBar = scrollPane.getHorizontalScrollBar();
        JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
        // Zero preferred size is what hides the bars; scrolling by wheel still works.
        horizontalScrollBar.setPreferredSize(new Dimension(0, 0));
        verticalScrollBar.setPreferredSize(new Dimension(0, 0));
        scrollPane.setVerticalScrollBar(verticalScrollBar);
        scrollPane.setHorizontalScrollBar(horizontalScrollBar);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        // Queued on the event thread so the reset to the top-left corner runs after the caller's
        // current work, once the pane has been added and laid out, instead of leaving the view at
        // whatever position layout set.
        SwingUtilities.invokeLater(() -> {
            scrollPane.getViewport().setViewPosition(new Point(0, 0));
        });
        return scrollPane;
    }

    /**
     * Gives the panel a rounded one-pixel light gray border with the title at the top left in a
     * bold version of the panel's own font. This needs the panel's font to be set, which Swing
     * normally does once a look and feel is installed.
     */
    public static void setTitledBorder(JPanel panel, String title) {
        panel.setBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true),
                        title,
                        TitledBorder.LEFT,
                        TitledBorder.TOP,
                        panel.getFont().deriveFont(Font.BOLD)
                )
        );
    }

    /**
     * Unlike setTitledBorder, the line is square-cornered and the title uses the fixed section
     * font, placed at the leading edge (the left in left-to-right layouts).
     */
    public static TitledBorder getTitledBorder(String title) {
        return BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.lightGray),
                 title, TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, getSectionTitleFont());
    }

    /**
     * Affects the panel and its direct children only; a nested panel is toggled, but the
     * components inside it are not.
     */
    public static void enablePanel(JPanel panel, boolean isEnabled) {
        panel.setEnabled(isEnabled);
        for (Component cp : panel.getComponents()) {
            cp.setEnabled(isEnabled);
        }
    }

    /**
     * A plain 13-point black label, matching the default checkbox text size.
     */
    public static JLabel getLabel(String text) {
        JLabel retval = new JLabel(text);
        retval.setForeground(Color.black);
        retval.setFont(getPlainHelveticaFont(13));
        return retval;
    }

    /**
     * Returns a JTextArea for multi-line text or a JTextField otherwise, both white with black
     * text at textSize points. Both have a light gray line, with inner padding of 5 top and 8 left
     * for the area and 3/8/3/8 for the field.
     */
    public static JTextComponent getTextComponent(boolean isMultiLine, String text, int textSize) {
        if (isMultiLine) {
            JTextArea textArea = new JTextArea(text);
            textArea.setBackground(Color.white);
            textArea.setForeground(Color.black);
            textArea.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.lightGray),
                    BorderFactory.createEmptyBorder(5, 8, 0, 0)
            ));
            // Wraps at word boundaries, so long lines break between words instead of scrolling
            // sideways.
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setFont(getPlainHelveticaFont(textSize));
            return textArea;
        } else {
            JTextField textField = new JTextField(text);
            textField.setBackground(Color.white);
            textField.setForeground(Color.black);
            textField.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.lightGray),
                    BorderFactory.createEmptyBorder(3, 8, 3, 8)
            ));
            textField.setFont(getPlainHelveticaFont(textSize));
            return textField;
        }
    }

    /**
     * The cast holds because the single-line branch of getTextComponent always builds a
     * JTextField.
     */
    public static JTextField getTextField(String text) {
        return (JTextField) getTextComponent(false, text, 13);
    }

    public static JTextField getTextField(String text, int textSize) {
        return (JTextField) getTextComponent(false, text, textSize);
    }

    // window close icon drawn as a cross; stroke thickness is not rounded on Windows 11 and later
    public static class CustomFlatWindowCloseIcon extends FlatWindowAbstractIcon {
        /**
         * Passes the size and the hover and pressed background colors to FlatLaf's window-icon
         * base class, which paints those backgrounds.
         */
        public CustomFlatWindowCloseIcon(Dimension size, Color hoverBackground, Color pressedBackground) {
            super(size, hoverBackground, pressedBackground);
        }

        /**
         * Draws the X as two diagonals of a square centered in the given area. With scaleFactor
         * 1.5 the square is 15 px; in a 46x30 area it starts at x+15, y+7 and ends at x+29, y+21.
         */
        @Override
        protected void paintIconAt1x(Graphics2D g, int x, int y, int width, int height, double scaleFactor) {
            // 10x10 icon
            int iwh = (int) (10 * scaleFactor); // icon width/height
            // Integer halving centers the square; an odd leftover pixel goes to the right or
            // bottom side.
            int ix = x + (width - iwh) / 2;
            int iy = y + (height - iwh) / 2;
            // The -1 makes the end point the last pixel inside the square, so each diagonal covers
            // exactly iwh pixels.
            int ix2 = ix + iwh - 1;
            int iy2 = iy + iwh - 1;

            // At scale 1.5, Windows 11 or later draws a 1.5-pixel stroke, while other systems
            // truncate it to 1.
            float thickness = SystemInfo.isWindows_11_orLater ? (float) scaleFactor : (int) scaleFactor;

            // Each diagonal is appended as its own segment, not joined to the other, so the stroke
            // draws two separate lines.
            Path2D path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
            path.append(new Line2D.Float(ix, iy, ix2, iy2), false);
            path.append(new Line2D.Float(ix, iy2, ix2, iy), false);

            g.setStroke(new BasicStroke(thickness));
            g.draw(path);
        }
    }
}
