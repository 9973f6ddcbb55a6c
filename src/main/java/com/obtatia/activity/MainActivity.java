/*
 * Runs a kiosk survey by swapping views in one FrameLayout: a welcome page, an optional item
 * selector, one question page per question, then a thank-you page. mQuestionIndex tracks the
 * current question, and answers collect in mAnswers. Finishing a run appends the answer set to a
 * JSON array in shared preferences and passes the whole array to Satisfaction.answer. One Handler
 * carries both the idle timer and the thank-you timer, and showPage cancels both on every page
 * change. Device settings, survey data and the selected item come from the MyApplication
 * singleton, which the calls here expect to be filled before this activity starts.
 */
package com.obtatia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.obtatia.R;
import com.obtatia.application.MyApplication;
import com.obtatia.listener.OnItemSelectedListener;
import com.obtatia.model.Device;
import com.obtatia.model.Item;
import com.obtatia.model.Satisfaction;
import com.obtatia.model.SatisfactionQuestion;
import com.obtatia.model.ServerResponse;
import com.obtatia.view.AbstractItemSelectorView;
import com.obtatia.view.LinearLayoutThatDetectsSoftKeyboard;
import com.obtatia.view.QuestionPage;
import com.obtatia.view.ThankyouPage;
import com.obtatia.view.WelcomePage;
import com.obtatia.view.itemselector.ItemSelectorView;
import com.obtatia.view.itemselector.land.ItemSelectorFourthChoiceView;
import com.obtatia.view.itemselector.land.ItemSelectorThreeChoiceView;
import com.obtatia.view.itemselector.land.ItemSelectorTwoChoiceView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The survey: welcome page, item choice, one question page per question, thank-you page. Each
 * finished answer set joins the offline cache, which is then uploaded.
 */
public class MainActivity extends AbstractActivity implements OnItemSelectedListener,
        QuestionPage.OnQuestionClickListener, QuestionPage.OnQuestionActionClickLisenter {
    private static final String TAG = "TAG_DEBUG_MAIN";

    private FrameLayout mContainer;
    /**
     * The view currently in mContainer; showPage reads it to release the outgoing page, and the
     * keyboard listener checks whether it is a QuestionPage.
     */
    private View mCurrentPage;
    /**
     * Last keyboard state reported by the root layout, kept so that a change from shown to hidden
     * can be detected.
     */
    private boolean mKeyboardShown;
    /**
     * Created while the activity is constructed on the main thread, so both runnables run there;
     * onDestroy and showPage remove all its callbacks.
     */
    private final Handler mHandler = new Handler();

    /**
     * Index into getQuestions() of the page on screen; addAnswer reads it to tag the answer, so it
     * must still point at the answered question when addAnswer runs.
     */
    private int mQuestionIndex;
    /**
     * Answers of the current run; startSurvey resets it and finishSurvey attaches it to the answer
     * set.
     */
    private JSONArray mAnswers;

    /**
     * Posted by restartIdleTimer; if no interaction arrives in time the run is abandoned, its
     * answers are never cached, and the welcome page returns.
     */
    private final Runnable mIdleRunnable = new Runnable() {
        @Override
        public void run() {
            showWelcomePage();
        }
    };

    /**
     * Fires after the thank-you delay; with automatic sign-out it clears the item selection in
     * memory and in preferences, together with the saved authentication time, then hands over to
     * AuthenticationActivity.
     */
    private final Runnable mThankyouRunnable = new Runnable() {
        @Override
        public void run() {
            if (getDevice().getSessionStyle() != Device.SESSION_STYLE_AUTOMATIC_SIGNOUT_AFTER_EVALUATED) {
                showWelcomePage();
                return;
            }

            MyApplication.getInstance().setSelectedItem(null);
            getSharedPreferences(MyApplication.getInstance().getMyPreferenceName(), MODE_PRIVATE).edit()
                    .remove("selected_item").remove("authen_datetime").apply();
            Intent intent = new Intent(MainActivity.this, AuthenticationActivity.class);
            // Together with finish() below, this leaves no survey screen behind the sign-in
            // screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContainer = findViewById(R.id.container);
        LinearLayoutThatDetectsSoftKeyboard rootView = findViewById(R.id.rootView);
        rootView.setListener(new LinearLayoutThatDetectsSoftKeyboard.Listener() {
            @Override
            public void onSoftKeyboardShown(boolean isShowing) {
                // the keyboard going away closes the full-screen editor it was open for
                if (mKeyboardShown && !isShowing && MyApplication.getInstance().isEditTextMessageShowing()
                        && mCurrentPage instanceof QuestionPage) {
                    ((QuestionPage) mCurrentPage).disableEditTextFullscreen();
                }
                // Stored after the check, so the next callback compares against this state.
                mKeyboardShown = isShowing;
            }
        });

        showWelcomePage();
    }

    @Override
    protected void onDestroy() {
        // Drops pending idle and thank-you runnables so neither runs after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private Device getDevice() {
        return MyApplication.getInstance().getDevice();
    }

    private Satisfaction getSatisfaction() {
        return MyApplication.getInstance().getSatisfaction();
    }

    /**
     * Releases the page that leaves, shows the new one and stops the pending timers.
     */
    private void showPage(View page) {
        // Every page change cancels both timers; callers that need one post it again after
        // showPage returns.
        mHandler.removeCallbacksAndMessages(null);
        // Only these three page kinds get a release call; a QuestionPage is simply removed with
        // the other views.
        if (mCurrentPage instanceof WelcomePage) {
            ((WelcomePage) mCurrentPage).clearMemory();
        } else if (mCurrentPage instanceof ThankyouPage) {
            ((ThankyouPage) mCurrentPage).clearMemory();
        } else if (mCurrentPage instanceof AbstractItemSelectorView) {
            ((AbstractItemSelectorView) mCurrentPage).destroyView();
        }
        mContainer.removeAllViews();
        mCurrentPage = page;
        mContainer.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void restartIdleTimer() {
        mHandler.removeCallbacks(mIdleRunnable);
        // Seconds to milliseconds in long arithmetic; for example, 30 becomes 30000 ms.
        mHandler.postDelayed(mIdleRunnable, getSatisfaction().getAnswerIdleDuration() * 1000L);
    }

    /**
     * No timer is posted here, so the welcome page stays until it is tapped, and each tap starts a
     * fresh run.
     */
    private void showWelcomePage() {
        WelcomePage page = new WelcomePage(this, getSatisfaction().getWelcomeImage());
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSurvey();
            }
        });
        showPage(page);
    }

    private void startSurvey() {
        // Each run starts with an empty list, which discards anything left from an abandoned run.
        mAnswers = new JSONArray();
        // With end-user selection the visitor picks the item first, and the idle timer covers the
        // selector too.
        if (Device.SELECT_BY_ENDUSER.equals(getDevice().getEvaluationMethod())) {
            showPage(createItemSelector());
            restartIdleTimer();
        } else {
            // signed in with an item passcode: that item is evaluated
            showQuestion(0);
        }
    }

    /**
     * The grid, or with the auto-adjusted layout a view made for two, three or (in landscape)
     * four items.
     */
    private AbstractItemSelectorView createItemSelector() {
        // Example: with the auto-adjusted layout, 3 items in portrait give the port three-choice
        // view; 4 items in portrait, or 1 or 5 items, fall back to the grid.
        int count = MyApplication.getInstance().getItems().size();
        boolean landscape = getSatisfaction().getOrientation() == Satisfaction.ORIENTATION_LANDSCAPE;
        if (getDevice().getObjectSelectorLayout() == Device.OBJECT_SELECTOR_LAYOUT_AUTO_ADJUSTED) {
            if (count == 2) {
                return landscape ? new ItemSelectorTwoChoiceView(this, this)
                        : new com.obtatia.view.itemselector.port.ItemSelectorTwoChoiceView(this, this);
            } else if (count == 3) {
                return landscape ? new ItemSelectorThreeChoiceView(this, this)
                        : new com.obtatia.view.itemselector.port.ItemSelectorThreeChoiceView(this, this);
            } else if (count == 4 && landscape) {
                return new ItemSelectorFourthChoiceView(this, this);
            }
        }
        return new ItemSelectorView(this, this);
    }

    @Override
    public void itemSelected(Item item) {
        // Stored in the singleton so that the question pages and finishSurvey see the chosen item.
        MyApplication.getInstance().setSelectedItem(item);
        showQuestion(0);
    }

    private void showQuestion(int index) {
        mQuestionIndex = index;
        // Past the last question the run ends; with no questions at all, showQuestion(0) goes
        // straight to finishSurvey with an empty answer list.
        if (index >= getSatisfaction().getQuestions().size()) {
            finishSurvey();
            return;
        }

        showPage(new QuestionPage(this, getSatisfaction().getQuestions().get(index),
                MyApplication.getInstance().getSelectedItem(), this, this));
        restartIdleTimer();
    }

    private void addAnswer(String type, String key, Object value) {
        // Reads mQuestionIndex, so the answer handlers call this before showQuestion moves the
        // index on.
        SatisfactionQuestion question = getSatisfaction().getQuestions().get(mQuestionIndex);
        try {
            JSONObject answer = new JSONObject();
            answer.put("question", question.getUuid());
            answer.put("business_smiley_layout_template", question.getBusinessSmileyLayoutTemplate());
            answer.put("type", type);
            // The value goes under a key chosen by the caller: "point" for smiley answers, "text"
            // for text answers.
            answer.put(key, value);
            mAnswers.put(answer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPoint(int point) {
        addAnswer("smiley", "point", point);
        showQuestion(mQuestionIndex + 1);
    }

    @Override
    public void onInputText(String message) {
        // the text stays in the page's input view; typing counts as interaction
        restartIdleTimer();
    }

    @Override
    public void onSubmitInputText(String message) {
        addAnswer("text", "text", message);
        showQuestion(mQuestionIndex + 1);
    }

    @Override
    public void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUpdateLastInteractionTime() {
        restartIdleTimer();
    }

    @Override
    public void onHomePageClicked() {
        // Leaves without saving; the next tap runs startSurvey, which discards these answers.
        showWelcomePage();
    }

    /**
     * Appends the answer set to the offline cache, uploads the cache and shows the thank-you page
     * for thankyou_image_idle seconds.
     */
    private void finishSurvey() {
        // Null when no item was chosen or restored; the set then carries an empty item string.
        Item item = MyApplication.getInstance().getSelectedItem();
        SharedPreferences prefs = getSharedPreferences(MyApplication.getInstance().getPrefAnswerCachedName(), MODE_PRIVATE);
        try {
            JSONObject answerSet = new JSONObject();
            answerSet.put("uuid", UUID.randomUUID().toString());
            answerSet.put("item", item == null ? "" : item.getUuid());
            answerSet.put("device", getDevice().getUuid());
            // Local device time, formatted with a US locale so the digits are ASCII.
            answerSet.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            answerSet.put("satisfaction", getSatisfaction().getUuid());
            answerSet.put("answers", mAnswers);

            // The new set is appended to the cached array and written with commit, synchronously,
            // before the upload starts.
            JSONArray cached = new JSONArray(prefs.getString("offline_answer", "[]"));
            cached.put(answerSet);
            prefs.edit().putString("offline_answer", cached.toString()).commit();
            // answer() prunes the cache only for a listener
            Satisfaction.answer(this, cached, new Satisfaction.OnAnswerResponseListener() {
                @Override
                public void onEvent(Boolean isSuccess, int count, int count_data_remaining, ServerResponse serverResponse) {
                    Log.i(TAG, "ANSWERS SENT: " + count + ", LEFT IN THE CACHE: " + count_data_remaining);
                }
            });
        } catch (JSONException e) {
            // If the cached text is not valid JSON, the new set is neither cached nor sent, but
            // the thank-you page still follows.
            e.printStackTrace();
        }

        showPage(new ThankyouPage(this, getSatisfaction().getThankyouImage()));
        // Posted after showPage, because showPage clears the handler.
        mHandler.postDelayed(mThankyouRunnable, getSatisfaction().getThankyouImageIdle() * 1000L);
    }
}
