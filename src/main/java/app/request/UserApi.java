package app.request;

import api.ImageUploader;
import app.challenge.UserSession;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Most calls POST to the base endpoint, and the action is chosen by the "tag_name" field. Friend
 * demands, blocked friends and challenge settings POST to their own URLs and send no tag_name.
 * Every call sends username, token and token_time. A null return means the request failed or the
 * body could not be read.
 */
public class UserApi {
    //رابط حذف رمز أندرويد من خادم ثيثب
    private static String firebaseDeleteTokenTag = "firebaseDeleteToken";
    //رابط إضافة رمز أندرويد إلى خادم ثيثب أو التحديث أو التحويل
    private static String firebaseNewTokenTag = "firebaseUpdateToken";
    //رابط خاص بالتعرف على المستخدم من خادم ثيثب عند دخول المستخدم
    private static String tagVerifyUserEmail = "verifyUserEmail";
    //رابط طلب داخلة خاصة بإضافة أصدقاء
    private static String tagAddFriend = "friendsAdd";
    //رابط طلب داخلة خاصة بحظر صديق
    private static String tagBlockFriend = "friendsBlockUnblock";
    //رابط طلب داخلة خاصة بالتأكد من صداقة شخصين
    private static String tagCheckFriend = "friendsCheck";
    //رابط طلب داخلة خاصة بحذف صديق
    private static String tagDeleteFriend = "friendsDelete";
    //رابط طلب داخلة خاصة بجلب قائمة طلبات صداقة المستخدم
    private static String friendsDemandsUrl = "https://www.api.service.example/user_friends_demands";
    //رابط طلب داخلة خاصة بإضافة صورة شخصية
    private static String newPictureProfile = "pictureProfileNew";
    //رابط خاص بإنشاء تحدي شعبي جديد
    private static String newPublicChallenge = "publicNewChallenge";
    //رابط خاص بإنشاء تعليق جديد
    private static String newPublicChallengeComments = "publicNewChallengeComments";
    //رابط خاص بجلب إعدادات التحدي
    private static String challengeSettingsUrl = "https://www.api.service.example/user_challenges_settings";
    /**
     * Unlike the tag fields, this holds a full URL. getBlockedFriends uses it as the request
     * target, not as a tag_name.
     */
    private static String blockedFriendsUrl = "https://www.api.service.example/user_friends_blocked";

    /**
     * Parsed answers also land in HttpClient's static fields, which all instances share.
     */
    private HttpClient httpRequest;

    /**
     * Erstellt einen Objekt HttpClient.
     */
    public UserApi() {
        this.httpRequest = new HttpClient();
    }

    /**
     * Erzeugt ein Anforderungsobjekt zum lÃ¶schen des Tokens von Google Firebase
     * @param username: is the username of this user.
     * @param token is the user's token
     * @param token_time: is the user's token time in ms
     * @return the server's JSON answer
     */
    public JSONObject deleteFirebaseToken(String username, String token, String token_time) {
        // Das nÃ¤chste Formularobjekt
        List<FormField> form = new ArrayList<FormField>();
        // Hinzufuegen des Formularfelds "tag"
        form.add(new FormEntry("tag_name", firebaseDeleteTokenTag));
        // Hinzufuegen des Formularfelds "username"
        form.add(new FormEntry("username", username));
        // Hinzufuegen des Formularfelds "token"
        form.add(new FormEntry("token", token));
        // Hinzufuegen des Formularfelds "token_time"
        form.add(new FormEntry("token_time", token_time));
        // Objekt JSON anfordern
        return this.httpRequest.request("https://www.api.service.example/", "POST", form);
    }

    /**
     * Erzeugt ein Anforderungsobjekt zum Aktualisieren des Tokens von Google Firebase
     * @param username: is the username of this user.
     * @param token: is the user's token
     * @param token_time: is the user's token time in ms
     * @param firebase_regId: is token user mobile device
     * @return the server's JSON answer
     */
    public JSONObject updateFirebaseToken(String username, String token, String token_time, String firebase_regId) {
        // Das nÃ¤chste Formularobjekt
        List<FormField> form = new ArrayList<FormField>();
        // Hinzufuegen des Formularfelds "tag"
        form.add(new FormEntry("tag_name", firebaseNewTokenTag));
        // Hinzufuegen des Formularfelds "username"
        form.add(new FormEntry("username", username));
        // Hinzufuegen des Formularfelds "token"
        form.add(new FormEntry("token", token));
        // Hinzufuegen des Formularfelds "token_time"
        form.add(new FormEntry("token_time", token_time));
        // Hinzufuegen des Formularfelds "firebase_regId"
        form.add(new FormEntry("firebase_regId", firebase_regId));
        // Objekt JSON anfordern
        return this.httpRequest.request("https://www.api.service.example/", "POST", form);
    }

    /**
     * Erstellen Sie ein Antragsobjekt zum HinzufÃ¼gen eines Freundes oder zum LÃ¶schen einer Einladung zu einer Freundschaft
     * @param username: ist der Benutzername des aktuellen Benutzers
     * @param token: ist das Token des aktuellen Benutzers
     * @param token_time: ist die Zeit von Benutzertoken in ms
     * @param usernameAdd: ist der Nutzername des Freundenutzers
     * @param cancelAdd: Wert des Formularfelds "cancelAdd"
     * @param deleteRequest: Wert des Formularfelds "deleteRequest"
     * @return the server's JSON answer
     */
    public JSONObject addFriend(String username, String token, String token_time, String usernameAdd, String cancelAdd, String deleteRequest) {
        // Das nÃ¤chste Formularobjekt
        List<FormField> form = new ArrayList<FormField>();
        // Hinzufuegen des Formularfelds "tag"
        form.add(new FormEntry("tag_name", tagAddFriend));
        // Hinzufuegen des Formularfelds "username"
        form.add(new FormEntry("username", username));
        // Hinzufuegen des Formularfelds "token"
        form.add(new FormEntry("token", token));
        // Hinzufuegen des Formularfelds "token_time"
        form.add(new FormEntry("token_time", token_time));
        // Hinzufuegen des Formularfelds "username_add"
        form.add(new FormEntry("username_add", usernameAdd));
        // Hinzufuegen des Formularfelds "cancelAdd"
        form.add(new FormEntry("cancelAdd", cancelAdd));
        // Hinzufuegen des Formularfelds "deleteRequest"
        form.add(new FormEntry("deleteRequest", deleteRequest));
        // Objekt JSON anfordern
        return this.httpRequest.request("https://www.api.service.example/", "POST", form);
    }


    /**
     * Anforderungsobjekt zum Blockieren oder Entsperren eines Freundes erstellen
     * @param username: ist der Benutzername des aktuellen Benutzers
     * @param token: ist das Token des aktuellen Benutzers
     * @param token_time: ist die Zeit von Benutzertoken in ms
     * @param usernameFriend: ist der Nutzername des Freundenutzers
     * @param state: Wert des Formularfelds "state"
     * @return the server's JSON answer
     */
    public JSONObject blockOrUnblockFriend(String username, String token, String token_time, String usernameFriend, String state) {
        // Das nÃ¤chste Formularobjekt
        List<FormField> form = new ArrayList<FormField>();
        // Hinzufuegen des Formularfelds "tag"
        form.add(new FormEntry("tag_name", tagBlockFriend));
        // Hinzufuegen des Formularfelds "username"
        form.add(new FormEntry("username", username));
        // Hinzufuegen des Formularfelds "token"
        form.add(new FormEntry("token", token));
        // Hinzufuegen des Formularfelds "token_time"
        form.add(new FormEntry("token_time", token_time));
        // Hinzufuegen des Formularfelds "username_friend"
        form.add(new FormEntry("username_friend", usernameFriend));
        // Hinzufuegen des Formularfelds "state"
        form.add(new FormEntry("state", state));
        // Objekt JSON anfordern
        return this.httpRequest.request("https://www.api.service.example/", "POST", form);
    }

    /**
     * Anforderungsobjekt fÃ¼r die Liste blockierter Freunde erstellen
     * @param username: ist der Benutzername des aktuellen Benutzers
     * @param token: ist das Token des aktuellen Benutzers
     * @param token_time: ist die Zeit von Benutzertoken in ms
     * @return the server's JSON answer
     */
    public JSONObject getBlockedFriends(String username, String token, String token_time) {
        // Das nÃ¤chste Formularobjekt
        List<FormField> form = new ArrayList<FormField>();
        // Hinzufuegen des Formularfelds "username"
        form.add(new FormEntry("username", username));
        // Hinzufuegen des Formularfelds "token"
        form.add(new FormEntry("token", token));
        // Hinzufuegen des Formularfelds "token_time"
        form.add(new FormEntry("token_time", token_time));
        // Objekt JSON anfordern
        return this.httpRequest.request(blockedFriendsUrl, "POST", form);
    }

    /**
     * Erstellt eine Bitte zu prÃ¼fen, ob zwei Personen Freunde sind oder nicht
     *
     * @param username: is the username of user
     * @param token: is the user's token
     * @param token_time: is the user's token time in ms
     * @param usernameFriend: is the username of friend user
     * @return the server's JSON answer
     */
    public JSONObject checkFriend(String username, String token, String token_time, String usernameFriend) {
        // Das nÃ¤chste Formularobjekt
        List<FormField> form = new ArrayList<FormField>();
        // Hinzufuegen des Formularfelds "tag"
        form.add(new FormEntry("tag_name", tagCheckFriend));
        // Hinzufuegen des Formularfelds "username"
        form.add(new FormEntry("username", username));
        // Hinzufuegen des Formularfelds "token"
        form.add(new FormEntry("token", token));
        // Hinzufuegen des Formularfelds "token_time"
        form.add(new FormEntry("token_time", token_time));
        // Hinzufuegen des Formularfelds "username_friend"
        form.add(new FormEntry("username_friend", usernameFriend));
        // Objekt JSON anfordern
        return this.httpRequest.request("https://www.api.service.example/", "POST", form);
    }

    /**
     * LÃ¶schen Sie ein Freundschaftsobjekt, das in Ihrer Liste enthalten ist
     *
     * @param username: is the username of user
     * @param token: is the user's token
     * @param token_time: is the user's token time in ms
     * @param usernameDelete: is the username of friend user to delete
     * @return the server's JSON answer
     */
    public JSONObject deleteFriend(String username, String token, String token_time, String usernameDelete) {
        // Das nÃ¤chste Formularobjekt
        List<FormField> form = new ArrayList<FormField>();
        // Hinzufuegen des Formularfelds "tag"
        form.add(new FormEntry("tag_name", tagDeleteFriend));
        // Hinzufuegen des Formularfelds "username"
        form.add(new FormEntry("username", username));
        // Hinzufuegen des Formularfelds "token"
        form.add(new FormEntry("token", token));
        // Hinzufuegen des Formularfelds "token_time"
        form.add(new FormEntry("token_time", token_time));
        // Hinzufuegen des Formularfelds "username_delete"
        form.add(new FormEntry("username_delete", usernameDelete));
        // Objekt JSON anfordern
        return this.httpRequest.request("https://www.api.service.example/", "POST", form);
    }

    /**
     * Anforderungsobjekt zum Anzeigen ausstehender FreundschaftsanfrÃ¼gen
     *
     * @param username: ist der Benutzername des aktuellen Kunden
     * @param token: ist das Signal dieses Benutzers
     * @param token_time: ist die Zeit fÃ¼r Benutzertoken in ms
     * @return the server's JSON answer
     */
    public JSONObject getFriendDemands(String username, String token, String token_time) {
        // Das nÃ¤chste Formularobjekt
        List<FormField> form = new ArrayList<FormField>();
        // Hinzufuegen des Formularfelds "username"
        form.add(new FormEntry("username", username));
        // Hinzufuegen des Formularfelds "token"
        form.add(new FormEntry("token", token));
        // Hinzufuegen des Formularfelds "token_time"
        form.add(new FormEntry("token_time", token_time));

        // Objekt JSON anfordern
        return this.httpRequest.request(friendsDemandsUrl, "POST", form);
    }

    /**
     * Erstellt ein Anforderungsobjekt, um alle Informationen zum aktuellen Benutzer zu lÃ¶schen.
     * Es wird eine Anforderung an die lokale Datenbank in Android gesendet
     *
     * @param context is the context used to open the local database
     * @return a Boolean result of the process if it is successful, it is certainly: true
     */
    public boolean clearUserData(Context context) {
        // Das nÃ¤chste Datenbankobjekt
        LoginDatabase userData = new LoginDatabase(context);
        // Bitten um die Lobby, alle Parameter des aktuellen Benutzers zu entfernen
        userData.clearUsers();
        // Antwort schicken
        return true;
    }

    /**
     * This method will upload a file.
     *
     * @param filePath The full path of file.
     * @param orientation The picture's rotation in degrees.
     * @param extension The file's extension with its dot.
     */
    public void uploadProfilePicture(Context context, String filePath, String orientation, String extension)
    {
        // Credentials come from UserSession here rather than from parameters, unlike the calls
        // that return a JSONObject.
        UserSession session = new UserSession(context);
        // Das nÃ¤chste Formularobjekt
        List<FormField> form = new ArrayList<FormField>();
        // Hinzufuegen des Formularfelds "tag"
        form.add(new FormEntry("tag_name", newPictureProfile));
        // Hinzufuegen des Formularfelds "username"
        form.add(new FormEntry("username", session.getUsername()));
        // Hinzufuegen des Formularfelds "token"
        form.add(new FormEntry("token", session.getToken()));
        // Hinzufuegen des Formularfelds "token_time"
        form.add(new FormEntry("token_time", session.getTokenTime()));

        ImageUploader fileUploader = new ImageUploader(context);
        // Nothing is returned to the caller. Whatever the upload yields stays with ImageUploader.
        fileUploader.upload(filePath, orientation, extension, form);
    }

    /**
     * New challenge comment: this function makes the user post a new comment for a challenge.
     *
     * @param context is the context of the challenge activity from it
     * @param challengeCid is the id of the challenge that we want to comment on
     * @param filePath The full path of file.
     * @param orientation The picture's rotation in degrees.
     * @param extension The file's extension with its dot.
     */
    public void newChallengeComment(Context context, String challengeCid, String filePath, String orientation, String extension, double latitude, double longitude)
    {
        // challengeCid is sent as "challenge_cid". Location is sent only when both coordinates
        // are non-zero, so a point with latitude 0 or longitude 0 (for example 0.0, 10.5) is sent
        // without location.
        UserSession session = new UserSession(context);
        // Das nÃ¤chste Formularobjekt
        List<FormField> form = new ArrayList<FormField>();
        // Hinzufuegen des Formularfelds "tag"
        form.add(new FormEntry("tag_name", newPublicChallengeComments));
        // Hinzufuegen des Formularfelds "username"
        form.add(new FormEntry("username", session.getUsername()));
        // Hinzufuegen des Formularfelds "token"
        form.add(new FormEntry("token", session.getToken()));
        // Hinzufuegen des Formularfelds "token_time"
        form.add(new FormEntry("token_time", session.getTokenTime()));
        // Hinzufuegen des Formularfelds "challenge_cid"
        form.add(new FormEntry("challenge_cid", challengeCid));
        // Standort nur senden, wenn beide Koordinaten gesetzt sind
        if (latitude != 0 && longitude != 0) {
            // Hinzufuegen des Formularfelds "latitude"
            form.add(new FormEntry("latitude", Double.toString(latitude)));
            // Hinzufuegen des Formularfelds "longitude"
            form.add(new FormEntry("longitude", Double.toString(longitude)));
        }
        ImageUploader fileUploader = new ImageUploader(context);
        fileUploader.upload(filePath, orientation, extension, form);
    }

    /**
     * Objekt zum Abrufen der Einstellungen der Herausforderungen erstellen
     *
     * @param username: is the username of user
     * @param token: is the user's token
     * @param token_time: is the user's token time in ms
     * @return the server's JSON answer
     */
    public JSONObject getChallengeSettings(String username, String token, String token_time) {

        // Das nÃ¤chste Formularobjekt
        List<FormField> form = new ArrayList<FormField>();
        // Hinzufuegen des Formularfelds "username"
        form.add(new FormEntry("username", username));
        // Hinzufuegen des Formularfelds "token"
        form.add(new FormEntry("token", token));
        // Hinzufuegen des Formularfelds "token_time"
        form.add(new FormEntry("token_time", token_time));

        // Objekt JSON anfordern
        return this.httpRequest.request(challengeSettingsUrl, "POST", form);
    }

    /**
     * New public challenge
     *
     * @param context is the context of the challenge activity from it
     * @param challenge_hashTag is the challenge title
     * @param challenge_description is a description of the challenge
     * @param challenge_category is the challenge category
     * @param filePath The full path of file.
     * @param orientation The picture's rotation in degrees.
     * @param extension The file's extension with its dot.
     */
    public void newPublicChallenge(Context context, String challenge_hashTag, String challenge_description, String challenge_category, String filePath, String orientation, String extension, double latitude, double longitude)
    {
        // Location is sent only when both coordinates are non-zero. A position on the equator or
        // the prime meridian is sent without latitude and longitude.
        UserSession session = new UserSession(context);
        // Das nÃ¤chste Formularobjekt
        List<FormField> form = new ArrayList<FormField>();
        // Hinzufuegen des Formularfelds "tag"
        form.add(new FormEntry("tag_name", newPublicChallenge));
        // Hinzufuegen des Formularfelds "username"
        form.add(new FormEntry("username", session.getUsername()));
        // Hinzufuegen des Formularfelds "token"
        form.add(new FormEntry("token", session.getToken()));
        // Hinzufuegen des Formularfelds "token_time"
        form.add(new FormEntry("token_time", session.getTokenTime()));
        // Hinzufuegen des Formularfelds "challenge_hashTag"
        form.add(new FormEntry("challenge_hashTag", challenge_hashTag));
        // Hinzufuegen des Formularfelds "challenge_description"
        form.add(new FormEntry("challenge_description", challenge_description));
        // Hinzufuegen des Formularfelds "challenge_category"
        form.add(new FormEntry("challenge_category", challenge_category));
        // Standort nur senden, wenn beide Koordinaten gesetzt sind
        if (latitude != 0 && longitude != 0) {
            // Hinzufuegen des Formularfelds "latitude"
            form.add(new FormEntry("latitude", Double.toString(latitude)));
            // Hinzufuegen des Formularfelds "longitude"
            form.add(new FormEntry("longitude", Double.toString(longitude)));
        }

        ImageUploader fileUploader = new ImageUploader(context);
        // The form fields go along with the file in a single upload. No server answer is returned
        // here.
        fileUploader.upload(filePath, orientation, extension, form);
    }

    /**
     * Erzeugt ein Anforderungsobjekt, um die E-MAIL eines Kunden zu verifizieren
     *
     * @param username: is the username of this user.
     * @param token: is the user's token
     * @param token_time: is the user's token time in ms
     * @param language: language of devise
     * @return the server's JSON answer
     */
    public JSONObject verifyEmail(String username, String token, String token_time, String language){
        // Das nÃ¤chste Formularobjekt
        List<FormField> form = new ArrayList<FormField>();
        // Hinzufuegen des Formularfelds "tag"
        form.add(new FormEntry("tag_name", tagVerifyUserEmail));
        // Hinzufuegen des Formularfelds "username"
        form.add(new FormEntry("username", username));
        // Hinzufuegen des Formularfelds "token"
        form.add(new FormEntry("token", token));
        // Hinzufuegen des Formularfelds "token_time"
        form.add(new FormEntry("token_time", token_time));

        // Hinzufuegen des Formularfelds "language"
        form.add(new FormEntry("language", language));

        // Objekt JSON anfordern
        return this.httpRequest.request("https://www.api.service.example/", "POST", form);
    }

}
