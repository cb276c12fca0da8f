/*
 * Shows a modal welcome dialog whose message is formatted with the signed-in username. Its close
 * area stays disabled until a one-second CountDownTimer finishes. showDialog binds the views
 * before starting the timer, because onFinish reveals closeText, hides progressBar and enables
 * closeLayout. A tap on closeLayout then dismisses the dialog.
 */
package app.challenge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirario.R;

public class CountdownDialog {

    private View v;
    private AlertDialog dialog;
    private Context context;
    private ProgressBar progressBar;
    private TextView messageText;
    private RelativeLayout closeLayout;
    private TextView closeText;

    public CountdownDialog(Context context) {
        this.context = context;
    }

    private void startCountdown() {
        // Total and interval are both 1000 ms, so onTick has no work and only onFinish matters,
        // after about a second.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long sec) {
            }

            @Override
            public void onFinish() {
                closeText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                closeLayout.setEnabled(true);
            }
        }.start();
    }

    public void showDialog(LayoutInflater inflater) {
        v = inflater.inflate(R.layout.dialog_countdown, null);

        dialog = new AlertDialog.Builder(context).create();
        // Neither outside taps nor back close it. closeLayout is the intended way out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setView(v);

        messageText = (TextView) v.findViewById(R.id.countdown_message);

        progressBar = (ProgressBar) v.findViewById(R.id.progress);

        closeLayout = (RelativeLayout) v.findViewById(R.id.countdown_close_layout);
        // Stays disabled until onFinish, so the dialog cannot be closed sooner.
        closeLayout.setEnabled(false);
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        closeText = (TextView) v.findViewById(R.id.countdown_close_text);

        // Started once every field that onFinish touches is bound.
        startCountdown();

        Resources res = v.getResources();
        UserSession session = new UserSession(context);
        // The username fills the placeholder in dialog_new_user_description.
        String infoMessage = String.format(res.getString(R.string.dialog_new_user_description), session.getUsername());

        messageText.setText(infoMessage);

        dialog.show();
    }
}
