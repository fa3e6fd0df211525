/*
 * Keeps login session state in a private SharedPreferences file behind a single process-wide
 * instance. Opening first wipes the web-UI content cache, then stores the open flag, the home URL
 * and the server's session variables. Closing clears the whole file, client values included, and
 * notifies the registered listeners. Keys starting with "_" count as session variables, and the
 * user id and login token are read back from such keys.
 */
package com.sollavia.sleep;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavia.sleep.requests.LoginV2Request;
import com.sollavia.stdresult.ResultListener;
import com.sollavia.stdresult.VoidResult;
import com.sollavia.webui.WUIContentFetcher;

import java.util.LinkedList;
import java.util.Map;

public class SessionManager
{
  private static final String IS_SESSION_OPEN = "isSessionOpen";
  private static final String HOME_URL = "homeUrl";

  /**
   * The prefix keeps client values apart from session keys: key "x" is stored as "client_x", which
   * putSessionVars skips because it does not start with "_".
   */
  private static final String CLIENT = "client_";

  /**
   * Called in registration order by close(); a listener added twice is called twice, and remove
   * drops only one occurrence.
   */
  public LinkedList<OnSessionClosedListener> mSessionClosedListeners = new LinkedList<OnSessionClosedListener>();

  private final SharedPreferences mSessionPrefs;

  // Singleton
  public static SessionManager getInstance()
  {
    return Holder.INSTANCE;
  }

  private SessionManager()
  {
    mSessionPrefs = MyApplication.getInstance().getSharedPreferences("SessionManager.prefs", Context.MODE_PRIVATE);
  }

  public boolean isSessionOpen()
  {
    return mSessionPrefs.getBoolean(IS_SESSION_OPEN, false);
  }

  public String getHomeUrl()
  {
    return mSessionPrefs.getString(HOME_URL, "");
  }

  public void setClientValue(String key, String value)
  {
    mSessionPrefs.edit().putString(CLIENT + key, value).apply();
  }

  public String getClientValue(String key, String fallback)
  {
    return mSessionPrefs.getString(CLIENT + key, fallback);
  }

  public void startOpen(final LoginV2Request.Result result, final ResultListener<VoidResult> listener)
  {
    // Preferences are written only inside the wipe callback, so isSessionOpen stays false until
    // the wipe finishes, and the listener hears back only after apply.
    WUIContentFetcher.getInstance().startWipeCache(null, new Runnable() {
      @Override
      public void run() {
        SharedPreferences.Editor prefs = mSessionPrefs.edit();
        prefs.putBoolean(IS_SESSION_OPEN, true);
        prefs.putString(HOME_URL, result.homeUrl);

        // Keys are stored exactly as given, and those beginning with "_" are exported later by
        // putSessionVars.
        for (Map.Entry<String, String> entry : result.sessionVars.entrySet())
          prefs.putString(entry.getKey(), entry.getValue());

        prefs.apply();

        if (listener != null)
          listener.onResult(new VoidResult());
      }
    });
  }

  public void close()
  {
    // clear() also removes every "client_" value, not only the session keys.
    mSessionPrefs.edit().clear().apply();

    for (OnSessionClosedListener listener : mSessionClosedListeners)
      listener.onSessionClosed();
  }

  public void addSessionClosedListener(OnSessionClosedListener listener)
  {
    mSessionClosedListeners.add(listener);
  }

  public void removeSessionClosedListener(OnSessionClosedListener listener)
  {
    mSessionClosedListeners.remove(listener);
  }

  public void putSessionVars(Map<String, String> dst)
  {
    Map<String, ?> srcMap = mSessionPrefs.getAll();
    for (Map.Entry<String, ?> srcEntry : srcMap.entrySet()) {
      // Only underscore keys are copied, so isSessionOpen, homeUrl and client values never reach
      // dst; values are converted with toString.
      if (srcEntry.getKey().startsWith("_"))
        dst.put(srcEntry.getKey(), srcEntry.getValue().toString());
    }
  }

  public int getUserId()
  {
    // With no session the default "-1" yields -1, and a stored non-numeric value throws
    // NumberFormatException.
    return Integer.parseInt(mSessionPrefs.getString("_userId", "-1"));
  }

  public String getLoginToken()
  {
    return mSessionPrefs.getString("_loginToken", "");
  }

  public void onFirebaseSessionClosed(String firebaseLoginToken)
  {
    String myLoginToken = getLoginToken();
    // Closes only when the tokens match, so a notice for an earlier login token leaves the current
    // session open.
    if (myLoginToken.equals(firebaseLoginToken))
      close();
  }

  public interface OnSessionClosedListener
  {
    void onSessionClosed();
  }

  /**
   * The nested holder class creates the instance on the first getInstance call, and the JVM's
   * class-initialization rules make that thread-safe.
   */
  private static class Holder
  {
    private static final SessionManager INSTANCE = new SessionManager();
  }
}
