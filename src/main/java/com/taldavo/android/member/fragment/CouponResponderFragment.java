/*
 * Sends a PUT that applies a coupon code to an engagement and returns the parsed Coupon to the
 * hosting activity. newInstance stores the engagement, the code and whether a progress dialog
 * should show. sendRequest uses the engagement id for the path and sends the code as the only
 * parameter, and showProgressDialog reads the stored flag back. On any other result the inherited
 * error handling runs and is then followed by onCouponRefused.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.billing.Coupon;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Applies a coupon code to an engagement. The listener gets the coupon's new costs together with
 * the engagement of the arguments, unchanged.
 */
public class CouponResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = CouponResponderFragment.class.getName();

    private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/";
    private static final String APPLY_COUPON_PATH = "/applyCoupon";

    /**
     * COUPON_CODE is both the argument key and the name of the request parameter. The other two
     * keys exist only in the arguments.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String COUPON_CODE = "couponCode";
    private static final String SHOW_PROGRESS_DIALOG = "showProgressDialog";

    public interface OnCouponAppliedListener {
        void onCouponApplied(EngagementInfo engagementInfo, Coupon coupon);

        /** Called after the error for a refused coupon has been shown. */
        default void onCouponRefused() {
        }
    }

    public static CouponResponderFragment newInstance(final EngagementInfo engagementInfo, final String couponCode,
                                                      final boolean showProgressDialog) {
        CouponResponderFragment fragment = new CouponResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        args.putString(COUPON_CODE, couponCode);
        // Stored so that the showProgressDialog override can return it.
        args.putBoolean(SHOW_PROGRESS_DIALOG, showProgressDialog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnCouponAppliedListener getListener() {
        return (OnCouponAppliedListener) getActivity();
    }

    @Override
    public boolean showProgressDialog() {
        // Bundle.getBoolean gives false when the flag is absent, so a missing flag means no
        // dialog.
        return getArguments().getBoolean(SHOW_PROGRESS_DIALOG);
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        if (responseCode == 200 && responseBody != null) {
            Coupon coupon = new Gson().fromJson(responseBody, Coupon.class);
            // The engagement comes from the arguments, not from the response, so it still has the
            // values it had when newInstance was called.
            EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
            getListener().onCouponApplied(engagementInfo, coupon);
        } else {
            // Order matters: the error handling runs first and the listener hears of the refusal
            // second. Because onCouponRefused defaults to doing nothing, listeners that do not
            // override it see only the error handling.
            handleRestClientError(responseCode, responseBody);
            getListener().onCouponRefused();
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        EngagementInfo engagementInfo = args.getParcelable(ENGAGEMENT_INFO);

        Bundle params = new Bundle();
        // The code is copied from the arguments as is; it is the only parameter of the PUT.
        params.putString(COUPON_CODE, args.getString(COUPON_CODE));

        // Note the engagement path here, not vidyoEngagement. It gives, for example,
        // /restws/mem/entities/engagement/<engagement id>/applyCoupon.
        String path = ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + APPLY_COUPON_PATH;
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.PUT,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params);
    }
}
