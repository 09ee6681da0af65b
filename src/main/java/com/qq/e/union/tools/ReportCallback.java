/*
 * Writes each network response to the member-info file and shows it through the host fragment.
 * Both steps are skipped when the host has no activity, such as after detaching.
 */
package com.qq.e.union.tools;

public class ReportCallback implements NetworkRequestTask.ResultCallback {

    public final LogUploadFragment host;

    public ReportCallback(LogUploadFragment host) {
        this.host = host;
    }

    @Override
    public void onResult(String result) {
        if (host.getActivity() != null) {
            FileUtil.writeStringToFile(FileUtil.getMemberInfoFile(host.getActivity()), result, false);
            host.showInfo(result);
        }
    }
}
