/*
 * Exports the Alloy calibration template to a JSON file through the Export screen. It writes a
 * second file with the calibration renamed, then runs both through the Compare screen. The test
 * instance registers on the profile's event bus, so each CalibrationDiffEvent posted by the
 * comparison is collected in mDiffs. The test then expects exactly one Changed diff and the finish
 * message.
 */
package com.jalradex.view.calibrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.jalradex.ApplicationType;
import com.jalradex.events.CalibrationDiffEvent;
import com.jalradex.events.SelectedModelTypeEvent;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.DiffUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two calibration templates exported from the Home screen, compared. Needs a display (Xvfb).
 */
class CalCompareTemplatesPanelTest {

    private ProfileUi mUi;
    /**
     * A CopyOnWriteArrayList, because events are added on whatever thread posts them while the
     * test thread reads the list.
     */
    private final List<DiffUtils.TemplateDiff> mDiffs = new CopyOnWriteArrayList<>();

    @AfterEach
    void close() throws Exception {
        if (mUi != null) {
            mUi.close();
        }
    }

    @Subscribe
    public void onDiff(CalibrationDiffEvent event) {
        mDiffs.add(event.mDiff);
    }

    @Test
    void exportedTemplateAndAChangedCopyAreCompared(@TempDir Path home) throws Exception {
        mUi = new ProfileUi(home, ApplicationType.Alloy, 1);
        mUi.mBus.register(this);
        // Selecting Alloy makes it the type the Export button works on.
        mUi.mBus.post(new SelectedModelTypeEvent(ApplicationType.Alloy, this));
        mUi.idle();
        Path one = home.resolve("one.json");
        mUi.mDialogActions.add(c -> {
            ProfileUi.find(c, AbstractButton.class, b -> "Select All".equals(b.getText())).doClick();
            ProfileUi.find(c, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
        });
        // The file path is queued as the answer to the save prompt before Export is clicked. The
        // queued dialog action selects every template and saves.
        mUi.answer(one.toString());
        mUi.click("Export");
        mUi.waitFor(() -> Files.exists(one) && one.toFile().length() > 0);
        Path two = home.resolve("two.json");
        // replaceFirst changes only the first exact "name": "Alloy" text, so the copy differs from
        // the export in one name, provided the export writes a space after the colon.
        Files.writeString(two, Files.readString(one).replaceFirst("\"name\": \"Alloy\"", "\"name\": \"Alloy2\""));

        // The first "Compare" opens the comparison screen. Each "Choose File" click takes the path
        // answered just before it, and the second "Compare" runs the comparison.
        mUi.click("Compare");
        mUi.answer(one.toString());
        mUi.click("Choose File 1");
        mUi.answer(two.toString());
        mUi.click("Choose File 2");
        mUi.click("Compare");
        // One diff of type Changed is expected for the renamed template.
        mUi.waitFor(() -> mDiffs.size() == 1);
        assertEquals(DiffUtils.DiffType.Changed, mDiffs.get(0).mType);
        assertTrue(mUi.mMessages.contains("Comparison finished, see report"));
    }
}
