/*
 * Reads the locally stored signed-in account from a private SharedPreferences file. getInstance
 * creates one shared instance lazily under a static lock, bound to the application context rather
 * than the caller's. getSignedInAccount first reads the default account id, then the account JSON
 * stored under that id, and parses it. Each read goes through readString, which holds the instance
 * lock and returns null for an absent key.
 */
package auth.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

import com.google.android.gms.common.internal.Preconditions;

public class GoogleSignInCache {
   private static final Lock instanceLock = new ReentrantLock();
   private static GoogleSignInCache instance;
   private final Lock prefsLock = new ReentrantLock();
   private final SharedPreferences prefs;

   GoogleSignInCache(Context applicationContext) {
      this.prefs = applicationContext.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
   }

   public static GoogleSignInCache getInstance(Context context) {
      Preconditions.checkNotNull(context);
      instanceLock.lock();

      GoogleSignInCache cache;
      try {
         if (instance == null) {
            instance = new GoogleSignInCache(context.getApplicationContext());
         }

         cache = instance;
      } finally {
         instanceLock.unlock();
      }

      return cache;
   }

   /**
    * Joins the two parts with a colon; for example, key("googleSignInAccount", "abc") gives
    * "googleSignInAccount:abc".
    */
   private static final String key(String part1, String part2) {
      return part1 + ":" + part2;
   }

   public GoogleSignInAccount getSignedInAccount() {
      GoogleSignInAccount account = null;
      String defaultAccountId = this.readString("defaultGoogleSignInAccount");
      String accountJson;
      // A missing or empty default id skips the second read and yields null.
      if (TextUtils.isEmpty(defaultAccountId)) {
         accountJson = null;
      } else {
         accountJson = this.readString(key("googleSignInAccount", defaultAccountId));
      }

      if (accountJson != null) {
         try {
            // A JSONException from parsing is swallowed, so unreadable stored data also yields
            // null.
            account = GoogleSignInAccount.w(accountJson);
         } catch (JSONException e) {
         }
      }

      return account;
   }

   protected final String readString(String prefKey) {
      this.prefsLock.lock();

      String value;
      try {
         value = this.prefs.getString(prefKey, null);
      } finally {
         this.prefsLock.unlock();
      }

      return value;
   }
}
