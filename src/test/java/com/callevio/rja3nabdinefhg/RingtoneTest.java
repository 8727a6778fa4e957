/*
 * Drives the ringtone, notification and alarm entries of each screen's context menu and checks
 * which file RingtoneManager's default sound then points at. start() builds the activity with
 * storage mounted and the write-settings app-op at MODE_DEFAULT, and each test grants or refuses
 * what its case needs. Left ungranted, setting a sound runs in this order: a confirmation dialog,
 * the system write-settings screen opened for a result, a storage permission request, and only
 * then the sound. Refusing any step drops the request, and cases that cannot work end in a toast.
 * Every helper settles the host after acting, before anything is checked.
 */
package com.callevio.rja3nabdinefhg;

import static com.callevio.rja3nabdinefhg.TrackInfoTest.contextEntry;
import static com.callevio.rja3nabdinefhg.TrackInfoTest.item;
import static com.callevio.rja3nabdinefhg.TrackInfoTest.positionOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Set a track as ringtone, notification or alarm sound from the context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The only runtime permission the flow asks for; grantStorage() asserts that the request holds
     * exactly this one.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Screen screen;
    private Host host;
    private Activity activity;
    /**
     * Position of the track the tests set as a sound: the first bundled asset, or, failing that,
     * the first remote file.
     */
    private int file;

    public RingtoneTest(Screen screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screen.parameters();
    }

    @Before
    public void start() {
        // The device's part: storage is mounted; changing system settings is not yet allowed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_DEFAULT leaves write settings ungranted, so a plain selection starts with the
        // confirmation dialog, as writeSettingsScreenThenStorageStepThenSet relies on.
        allowWriteSettings(AppOpsManager.MODE_DEFAULT);
        host = new Host();
        activity = Robolectric.buildActivity(screen.activity).setup().get();
        host.settle();
        // positionOf gives -1 when the screen has no track of that source, which is what the check
        // below tests.
        file = positionOf(activity, AudioItem.Source.ASSET);
        if (file < 0) {
            // A screen without bundled tracks sets a remote file that was never downloaded.
            file = positionOf(activity, AudioItem.Source.URL);
        }
    }

    @Test
    public void eachSoundIsSetToTheCopiedFileAtOnceWhenGranted() throws IOException {
        // With both the app-op and the permission granted before selecting, the app must neither
        // show a dialog nor ask for a permission, as the last two assertions check.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(STORAGE);
        AudioItem track = item(activity, file);
        byte[] audio = read(track.isAsset() ? host.app.getAssets().open(screen + "/" + track.uri)
                : new FileInputStream("stubs/server/www" + Uri.parse(track.uri).getPath()));
        // Each row pairs a menu title resource with the RingtoneManager type that entry must set.
        int[][] entries = {
                {R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
                {R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM}};
        for (int[] entry : entries) {
            select(file, entry[0]);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, entry[1]);
            // The stored default URI is opened through the content resolver and must give the same
            // bytes, so the sound must be a copy of the track itself.
            assertArrayEquals(audio, read(host.app.getContentResolver().openInputStream(sound)));
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aRemoteTrackIsReadFromItsAddressOrElseFromTheFileTheCacheHolds() throws IOException {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(STORAGE);
        // This test assumes every screen has a remote track; a -1 here would make item() fail.
        int remote = positionOf(activity, AudioItem.Source.URL);
        AudioItem track = item(activity, remote);
        select(remote, R.string.audio_context_menu_notification_sound);
        // Before any download the copied bytes are the ones at the track's address.
        assertArrayEquals(read(new FileInputStream("stubs/server/www" + Uri.parse(track.uri).getPath())), notificationSound());

        // A hand-built item with the track's position as its id and group id 11 goes straight to
        // onContextItemSelected instead of through the built context menu; afterwards the cache
        // service is asked for the track's file path.
        RoboMenuItem download = new RoboMenuItem(remote);
        download.setGroupId(11);
        activity.onContextItemSelected(download);
        host.settle();
        // These bytes differ from the address's file, so the final assertion shows which source
        // the app read.
        byte[] cached = "RIFF held by the cache".getBytes(StandardCharsets.US_ASCII);
        // Overwrites whatever the cache holds at the path AudioCacheService gives for this URL.
        try (FileOutputStream out = new FileOutputStream(host.service(AudioCacheService.class).getPath(track.uri))) {
            out.write(cached);
        }
        select(remote, R.string.audio_context_menu_notification_sound);
        assertArrayEquals(cached, notificationSound());
    }

    @Test
    public void writeSettingsScreenThenStorageStepThenSet() {
        // Write settings is still at MODE_DEFAULT here, so selecting opens the confirmation dialog
        // that the next line accepts.
        select(file, R.string.audio_context_menu_alarm_sound);
        confirm(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The mode changes before the result is delivered, as it would while the settings screen
        // is open; RESULT_OK follows.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED); // the user allows it there
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // grantStorage() also proves that the step after the settings screen was the storage
        // request.
        grantStorage();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusingEitherStepDropsTheRequest() {
        select(file, R.string.audio_context_menu_alarm_sound);
        // Declining the dialog must not open the settings screen.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        select(file, R.string.audio_context_menu_alarm_sound);
        confirm(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The mode is still MODE_DEFAULT, so a cancelled settings screen must end the request
        // before any storage permission is asked for.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null); // not allowed
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // With write settings already allowed, selecting skips the dialog and goes straight to the
        // storage request.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        select(file, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        // A denied storage permission leaves the alarm unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void storageRationaleAsksForConfirmationFirst() {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // When a rationale is due, the app shows its own message first and must not request yet.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(file, R.string.audio_context_menu_notification_sound);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(R.string.file_save_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirm(DialogInterface.BUTTON_POSITIVE);
        grantStorage();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamNoTelephonyAndNoStorageAreRefusedWithTheirToasts() {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Only some screens have a live stream (Screen.liveStream), so this case is skipped where
        // positionOf gives -1.
        int stream = positionOf(activity, AudioItem.Source.STREAM);
        if (stream >= 0) {
            select(stream, R.string.audio_context_menu_alarm_sound);
            assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
        }

        // The ringtone item is taken while the device still has a phone type; once it is
        // PHONE_TYPE_NONE the rebuilt menu leaves the entry out, and the old item still reaches
        // the handler, which must refuse with the Wi-Fi toast.
        MenuItem ringtone = contextEntry(activity, file, R.string.audio_context_menu_ringtone);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextEntry(activity, file, R.string.audio_context_menu_ringtone));
        activity.onContextItemSelected(ringtone);
        host.settle();
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Unmounted storage must be refused with a toast that names the notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(file, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // None of the refused attempts above may have set any of the three defaults.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
    }

    /** What the system's write-settings screen sets for the app. */
    private static void allowWriteSettings(int mode) {
        // Static and based on RuntimeEnvironment's application, so start() can call it before Host
        // is created.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void select(int position, int entry) {
        // Uses the real context menu of the row, built as a long press builds it, so the entry
        // must exist for the current device state.
        activity.onContextItemSelected(contextEntry(activity, position, entry));
        host.settle();
    }

    private void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    /** The user grants the storage permission the screen asked for. */
    private void grantStorage() {
        // Checks the last permission request before granting, so a missing request fails here
        // rather than later.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
    }

    private byte[] notificationSound() throws IOException {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        return read(host.app.getContentResolver().openInputStream(sound));
    }

    /**
     * Closes the given stream through try-with-resources and copies it in 8192-byte chunks until
     * read returns -1; an empty stream gives an empty array.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = stream.read(buffer)) != -1; ) out.write(buffer, 0, count);
            return out.toByteArray();
        }
    }
}
