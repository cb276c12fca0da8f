/*
 * Sends a report from the non-owner menu: choice 0 reports abuse and choice 1 a bug, each with
 * first argument "1" and the challenge cid as text. Other positions send nothing.
 */
package app.challenges.feed;

import app.challenge.ReportSender;

import android.content.DialogInterface;

class UserReportListener implements DialogInterface.OnClickListener {
    final UserMenuListener menu;
    UserReportListener(UserMenuListener userMenuListener) {
        this.menu = userMenuListener;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        ReportSender sender = new ReportSender(menu.item.adapter.context);
        switch (which) {
            case 0:
                sender.reportAbuse("1", String.valueOf(menu.item.item.cid));
                break;
            case 1:
                sender.reportBug("1", String.valueOf(menu.item.item.cid));
                break;
        }
    }
}
