package com.welvanex.kmsdkcorekit.sdkinternal.listener;

public interface JSInterfaceActionListener {

    // open the channel with given channelId
    public void onOpenChannel(String channelId);

    public void onRequestLogin();

    // open the given url
    public void goToOpenUrl(String blankUrl);

    public void jsTouchEvent(int x, int y);

}
