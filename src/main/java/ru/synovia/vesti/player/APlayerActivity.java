/*
 * Base for the player activities: it wraps each activity's base context with
 * CalligraphyContextWrapper and holds one process-wide CookieManager that accepts every cookie,
 * which BackgroundAudioService installs as the default handler.
 */
package ru.synovia.vesti.player;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.net.CookieManager;
import java.net.CookiePolicy;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class APlayerActivity extends AppCompatActivity {

  protected static final CookieManager DEFAULT_COOKIE_MANAGER;

  static {
    DEFAULT_COOKIE_MANAGER = new CookieManager();
    DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }
}
