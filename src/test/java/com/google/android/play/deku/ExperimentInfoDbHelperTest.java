/*
 * Tests the experiment-info store on its own. Treatment states passed to setTreatmentInfo and the
 * rendered flag are read back as one row whose columns follow the requested projection.
 */
package com.google.android.play.deku;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExperimentInfoDbHelperTest {
    /**
     * Each test gets a new helper on that test's application, and the first test expects a
     * starting row of 0, 0, 0.
     */
    private final ExperimentInfoDbHelper helper = new ExperimentInfoDbHelper(RuntimeEnvironment.getApplication());

    private List<Integer> row(String... projection) {
        // With no arguments, null is passed as the projection, which gives the default order
        // in_treatment, in_control, sidekick_rendered.
        try (Cursor cursor = helper.queryExperimentInfo(projection.length == 0 ? null : projection)) {
            cursor.moveToFirst();
            List<Integer> values = new ArrayList<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                values.add(cursor.getInt(i));
            }
            return values;
        }
    }

    @Test
    public void treatmentStatesMapToFlags() {
        assertEquals(List.of(0, 0, 0), row());
        // State 1 marks treatment, 2 marks control, and 0 clears both.
        helper.setTreatmentInfo(1);
        assertEquals(List.of(1, 0, 0), row());
        helper.setTreatmentInfo(2);
        assertEquals(List.of(0, 1, 0), row());
        helper.setTreatmentInfo(0);
        assertEquals(List.of(0, 0, 0), row());
    }

    @Test
    public void unknownTreatmentStateLeavesStoredOne() {
        helper.setTreatmentInfo(2);
        // Both 5 and -1 are ignored, so control stays set.
        helper.setTreatmentInfo(5);
        helper.setTreatmentInfo(-1);
        assertEquals(List.of(0, 1, 0), row());
    }

    @Test
    public void projectionPicksAndOrdersColumns() {
        helper.setTreatmentInfo(1);
        helper.setSidekickRendered(true);
        try (Cursor cursor = helper.queryExperimentInfo(new String[] {"sidekick_rendered", "in_control", "in_treatment"})) {
            assertEquals(List.of("sidekick_rendered", "in_control", "in_treatment"), List.of(cursor.getColumnNames()));
        }
        assertEquals(List.of(1, 0, 1), row("sidekick_rendered", "in_control", "in_treatment"));
    }
}
