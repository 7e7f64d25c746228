package com.welvanex.SportsTrekker.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.welvanex.SportsTrekker.data.Channel;

/**
 * A channel's page.
 */
public class ChannelActivity extends AppCompatActivity {
    private static final String EXTRA_CHANNEL = "extra_channel";

    public static Intent newIntent(Context context, Channel channel) {
        Intent intent = new Intent(context, ChannelActivity.class);
        intent.putExtra(EXTRA_CHANNEL, channel);
        return intent;
    }
}
