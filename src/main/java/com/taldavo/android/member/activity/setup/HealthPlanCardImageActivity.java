/*
 * Displays a health plan card picture: makeIntent stores the text as an extra, and onCreate hands
 * its bytes to ImageUtils and shows the returned bitmap.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.util.ImageUtils;

/**
 * Shows the image of a health plan card, given as Base64 text.
 */
public class HealthPlanCardImageActivity extends BaseApplicationFragmentActivity {

    /**
     * Extra key shared by makeIntent and onCreate.
     */
    private static final String CARD_IMAGE = "cardImage";

    public static Intent makeIntent(Context context, String cardImage) {
        Intent intent = new Intent(context, HealthPlanCardImageActivity.class);
        intent.putExtra(CARD_IMAGE, cardImage);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.health_plan_card_image);
        ImageView cardImageView = (ImageView) findViewById(R.id.health_plan_card_image);
        // Requires the extra to be present, since a missing one makes getBytes run on null.
        // getBytes uses the platform default charset, which keeps Base64's ASCII characters
        // unchanged.
        cardImageView.setImageBitmap(ImageUtils.generateDecodedImage(getIntent().getStringExtra(CARD_IMAGE).getBytes()));
    }
}
