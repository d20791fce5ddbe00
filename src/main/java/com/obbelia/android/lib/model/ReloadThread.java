package com.obbelia.android.lib.model;

 class ReloadThread extends Thread
{
    final OfflineXmlCallback owner;
    ReloadThread(OfflineXmlCallback offlineXmlCallback)
    {
        owner = offlineXmlCallback;
    }
    @Override
    public void run()
    {
        owner.loader.fetchXml(false);
    }
}
