/*
 * Drives a real ParentalLockDialog on a Robolectric activity and reads its views by the layout
 * generator's ids. rightSlot parses the shown sum, checks that the four answers are distinct and
 * that exactly one is right, and returns that answer's slot. The tests click that slot, or the
 * next slot, which is always wrong. open shows a dialog and runs the main looper so it is on
 * screen. Recorder and CloseSubscriber count what the dialog reports through its listener and
 * through the default EventBus; the looper is idled again after a right answer so posted work,
 * toasts and the close have happened before asserting.
 */
package com.cymevia.general.parentalLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cymevia.general.EventMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parental lock dialog as a host app's user meets it: the equation, wrong and right answers,
 * the lock toggled and saved, the Google Play gate, the exit button and the close event.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalLockDialogTest {

    /**
     * Answer views indexed by slot 0 to 3. rightSlot returns an index into this array, and (slot +
     * 1) % 4 picks another entry.
     */
    private static final int[] ANSWER_IDS = {ParentalLockLayoutGenerator.ANSWER_1_TEXT_VIEW_ID, ParentalLockLayoutGenerator.ANSWER_2_TEXT_VIEW_ID,
            ParentalLockLayoutGenerator.ANSWER_3_TEXT_VIEW_ID, ParentalLockLayoutGenerator.ANSWER_4_TEXT_VIEW_ID};
    /**
     * Must match the whole equation text, for example "7 + 5 = ?". Groups 1 and 2 are the addends,
     * and their sum is the right answer.
     */
    private static final Pattern EQUATION = Pattern.compile("(\\d+) \\+ (\\d+) = \\?");

    /** Hears the dialog's listener callbacks. */
    private static class Recorder implements ParentalLockDialog.IOnParentalDialogListener {
        /**
         * Each onInputPass result, in call order, so a test can assert exactly one true or one
         * false.
         */
        final List<Boolean> inputs = new ArrayList<>();
        int closes;

        @Override
        public void onCloseDialog() {
            closes++;
        }

        @Override
        public void onInputPass(boolean isRightPassword) {
            inputs.add(isRightPassword);
        }
    }

    /** Counts the PARENTAL_DIALOG_CLOSE messages on the default event bus. */
    public static class CloseSubscriber {
        int closeMessages;

        @Subscribe
        public void on(EventMessage message) {
            if (message.getMessageType() == EventMessage.MessageType.PARENTAL_DIALOG_CLOSE) {
                closeMessages++;
            }
        }
    }

    private Activity activity;
    /**
     * Registered in setUp and unregistered in tearDown, so the default bus, which outlives each
     * test, does not keep earlier instances.
     */
    private final CloseSubscriber subscriber = new CloseSubscriber();

    @Before
    public void setUp() {
        // setup() takes the activity to resumed, so a dialog can be shown on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(subscriber);
    }

    @Test
    public void rightAnswerTurnsTheLockOnThenOff() {
        Recorder recorder = new Recorder();
        ParentalLockDialog dialog = open(false, recorder);
        assertTrue(dialog.isShowing());
        assertEquals("Turn parental lock on", text(dialog, ParentalLockLayoutGenerator.PARENTAL_DIALOG_TITLE_ID));
        assertEquals("To turn the parental lock on, solve the sum below.", text(dialog, ParentalLockLayoutGenerator.PARENTAL_LOCK_DIALOG_MESSAGE_TEXTVIEW_ID));
        int right = rightSlot(dialog);

        // The answers are distinct, so the slot after the right one is wrong; if the right slot is
        // 3, slot 0 is clicked.
        dialog.findViewById(ANSWER_IDS[(right + 1) % 4]).performClick();
        View feedback = dialog.findViewById(ParentalLockLayoutGenerator.FEEDBACK_MESSAGE_CONTAINER_ID);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        assertEquals("Wrong answer", text(dialog, ParentalLockLayoutGenerator.FEEDBACK_MESSAGE_TEXT_VIEW_ID));
        assertEquals("Tap to try again", text(dialog, ParentalLockLayoutGenerator.FEEDBACK_ACTION_TEXT_VIEW_ID));
        // A wrong answer leaves the saved lock state alone.
        assertFalse(ParentalLockDialog.isParentalLockActive(activity));

        // Tapping the feedback hides it and brings the equation back.
        feedback.performClick();
        assertEquals(View.INVISIBLE, feedback.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(ParentalLockLayoutGenerator.EQUATION_VIEW_CONTAINER_ID).getVisibility());
        // The right slot is read again instead of reusing right, because a retry can bring a new
        // sum.
        dialog.findViewById(ANSWER_IDS[rightSlot(dialog)]).performClick();
        // Runs the work the click posted to the main looper, so the saved state, the toast and the
        // close can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ParentalLockDialog.isParentalLockActive(activity));
        assertEquals("Parental lock activated", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // One right answer gives one true input, one close callback and one close message on the
        // bus.
        assertEquals(List.of(true), recorder.inputs);
        assertEquals(1, recorder.closes);
        assertEquals(1, subscriber.closeMessages);

        // The lock is now saved as on, so a new dialog in the same app offers to turn it off.
        Recorder second = new Recorder();
        ParentalLockDialog again = open(false, second);
        assertEquals("Turn parental lock off", text(again, ParentalLockLayoutGenerator.PARENTAL_DIALOG_TITLE_ID));
        assertEquals("To turn the parental lock off, solve the sum below.", text(again, ParentalLockLayoutGenerator.PARENTAL_LOCK_DIALOG_MESSAGE_TEXTVIEW_ID));
        again.findViewById(ANSWER_IDS[rightSlot(again)]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ParentalLockDialog.isParentalLockActive(activity));
        assertEquals("Parental lock deactivated", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isShowing());
        assertEquals(List.of(true), second.inputs);
        assertEquals(1, second.closes);
    }

    @Test
    public void rightAnswerTakesEverySlotAndAnswersAreDistinct() {
        ParentalLockDialog dialog = open(false, new Recorder());
        Set<Integer> slots = new HashSet<>();
        Set<String> equations = new HashSet<>();
        // Every round answers wrong and then taps retry, so the dialog stays open and a fresh
        // equation is read each time.
        for (int round = 0; round < 200; round++) {
            int right = rightSlot(dialog);
            slots.add(right);
            equations.add(text(dialog, ParentalLockLayoutGenerator.EQUATION_TEXT_VIEW_ID));
            dialog.findViewById(ANSWER_IDS[(right + 1) % 4]).performClick();
            dialog.findViewById(ParentalLockLayoutGenerator.FEEDBACK_MESSAGE_CONTAINER_ID).performClick();
        }
        // The right answer appeared in all four slots over the rounds, and the sum changed at
        // least once.
        assertEquals(4, slots.size());
        assertTrue(equations.size() > 1);
        // Wrong answers alone neither close the dialog nor change the lock.
        assertTrue(dialog.isShowing());
        assertFalse(ParentalLockDialog.isParentalLockActive(activity));
    }

    @Test
    public void googlePlayGateClosesWithoutTouchingTheLock() {
        // The lock is saved as on first, so the test can show the gate keeps it on.
        ParentalLockDialog.saveParentalLockState(activity, true);
        Recorder recorder = new Recorder();
        ParentalLockDialog dialog = open(true, recorder);
        assertEquals("Parents only", text(dialog, ParentalLockLayoutGenerator.PARENTAL_DIALOG_TITLE_ID));
        assertEquals("To go on to Google Play, solve the sum below.", text(dialog, ParentalLockLayoutGenerator.PARENTAL_LOCK_DIALOG_MESSAGE_TEXTVIEW_ID));
        dialog.findViewById(ANSWER_IDS[rightSlot(dialog)]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The gate still sends the close callback and the bus message, but the saved lock stays as
        // it was.
        assertTrue(ParentalLockDialog.isParentalLockActive(activity));
        assertEquals(List.of(true), recorder.inputs);
        assertEquals(1, recorder.closes);
        assertEquals(1, subscriber.closeMessages);
    }

    @Test
    public void exitButtonClosesWithNegativeResult() {
        Recorder recorder = new Recorder();
        ParentalLockDialog dialog = open(false, recorder);
        assertEquals("Close", text(dialog, ParentalLockLayoutGenerator.EXIT_BUTTON_ID));
        dialog.findViewById(ParentalLockLayoutGenerator.EXIT_BUTTON_ID).performClick();
        // The press animation runs before the dialog closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
        // The exit button reports a failed input, not a right one.
        assertEquals(List.of(false), recorder.inputs);
        assertEquals(1, recorder.closes);
        assertEquals(1, subscriber.closeMessages);
        // Closing without an answer records no change of the lock state.
        assertFalse(ParentalLockDialog.isLockStateChanged(activity));
    }

    private ParentalLockDialog open(boolean isGateToGooglePlay, Recorder recorder) {
        // Uses the dialog's own pivot factors, so only the gate flag and the listener vary between
        // tests.
        ParentalLockDialog dialog = ParentalLockDialog.startParentalDialog(activity, isGateToGooglePlay,
                ParentalLockDialog.PIVOT_X_FACTOR, ParentalLockDialog.PIVOT_Y_FACTOR, recorder);
        // Runs the queued show work so the dialog's views exist before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String text(ParentalLockDialog dialog, int id) {
        // Every id passed here belongs to a TextView; other views would fail the cast.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Checks the equation and the four answers, and gives the slot of the right one. */
    private static int rightSlot(ParentalLockDialog dialog) {
        String equation = text(dialog, ParentalLockLayoutGenerator.EQUATION_TEXT_VIEW_ID);
        Matcher matcher = EQUATION.matcher(equation);
        assertTrue(equation, matcher.matches());
        // For example, "7 + 5 = ?" gives 12, which should match exactly one answer.
        int sum = Integer.parseInt(matcher.group(1)) + Integer.parseInt(matcher.group(2));
        Set<Integer> answers = new HashSet<>();
        int right = -1;
        for (int slot = 0; slot < 4; slot++) {
            int answer = Integer.parseInt(text(dialog, ANSWER_IDS[slot]));
            answers.add(answer);
            if (answer == sum) {
                // right is still -1 unless an earlier slot also held the sum, so a second match
                // fails here.
                assertEquals("only one right answer in " + equation, -1, right);
                right = slot;
            }
        }
        // A set of four parsed answers has size 4 only when no answer repeats.
        assertEquals("distinct answers for " + equation, 4, answers.size());
        assertTrue("a right answer for " + equation, right >= 0);
        return right;
    }
}
