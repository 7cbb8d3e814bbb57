/*
 * Creates one AdSyncHandler when the process starts and exposes it, so every activity shares that
 * instance through getApplication().
 */
package su.obvaza.ads.player;

import android.app.Application;

import su.obvaza.ads.player.connect.AdSyncHandler;

public class AdsApplication extends Application {
  private AdSyncHandler handler;

  @Override
  public void onCreate() {
    super.onCreate();
    handler = new AdSyncHandler(this);
  }

  public AdSyncHandler getHandler() {
    return handler;
  }
}
