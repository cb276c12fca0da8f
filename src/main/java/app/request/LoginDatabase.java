/*
 * Keeps one user's profile in the local SQLite table "login" of database "crocodile_userData" at
 * schema version 5. onCreate builds the full table, and onUpgrade adds the columns introduced in
 * versions 2 to 5. insertUser writes a row, getUser reads the first row into a map by column
 * position, the setters update only the row with id 1, and clearUsers deletes every row. Each
 * method opens and closes its own database handle. Because the id is an INTEGER PRIMARY KEY
 * without AUTOINCREMENT, the first row inserted into an empty table gets id 1, which is the row
 * the setters target.
 */
package app.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginDatabase extends SQLiteOpenHelper {

    public LoginDatabase(Context context) {
        // Version 5 matches the highest oldVersion check in onUpgrade; raising it needs a matching
        // new branch there.
        super(context, "crocodile_userData", null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // getUser reads columns by position, with id at 0 and rating_app_status at 11, so the
        // column order here must not change.
        String query = "CREATE TABLE " + "login" + "("
                + "id" + " INTEGER PRIMARY KEY," + "email" + " TEXT UNIQUE,"
                + "username" + " TEXT,"
                + "created_at" + " TEXT,"
                + "token" + " TEXT UNIQUE,"
                + "token_time" + " TEXT,"
                + "picture_profile" + " TEXT,"
                + "first_favorite_challenge_category" + " TEXT,"
                + "second_favorite_challenge_category" + " TEXT,"
                + "third_favorite_challenge_category" + " TEXT,"
                + "nb_challenges_won" + " TEXT,"
                + "rating_app_status" + " TEXT)";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The checks are separate ifs, not else-ifs, so upgrades accumulate: from version 1 all
        // four steps run, and from version 3 only the steps for versions 4 and 5 run.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + "login" + " ADD COLUMN " + "picture_profile" + " TEXT;");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + "login" + " ADD COLUMN " + "first_favorite_challenge_category" + " TEXT;");
            db.execSQL("ALTER TABLE " + "login" + " ADD COLUMN " + "second_favorite_challenge_category" + " TEXT;");
            db.execSQL("ALTER TABLE " + "login" + " ADD COLUMN " + "third_favorite_challenge_category" + " TEXT;");
        }
        if (oldVersion < 4) {
            // Existing rows receive "0" here, but onCreate gives this column no default, so on a
            // fresh install its value comes only from insertUser.
            db.execSQL("ALTER TABLE " + "login" + " ADD COLUMN " + "nb_challenges_won" + " TEXT DEFAULT 0;");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE " + "login" + " ADD COLUMN " + "rating_app_status" + " TEXT DEFAULT 0;");
        }
    }

    public void insertUser(String email, String username, String created_at, String token, String token_time, String picture_profile,
                           JSONArray favorite_challenges_categories, Integer nb_challenges_won, Integer rating_app_status) {
        // These "0" values are stored for any category missing from the array.
        String first =  "0";
        String second =  "0";
        String third =  "0";

        try{
            // JSONArray.get throws JSONException for an index out of range, so an empty array
            // leaves all three values at "0".
            first = favorite_challenges_categories.get(0).toString();
            // the other categories are only read when the first one exists
            try{
                // With exactly two entries, second is assigned before index 2 throws, so second is
                // kept and third stays "0".
                second = favorite_challenges_categories.get(1).toString();
                third = favorite_challenges_categories.get(2).toString();
            }catch (JSONException e) {
            }
        }catch (JSONException e) {

        }

        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("email", email);
        contentValues.put("username", username);
        contentValues.put("created_at", created_at);
        contentValues.put("token", token);
        contentValues.put("token_time", token_time);
        contentValues.put("picture_profile", picture_profile);
        contentValues.put("first_favorite_challenge_category", first);
        contentValues.put("second_favorite_challenge_category", second);
        contentValues.put("third_favorite_challenge_category", third);
        // Integer values go into TEXT columns, and SQLite's text affinity stores them as text, so
        // getUser returns "3" for 3.
        contentValues.put("nb_challenges_won", nb_challenges_won);
        contentValues.put("rating_app_status", rating_app_status);
        // A duplicate email or token violates the UNIQUE constraint, so insert adds no row and
        // returns -1, which is not checked here.
        database.insert("login", null, contentValues);
        database.close();
    }

    //جلب معلومات المستخدم في قيعدة البيانات
    public HashMap<String, String> getUser() {

        HashMap<String, String> user = new HashMap<String, String>();
        String query = "SELECT  * FROM " + "login";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        // Only the first row is read; further rows, if any, are ignored.
        cursor.moveToFirst();
        // On an empty table the returned map is empty rather than null.
        if (cursor.getCount() > 0) {
            // ALTER TABLE appends columns in the order onUpgrade adds them, which matches
            // onCreate's order after token_time, so indexes 6 to 11 are the same on upgraded and
            // freshly created databases.
            user.put("email", cursor.getString(1));
            user.put("username", cursor.getString(2));
            user.put("created_at", cursor.getString(3));
            user.put("token", cursor.getString(4));
            user.put("token_time", cursor.getString(5));
            user.put("picture_profile", cursor.getString(6));
            user.put("first_favorite_challenge_category", cursor.getString(7));
            user.put("second_favorite_challenge_category", cursor.getString(8));
            user.put("third_favorite_challenge_category", cursor.getString(9));
            user.put("nb_challenges_won", cursor.getString(10));
            user.put("rating_app_status", cursor.getString(11));
        }
        cursor.close();
        database.close();
        return user;
    }

    //مسح جميع معلومات المستخدم في قيعدة البيانات
    public void clearUsers() {
        SQLiteDatabase database = this.getWritableDatabase();
        // A null where clause deletes every row, so the next insertUser gets id 1 again.
        database.delete("login", null, null);
        database.close();
    }

    public void setToken(String token) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("token", token);
        // Updates only the row with id 1; if no such row exists, nothing changes. The other
        // setters below behave the same way.
        database.update("login", contentValues, "id=1", null);
        database.close();
    }
    public void setTokenTime(String token_time) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("token_time", token_time);
        database.update("login", contentValues, "id=1", null);
        database.close();
    }
    public void setRatingAppStatus(String rating_app_status) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("rating_app_status", rating_app_status);
        database.update("login", contentValues, "id=1", null);
        database.close();
    }

    public void setEmail(String email) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("email", email);
        database.update("login", contentValues, "id=1", null);
        database.close();
    }

    public void setFavoriteCategories(ArrayList<String> favoriteCategories) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // The list needs at least three entries, or get throws IndexOutOfBoundsException before
        // anything is written.
        contentValues.put("first_favorite_challenge_category", favoriteCategories.get(0));
        contentValues.put("second_favorite_challenge_category", favoriteCategories.get(1));
        contentValues.put("third_favorite_challenge_category", favoriteCategories.get(2));
        database.update("login", contentValues, "id=1", null);
        database.close();
    }
    public void setPictureProfile(String pictureProfile) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("picture_profile", pictureProfile);
        database.update("login", contentValues, "id=1", null);
        database.close();
    }
    public void setNbChallengesWon(String nbChallengesWon) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("nb_challenges_won", nbChallengesWon);
        database.update("login", contentValues, "id=1", null);
        database.close();
    }

}
