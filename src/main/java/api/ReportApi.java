package api;

import android.content.Context;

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
        SignedForm.post(context, reportTag, "report",
                SignedForm.fields("type", type, "id_reported", idReported, "content", content),
                listener::onSuccess, error -> listener.onError(String.valueOf(error)));
    }
}
