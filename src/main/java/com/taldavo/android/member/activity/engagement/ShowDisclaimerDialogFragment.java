/*
 * Shows a title, an optional header and HTML content in a styled dialog. The factory methods pack
 * these strings into the fragment arguments, onCreate reads them back, onCreateDialog sets the
 * window title, and onCreateView adds one disclaimer view whose web view renders the content. A
 * screen-tracking event is sent when the dialog starts visible and each time it is shown again
 * after being hidden.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.provider.info.LegalEntity;
import com.taldavo.android.member.tracking.EventTrackerCollection;

public class ShowDisclaimerDialogFragment extends DialogFragment {

    private static final String TITLE = "title";
    private static final String HEADER = "header";
    private static final String CONTENT = "content";

    private String title;
    private String header;
    private String content;

    public static ShowDisclaimerDialogFragment newInstance(final Disclaimer disclaimer) {
        final ShowDisclaimerDialogFragment fragment = new ShowDisclaimerDialogFragment();
        final Bundle args = new Bundle();
        args.putString(TITLE, disclaimer.getTitle());
        // The header repeats the disclaimer's title.
        args.putString(HEADER, disclaimer.getTitle());
        args.putString(CONTENT, disclaimer.getContent());
        fragment.setArguments(args);
        return fragment;
    }

    public static ShowDisclaimerDialogFragment newInstance(final Disclaimer disclaimer, final LegalEntity legalEntity) {
        final ShowDisclaimerDialogFragment fragment = new ShowDisclaimerDialogFragment();
        final Bundle args = new Bundle();
        // A non-null legal entity wins over the disclaimer for both title and content; if both are
        // null, title and content are null.
        final String title = legalEntity != null ? legalEntity.getTitle() : disclaimer != null ? disclaimer.getTitle() : null;
        final String content = legalEntity != null ? legalEntity.getContent() : disclaimer != null ? disclaimer.getContent() : null;
        args.putString(TITLE, title);
        args.putString(HEADER, title);
        args.putString(CONTENT, content);
        fragment.setArguments(args);
        return fragment;
    }

    public static ShowDisclaimerDialogFragment newInstance(final String title, final String content) {
        final ShowDisclaimerDialogFragment fragment = new ShowDisclaimerDialogFragment();
        final Bundle args = new Bundle();
        args.putString(TITLE, title);
        // A null header makes onCreateView hide the header text view.
        args.putString(HEADER, null);
        args.putString(CONTENT, content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.title = getArguments().getString(TITLE);
        this.header = getArguments().getString(HEADER);
        this.content = getArguments().getString(CONTENT);
        // The style must be set here, before onCreateDialog builds the dialog, for the custom
        // theme to apply.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.cust_dialog);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A null title leaves the dialog's default title in place.
        if (title != null) {
            dialog.setTitle(title);
        }
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.terms_of_use, container, false);
        final LinearLayout disclaimerLayout = (LinearLayout) v.findViewById(R.id.terms_of_use_disclaimers);
        final View disclaimerView = inflater.inflate(R.layout.disclaimer, disclaimerLayout, false);
        final TextView headerTextView = (TextView) disclaimerView.findViewById(R.id.disclaimer_header);
        if (header != null) {
            headerTextView.setText(header);
        } else {
            headerTextView.setVisibility(View.GONE);
        }
        final WebView contentWebView = (WebView) disclaimerView.findViewById(R.id.disclaimer_content);
        // Content is rendered as UTF-8 HTML, so markup in the disclaimer text is interpreted, not
        // shown as plain text.
        contentWebView.loadData(content, "text/html;charset=UTF-8", "UTF-8");
        disclaimerLayout.addView(disclaimerView);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Screen tracking is sent only if the fragment is visible and a tracker collection exists.
        if (isVisible()) {
            final MemberAppData memAppData = MemberAppData.getInstance();
            final EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
            if (eventTrackers != null) eventTrackers.trackScreen(this);
        }
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing a hidden fragment does not run onStart again, so the screen is tracked here as
        // well.
        if (!hidden) {
            final MemberAppData memAppData = MemberAppData.getInstance();
            final EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
            if (eventTrackers != null) eventTrackers.trackScreen(this);
        }
    }
}
