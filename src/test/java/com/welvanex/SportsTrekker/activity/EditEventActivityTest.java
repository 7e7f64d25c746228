/*
 * Robolectric tests of EditEventActivity and the feed's event options sheet, run against
 * ServerRule's server. The tests log in as coach, who owns the events' channel, or as trekker to
 * check that a non-owner is refused. openOptions finds an event card on MainActivity's feed by
 * title and opens its bottom sheet. chooseGallery picks the gallery and writes a picture; answer
 * hands a result back; CropImageActivity is built from the started intent and confirmed with
 * clickOk. fetch reads an event from the server and waits for an answer even when it is null,
 * which is how deletion is detected. The tests that decode images use native graphics mode.
 */
package com.welvanex.SportsTrekker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.welvanex.SportsTrekker.MainActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.MediaPlayerManagerTest;
import com.welvanex.SportsTrekker.util.K360Api;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class EditEventActivityTest {
    @Rule
    public ServerRule mServer = new ServerRule();

    /**
     * AccountManager keeps its login across tests, so each test ends logged out.
     */
    @After
    public void logOut() {
        AccountManager.getInstance().logout();
    }

    /**
     * A11: the owner edits an upcoming event of the home feed from its options sheet (title and a
     * cropped banner), then deletes it from the same sheet.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void a11_ownerEditsAndDeletesEvent() throws Exception {
        TestSteps.logIn("coach", "coach-pass");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "City vs Lakeside" is the feed card of event 108, which is the event fetched further
        // down.
        View sheet = openOptions(main, "City vs Lakeside");
        sheet.findViewById(R.id.bottom_sheet_event_edit).performClick();
        // The edit screen may start only after work on the looper or the server, so the test waits
        // for a started activity.
        ServerRule.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditEventActivity.class.getName(), edit.getComponent().getClassName());
        EditEventActivity screen = Robolectric.buildActivity(EditEventActivity.class, edit).setup().get();

        ((EditText) screen.findViewById(R.id.editEvent_name)).setText("Lakeside derby");
        // The gallery answers with an image; the cropper stand-in crops it.
        answer(screen, new Intent().setData(Uri.fromFile(chooseGallery(screen))));
        // Peeked, not popped: answer pops this intent later when it delivers the cropper's result.
        Intent crop = shadowOf(screen).peekNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        clickOk(cropper);
        ServerRule.idleUntil(cropper::isFinishing);
        // answer pops the crop request that is still queued and delivers the cropper's result
        // intent with RESULT_OK.
        answer(screen, shadowOf(cropper).getResultIntent());

        // The event screen uses the save item id edit_channel_save.
        shadowOf(screen).clickMenuItem(R.id.edit_channel_save);
        ServerRule.idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The feed screen receives the edit result as the system would deliver it.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The check reads the server, not what the screen showed.
        Event saved = fetch(main, "108");
        assertEquals("Lakeside derby", saved.getTitle());
        assertNotNull(saved.getImageUri());

        // The card is now found by its new title, which shows the feed was refreshed.
        sheet = openOptions(main, "Lakeside derby");
        sheet.findViewById(R.id.bottom_sheet_event_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // fetch runs on each check, so the wait ends once the server answers null for event 108.
        ServerRule.idleUntil(() -> fetch(main, "108") == null);
    }

    /**
     * The screen turns while the gallery is open and after the crop: the new banner is still
     * cropped and saved. A save whose updated event cannot be fetched back is reported as failed,
     * and the screen stays.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bannerSurvivesRotationAndFailedFetchKeepsScreen() throws Exception {
        TestSteps.logIn("coach", "coach-pass");
        // A plain activity serves only as context for intents and API calls.
        Activity host = Robolectric.setupActivity(Activity.class);
        ActivityController<EditEventActivity> screen = Robolectric.buildActivity(EditEventActivity.class,
                EditEventActivity.newIntent(host, fetch(host, "108"))).setup();
        File picture = chooseGallery(screen.get());
        // The pick's request code is read from the first instance; the result goes to the
        // recreated instance.
        ShadowActivity.IntentForResult pick = shadowOf(screen.get()).getNextStartedActivityForResult();
        screen.recreate().get().onActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // The crop request must come from the recreated instance, which started the cropper after
        // receiving the picture.
        ShadowActivity.IntentForResult crop = shadowOf(screen.get()).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        clickOk(cropper);
        ServerRule.idleUntil(cropper::isFinishing);
        // screen.get() now returns the recreated instance, so the crop result goes to the screen
        // that asked for it.
        screen.get().onActivityResult(crop.requestCode, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // Another recreation before the save; the cropped banner must still be saved.
        EditEventActivity turned = screen.recreate().get();
        shadowOf(turned).clickMenuItem(R.id.edit_channel_save);
        ServerRule.idleUntil(turned::isFinishing);
        assertNotNull(fetch(host, "108").getImageUri());

        // A fresh screen for event 108, used for the failing save.
        EditEventActivity again = Robolectric.buildActivity(EditEventActivity.class,
                EditEventActivity.newIntent(host, fetch(host, "108"))).setup().get();
        // Toasts are reset so the assertion below sees only this save's toast.
        ShadowToast.reset();
        shadowOf(again).clickMenuItem(R.id.edit_channel_save);
        // Running the looper starts the update request.
        shadowOf(Looper.getMainLooper()).idle();
        // The update's answer waits on the main looper while the server goes away.
        long end = System.currentTimeMillis() + 30000;
        // While the main looper has nothing queued, the loop sleeps 5 ms at a time, for at most 30
        // seconds. It stops once the update's answer is posted.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // The server is stopped only after the update's answer is queued, so the fetch that
        // follows the update is the request that fails.
        mServer.server().stop();
        ServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(again.getString(R.string.error_edit_event), ShadowToast.getTextOfLatestToast());
        // A failed save leaves the screen open.
        assertFalse(again.isFinishing());
    }

    /**
     * Only an upcoming event's start can be edited, and only to a time to come: a past date resets
     * the start to a few minutes ahead and asks for the time again; a past time is refused.
     */
    @Test
    public void eventTimeRules() throws Exception {
        TestSteps.logIn("coach", "coach-pass");
        Activity host = Robolectric.setupActivity(Activity.class);
        // Event 101 has already passed, so its start cannot be edited.
        EditEventActivity archived = Robolectric.buildActivity(EditEventActivity.class,
                EditEventActivity.newIntent(host, fetch(host, "101"))).setup().get();
        // The time row is INVISIBLE rather than GONE for an event that is not upcoming.
        assertEquals(View.INVISIBLE, archived.findViewById(R.id.editEvent_timeLayout).getVisibility());
        archived.findViewById(R.id.editEvent_time).performClick();
        // Clicking the time of a past event opens no picker.
        assertNull(timePicker(archived));

        Event upcoming = fetch(host, "108");
        EditEventActivity screen = Robolectric.buildActivity(EditEventActivity.class,
                EditEventActivity.newIntent(host, upcoming)).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.editEvent_timeLayout).getVisibility());
        screen.findViewById(R.id.editEvent_date).performClick();
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -1);
        // onDateSet is called directly with a null view. The month is zero-based, as both
        // Calendar.MONTH and the picker's callback count it.
        datePicker(screen).onDateSet(null, past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH));
        assertEquals(screen.getString(R.string.error_event_pick_future_time), ShadowToast.getTextOfLatestToast());
        // After a past date the start is reset, and a time picker is shown to ask for the time
        // again.
        assertNotNull(timePicker(screen));

        ShadowToast.reset();
        Calendar earlier = Calendar.getInstance();
        // Ten minutes ago on today's date, which the screen must refuse.
        earlier.add(Calendar.MINUTE, -10);
        timePicker(screen).onTimeSet(null, earlier.get(Calendar.HOUR_OF_DAY), earlier.get(Calendar.MINUTE));
        assertEquals(screen.getString(R.string.error_event_pick_future_time), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        screen.findViewById(R.id.editEvent_date).performClick();
        Calendar later = Calendar.getInstance();
        // Two days ahead at 9:30 is a future start, so no toast may appear.
        later.add(Calendar.DAY_OF_MONTH, 2);
        datePicker(screen).onDateSet(null, later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        timePicker(screen).onTimeSet(null, 9, 30);
        assertNull(ShadowToast.getLatestToast());
        shadowOf(screen).clickMenuItem(R.id.edit_channel_save);
        ServerRule.idleUntil(screen::isFinishing);
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(fetch(host, "108").getStartTime());
        // The saved start is read in the default time zone, the same one the picker values were
        // given in.
        assertEquals(later.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, saved.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, saved.get(Calendar.MINUTE));
    }

    /** Only the owner of an event's channel is offered, and may send, its edit or delete. */
    @Test
    public void ownerOnlyEditAndDelete() throws Exception {
        // trekker does not own the channel of these events.
        TestSteps.logIn("trekker", "trekker-pass");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View sheet = openOptions(main, "City vs River final");
        // A non-owner's sheet hides both actions.
        assertEquals(View.GONE, sheet.findViewById(R.id.bottom_sheet_event_edit).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.bottom_sheet_event_delete).getVisibility());

        Event event = fetch(main, "101");
        // Changes only the local copy; the update call below tries to send it.
        event.setTitle("Taken over");
        // One slot for each refused request: 0 for the update, 1 for the delete.
        final K360Api.RequestException[] refused = new K360Api.RequestException[2];
        // These calls bypass the screen, so the check covers what the server itself allows.
        K360Api.with(main).updateEventInfo(event, (e, result) -> refused[0] = e);
        K360Api.with(main).deleteEvent(event, (e, result) -> refused[1] = e);
        assertEquals("K360Api Error: User is not the owner of the event!", refused[0].getMessage());
        assertEquals("K360Api Error: User is not the owner of the event!", refused[1].getMessage());
        // The refused update left the server's title unchanged.
        assertEquals("City vs River final", fetch(main, "101").getTitle());
    }

    private static EditEventActivity.DatePickerFragment datePicker(EditEventActivity screen) {
        // executePendingTransactions runs any committed but pending show of the picker, so
        // findFragmentByTag can see it. The method returns null when no date picker is shown.
        screen.getSupportFragmentManager().executePendingTransactions();
        return (EditEventActivity.DatePickerFragment) screen.getSupportFragmentManager().findFragmentByTag("datePicker");
    }

    private static EditEventActivity.TimePickerFragment timePicker(EditEventActivity screen) {
        // Returns null when no time picker is shown, which is how the past-event case is checked.
        screen.getSupportFragmentManager().executePendingTransactions();
        return (EditEventActivity.TimePickerFragment) screen.getSupportFragmentManager().findFragmentByTag("timePicker");
    }

    private static View openOptions(MainActivity main, String title) throws Exception {
        RecyclerView list = main.findViewById(R.id.feed_recyclerView);
        ServerRule.idleUntil(() -> MediaPlayerManagerTest.findCard(list, R.id.eventItem_title, title) != null);
        // The loop body is empty on purpose: the condition pops every queued intent, so later pops
        // only see what the sheet starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // Drop what the home screen started on its own.
        }
        // Opens the options of the card whose title matches.
        MediaPlayerManagerTest.findCard(list, R.id.eventItem_title, title).findViewById(R.id.feedChannelHeader_options).performClick();
        ServerRule.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("feed bottom sheet") != null);
        BottomSheetDialogFragment sheet = (BottomSheetDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("feed bottom sheet");
        // The sheet's root view is reached from its edit item, so both the edit and delete items
        // can be found from it.
        return sheet.getDialog().findViewById(R.id.bottom_sheet_event_edit).getRootView();
    }

    /** Chooses the gallery for a new banner, and returns the picture it will answer with. */
    private static File chooseGallery(EditEventActivity screen) throws Exception {
        // Granted before the click, so choosing the gallery leads straight to the pick request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.editEvent_changeBannerButton).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the change-banner dialog is the gallery.
        shadowOf(choice.getListView()).performItemClick(1);
        choice.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The picture is a 640x480 PNG written to a temp file; the pick's answer points at it.
        File picture = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    /** Hands the result of the activity last started for result back to the screen. */
    private static void answer(Activity screen, Intent data) {
        // Pops the next started intent, so the caller must not already have popped the request
        // being answered.
        Intent request = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, data);
    }

    private static void clickOk(Activity cropper) {
        View root = cropper.getWindow().getDecorView();
        // Each touchable Button whose text equals the platform's OK string is clicked.
        for (View button : root.getTouchables()) {
            if (button instanceof android.widget.Button
                    && cropper.getString(android.R.string.ok).contentEquals(((android.widget.Button) button).getText())) {
                button.performClick();
            }
        }
    }

    private static Event fetch(Activity activity, String eventId) throws Exception {
        // result[1] is a done flag kept apart from result[0], because a deleted event answers null
        // and a null event alone could not be told apart from no answer yet.
        final Object[] result = {null, false};
        // The error argument is ignored; a failed request still sets the flag and returns null.
        K360Api.with(activity).getEventById(eventId, (e, event) -> {
            result[0] = event;
            result[1] = true;
        });
        ServerRule.idleUntil(() -> (Boolean) result[1]);
        return (Event) result[0];
    }
}
