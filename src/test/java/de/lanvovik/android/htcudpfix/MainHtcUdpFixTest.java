/*
 * Runs MainHtcUdpFix under Robolectric and checks its effects on real files: the installed
 * wpa_supplicant under /system/bin, the backup in external storage and the fix copied into the
 * cache directory. Each test starts from a freshly written stock file and an activity that is
 * already set up. It then clicks views or dialog buttons, drains the main looper and compares file
 * bytes, view texts and toasts.
 */
package de.lanvovik.android.htcudpfix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The tests run as root: the machine's own su is the root shell, and a stand-in stock file sits at /system/bin. */
@RunWith(RobolectricTestRunner.class)
public class MainHtcUdpFixTest {
	private static final byte[] STOCK = "stock wpa_supplicant".getBytes();
	private final File system = new File("/system");
	private final File wpaSupp = new File("/system/bin/wpa_supplicant");
	private final File backup = new File(Environment.getExternalStorageDirectory(), "wpa_supplicant.bak");
	private boolean createdSystem;
	private byte[] fix;
	private ActivityController<MainHtcUdpFix> controller;
	private MainHtcUdpFix activity;
	private File extracted;

	@Before
	public void setUp() throws Exception {
		// Checked before mkdirs, so tearDown removes /system only when this run created it and
		// leaves an existing tree alone.
		createdSystem = !system.exists();
		wpaSupp.getParentFile().mkdirs();
		Files.write(wpaSupp.toPath(), STOCK);
		// Read from the raw resource in the source tree, relative to the working directory, so the
		// extracted and installed copies can be compared byte for byte.
		fix = Files.readAllBytes(Paths.get("src/main/res/raw/wpa_supplicant"));
		// setup() drives create, start and resume, so the start-up effects checked below have
		// already happened.
		controller = Robolectric.buildActivity(MainHtcUdpFix.class).setup();
		activity = controller.get();
		extracted = new File(activity.getCacheDir(), "wpa_supplicant.fix");
	}

	@After
	public void tearDown() {
		wpaSupp.delete();
		if (createdSystem) {
			wpaSupp.getParentFile().delete();
			system.delete();
		}
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Draining the main looper runs any work the click posted before the assertions read files or
	 * toasts.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * which is a DialogInterface.BUTTON_* constant and is applied to the most recently shown
	 * dialog.
	 */
	private void clickDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void startDisablesWifiShowsDisclaimerAndExtractsFix() throws Exception {
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		assertFalse(wifi.isWifiEnabled());
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.wifi_disabled)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.disclaimer_title), shadowOf(dialog).getTitle());
		assertArrayEquals(fix, read(extracted));
	}

	@Test
	public void statusShowsFilesBackupAndUnpatched() throws Exception {
		// Labels are the file name plus its size; the 20-byte stock content gives "wpa_supplicant
		// (20 bytes)".
		assertEquals("wpa_supplicant (" + STOCK.length + " bytes)", text(R.id.active_file));
		assertEquals("wpa_supplicant.fix (" + fix.length + " bytes)", text(R.id.patch_file));
		assertEquals(activity.getString(R.string.no_backup), text(R.id.backup_file));
		assertFalse(activity.findViewById(R.id.unpatch).isEnabled());
		assertEquals(activity.getString(R.string.status_unpatched), text(R.id.status));

		Files.write(backup.toPath(), STOCK);
		// The backup is written behind the activity's back, so a pause and resume is what makes it
		// list the backup and enable unpatch.
		controller.pause().resume();
		assertEquals("wpa_supplicant.bak (" + STOCK.length + " bytes)", text(R.id.backup_file));
		assertTrue(activity.findViewById(R.id.unpatch).isEnabled());
	}

	@Test
	public void patchBacksUpAndInstallsFix() throws Exception {
		click(R.id.patch);
		assertArrayEquals(STOCK, read(backup));
		assertArrayEquals(fix, read(wpaSupp));
		assertEquals(activity.getString(R.string.status_patched), text(R.id.status));
		assertTrue(activity.findViewById(R.id.unpatch).isEnabled());
		assertEquals(activity.getString(R.string.patch_applied), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void patchWithBackupPresentAsksFirst() throws Exception {
		byte[] old = "old backup".getBytes();
		Files.write(backup.toPath(), old);

		click(R.id.patch);
		assertEquals(activity.getString(R.string.backup_exists_title),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		// Negative cancels: neither the installed file nor the old backup changes.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(STOCK, read(wpaSupp));
		assertArrayEquals(old, read(backup));

		click(R.id.patch);
		// Neutral installs the fix but keeps the old backup.
		clickDialog(DialogInterface.BUTTON_NEUTRAL);
		assertArrayEquals(fix, read(wpaSupp));
		assertArrayEquals(old, read(backup));

		// Stock is put back first, so a backup equal to STOCK proves that Positive overwrote the
		// old backup with the current file.
		Files.write(wpaSupp.toPath(), STOCK);
		click(R.id.patch);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(fix, read(wpaSupp));
		assertArrayEquals(STOCK, read(backup));
	}

	@Test
	public void unpatchRestoresBackup() throws Exception {
		click(R.id.patch);
		// Restores from the backup the preceding patch created.
		click(R.id.unpatch);
		assertArrayEquals(STOCK, read(wpaSupp));
		assertEquals(activity.getString(R.string.status_unpatched), text(R.id.status));
		assertEquals(activity.getString(R.string.patch_reverted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void destroyDeletesExtractedFix() {
		assertTrue(extracted.exists());
		// Destroying the activity must remove the copy it extracted at start.
		controller.pause().stop().destroy();
		assertFalse(extracted.exists());
	}

	@Test
	public void patchWithoutStockFileFailsBackup() {
		// With no stock file the backup step fails, so nothing is installed, no backup appears and
		// unpatch stays disabled.
		wpaSupp.delete();
		click(R.id.patch);
		assertEquals(activity.getString(R.string.error_backup), ShadowToast.getTextOfLatestToast());
		assertFalse(wpaSupp.exists());
		assertFalse(backup.exists());
		assertFalse(activity.findViewById(R.id.unpatch).isEnabled());
	}
}
