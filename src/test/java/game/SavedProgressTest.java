package game;

import static game.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 15: the record store LSR keeps maxChapter, scores and names across restarts. */
public class SavedProgressTest {
    @Test
    public void aNewStoreStartsAtChapterOneAndASavedOneIsReadBack() throws Exception {
        start();
        assertEquals(1, game("maxChapter"));
        RecordStore store = RecordStore.openRecordStore("LSR", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        Object canvas = canvas();
        set(canvas, "maxChapter", (byte) 7);
        set(canvas, "chapter", (byte) 3);
        call(canvas, "insertScore", "ABC", 420);
        call(canvas, "saveScores");
        // What a restart does: a fresh table, then the constructor's read of the store.
        set(canvas, "maxChapter", (byte) 1);
        set(canvas, "scores", new int[5]);
        set(canvas, "playerNames", new String[]{"", "", "", "", ""});
        call(canvas, "loadScores");
        assertEquals(7, game("maxChapter"));
        assertArrayEquals(new int[]{420, 0, 0, 0, 0}, (int[]) get(canvas, "scores"));
        assertEquals("ABC", ((String[]) get(canvas, "playerNames"))[0]);
    }
}
