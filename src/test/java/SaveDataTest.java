/*
 * Saves a level and an enabled flag through SaveData to the in-memory record store, then loads
 * them into objects built with other values. This shows that load takes both fields from the
 * store. Saving twice leaves one record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveDataTest {

    @Test
    public void saveKeepsLevelAndEnabledForLoad() throws Exception {
        Phone.start();
        // Loading from the fresh store reports false.
        assertFalse("an empty store", new SaveData(0, false).load());

        assertTrue(new SaveData(4, true).save());
        SaveData loaded = new SaveData(0, false);
        assertTrue(loaded.load());
        assertEquals(4, loaded.level);
        assertTrue(loaded.enabled);

        // Loaded into an object built with true, so a false read proves the flag comes from the
        // store.
        assertTrue(new SaveData(2, false).save());
        loaded = new SaveData(0, true);
        assertTrue(loaded.load());
        assertEquals(2, loaded.level);
        assertFalse(loaded.enabled);
        RecordStore store = RecordStore.openRecordStore("DataFile", false);
        assertEquals("one record, overwritten", 1, store.getNumRecords());
        store.closeRecordStore();
    }
}
