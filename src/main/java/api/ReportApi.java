package api;

import android.content.Context;

import java.util.Map;

/** Reports abuse or a bug to the app's API; the answer goes to the listener on the main thread. */
public class ReportApi {

    public static final String reportTag = "report";

    private final Context context;

    public ReportApi(Context context) {
        this.context = context;
    }

    /**
     * @param type        "abuse" or "bug"
     * @param idReported  what is reported: "1" a challenge, "2" a publication, "3" an ad
     * @param content     its id ("cid", "cid&postId", or the ad's id)
     */
    public void send(ChallengeCommentsApi.PublicationsListener listener, String type, String idReported, String content) {
        Map<String, String> form = SessionFormRequest.signedInForm(context, "report");
        form.put("type", type);
        form.put("id_reported", idReported);
        form.put("content", content);
        SessionFormRequest.send(context, reportTag, form, listener::onSuccess, error -> listener.onError(String.valueOf(error)));
    }
}
