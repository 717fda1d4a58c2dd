/*
 * Checks SD-card access set up from the settings. opensSdCardAccess registers a removable, mounted
 * volume with the shadow system StorageManager and refreshes the app's StorageManager. It then
 * turns crunching on and opens the SD-card row's screen. picksTree taps the access button, checks
 * the document-tree request and returns a tree URI with read and write grant flags as the picker
 * result. The first test checks the stored grant, the persisted permission, the listed folders and
 * a write through SafManager; the second checks that internal and unknown trees are refused.
 */
package com.bratero.crunch.crunch.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.DocumentsContract;
import android.widget.TextView;

import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.crunch.HomeActivity;
import com.bratero.crunch.crunch.settings.CrunchSettignsActivityTest;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.icedb.IceContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

/**
 * SD-card access from the settings (SAFPickerActivity with SafPickerFragment): the card's
 * folder tree is asked for, the grant stored and listed, and SafManager writes through it.
 */
@RunWith(RobolectricTestRunner.class)
public class SafPickerFragmentTest {

    /**
     * Authority of the external-storage documents provider; its document ids have the form
     * volume:path.
     */
    private static final String TREES = "com.android.externalstorage.documents";

    @Test
    public void cardGrantIsStoredListedAndWrittenThrough() throws Exception {
        Activity saf = opensSdCardAccess();
        // The uuid before the colon matches the volume registered in opensSdCardAccess, and DCIM
        // is the folder.
        picksTree(saf, "ABCD-1234:DCIM");

        Cursor grants = saf.getContentResolver().query(IceContentProvider.SAF_PERMISSION_CONTENT_URI,
                new String[] { "uuid", "access_folder" }, null, null, null);
        assertTrue(grants.moveToFirst());
        // The stored row splits the document id at the colon into uuid and folder.
        assertEquals("ABCD-1234 DCIM", grants.getString(0) + " " + grants.getString(1));
        grants.close();
        // The grant flags in the picker result lead to exactly one persisted URI permission.
        assertEquals(1, saf.getContentResolver().getPersistedUriPermissions().size());
        String card = StorageManager.from(saf).findVolumeWithUid("ABCD-1234").getRootPath();
        // The list shows internal storage, then the card's uuid with its absolute DCIM path.
        assertEquals("Internal storage\nABCD-1234 " + card + "/DCIM",
                ((TextView) saf.findViewById(R.id.accessable_tv)).getText().toString());

        // Crunching writes a file on the card through the grant.
        SafManager manager = SafManager.from(saf);
        String photo = card + "/DCIM/Camera/a.jpg";
        assertTrue(manager.canWriteUsingSaf(photo));
        Uri tree = DocumentsContract.buildTreeDocumentUri(TREES, "ABCD-1234:DCIM");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver captures bytes written to the Camera/a.jpg document under the
        // granted tree. This checks that SafManager maps the file path to that exact document URI.
        shadowOf(saf.getContentResolver()).registerOutputStream(
                DocumentsContract.buildDocumentUriUsingTree(tree, "ABCD-1234:DCIM/Camera/a.jpg"), written);
        try (OutputStream out = manager.openOutputStreamUsingSAF(photo)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        assertArrayEquals(new byte[] { 1, 2, 3 }, written.toByteArray());
    }

    @Test
    public void internalStorageOrAFolderOfNoVolumeChosenByMistakeIsRefused() throws Exception {
        Activity saf = opensSdCardAccess();
        // A tree of internal storage, and one whose document id names no volume.
        for (String tree : new String[] { "primary:DCIM", "downloads" }) {
            picksTree(saf, tree);
            StartApp.settle();
            assertEquals(saf.getString(R.string.crunch_sd_allready_internal),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        }
        Cursor grants = saf.getContentResolver().query(IceContentProvider.SAF_PERMISSION_CONTENT_URI,
                null, null, null, null);
        assertEquals(0, grants.getCount());
        grants.close();
        // Only internal storage remains listed.
        assertEquals("Internal storage", ((TextView) saf.findViewById(R.id.accessable_tv)).getText().toString());
    }

    /**
     * With an SD card in the phone that the app cannot write to directly, turns crunching on in the
     * settings and opens their SD card row; returns the SD-card access screen.
     */
    private static Activity opensSdCardAccess() throws Exception {
        Application app = User.putsSampleMedia();
        // The card folder is made under Robolectric's temp directory, named by the same uuid the
        // tree ids use.
        File card = new File(RuntimeEnvironment.getTempDirectory().create("storage").toFile(), "ABCD-1234");
        shadowOf(app.getSystemService(android.os.storage.StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("public:ABCD-1234", card, "SD card", Process.myUserHandle(),
                        Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid("ABCD-1234").build());
        // Refreshes the app's StorageManager so it sees the volume just added.
        StorageManager.from(app).updateVolumes();
        Activity settings = CrunchSettignsActivityTest.opensSettings((HomeActivity) StartApp.launch(app).get()).get();
        // Crunching is turned on before the SD-card row is tapped.
        User.taps(CrunchSettignsActivityTest.row(settings, "Crunch media"));
        User.taps(CrunchSettignsActivityTest.row(settings, "Set up SD card access"));
        return CrunchSettignsActivityTest.opens(settings).get();
    }

    /** Taps the access button and picks the folder tree (document id) in the system's picker. */
    private static void picksTree(Activity saf, String documentId) throws Exception {
        User.taps(saf.findViewById(R.id.access_button));
        IntentForResult picker = shadowOf(saf).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The result carries read and write grant flags, as a real picker returns them.
        shadowOf(saf).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri(TREES, documentId))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }
}
