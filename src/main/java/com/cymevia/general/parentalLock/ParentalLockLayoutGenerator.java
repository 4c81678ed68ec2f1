package com.cymevia.general.parentalLock;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymevia.general.parentalLock.CustomCardView.KPCardView;
import com.cymevia.general.utils.Utils;

/**
 * Builds the parental lock dialog's layout in code. ParentalLockDialog finds its views by the ids
 * below, sets the card's colour and radius, the texts and the sizes it computes.
 *
 * <pre>
 * root (FrameLayout, dimmed, fills the window)
 *   ANIMATABLE_VIEW (FrameLayout, centered)
 *     PARENTAL_CARDVIEW_ID (KPCardView)
 *       column (LinearLayout)
 *         PARENTAL_DIALOG_TITLE_ID, PARENTAL_LOCK_DIALOG_MESSAGE_TEXTVIEW_ID
 *         INNER_VIEW_CONTAINER_ID (RelativeLayout)
 *           EQUATION_VIEW_CONTAINER_ID (LinearLayout): EQUATION_TEXT_VIEW_ID, ANSWER_1..4_TEXT_VIEW_ID
 *           FEEDBACK_MESSAGE_CONTAINER_ID (hidden at first): FEEDBACK_MESSAGE_TEXT_VIEW_ID, FEEDBACK_ACTION_TEXT_VIEW_ID
 *         EXIT_BUTTON_ID ("Close")
 * </pre>
 */
public class ParentalLockLayoutGenerator {

    /** The first id; the ids are fixed values below the range of resource ids. */
    private static final int ID_BASE = 0x00C1D000;

    /**
     * The dialog finds its views by these ids, so each must stay distinct and unchanged;
     * ANSWER_IDS lists the answers from left to right in the same order.
     */
    public static final int ANIMATABLE_VIEW = ID_BASE + 1;
    public static final int PARENTAL_CARDVIEW_ID = ID_BASE + 2;
    public static final int PARENTAL_DIALOG_TITLE_ID = ID_BASE + 3;
    public static final int PARENTAL_LOCK_DIALOG_MESSAGE_TEXTVIEW_ID = ID_BASE + 4;
    public static final int INNER_VIEW_CONTAINER_ID = ID_BASE + 5;
    public static final int EQUATION_VIEW_CONTAINER_ID = ID_BASE + 6;
    public static final int EQUATION_TEXT_VIEW_ID = ID_BASE + 7;
    public static final int ANSWER_1_TEXT_VIEW_ID = ID_BASE + 8;
    public static final int ANSWER_2_TEXT_VIEW_ID = ID_BASE + 9;
    public static final int ANSWER_3_TEXT_VIEW_ID = ID_BASE + 10;
    public static final int ANSWER_4_TEXT_VIEW_ID = ID_BASE + 11;
    public static final int FEEDBACK_MESSAGE_CONTAINER_ID = ID_BASE + 12;
    public static final int FEEDBACK_MESSAGE_TEXT_VIEW_ID = ID_BASE + 13;
    public static final int FEEDBACK_ACTION_TEXT_VIEW_ID = ID_BASE + 14;
    public static final int EXIT_BUTTON_ID = ID_BASE + 15;

    /** The answers' ids, in the order of their slots. */
    private static final int[] ANSWER_IDS = {ANSWER_1_TEXT_VIEW_ID, ANSWER_2_TEXT_VIEW_ID, ANSWER_3_TEXT_VIEW_ID, ANSWER_4_TEXT_VIEW_ID};

    /** The text on the exit button. */
    private static final String EXIT_BUTTON_TEXT = "Close";

    /** Dark text, readable on the card's light blue (#0fcaf7) and on white. */
    private static final int TEXT_COLOR = Color.parseColor("#0B2A3C");

    /** The wrong-answer text, on the white feedback panel. */
    private static final int FEEDBACK_ERROR_COLOR = Color.parseColor("#B00020");

    /** The panels' colour: the answers, the feedback and the exit button. */
    private static final int PANEL_COLOR = Color.WHITE;

    /** The dimmed backdrop behind the card. */
    private static final int BACKDROP_COLOR = Color.parseColor("#99000000");

    /** The corner radius of the panels, in dp. */
    private static final int PANEL_CORNER_DP = 6;

    /** The margin around the panels and the texts, in dp. */
    private static final int SPACING_DP = 8;

    /**
     * Builds the dialog's layout.
     *
     * @param context
     *            the context
     * @param size
     *            the width of the card in px; the inner container is size wide and
     *            size / 4 * 1.85 high, as the dialog sets it again
     * @return the root view
     */
    public static View generateParentalLockView(final Context context, final int size) {
        FrameLayout root = new FrameLayout(context);
        // Plain ViewGroup params, so the root fills whatever parent it is set into.
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(BACKDROP_COLOR);

        FrameLayout animatableView = new FrameLayout(context);
        animatableView.setId(ANIMATABLE_VIEW);
        // The wrapper is exactly size wide and centered in the window; the card fills its width
        // and grows with its content.
        root.addView(animatableView, new FrameLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        KPCardView card = new KPCardView(context);
        card.setId(PARENTAL_CARDVIEW_ID);
        animatableView.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The column has no side padding, so the inner container, size wide, fits the card.
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(0, dp(context, SPACING_DP), 0, dp(context, SPACING_DP));
        card.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = createTextView(context, PARENTAL_DIALOG_TITLE_ID, 20, true);
        // paddedRow gives 16dp at each side, 8dp below and nothing above.
        column.addView(title, paddedRow(context));
        TextView message = createTextView(context, PARENTAL_LOCK_DIALOG_MESSAGE_TEXTVIEW_ID, 16, false);
        column.addView(message, paddedRow(context));

        RelativeLayout innerContainer = new RelativeLayout(context);
        innerContainer.setId(INNER_VIEW_CONTAINER_ID);
        // The feedback view is added second, so it is drawn above the equation view.
        innerContainer.addView(createEquationView(context), fillParent());
        innerContainer.addView(createFeedbackView(context), fillParent());
        // size / 4 is integer division before the float multiply: size 400 gives 100 * 1.85 = 185
        // px, and size 402 also gives 185.
        column.addView(innerContainer, new LinearLayout.LayoutParams(size, (int) (size / 4 * 1.85f)));

        TextView exitButton = createTextView(context, EXIT_BUTTON_ID, 16, true);
        exitButton.setText(EXIT_BUTTON_TEXT);
        exitButton.setBackground(createPanelBackground(context));
        // 24dp at the sides, 8dp above and below.
        exitButton.setPadding(dp(context, 3 * SPACING_DP), dp(context, SPACING_DP), dp(context, 3 * SPACING_DP), dp(context, SPACING_DP));
        // Made clickable here, but no click listener is set in this class.
        exitButton.setClickable(true);
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        exitParams.topMargin = dp(context, SPACING_DP);
        column.addView(exitButton, exitParams);

        return root;
    }

    /**
     * Builds the equation view: the equation above a row of the four answers.
     *
     * @param context
     *            the context
     * @return the equation container
     */
    private static LinearLayout createEquationView(final Context context) {
        LinearLayout equationContainer = new LinearLayout(context);
        equationContainer.setId(EQUATION_VIEW_CONTAINER_ID);
        equationContainer.setOrientation(LinearLayout.VERTICAL);

        TextView equation = createTextView(context, EQUATION_TEXT_VIEW_ID, 28, true);
        // Height 0 with weight 1, as for the answers row, so the two split the container's height
        // equally: 185 px gives about 92 px each.
        equationContainer.addView(equation, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout answersRow = new LinearLayout(context);
        answersRow.setOrientation(LinearLayout.HORIZONTAL);
        // 4dp at the sides and bottom and none on top. Together with each answer's 4dp margin,
        // this leaves 8dp at the edges and 8dp between answers.
        answersRow.setPadding(dp(context, SPACING_DP / 2), 0, dp(context, SPACING_DP / 2), dp(context, SPACING_DP / 2));
        for (int answerId : ANSWER_IDS) {
            TextView answer = createTextView(context, answerId, 24, true);
            answer.setBackground(createPanelBackground(context));
            answer.setClickable(true);
            // Width 0 with weight 1, so the four answers share the row's width equally.
            LinearLayout.LayoutParams answerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // SPACING_DP / 2 is integer division: 8 / 2 = 4dp.
            int margin = dp(context, SPACING_DP / 2);
            answerParams.setMargins(margin, margin, margin, margin);
            answersRow.addView(answer, answerParams);
        }
        equationContainer.addView(answersRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return equationContainer;
    }

    /**
     * Builds the feedback view, hidden at first: a white panel with the message above the action.
     *
     * @param context
     *            the context
     * @return the feedback container
     */
    private static LinearLayout createFeedbackView(final Context context) {
        LinearLayout feedbackContainer = new LinearLayout(context);
        feedbackContainer.setId(FEEDBACK_MESSAGE_CONTAINER_ID);
        feedbackContainer.setOrientation(LinearLayout.VERTICAL);
        feedbackContainer.setGravity(Gravity.CENTER);
        feedbackContainer.setBackground(createPanelBackground(context));
        // Clickable, so while shown it takes the touches that would reach the answers beneath it.
        feedbackContainer.setClickable(true);
        // INVISIBLE rather than GONE keeps its place over the equation view, and an invisible view
        // gets no touches.
        feedbackContainer.setVisibility(View.INVISIBLE);

        TextView feedbackMessage = createTextView(context, FEEDBACK_MESSAGE_TEXT_VIEW_ID, 20, true);
        // Overrides the TEXT_COLOR set in createTextView, so it has to come after that call.
        feedbackMessage.setTextColor(FEEDBACK_ERROR_COLOR);
        feedbackContainer.addView(feedbackMessage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView feedbackAction = createTextView(context, FEEDBACK_ACTION_TEXT_VIEW_ID, 16, false);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = dp(context, SPACING_DP);
        feedbackContainer.addView(feedbackAction, actionParams);
        return feedbackContainer;
    }

    /**
     * Makes a centered text view in the dark text colour.
     *
     * @param context
     *            the context
     * @param id
     *            the view's id
     * @param textSizeSp
     *            the text size in sp
     * @param isBold
     *            whether the text is bold
     * @return the text view
     */
    private static TextView createTextView(final Context context, final int id, final int textSizeSp, final boolean isBold) {
        TextView textView = new TextView(context);
        textView.setId(id);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(TEXT_COLOR);
        // In sp, so the size follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        if (isBold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return textView;
    }

    /**
     * Makes the white rounded background of the answers, the feedback and the exit button.
     *
     * @param context
     *            the context
     * @return the drawable
     */
    private static GradientDrawable createPanelBackground(final Context context) {
        // A new drawable for each view, since one Drawable has a single set of bounds and callback
        // and can't be shared between views.
        GradientDrawable background = new GradientDrawable();
        background.setColor(PANEL_COLOR);
        background.setCornerRadius(dp(context, PANEL_CORNER_DP));
        return background;
    }

    /**
     * Layout params of a full-width row of the column, with margins at its sides and below.
     *
     * @param context
     *            the context
     * @return the layout params
     */
    private static LinearLayout.LayoutParams paddedRow(final Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = dp(context, SPACING_DP);
        // Twice the spacing at the sides: 16dp left and right, 8dp below.
        params.setMargins(2 * margin, 0, 2 * margin, margin);
        return params;
    }

    /**
     * Layout params filling a RelativeLayout.
     *
     * @return the layout params
     */
    private static RelativeLayout.LayoutParams fillParent() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Converts dp to px.
     *
     * @param context
     *            the context
     * @param dp
     *            the value in dp
     * @return the value in px
     */
    private static int dp(final Context context, final int dp) {
        return Utils.dpTOpx(context, dp);
    }
}
