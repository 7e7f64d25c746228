/*
 * Sells access to the single Event passed in the launching Intent and, once access is confirmed,
 * hands it to MediaPlayerManager. Billing setup with PurchaseManager in onCreate leads either to
 * onProductDetails, which shows the price, or to onIabUnavailable. Tapping confirm opens the event
 * directly for admins, channel owners and past buyers; otherwise it routes through LoginActivity
 * or starts a purchase. A purchase then runs three steps in order: onProductPurchased sends a
 * receipt through K360Api, onResponse consumes the purchase on success, and onProductConsumed
 * marks the event purchased and opens it. The isProcessing flag blocks the back button during the
 * receipt and consume steps, and a failure in either step offers a retry dialog.
 */
package com.welvanex.SportsTrekker.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.SportsTrekker.R;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.listener.OnOperationCallback;
import com.welvanex.SportsTrekker.listener.OnPurchaseActionListener;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.MediaPlayerManager;
import com.welvanex.SportsTrekker.manager.PurchaseManager;
import com.welvanex.SportsTrekker.purchase.IabResult;
import com.welvanex.SportsTrekker.purchase.Purchase;
import com.welvanex.SportsTrekker.purchase.SkuDetails;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.ImageUtil;
import com.welvanex.SportsTrekker.util.K360Api;

public class PurchaseEventActivity extends AppCompatActivity
    implements View.OnClickListener, OnPurchaseActionListener, K360Api.ResponseListener<Boolean> {

    private static final String TAG = "PurchaseEventActivity";

    private static final String EXTRA_EVENT = "event";
    private static final int REQUEST_LOGIN = 10;

    /**
     * Passed to PurchaseManager.beginPurchase; results that arrive with this code are forwarded to
     * PurchaseManager.handleActivityResult.
     */
    public static final int REQUEST_PURCHASE = 2042;

    private Event mEvent;

    private ProgressBar mButtonProgressBar;
    private TextView mConfiguringTextView;
    private ImageView mEventBanner;

    private Button mConfirmButton;
    private Button mExitButton;

    // Flag used to make sure the user cannot cancel the purchase-consume attempt.
    private boolean isProcessing = false;
    /**
     * Set when onIabUnavailable reports that billing cannot be used. It changes the confirm
     * button's text and action and skips PurchaseManager.tearDown in onDestroy.
     */
    private boolean mIabUnavailableError = false;

    /**
     * Kept from onProductDetails so later calls to setBuyButtonText can show the price again.
     */
    private SkuDetails mSkuDetails;
    /**
     * The purchase from the last onProductPurchased call; the receipt and consume retries reuse
     * it.
     */
    private Purchase mPurchase;

    public static Intent newIntent(Context context, @NonNull Event event) {
        Intent intent = new Intent(context, PurchaseEventActivity.class);
        intent.putExtra(EXTRA_EVENT, event);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isProcessing = false;
        mIabUnavailableError = false;

        if (getIntent() != null) {
            mEvent = getIntent().getParcelableExtra(EXTRA_EVENT);
        }

        // Without an event there is nothing to sell, so the activity closes before inflating the
        // layout or starting billing setup.
        if (mEvent == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_purchase_event);

        // Starts billing setup for the event's SKU, with this activity as listener for
        // onProductDetails and onIabUnavailable.
        PurchaseManager.getInstance().setup(this, this, mEvent.getProductSku(), mEvent);

        mEventBanner = (ImageView)findViewById(R.id.purchaseEvent_banner);
        mConfirmButton = (Button)findViewById(R.id.purchaseEvent_confirmButton);
        mExitButton = (Button)findViewById(R.id.purchaseEvent_declineButton);
        mButtonProgressBar =
            (ProgressBar)findViewById(R.id.purchaseEvent_confirmButtonProgress);

        mConfiguringTextView = (TextView)findViewById(R.id.purchaseEvent_configuringText);

        TextView channelName = (TextView)findViewById(R.id.purchaseEvent_channelName);
        TextView eventTitle = (TextView)findViewById(R.id.purchaseEvent_eventTitle);

        channelName.setText(mEvent.getChannelName());
        eventTitle.setText(mEvent.getTitle());

        setEventBanner();
        // With null details, a normal buyer sees a disabled, empty button with a spinner until
        // onProductDetails supplies the price; admins, owners and past buyers get their enabled
        // text at once.
        setBuyButtonText(null);
        setButtonsVisibility(true);
        setConfiguringLayout(false, false, "");

        mExitButton.setOnClickListener(this);
        mConfirmButton.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown is skipped when billing was reported unavailable.
        if (!mIabUnavailableError) {
            PurchaseManager.getInstance().tearDown();
        }
    }

    @Override
    public void onBackPressed() {
        // User must wait for the purchase-consume attempt to finish.
        if (!isProcessing) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only unknown request codes reach the superclass; login and purchase results are handled
        // here.
        boolean isHandled = true;
        switch (requestCode) {
            case REQUEST_LOGIN: {
                // The result code is ignored, and onLogInResult reads whether login succeeded from
                // AccountManager.
                onLogInResult();
                break;
            }
            case REQUEST_PURCHASE: {
                PurchaseManager.getInstance().handleActivityResult(requestCode, resultCode, data);
                break;
            }
            default: {
                isHandled = false;
                break;
            }
        }

        if (!isHandled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.purchaseEvent_declineButton: {
                finish();
                break;
            }
            case R.id.purchaseEvent_confirmButton: {
                AccountManager account = AccountManager.getInstance();
                Profile profile = account.getProfile();
                boolean isLoggedIn = account.isLoggedIn();

                // isLoggedIn is checked first, so the profile's methods are called only for a
                // logged-in account.
                boolean isAdmin = account.isLoggedIn() && profile.isAdmin();
                boolean isOwner = account.isLoggedIn()
                    && profile.doesOwn(mEvent.getChannelId());

                boolean hasPurchased = mEvent.wasPurchased();

                // Free or already-bought access wins first, then billing unavailability, then
                // login, so only a logged-in buyer with working billing reaches beginPurchase.
                if (isAdmin || isOwner || hasPurchased) {
                    goToEvent();
                } else if (mIabUnavailableError) {
                    showIabUnavailableMessage();
                } else if (!isLoggedIn) {
                    logIn();
                } else {
                    beginPurchase();
                }
                break;
            }
            default: break;
        }
    }

    @Override
    public void onProductPurchased(IabResult result, Purchase purchase) {
        mPurchase = purchase;
        // The receipt is sent only when the result succeeded and the developer payload matches
        // this event. Anything else is handled as a failed purchase, which brings back the buttons
        // and hides the configuring panel.
        if (result.isSuccess() && PurchaseManager.getInstance()
            .verifyDeveloperPayload(purchase, mEvent)) {

            sendPurchaseReceipt();
        } else {
            switch (result.getResponse()) {
                // User cancelled the purchase.
                case -1005: {
                    break;
                }
                // Billing unavailable.
                case 3: {
                    Toast.makeText(this,
                                   getString(R.string.purchase_error_unavailable),
                                   Toast.LENGTH_LONG).show();
                    break;
                }
                default: {
                    Toast.makeText(this,
                                   getString(R.string.purchase_error_no_can_do),
                                   Toast.LENGTH_LONG).show();
                    break;
                }
            }
            setButtonsVisibility(true);
            setConfiguringLayout(false, false, "");
        }
    }

    @Override
    public void onResponse(K360Api.RequestException exception, Boolean response) {
        // Clears the back-button lock set by sendPurchaseReceipt before either outcome is shown.
        isProcessing = false;
        if (!response || exception != null) {
            AppLog.e(TAG, "Error on K360 registering RECEIPT. " + exception);

            // The dialog cannot be cancelled, so it has two exits: resend the same receipt from
            // mPurchase, or give up through onValidationErrorExit. The buttons stay hidden
            // meanwhile.
            new AlertDialog.Builder(this)
                .setTitle(R.string.purchase_receipt_error_try_again_title)
                .setMessage(R.string.purchase_receipt_error_try_again)
                .setPositiveButton(R.string.word_yes,
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {

                                           sendPurchaseReceipt();
                                       }
                                   })
                .setNegativeButton(R.string.word_no,
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           onValidationErrorExit();
                                       }
                                   })

                .setCancelable(false).show();

            setButtonsVisibility(false);
            setConfiguringLayout(false, false, "");
        } else {
            // Consumption follows only a receipt the backend accepted, which keeps the order
            // purchase, receipt, consume.
            consumePurchase();
        }
    }

    @Override
    public void onProductConsumed(IabResult result, Purchase purchase) {
        isProcessing = false;
        // The payload is checked first. A consumed purchase that does not match this event only
        // logs a warning and leaves the screen as it is.
        if (!PurchaseManager.getInstance().verifyDeveloperPayload(purchase, mEvent)) {
            AppLog.w(TAG,
                     "(onProductConsumed) WARNING: Consumed a pending item, likely a "
                         + "previous purchased");
        } else if (result.isSuccess()) {
            setButtonsVisibility(false);
            setConfiguringLayout(false, false, "");

            // Marking the event purchased before setBuyButtonText switches the button to the watch
            // text.
            mEvent.setWasPurchased(true);
            setBuyButtonText(mSkuDetails);

            Toast.makeText(this,
                           getString(R.string.phrase_thank_purchase),
                           Toast.LENGTH_LONG).show();

            goToEvent();
        } else {
            // Same retry pattern as the receipt step, but a retry repeats only the consume call,
            // since the receipt was already accepted.
            new AlertDialog.Builder(this)
                .setTitle(R.string.purchase_receipt_error_try_again_title)
                .setMessage(R.string.purchase_receipt_error_try_again)
                .setPositiveButton(R.string.word_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        consumePurchase();
                    }
                })
                .setNegativeButton(R.string.word_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onValidationErrorExit();
                    }
                })
                .setCancelable(false)
                .show();

            setButtonsVisibility(false);
            setConfiguringLayout(false, false, "");
        }
    }

    @Override
    public void onProductDetails(SkuDetails details) {
        mSkuDetails = details;

        // A null result, or details for a SKU other than the event's product, closes the screen
        // after a toast.
        if (details == null || !details.getSku().equals(mEvent.getProductSku())) {
            Toast.makeText(this,
                           getString(R.string.purchase_error_unavailable),
                           Toast.LENGTH_LONG).show();
            finish();
        } else {
            setBuyButtonText(details);
            setButtonsVisibility(true);

        }
    }

    @Override
    public void onIabUnavailable() {
        // The flag is set before setBuyButtonText, so the button shows the unavailable text
        // instead of the spinner that null details would otherwise give.
        setConfiguringLayout(true, false, getString(R.string.purchase_error_incompatible));
        mIabUnavailableError = true;
        setBuyButtonText(null);
    }

    private void beginPurchase() {

        // Uses REQUEST_PURCHASE, the code onActivityResult forwards to PurchaseManager. The
        // buttons are hidden and the processing text is shown without a spinner.
        PurchaseManager.getInstance().beginPurchase(REQUEST_PURCHASE, mEvent.getProductSku(), mEvent);
        setButtonsVisibility(false);
        setConfiguringLayout(true, false,
                             getString(R.string.phrase_processing_purchase));
    }

    private void sendPurchaseReceipt() {
        K360Api.with(this).sendPurchaseReceipt(mPurchase, mEvent, this);
        // Sets isProcessing so the back button is ignored until onResponse clears it.
        isProcessing = true;

        setButtonsVisibility(false);
        setConfiguringLayout(true, true, getString(R.string.phrase_confirming_purchase));
    }

    private void consumePurchase() {
        PurchaseManager.getInstance().consumePurchase(mPurchase);
        // Blocks the back button until onProductConsumed clears isProcessing, while the
        // configuring panel shows a spinner.
        isProcessing = true;

        setButtonsVisibility(false);
        setConfiguringLayout(true, true, getString(R.string.phrase_confirming_purchase));
    }

    private void goToEvent() {
        // Refreshes the button for the current role or purchase state and keeps the buttons
        // visible with a thank-you line before opening the event.
        if (mEvent != null) {
            setBuyButtonText(mSkuDetails);
            setButtonsVisibility(true);
            setConfiguringLayout(true, false, getString(R.string.phrase_thank_purchase));

            MediaPlayerManager.getInstance().open(this, mEvent);
        }
    }

    private void logIn() {
        startActivityForResult(LoginActivity.newIntent(this), REQUEST_LOGIN);
    }

    /**
     * Reads the login state from AccountManager, because LoginActivity can finish without setting
     * a result.
     */
    private void onLogInResult() {
        AccountManager account = AccountManager.getInstance();
        Profile profile = account.getProfile();

        if (mEvent != null) {
            boolean isLoggedIn = account.isLoggedIn();

            boolean isAdmin = account.isLoggedIn() && profile.isAdmin();
            boolean isOwner = account.isLoggedIn()
                && profile.doesOwn(mEvent.getChannelId());

            if (!isLoggedIn) {
                // User has decided not to log in or has failed to log in.
                Toast.makeText(this,
                               getString(R.string.purchase_error_not_logged_in),
                               Toast.LENGTH_SHORT).show();
            } else if (isAdmin || isOwner) {
                goToEvent();
            } else {
                // Make sure the user has not purchased between the logging in process.
                K360Api.with(this).getEventById(mEvent.getId(), new K360Api.ResponseListener<Event>() {
                    @Override
                    public void onResponse(K360Api.RequestException exception, Event response) {
                        if (exception != null || response == null) {
                            // There was an error. Let the user know and leave.
                            Toast.makeText(PurchaseEventActivity.this,
                                           getString(R.string.purchase_error_no_can_do),
                                           Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            mEvent = response;
                            boolean hasPurchased = mEvent.wasPurchased();

                            if (hasPurchased) {
                                // Already purchased. Notify and go.
                                Toast.makeText(PurchaseEventActivity.this,
                                               getString(R.string.purchase_already_purchased),
                                               Toast.LENGTH_SHORT).show();
                                goToEvent();
                            } else if (!mIabUnavailableError) {
                                beginPurchase();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Shown after the user declines a retry; its only button closes the activity.
     */
    private void onValidationErrorExit() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.purchase_receipt_error_try_again_title)
            .setMessage(R.string.purchase_receipt_error_dont_try_again)
            .setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .setCancelable(false)
            .show();
    }

    private void setEventBanner() {
        ImageUtil.setImage(mEventBanner, mEvent.getImageUri(), R.drawable.placeholder_banner, null,
                           new OnOperationCallback<Boolean>() {
                               @Override
                               public void onCompleted(Exception exception, Boolean shouldAnimate) {
                                   // Fades the banner in only when the image loader passes true.
                                   if (shouldAnimate) {
                                       mEventBanner.startAnimation(
                                           AnimationUtils.loadAnimation(PurchaseEventActivity.this,
                                                                        R.anim.fade_in));
                                   }
                               }
                           });
    }

    private void showIabUnavailableMessage() {
        Toast.makeText(this,
                       getString(R.string.purchase_error_sorry_incompatible),
                       Toast.LENGTH_LONG).show();
    }

    /** User can be logged in when this method is called. */
    private void setBuyButtonText(@Nullable SkuDetails skuDetails) {
        // Returns early when called before the views exist or without an event.
        if (mEvent == null || mConfirmButton == null || mButtonProgressBar == null) {
            return;
        }

        AccountManager account = AccountManager.getInstance();
        Profile profile = account.getProfile();

        boolean isAdmin = account.isLoggedIn() && profile.isAdmin();
        boolean isOwner = account.isLoggedIn()
            && profile.doesOwn(mEvent.getChannelId());

        boolean hasPurchased = mEvent.wasPurchased();

        // Checks in priority order: admin or owner, then purchased, then billing unavailable, then
        // missing details, then price. For example, an admin who has also bought the event still
        // sees the free-access text with the admin role.
        if (isAdmin || isOwner) {
            int roleResId = isAdmin ? R.string.word_admin : R.string.word_owner;

            mConfirmButton.setText(getString(R.string.phrase_free_access_event,
                                             getString(roleResId)));

            mConfirmButton.setEnabled(true);
            mButtonProgressBar.setVisibility(View.GONE);
        } else if (hasPurchased) {
            mConfirmButton.setText(getString(R.string.phrase_purchased_watch));
            mConfirmButton.setEnabled(true);
            mButtonProgressBar.setVisibility(View.GONE);

            // Once the event is purchased, the decline button becomes an exit button.
            if (mExitButton != null) {
                mExitButton.setText(getString(R.string.word_exit));
            }
        } else if (mIabUnavailableError) {
            mConfirmButton.setText(getString(R.string.phrase_purchased_unavailable));
            mConfirmButton.setEnabled(true);
            mButtonProgressBar.setVisibility(View.GONE);
        } else if (skuDetails == null) {
            mConfirmButton.setText("");
            mConfirmButton.setEnabled(false);
            mButtonProgressBar.setVisibility(View.VISIBLE);
        } else {
            mConfirmButton.setText(skuDetails.getPrice());
            mConfirmButton.setEnabled(true);
            mButtonProgressBar.setVisibility(View.GONE);
        }
    }

    private void setButtonsVisibility(boolean visible) {
        // The whole button row is shown or hidden together, and a missing view is ignored.
        final View buttonsLayout = findViewById(R.id.purchaseEvent_buttonsLayout);

        if (buttonsLayout != null && visible) {
            buttonsLayout.setVisibility(View.VISIBLE);
        } else if (buttonsLayout != null) {
            buttonsLayout.setVisibility(View.GONE);
        }
    }

    private void setConfiguringLayout(boolean visible, boolean progress,
                                      String text) {
        if (mConfiguringTextView != null) {
            // The text is updated even while the panel is hidden, and the progress flag only takes
            // effect when visible is true.
            mConfiguringTextView.setText(text);
        }

        final View configuringLayout = findViewById(R.id.purchaseEvent_configuringLayout);
        final View configuringProgress = findViewById(R.id.purchaseEvent_configuringProgress);

        if (configuringLayout != null && visible) {
            configuringLayout.setVisibility(View.VISIBLE);

            if (configuringProgress != null) {
                configuringProgress.setVisibility(progress ? View.VISIBLE : View.GONE);
            }
        } else if (configuringLayout != null) {
            configuringLayout.setVisibility(View.GONE);
        }
    }
}
