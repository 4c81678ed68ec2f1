/*
 * Shows a full-screen dialog that asks a one-digit addition question with four tappable answers.
 * It is used either to toggle a parental lock, stored as a boolean in shared preferences, or in
 * gate mode just to check an answer. startParentalDialog builds the dialog, wires the caller's
 * listener and shows it. onCreate builds the view tree with ParentalLockLayoutGenerator, and
 * initDialog binds the views and fills them through prepareDialog. Each answer tap goes to
 * checkResolutionResult: a wrong pick swaps the equation for a retry message, and a right pick
 * either toggles the stored lock state or closes the dialog and reports true. Every closeDialog
 * call posts a PARENTAL_DIALOG_CLOSE event on the default EventBus.
 */
package com.cymevia.general.parentalLock;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import com.cymevia.general.EventMessage;
import com.cymevia.general.assets_handling.StringAssetsUtils;
import com.cymevia.general.parentalLock.CustomCardView.KPCardView;
import com.cymevia.general.utils.KPLogger;
import com.cymevia.general.utils.ScreenUtils;
import com.cymevia.general.utils.SdkAnimationsUtils;
import com.cymevia.general.utils.SdkToast;
import com.cymevia.general.utils.SharedPreferencesUtils;
import com.cymevia.general.utils.Utils;

import java.util.Random;

public class ParentalLockDialog extends BaseDialog {
    /**
     * Shared-preferences key for the lock flag; saveParentalLockState writes it,
     * isParentalLockActive reads it, and isLockStateChanged only tests whether it has been stored.
     */
    public static final String PARENTAL_LOCK_ACTIVE_KEY = "PARENTAL_LOCK_ACTIVE_KEY_BOOLEAN";
    /**
     * Fractions of the screen size that startParentalDialog can use as its pivot factors; for
     * example, 0.722 of a 1000 px size gives a pivot of 722.
     */
    public static final float PIVOT_X_FACTOR = 0.722f;
    public static final float PIVOT_Y_FACTOR = 0.04f;
    private final String TAG = ParentalLockDialog.class.getSimpleName();
    private ParentLockDialogListener mParentLockDialogListener;
    private TextView mEquationTextView, mResTextView1, mResTextView2, mResTextView3, mResTextView4, mFeedbackMessage, mFeedbackMessageAction, mDialogTitleTextView;
    private TextView mDialogMessage;
    /**
     * mSize is the shorter screen side (80% of it on tablets), set in onCreate. mRightResultIndex
     * is the answer column, 0 to 3, that holds the correct sum.
     */
    private int mCounter, mSize, mRightResultIndex;
    /**
     * mIsLockActive is the stored lock state read at the last prepareDialog, so it is the state
     * before a change is saved.
     */
    private boolean mIsGateToGooglePlay, mIsLockActive, mIsLockChangeSuccessfully;
    private View mFeedbackMessageContainer, mRootView, mAnimatableView;
    private LinearLayout mEquationContainerView;
    private RelativeLayout mInnerViewContainer;
    private int[] mPopLocation;
    private Random random = new Random();
    private static final int DIALOG_BACKGROUND = Color.parseColor("#0fcaf7");
    private static final int DIALOG_BACKGROUND_CORNER_RADIUS = 4;
    private final int NUMBER_OF_COLUMNS = 4;
    private Handler mHandler;

    public interface ParentLockDialogListener {
        void onPasswordEntered(boolean isRightPassword);
    }

    /**
     * Only stores its arguments and window flags; views are built later in onCreate, so no view
     * field can be used until then.
     */
    public ParentalLockDialog(Context context, boolean isGateToGooglePlay, int[] popLocation) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPopLocation = popLocation;
        mIsGateToGooglePlay = isGateToGooglePlay;
    }

    /**
     * Animates feedback message back
     */
    private void animateFeedBackMessageBack() {
        mFeedbackMessageContainer.setVisibility(View.INVISIBLE);
        mEquationContainerView.setVisibility(View.VISIBLE);
    }

    /**
     * Animates feedback message in error state
     */
    private void animateFeedBackMessageError() {
        // Counts this wrong pick; initDialog resets the counter to 0.
        mCounter++;
        String message = StringAssetsUtils.getLangString(getContext(), "parentalLockDialogWrongSelectionTryAgain");
        SpannableString wrongSelectionMessage = new SpannableString(StringAssetsUtils.getLangString(getContext(), "parentalLockDialogWrongSelection"));
        SpannableString tryAgainMessage = new SpannableString(message);
        // Show the try-again action in bold
        tryAgainMessage.setSpan(new StyleSpan(Typeface.BOLD), 0, tryAgainMessage.length(), 0);
        mFeedbackMessage.setText(wrongSelectionMessage);
        mFeedbackMessageAction.setText(tryAgainMessage);
        // Hides the equation while the retry message shows; tapping the message container
        // regenerates the question and reverses these two visibilities.
        mFeedbackMessageContainer.setVisibility(View.VISIBLE);
        mEquationContainerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Animates feedback message in success state
     *
     * @param isDeactivation if true, the animation is of a deactivation message, else the animation is for activation message
     */
    private void animateFeedBackMessageSuccess(boolean isDeactivation) {
        // Closes first, without a result for the listener. The toast wording depends on which
        // state was left.
        closeDialog();
        // isDeactivation is the state before saving, so true means the lock was just turned off
        // and the deactivated message is shown.
        if (isDeactivation) {
            SdkToast.getSdkInstance(getContext()).showToast(StringAssetsUtils.getLangString(getContext(), "parentalLockDialogLockDeactivatedTitle"), Toast.LENGTH_LONG);
        } else {
            SdkToast.getSdkInstance(getContext()).showToast(StringAssetsUtils.getLangString(getContext(), "parentalLockDialogLockActivatedTitle"), Toast.LENGTH_LONG);
        }
        mFeedbackMessageContainer.setVisibility(View.VISIBLE);
        mInnerViewContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Checks if the selected result is correct and passes result to given listener
     *
     * @param selectedIndex the index of selected result, must be between 0 - 3
     */
    private void checkResolutionResult(int selectedIndex) {
        try {
            // selectedIndex comes from the fixed column (0 to 3) of the tapped answer view, so it
            // matches only when that view shows the correct sum.
            if (selectedIndex == mRightResultIndex) {
                mIsLockChangeSuccessfully = true;
                // In gate mode the stored lock state is left unchanged.
                if (mIsGateToGooglePlay) {
                    // Closes the dialog without a result; the call below reports true.
                    closeDialog();
                } else {
                    // Resolution is correct, save the parental lock state
                    if (mIsLockActive) {
                        // Stores the opposite of the state read in prepareDialog, so each right
                        // answer toggles the lock: active becomes inactive and inactive becomes
                        // active.
                        saveParentalLockState(getContext(), false);
                    } else {
                        saveParentalLockState(getContext(), true);
                    }
                    // Passes the state before the change, so an active lock being turned off shows
                    // the deactivation toast.
                    animateFeedBackMessageSuccess(mIsLockActive);
                }
                // The listener is told about success only after the close and the state save have
                // run.
                if (mParentLockDialogListener != null) {
                    mParentLockDialogListener.onPasswordEntered(true);
                    mCounter++;
                }
            } else {
                animateFeedBackMessageError();
            }
        } catch (Exception e) {
            KPLogger.e(TAG, "Error when trying to handle lock icon click: " + e.getMessage());
        }
    }

    /**
     * Generates the random numbers of the equation and the results which are set to the result text views
     */
    private void generateQuestionAnswerSequence() {
        // Holds one value per answer column, filled in column order 0 to 3.
        int[] resArr = new int[NUMBER_OF_COLUMNS];
        // nextInt(9) gives 0 to 8, so the correct sum is in 0 to 16.
        int firstNumber = random.nextInt(9);
        int secondNumber = random.nextInt(9);
        // decide randomly which result is correct
        mRightResultIndex = random.nextInt(NUMBER_OF_COLUMNS);
        resArr[mRightResultIndex] = firstNumber + secondNumber;
        int rand;
        // Marks values already used as wrong answers; 20 slots cover every value nextInt(19) can
        // return (0 to 18).
        int[] prevResArr = new int[NUMBER_OF_COLUMNS * 5]; //array of flags for previous selected values
        for (int i = 0; i < resArr.length; i++) {
            if (i != mRightResultIndex) {
                // Redraws until the value is neither used by an earlier wrong answer nor equal to
                // the correct sum. For example, with 3 + 5 and the right index 2, column 2 holds
                // 8, and columns 0, 1 and 3 get three distinct values from 0 to 18 other than 8.
                do {
                    rand = random.nextInt(19);
                    resArr[i] = rand;
                } while (prevResArr[rand] != 0 || rand == resArr[mRightResultIndex]);
                prevResArr[rand] = 1;//mark used flag
            }
        }
        mEquationTextView.setText(firstNumber + " + " + secondNumber + " = ?");
        // Writes each column's value into the answer view whose click handler passes the same
        // index to checkResolutionResult.
        for (int i = 0; i < NUMBER_OF_COLUMNS; ++i) {
            switch (i) {
                case 0:
                    mResTextView1.setText("" + resArr[0]);
                    break;
                case 1:
                    mResTextView2.setText("" + resArr[1]);
                    break;
                case 2:
                    mResTextView3.setText("" + resArr[2]);
                    break;
                case 3:
                    mResTextView4.setText("" + resArr[3]);
                    break;
            }
        }

    }

    /**
     * init all views and prepare the dialog content
     */
    private void initDialog() {
        // The handler is created here because closeParentalDialog clears its queue.
        mHandler = new Handler();
        // The order matters: the title, message and answer views must be bound before
        // prepareDialog sets their texts and generates the question.
        initDialogBackgroundView();
        initTitle();
        initDialogWidth();
        initExitButton();
        initQuestionAnswerView();
        initMessageTextView();
        initFeedbackMessageView();
        prepareDialog();
        // Resets the wrong-answer counter after the first question is shown.
        mCounter = 0;
    }

    /**
     * Init background view
     */
    private void initDialogBackgroundView() {
        // Looks the card up by the id that ParentalLockLayoutGenerator assigned when building
        // mRootView.
        KPCardView backgroundView = mRootView.findViewById(ParentalLockLayoutGenerator.PARENTAL_CARDVIEW_ID);
        backgroundView.setRadius(Utils.dpTOpx(getContext(), DIALOG_BACKGROUND_CORNER_RADIUS));
        backgroundView.setCardBackgroundColor(DIALOG_BACKGROUND);
    }

    private void initDialogWidth() {
        mAnimatableView = mRootView.findViewById(ParentalLockLayoutGenerator.ANIMATABLE_VIEW);

        // Init tablet vs phone width
        if (!ScreenUtils.getIsTablet(getContext())) {
            // On phones the width is the shorter screen side; on tablets it is 80% of it. For
            // example, a 1080 by 1920 screen gives 1080 on a phone and 864 on a tablet, the same
            // value onCreate computes for mSize.
            mAnimatableView.getLayoutParams().width = Math.min(ScreenUtils.getScreenSize(getContext(), true), ScreenUtils.getScreenSize(getContext(), false));
        } else {
            mAnimatableView.getLayoutParams().width = (int) (Math.min(ScreenUtils.getScreenSize(getContext(), true), ScreenUtils.getScreenSize(getContext(), false)) * 0.80f);
        }
    }

    /**
     * init the exit button and its listener
     */
    private void initExitButton() {
        // The close happens only when the click animation ends, so the press feedback finishes
        // before closeParentalDialog reports false.
        mRootView.findViewById(ParentalLockLayoutGenerator.EXIT_BUTTON_ID).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SdkAnimationsUtils.animateClick(v, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        closeParentalDialog();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }
        });
    }

    /**
     * Setup all views for feedback message on wrong selection and the feedback on successful parental lock state change
     */
    private void initFeedbackMessageView() {
        mFeedbackMessageContainer = mRootView.findViewById(ParentalLockLayoutGenerator.FEEDBACK_MESSAGE_CONTAINER_ID);
        // Click sound is turned off for the container, since it acts as a tap target to dismiss
        // the feedback.
        mFeedbackMessageContainer.setSoundEffectsEnabled(false);
        mFeedbackMessageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Generates a new question and re-reads the stored lock state, so the title and
                // message match any change saved before the feedback was shown.
                prepareDialog();
                if (mIsLockChangeSuccessfully) {
                    mIsLockChangeSuccessfully = false;
                }
                animateFeedBackMessageBack();
            }
        });
        // Feedback message
        mFeedbackMessage = mRootView.findViewById(ParentalLockLayoutGenerator.FEEDBACK_MESSAGE_TEXT_VIEW_ID);
        // Feedback action to take
        mFeedbackMessageAction = mRootView.findViewById(ParentalLockLayoutGenerator.FEEDBACK_ACTION_TEXT_VIEW_ID);

        mInnerViewContainer = mRootView.findViewById(ParentalLockLayoutGenerator.INNER_VIEW_CONTAINER_ID);
        // The height is a quarter of mSize times 1.85, with integer division first. For example,
        // mSize 1080 gives 270 × 1.85 = 499.5, which truncates to 499.
        mInnerViewContainer.getLayoutParams().width = mSize;
        mInnerViewContainer.getLayoutParams().height = (int) ((mSize / 4 * 1.85f));
    }

    /**
     * setup the message text view
     */
    private void initMessageTextView() {
        mDialogMessage = mRootView.findViewById(ParentalLockLayoutGenerator.PARENTAL_LOCK_DIALOG_MESSAGE_TEXTVIEW_ID);
    }

    /**
     * setup all views connected to the equation part of the dialog (equations and results) and their click listeners
     */
    private void initQuestionAnswerView() {
        mEquationContainerView = mRootView.findViewById(ParentalLockLayoutGenerator.EQUATION_VIEW_CONTAINER_ID);
        mEquationTextView = mRootView.findViewById(ParentalLockLayoutGenerator.EQUATION_TEXT_VIEW_ID);

        // Answer 1
        mResTextView1 = mRootView.findViewById(ParentalLockLayoutGenerator.ANSWER_1_TEXT_VIEW_ID);
        // Each answer view passes its own fixed column index, which generateQuestionAnswerSequence
        // uses to decide which text it gets.
        mResTextView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkResolutionResult(0);
            }
        });
        // Answer 2
        mResTextView2 = mRootView.findViewById(ParentalLockLayoutGenerator.ANSWER_2_TEXT_VIEW_ID);
        mResTextView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkResolutionResult(1);
            }
        });
        // Answer 3
        mResTextView3 = mRootView.findViewById(ParentalLockLayoutGenerator.ANSWER_3_TEXT_VIEW_ID);
        mResTextView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkResolutionResult(2);
            }
        });
        // Answer 4
        mResTextView4 = mRootView.findViewById(ParentalLockLayoutGenerator.ANSWER_4_TEXT_VIEW_ID);
        mResTextView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkResolutionResult(3);
            }
        });
    }

    /**
     * setup the dialog title
     */
    private void initTitle() {
        mDialogTitleTextView = mRootView.findViewById(ParentalLockLayoutGenerator.PARENTAL_DIALOG_TITLE_ID);
    }

    public static boolean isLockStateChanged(Context context) {
        // Returns true once the key has been saved at least once, whatever value was stored.
        return SharedPreferencesUtils.hasBooleanSharedPreferencesData(context, PARENTAL_LOCK_ACTIVE_KEY);
    }

    /**
     * @param context - the context from which this method was called
     * @return true if parental lock is on, otherwise false
     */
    public static boolean isParentalLockActive(Context context) {
        // Gives whatever SharedPreferencesUtils returns for the key, including when it has never
        // been saved.
        return SharedPreferencesUtils.loadBooleanValue(context, PARENTAL_LOCK_ACTIVE_KEY);
    }

    private void prepareDialog() {
        try {
            // Re-reads the stored state on every call, so mIsLockActive follows changes saved by
            // earlier right answers.
            mIsLockActive = isParentalLockActive(getContext());
            // Gate mode takes precedence over the lock state for both the title and the message.
            if (mIsGateToGooglePlay) {
                mDialogTitleTextView.setText(StringAssetsUtils.getLangString(getContext(), "parentalLockDialogTitleForGooglePlay"));
            } else if (mIsLockActive) {
                mDialogTitleTextView.setText(StringAssetsUtils.getLangString(getContext(), "parentalLockDialogTitleDeActivate"));
            } else {
                mDialogTitleTextView.setText(StringAssetsUtils.getLangString(getContext(), "parentalLockDialogTitleActivate"));
            }

            if (mIsGateToGooglePlay) {
                mDialogMessage.setText(StringAssetsUtils.getLangString(getContext(), "parentalLockDialogMessageGooglePlayGateNew"));
            } else if (mIsLockActive) {
                mDialogMessage.setText(StringAssetsUtils.getLangString(getContext(), "parentalLockDialogMessageParentalLockDeactivationNew"));
            } else {
                mDialogMessage.setText(StringAssetsUtils.getLangString(getContext(), "parentalLockDialogMessageParentalLockActivationNew"));
            }

        } catch (Exception e) {
            KPLogger.e(TAG, "Error when trying to prepareDialog: " + e.getMessage());
        }
        // Runs outside the try block, so a new question is generated even if setting the texts
        // failed.
        generateQuestionAnswerSequence();
    }

    /**
     * @param context        - the context from which this method was called
     * @param isLockOnNewVal - if parental lock is on
     */
    public static void saveParentalLockState(Context context, boolean isLockOnNewVal) {
        // Writes the value without reading the old one; the caller decides whether it is a toggle.
        SharedPreferencesUtils.saveBooleanValue(context, PARENTAL_LOCK_ACTIVE_KEY, isLockOnNewVal);
    }

    public static ParentalLockDialog startParentalDialog(Context context, boolean isGateToGooglePlay, float pivotXFactor, float pivotYFactor, final IOnParentalDialogListener listener) {
        // Each pivot is a fraction of the size ScreenUtils returns for true or false, truncated to
        // int; for example, 1000 × 0.722 gives 722.
        int pivotX = (int) (ScreenUtils.getScreenSize(context, true) * pivotXFactor);
        int pivotY = (int) (ScreenUtils.getScreenSize(context, false) * pivotYFactor);
        int[] popLocation = new int[]{pivotX, pivotY};
        final ParentalLockDialog dialog = new ParentalLockDialog(context, isGateToGooglePlay, popLocation);
        // listener is used here without a null check, so callers must pass a non-null listener.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onCloseDialog();
            }
        });
        // Forwards each answer result to the caller. Wrong picks do not call it; only a right
        // answer (true) or closeParentalDialog (false) does.
        dialog.setParentLockDialogListener(new ParentLockDialogListener() {
            @Override
            public void onPasswordEntered(boolean isRightPassword) {
                listener.onInputPass(isRightPassword);
            }
        });
        dialog.show();
        return dialog;
    }

    @Override
    public void closeDialog() {
        // notify that the dialog is closed
        try {
            // The event is posted before the base class closes the dialog; a failed post is only
            // logged and does not stop the close.
            EventMessage eventMessage = new EventMessage(EventMessage.MessageType.PARENTAL_DIALOG_CLOSE);
            EventBus.getDefault().post(eventMessage);
        } catch (Exception e) {
            KPLogger.e(TAG, "Error when trying to send parental dialog close message: " + e.getMessage());
        }
        super.closeDialog();
    }

    /**
     * close dialog and notify the listener with a negative result
     *
     */
    public void closeParentalDialog() {
        // Drops every pending callback and message on the dialog's handler before closing.
        mHandler.removeCallbacksAndMessages(null);
        // Every close path that has no right answer reports a negative result, the exit button
        // included.
        if (mParentLockDialogListener != null) {
            mParentLockDialogListener.onPasswordEntered(false);
        }
        closeDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shorter of the two screen sizes keeps the square-based layout within the screen in
        // either orientation.
        mSize = Math.min(ScreenUtils.getScreenSize(getContext(), true), ScreenUtils.getScreenSize(getContext(), false));
        if (ScreenUtils.getIsTablet(getContext())) {
            mSize = (int) (mSize * 0.80f);
        }
        // mRootView must exist before initDialog, since every init step finds its views in it by
        // generator id.
        mRootView = ParentalLockLayoutGenerator.generateParentalLockView(getContext(), mSize);
        setContentView(mRootView);
        initDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void setParentLockDialogListener(ParentLockDialogListener listener) {
        mParentLockDialogListener = listener;
    }
    @Override
    public void show() {
        // mAnimatableView is assigned in initDialogWidth during onCreate and is made visible again
        // once global layout finishes.
        super.openDialog();
        mAnimatableView.setVisibility(View.VISIBLE);
        Utils.setOnGlobalLayoutFinishListener(mAnimatableView, new Utils.OnGlobalLayoutFinishedListener() {
            @Override
            public void onLayoutFinished() {
                mAnimatableView.setVisibility(View.VISIBLE);
            }
        });
    }

    public interface IOnParentalDialogListener {
        /**
         * onCloseDialog is called from the dialog's dismiss listener; onInputPass carries the
         * forwarded answer result.
         */
        void onCloseDialog();
        void onInputPass(boolean isRightPassword);
    }
}
