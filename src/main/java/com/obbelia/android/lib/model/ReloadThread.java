package com.obbelia.android.lib.model;

 class ReloadThread extends Thread
{
    final OfflineXmlCallback2 owner;
    ReloadThread(OfflineXmlCallback2 offlineXmlCallback2)
    {
        owner = offlineXmlCallback2;
    }
    @Override
    public void run()
    {
        owner.loader.fetchXml(false);
    }
}
