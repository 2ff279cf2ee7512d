package com.taldavo.android.member.util;

import android.os.Handler;

import com.taldavo.android.member.entities.vidyoEngagement.EngagementCostInfo;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;

/**
 * Polls the cost calculation of an engagement while the server reports it as PROCESSING. The
 * listener sends each status request and hands the answer back through
 * onEngagementCostStatusCheck. When the calculation does not end in time, the check is cancelled
 * on the server and the listener learns of it from that cancel request.
 */
public class CostCheckHandler {

    public static final String LOG_TAG = CostCheckHandler.class.getName();

    private static final String STATUS_PROCESSING = "PROCESSING";
    private static final String STATUS_FAILED = "FAILED";
    private static final long POLL_INTERVAL_MS = 2000;
    private static final int MAX_POLLS = 30;

    public enum FailureReason {
        COST_CALCULATION_FAILED
    }

    public interface CostCheckListener {
        void requestCostStatus(EngagementInfo engagementInfo);

        void sendCancelCostCheck(EngagementInfo engagementInfo);

        void onCheckCostSuccess(EngagementInfo engagementInfo);

        void onCheckCostFailed(FailureReason failureReason);
    }

    private final EngagementInfo engagementInfo;
    private final CostCheckListener listener;
    private final Handler handler = new Handler();
    private boolean polling;
    private int polls;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            polls++;
            listener.requestCostStatus(engagementInfo);
        }
    };

    public CostCheckHandler(EngagementInfo engagementInfo, CostCheckListener listener) {
        this.engagementInfo = engagementInfo;
        this.listener = listener;
    }

    public void startPolling() {
        polling = true;
        handler.post(poll);
    }

    /**
     * Stops further requests; an answer still on its way is then ignored.
     */
    public void stopPolling() {
        polling = false;
        handler.removeCallbacks(poll);
    }

    public void onEngagementCostStatusCheck(EngagementCostInfo engagementCostInfo) {
        if (!polling) {
            return;
        }
        String status = engagementCostInfo.getCostCalculationStatus();
        if (STATUS_PROCESSING.equals(status)) {
            if (polls < MAX_POLLS) {
                handler.postDelayed(poll, POLL_INTERVAL_MS);
            } else {
                LogUtil.w(LOG_TAG, "cost calculation still processing after " + polls + " checks");
                stopPolling();
                listener.sendCancelCostCheck(engagementInfo);
            }
        } else if (STATUS_FAILED.equals(status)) {
            stopPolling();
            listener.onCheckCostFailed(FailureReason.COST_CALCULATION_FAILED);
        } else {
            stopPolling();
            engagementInfo.setEngagementCostInfo(engagementCostInfo);
            listener.onCheckCostSuccess(engagementInfo);
        }
    }
}
