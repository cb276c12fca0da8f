/*
 * Sends abuse or bug reports through ReportApi and shows the outcome as a long toast. reportAbuse
 * and reportBug only choose the type string handed to sendReport.
 */
package app.challenge;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.prirario.R;
import com.prirario.model.CommonResponseApi;

import api.ChallengeCommentsApi;
import api.ReportApi;

public class ReportSender {

    private Context context;

    public ReportSender(Context context) {
        this.context = context;
    }

    /**
     * The success toast appears only when the reply parses to a CommonResponseApi with error 0;
     * any other error value, or a request error reported through onError, shows the error toast.
     * The listener type comes from ChallengeCommentsApi and is what ReportApi.send takes.
     */
    private void sendReport(String type, String idReported, String content) {
        ChallengeCommentsApi.PublicationsListener listener;
        listener = new ChallengeCommentsApi.PublicationsListener() {
            @Override
            public void onError(String errorMessage) {
                Toast.makeText(context,
                        R.string.reporting_error_message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String json) {
                Gson gson = new Gson();
                CommonResponseApi response = gson.fromJson(json, CommonResponseApi.class);
                if (response.error == 0) {
                    Toast.makeText(context,
                            R.string.reporting_success_message, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(context,
                            R.string.reporting_error_message, Toast.LENGTH_LONG).show();
                }
            }
        };
        ReportApi api = new ReportApi(context);
        api.send(listener, type, idReported, content);
    }

    public void reportAbuse(String idReported, String content) {
        sendReport("abuse", idReported, content);
    }
    public void reportBug(String idReported, String content) {
        sendReport("bug", idReported, content);
    }
}
