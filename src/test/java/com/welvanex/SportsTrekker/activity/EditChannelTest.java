/*
 * Robolectric tests of EditChannelActivity for the channel's owner. Native graphics mode lets the
 * picked PNG really be decoded and cropped. logInWithPicture logs in trekker and writes a picture
 * to pick. chooseImageOption taps a change-image button and picks a row of its dialog. setImage
 * answers the gallery pick and then calls crop, which confirms CropImageActivity and feeds its
 * result back. save clicks the save menu item and returns the channel from the result intent.
 * Every activity is built separately, so the test hands results back itself; the rotation test
 * uses recreate to check that pending image changes survive a new instance.
 */
package com.welvanex.SportsTrekker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.ServerRule;
import com.welvanex.SportsTrekker.TestSteps;
import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.service.NotificationsTest;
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

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditChannelTest {
    /**
     * Row positions in the change-image dialog: 1 picks a new image and 2 removes the current one.
     */
    private static final int OPTION_SELECT = 1;
    private static final int OPTION_DELETE = 2;

    @Rule
    public ServerRule mServer = new ServerRule();

    /**
     * AccountManager keeps its login across tests, so logging out here stops the next test from
     * starting logged in.
     */
    @After
    public void logout() {
        AccountManager.getInstance().logout();
    }

    /**
     * A22: the owner edits title, description and category, sets a picked and cropped avatar and
     * background, saves; then removes both images.
     */
    @Test
    public void a22_editOwnChannel() throws Exception {
        File picture = logInWithPicture();
        // Channel 13 is the one trekker owns, so the screen allows editing.
        EditChannelActivity edit = open(channel("13"));
        ((EditText) edit.findViewById(R.id.editChannel_name)).setText("Trekker Live");
        ((EditText) edit.findViewById(R.id.editChannel_description)).setText("Runs and games.");
        // The category list opens SelectCategoryActivity, whose started intent is popped on the
        // next line.
        edit.findViewById(R.id.editChannel_categoryList).performClick();
        Intent selectIntent = shadowOf(edit).getNextStartedActivity();
        final SelectCategoryActivity select = Robolectric.buildActivity(SelectCategoryActivity.class, selectIntent).setup().get();
        final FlexboxLayout categories = select.findViewById(R.id.selectCategory_flexbox);
        // Categories come from the server, so the test waits for the chips to appear.
        ServerRule.idleUntil(() -> categories.getChildCount() > 0);
        // Every chip whose text is Basketball gets clicked; the seed data has a single one.
        for (int i = 0; i < categories.getChildCount(); i++) {
            if ("Basketball".equals(((TextView) categories.getChildAt(i)).getText().toString())) {
                categories.getChildAt(i).performClick();
            }
        }
        select.findViewById(R.id.selectCategory_saveButton).performClick();
        // The select screen's result code and intent are handed back under the intent it was
        // started with, as the system would deliver them.
        shadowOf(edit).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        // The avatar and the background are set from the same picture, each through its own
        // button.
        setImage(edit, R.id.editChannel_changeAvatarButton, Uri.fromFile(picture));
        setImage(edit, R.id.editChannel_changeHeaderButton, Uri.fromFile(picture));
        Channel saved = save(edit);
        assertEquals("Trekker Live", saved.getTitle());
        assertEquals("Runs and games.", saved.getDescription());
        // "2" is the id the server's data gives the Basketball category.
        assertEquals("2", saved.getCategory().getId());
        assertNotNull(saved.getIconUri());
        assertNotNull(saved.getImageUri());

        // The screen is reopened with the saved channel, so the removal starts from what the
        // server now stores.
        edit = open(saved);
        chooseImageOption(edit, R.id.editChannel_changeAvatarButton, OPTION_DELETE);
        chooseImageOption(edit, R.id.editChannel_changeHeaderButton, OPTION_DELETE);
        saved = save(edit);
        assertNull(saved.getIconUri());
        assertNull(saved.getImageUri());
        // Removing the images leaves the other fields as they were.
        assertEquals("Trekker Live", saved.getTitle());
    }

    /**
     * The screen turns while the gallery is open, after the crop and after a removal: the new
     * avatar is still cropped and saved, and the removal still made.
     */
    @Test
    public void imageChangesSurviveRotation() throws Exception {
        File picture = logInWithPicture();
        // The controller is kept so the same screen can be recreated, as a rotation would do.
        ActivityController<EditChannelActivity> screen = Robolectric.buildActivity(EditChannelActivity.class,
                intent(channel("13"))).setup();
        chooseImageOption(screen.get(), R.id.editChannel_changeAvatarButton, OPTION_SELECT);
        // The request code is read from the first instance; the result is then delivered to the
        // recreated one, so the screen must keep its pending choice across recreation.
        ShadowActivity.IntentForResult pick = shadowOf(screen.get()).getNextStartedActivityForResult();
        screen.recreate().get().onActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // crop reads the cropper's request from the recreated instance, so it was started after
        // the rotation.
        crop(screen.get());
        // A further recreation comes between the crop and the save; the cropped avatar must still
        // be saved.
        Channel saved = save(screen.recreate().get());
        assertNotNull(saved.getIconUri());

        screen = Robolectric.buildActivity(EditChannelActivity.class, intent(saved)).setup();
        chooseImageOption(screen.get(), R.id.editChannel_changeAvatarButton, OPTION_DELETE);
        // The removal is made, the screen is recreated, and only then saved; the saved icon must
        // be gone.
        assertNull(save(screen.recreate().get()).getIconUri());
    }

    /** Logs in the channel's owner, lets the app read pictures, and returns one to pick. */
    private static File logInWithPicture() throws Exception {
        TestSteps.logIn("trekker", "trekker-pass");
        // Read permission is granted up front so choosing the gallery goes straight to the pick.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picture = File.createTempFile("picture", ".png");
        // A blank 1600x900 PNG gives the cropper something real to decode.
        ImageIO.write(new BufferedImage(1600, 900, BufferedImage.TYPE_INT_RGB), "png", picture);
        return picture;
    }

    /**
     * The error is ignored; a failed fetch leaves channel[0] null, so the wait does not end on it.
     */
    private static Channel channel(String id) throws Exception {
        final Channel[] channel = new Channel[1];
        K360Api.with(RuntimeEnvironment.getApplication()).getChannelById(id, (error, result) -> channel[0] = result);
        ServerRule.idleUntil(() -> channel[0] != null);
        return channel[0];
    }

    private static EditChannelActivity open(Channel channel) {
        return Robolectric.buildActivity(EditChannelActivity.class, intent(channel)).setup().get();
    }

    /**
     * The intent is built by hand with the screen's EXTRA_CHANNEL extra, the same key save reads
     * the result from.
     */
    private static Intent intent(Channel channel) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditChannelActivity.class);
        return intent.putExtra(EditChannelActivity.EXTRA_CHANNEL, channel);
    }

    private static Channel save(final EditChannelActivity edit) throws Exception {
        shadowOf(edit).clickMenuItem(R.id.edit_channel_save);
        // Saving goes through the server; the screen finishes only once the save is done.
        ServerRule.idleUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The result intent carries the channel as saved, under the same EXTRA_CHANNEL key.
        return shadowOf(edit).getResultIntent().getParcelableExtra(EditChannelActivity.EXTRA_CHANNEL);
    }

    /** Picks an option of the change-image dialog. */
    private static void chooseImageOption(EditChannelActivity edit, int button, int option) {
        edit.findViewById(button).performClick();
        // The latest dialog is the one the button click just showed.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row's view, position and id are all passed, with the position used as the id as
        // well.
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        // Runs the choice's effects, such as starting the gallery or clearing the image.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The gallery returns the picture, then the cropper's OK crops it. */
    private static void setImage(EditChannelActivity edit, int button, Uri picture) throws Exception {
        chooseImageOption(edit, button, OPTION_SELECT);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        // The dialog's pick option must start an ACTION_PICK request.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult matches the pick intent to its request code and passes the picture's URI
        // to the screen.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        crop(edit);
    }

    /** The cropper the screen started crops with OK, and its result comes back under the request's code. */
    private static void crop(EditChannelActivity edit) throws Exception {
        // The cropper was started for a result; its request code is what routes the crop back to
        // the screen.
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        final CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
        // The OK button is found by its position in the cropper's layout: the first child of the
        // content view, then that view's second child, which is the row of buttons.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup row = (ViewGroup) buttons.getChildAt(1);
        // The row's second child is the OK button.
        row.getChildAt(1).performClick();
        // Cropping finishes asynchronously, so the test waits for the cropper to finish.
        ServerRule.idleUntil(crop::isFinishing);
        // The result is delivered by calling onActivityResult directly, with the request's code.
        edit.onActivityResult(request.requestCode, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }
}
