/*
 * Checks SdCardStorage on Robolectric's external storage. Before each test the activity is
 * started, storage permissions are granted, the card is mounted and initStorage runs. The tests
 * then find the main file at game/pass and the backup at .pass.bak on the card. They cover saving
 * and reading a password, falling back to the backup, an unmounted card, and device id generation.
 */
package sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.UUID;

import main.org.cocos2dx.lua.GameActivity;
import main.org.cocos2dx.lua.GameRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdCardStorageTest {
    File card;

    @Before
    public void insertCard() {
        GameActivity activity = GameRun.start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        card = Environment.getExternalStorageDirectory();
        SdCardStorage.initStorage("/game/", "/", "pass", ".pass.bak");
    }

    @Test
    public void savedPasswordIsReadBack() throws Exception {
        // initStorage already creates the main file, which reads as an empty password until one is
        // saved.
        assertTrue(new File(card, "game/pass").exists());
        assertEquals("", SdCardStorage.readPassword());
        SdCardStorage.savePassword("s3cret");
        assertEquals("s3cret", SdCardStorage.readPassword());
        assertEquals("s3cret", read(new File(card, ".pass.bak")));
    }

    @Test
    public void emptyMainFileFallsBackToBackupAndIsRestored() throws Exception {
        SdCardStorage.savePassword("s3cret");
        // Truncates the main file to zero bytes; reading must then take the backup and write it
        // back.
        new FileWriter(new File(card, "game/pass")).close();
        assertEquals("s3cret", SdCardStorage.readPassword());
        assertEquals("s3cret", read(new File(card, "game/pass")));
    }

    @Test
    public void cardNotMountedReadsAndWritesNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SdCardStorage.savePassword("s3cret");
        assertEquals("", SdCardStorage.readPassword());
        // The main file made while mounted stays empty, since nothing was written after removal.
        assertEquals("", read(new File(card, "game/pass")));
    }

    @Test
    public void eachDeviceIdIsANewUuid() {
        String id = SdCardStorage.generateUuid();
        // The round trip through UUID.fromString returns the same text only for the lowercase,
        // dashed form.
        assertEquals(id, UUID.fromString(id).toString());
        assertNotEquals(id, SdCardStorage.generateUuid());
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
