/*
 * Builds a help screen: expandable question-and-answer rows from two string-array resources, a
 * toolbar with the credit balance, and four contact buttons. onViewCreated sets questionCount
 * before building any rows, because addQuestion uses it to spot the last row. Each row's question
 * and answer views carry the row's index as a tag. A shared click handler uses that index to find
 * the row in helpLayout, then toggles the answer and turns the arrow.
 */
package se.prirevo.app;

import android.animation.LayoutTransition;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import se.prirevo.app.credits.CreditsManager;
import se.prirevo.app.util.CoinBalance;
import se.prirevo.app.util.SocialLinks;

public class HelpFragment extends BaseFragment {
    // View
    private LinearLayout helpLayout;

    // Variable
    private int questionCount;

    private void setupToolbar(View rootView) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");

        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.drawer_item_help_title));

        TextView creditsText = toolbar.findViewById(R.id.toolbar_credits_text_view);
        creditsText.setVisibility(View.VISIBLE);
        // The balance is read once here; this screen does not subscribe to CoinBalance, so the
        // text stays fixed while the screen is open.
        creditsText.setText(String.valueOf(CoinBalance.getCredits()));

        // Open credits menu
        toolbar.findViewById(R.id.toolbar_credits_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().showFragment("creditsFragment", null, null, true);
            }
        });

        // Show the notification icon when free credits are available
        if (CreditsManager.getInstance().isRevisitingAvailable()) {
            // The icon is only ever made visible here. HelpFragment never calls observeCredits, so
            // no reward listener updates it afterwards.
            toolbar.findViewById(R.id.toolbar_credits_notification_icon).setVisibility(View.VISIBLE);
        }

        // Activate the toolbar
        getMainActivity().setupToolbar(toolbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.help_fragment, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Init view
        // Main view
        ViewGroup helpFragmentScrollView = rootView.findViewById(R.id.help_fragment_layout_in_scroll_view);

        // QA arrays
        String[] helpQuestions = getResources().getStringArray(R.array.list_of_help_questions);
        // helpAnswers must have at least as many entries as helpQuestions, because answers are
        // indexed by question position; extra answers are ignored.
        String[] helpAnswers =  getResources().getStringArray(R.array.list_of_help_answers);

        // Init view
        // Main layout
        helpLayout = rootView.findViewById(R.id.help_fragment_help_layout_view);

        // Init variables
        questionCount = helpQuestions.length;

        // Create animations
        helpFragmentScrollView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        // getLayoutTransition() is non-null only if the layout enables animated layout changes.
        // Enabling CHANGING, which is off by default, lets the scroll view animate its height over
        // 150 ms as answers open and close.
        helpFragmentScrollView.getLayoutTransition().setDuration(150);

        // Setup the toolbar
        setupToolbar(rootView);

        // Setup buttons
        setupContactButtons(rootView);

        // Add questions and answers
        for (int i = 0; i < questionCount; i++) {
            // Rows are appended in index order, so row i becomes child i of helpLayout, as the
            // click handler expects.
            addQuestion(helpQuestions[i], helpAnswers[i], i);
        }
    }

    private void setupContactButtons(View rootView) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves all four buttons and branches on the clicked view's id.
                switch (v.getId()) {
                    // Email
                    case R.id.help_fragment_email: {
                        // ACTION_SENDTO with a mailto URI limits the chooser to apps that send
                        // email.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto: contact@company.example"));
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.help_fragment_send_email_text)));
                        break;
                    }

                    // Facebook
                    case R.id.help_fragment_facebook: {
                        try {
                            // Tries the Facebook app's deep link first. If starting it throws, for
                            // example because no app handles that scheme, the same page opens in a
                            // browser.
                            HelpFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/ExamplePage")));
                        } catch (Exception ignore) {
                            HelpFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage")));
                        }

                        break;
                    }

                    // Instagram
                    case R.id.help_fragment_instagram: {
                        try {
                            // Same pattern as Facebook, but only ActivityNotFoundException
                            // triggers the fallback to SocialLinks' browser intent.
                            HelpFragment.this.startActivity(SocialLinks.getInstagramAppIntent());
                        } catch (ActivityNotFoundException exc) {
                            HelpFragment.this.startActivity(SocialLinks.getInstagramIntent());
                        }

                        break;
                    }

                    // Web page
                    case R.id.help_fragment_web_page: {
                        HelpFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example")));
                        break;
                    }
                }
            }
        };

        rootView.findViewById(R.id.help_fragment_email).setOnClickListener(listener);
        rootView.findViewById(R.id.help_fragment_facebook).setOnClickListener(listener);
        rootView.findViewById(R.id.help_fragment_instagram).setOnClickListener(listener);
        rootView.findViewById(R.id.help_fragment_web_page).setOnClickListener(listener);
    }

    private void addQuestion(String questionText, String answerText, int pos) {
        // Inflate layout
        View helpLayout = getLayoutInflater().inflate(R.layout.help_layout, null);

        // Init view
        // Main view
        final View divider = helpLayout.findViewById(R.id.help_layout_divider);
        final TextView answerTextView = helpLayout.findViewById(R.id.help_layout_answer_view);
        RelativeLayout questionLayout = helpLayout.findViewById(R.id.help_layout_question_layout);

        // Main layout
        ViewGroup dropDownView = helpLayout.findViewById(R.id.help_layout_main_view);

        // Create animations
        dropDownView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        // When an answer collapses, the rows below start moving at once instead of waiting for the
        // default CHANGE_DISAPPEARING delay.
        dropDownView.getLayoutTransition().setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0L);
        dropDownView.getLayoutTransition().setDuration(150);

        View.OnClickListener arrowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = (int) v.getTag();

                // The row is found again through the field helpLayout, at child index position;
                // the local variable of the same name in addQuestion does not reach here.
                final View answerTextView = HelpFragment.this.helpLayout.getChildAt(position).findViewById(R.id.help_layout_answer_view);
                final View arrowImage = HelpFragment.this.helpLayout.getChildAt(position).findViewById(R.id.help_layout_arrow_image_view);

                if (answerTextView.getVisibility() == View.GONE) {
                    answerTextView.setVisibility(View.VISIBLE);

                    // Rotation only grows. The arrow starts at 0, opening animates it to 180 and
                    // closing to 360. Opening again first snaps 360 back to 0, the same angle,
                    // then turns to 180, so the arrow always turns the same way.
                    if (arrowImage.getRotation() > 0) {
                        arrowImage.setRotation(0);
                    }

                    arrowImage.animate().rotation(180).start();
                } else {
                    answerTextView.setVisibility(View.GONE);
                    arrowImage.animate().rotation(360).start();
                }
            }
        };

        // Set OnClickListener
        questionLayout.setTag(pos);
        questionLayout.setOnClickListener(arrowClickListener);
        // The answer text gets the listener too, so tapping an open answer collapses it.
        answerTextView.setTag(pos);
        answerTextView.setOnClickListener(arrowClickListener);

        // Set divider and its size
        // If the last question, divider view must be gone
        if (pos != questionCount - 1) {
            // The divider takes half of the screen's width, e.g. 1080 px gives 540 px. The last
            // row gets no divider.
            divider.getLayoutParams().width = (int) (getResources().getDisplayMetrics().widthPixels * 0.5f);
        } else {
            divider.setVisibility(View.GONE);
        }

        ((TextView) helpLayout.findViewById(R.id.help_layout_question_view)).setText(questionText);
        answerTextView.setText(answerText);

        // Appended last, so its child index is pos.
        this.helpLayout.addView(helpLayout);
    }
}
