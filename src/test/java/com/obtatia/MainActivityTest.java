/*
 * Walks the survey screen from the welcome page through item choice, the questions and the
 * thank-you page to the upload of the answers. Each test starts the server, connects with a code
 * through AppHost and opens the activity that follows, then drives MainActivity by tapping its
 * pages. The page shown is read as the first child of the R.id.container FrameLayout, and each
 * step replaces it. idleFor moves the main looper's clock forward, so timed steps such as the idle
 * timeout and the thank-you delay fire without any real waiting. Answers are checked both at the
 * server and in the offline answer cache.
 */
package com.obtatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtatia.activity.AuthenticationActivity;
import com.obtatia.activity.MainActivity;
import com.obtatia.application.MyApplication;
import com.obtatia.model.Device;
import com.obtatia.model.DownloadObject;
import com.obtatia.model.Item;
import com.obtatia.model.Satisfaction;
import com.obtatia.server.ApiServer;
import com.obtatia.view.EditTextFullScreenView;
import com.obtatia.view.LinearLayoutThatDetectsSoftKeyboard;
import com.obtatia.view.MyModule;
import com.obtatia.view.PictureView;
import com.obtatia.view.QuestionPage;
import com.obtatia.view.SimpleTextView;
import com.obtatia.view.TextMessageView;
import com.obtatia.view.ThankyouPage;
import com.obtatia.view.WelcomePage;
import com.obtatia.view.itemselector.ItemSelectorView;
import com.obtatia.view.itemselector.land.ItemSelectorFourthChoiceView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Welcome, item choice, the questions, thank you and upload. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The tests rely on the page shown being the container's first child, which is replaced as the
     * visitor moves on.
     */
    private static View page(MainActivity activity) {
        return ((FrameLayout) activity.findViewById(R.id.container)).getChildAt(0);
    }

    /**
     * Advances the main looper's clock and runs everything that falls due in that span, so delayed
     * posts fire at once.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The text view of the page's text input layer. */
    private static TextMessageView textInput(View page) {
        // A text input layer sits in a horizontal LinearLayout with its submit button as the row's
        // second child, which submitText taps; the other TextMessageViews on a page are not in
        // such a row.
        for (TextMessageView view : AppHost.findViews(page, TextMessageView.class)) {
            if (view.getParent() instanceof LinearLayout && ((LinearLayout) view.getParent()).getOrientation() == LinearLayout.HORIZONTAL) {
                return view;
            }
        }
        throw new AssertionError("no text input on the page");
    }

    private static void pickSmiley(MainActivity main, int seq) {
        // Smiley layers are tagged smiley-<seq>, so a seq of 4 finds the layer built from the
        // smiley with seq 4.
        page(main).findViewWithTag("smiley-" + seq).performClick();
    }

    /** Types the text in the full-screen editor of the page's input, closes it with Enter and submits. */
    private static void submitText(MainActivity main, String text) {
        TextMessageView input = textInput(page(main));
        // Tapping the input opens the full-screen editor inside the page. Enter must close the
        // editor before the submit button is tapped, and the assert below checks that it closed.
        input.performClick();
        EditTextFullScreenView editor = AppHost.findViews(page(main), EditTextFullScreenView.class).get(0);
        editor.getEditText().setText(text);
        editor.getEditText().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(AppHost.findViews(page(main), EditTextFullScreenView.class).isEmpty());
        ((ViewGroup) input.getParent()).getChildAt(1).performClick();
    }

    @Test
    public void welcomeShowsItsImageAndItsCornerSavesTheAnswerCache() throws Exception {
        MainActivity main = AppHost.open(AppHost.connect("CONNECT-RIVERSIDE"));
        WelcomePage welcome = (WelcomePage) page(main);
        // The test expects the welcome page's first PictureView to show its image as soon as the
        // page is open.
        PictureView image = AppHost.findViews(welcome, PictureView.class).get(0);
        assertTrue(image.getDrawable() != null);

        MyApplication app = MyApplication.getInstance();
        // commit writes synchronously, unlike apply, so the export below is sure to see this
        // entry.
        app.getSharedPreferences(app.getPrefAnswerCachedName(), Context.MODE_PRIVATE).edit().putString("offline_answer", "[1]").commit();
        // The welcome page's second child is the corner that exports the answer cache. Each entry
        // is written as key: value on its own line, so the one entry gives "offline_answer: [1]"
        // and a newline.
        welcome.getChildAt(1).performClick();
        // The export goes to the app's own external files directory.
        File export = new File(main.getExternalFilesDir(null), "MySharedPreferences");
        assertEquals("offline_answer: [1]\n", new String(Files.readAllBytes(export.toPath())));
        // not on the shared storage that every app can read
        assertFalse(new File(Environment.getExternalStorageDirectory(), "MySharedPreferences").exists());
        // Tapping the corner does not leave the welcome page.
        assertTrue(page(main) instanceof WelcomePage);
    }

    @Test
    public void visitorPicksAnItemAnswersAndTheAnswersReachTheServer() throws Exception {
        MainActivity main = AppHost.open(AppHost.connect("CONNECT-RIVERSIDE"));
        // With no item selected after connecting, a tap on the welcome page shows the item grid;
        // the signed-in test shows a tap going straight to the questions once an item is selected.
        page(main).performClick();
        GridView grid = AppHost.findViews(page(main), GridView.class).get(0);
        // The grid fills its cells only after some asynchronous work, so the test waits, running
        // the looper, until all four cells are there.
        AppHost.waitUntil("the item grid", () -> grid.getChildCount() == 4);
        // a recycled cell whose item's image is not cached shows the mask, not the image before
        Item third = MyApplication.getInstance().getItems().get(2);
        // The file is found by the same local name DownloadObject gives the URL, so deleting it
        // leaves the third item with no cached image.
        new File(MyApplication.getInstance().getCachePath(), DownloadObject.getLocalPathBySourceURL(main, third.getImage().getMediumURL())).delete();
        // Passing the first cell as convertView makes the adapter reuse a cell that already shows
        // another item's image.
        View cell = grid.getAdapter().getView(2, grid.getChildAt(0), grid);
        assertEquals(R.drawable.image_item_mask, shadowOf(((ImageView) cell.findViewById(R.id.imgView)).getDrawable()).getCreatedFromResId());

        // Clicks position 1, the second item, which selects it and opens the questions.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Item item = MyApplication.getInstance().getSelectedItem();
        assertEquals("Garden Terrace", item.getName());
        assertTrue(page(main) instanceof QuestionPage);

        // a page that is left releases its click sound player
        MediaPlayer sound = ReflectionHelpers.getField(page(main), "mp");
        // Picking a smiley moves on to the next page, which leaves the page whose player was just
        // taken.
        pickSmiley(main, 4);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        submitText(main, "Great coffee");
        pickSmiley(main, 5);
        assertTrue(page(main) instanceof ThankyouPage);
        // The upload finishes asynchronously, so the test polls while idling the looper until the
        // server holds exactly one answer set.
        AppHost.waitUntil("the answers at the server", () -> server.getAnswers().size() == 1);
        Map<String, Object> set = server.getAnswers().get(0);
        assertEquals(item.getUuid(), set.get("item"));
        assertEquals("00007919", set.get("device"));
        // Answers keep the order they were given in: smiley 4, then the text, then smiley 5, each
        // answer sent as a string.
        List<?> answers = (List<?>) set.get("answers");
        assertEquals("4", ((Map<?, ?>) answers.get(0)).get("answer"));
        assertEquals("text", ((Map<?, ?>) answers.get(1)).get("type"));
        assertEquals("Great coffee", ((Map<?, ?>) answers.get(1)).get("answer"));
        assertEquals("5", ((Map<?, ?>) answers.get(2)).get("answer"));
        MyApplication app = MyApplication.getInstance();
        // After the upload succeeds, the offline cache is set back to an empty JSON array.
        AppHost.waitUntil("the cache to empty", () -> "[]".equals(
                app.getSharedPreferences(app.getPrefAnswerCachedName(), Context.MODE_PRIVATE).getString("offline_answer", null)));

        // Five seconds on the thank-you page bring back the welcome page.
        idleFor(5);
        assertTrue(page(main) instanceof WelcomePage);
    }

    @Test
    public void signedInItemIsEvaluatedThenSignedOutAfterTheThankYou() throws Exception {
        AuthenticationActivity authentication = AppHost.open(AppHost.connect("CONNECT-HARBOUR"));
        ((EditText) authentication.findViewById(R.id.txtPasscode)).setText("1234");
        authentication.findViewById(R.id.btnOK).performClick();
        // The passcode 1234 selects an item and starts MainActivity, which the test then opens.
        MainActivity main = AppHost.open(shadowOf(authentication).getNextStartedActivity());

        page(main).performClick();
        // With an item already selected, the tap skips the item selector.
        assertTrue(page(main) instanceof QuestionPage);
        pickSmiley(main, 2);
        ((ViewGroup) textInput(page(main)).getParent()).getChildAt(1).performClick();
        // An empty submit is refused with this toast and the page stays, so submitText then fills
        // the same input.
        assertEquals("Please enter some text.", ShadowToast.getTextOfLatestToast());
        submitText(main, "Friendly staff");
        pickSmiley(main, 1);
        AppHost.waitUntil("the answers at the server", () -> server.getAnswers().size() == 1);
        // The signed-in item is still selected once the upload is done; sign-out waits for the
        // thank-you delay.
        assertEquals("Reception", MyApplication.getInstance().getSelectedItem().getName());

        idleFor(5);
        // After the delay, sign-in starts again and the selected item is cleared both in memory
        // and in the preferences.
        assertEquals(AuthenticationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(MyApplication.getInstance().getSelectedItem());
        MyApplication app = MyApplication.getInstance();
        assertFalse(app.getSharedPreferences(app.getMyPreferenceName(), Context.MODE_PRIVATE).contains("selected_item"));
    }

    @Test
    public void idleTimeHomeElementAndHiddenKeyboardLeaveTheQuestion() throws Exception {
        // The connect is used only to load the items and settings into MyApplication; the intent
        // it returns is not used.
        AppHost.connect("CONNECT-HARBOUR");
        MyApplication.getInstance().setSelectedItem(MyApplication.getInstance().getItems().get(0));
        // MainActivity is built directly with the first item selected, so the first tap opens the
        // questions.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // answer_idle_duration is 30 s; an interaction starts it again
        page(main).performClick();
        // The first 20 s alone do not reach the timeout; the interaction then starts the 30 s
        // again, so after 20 more the page stays and only the final 10 s make 30 s since the
        // reset.
        idleFor(20);
        main.onUpdateLastInteractionTime();
        idleFor(20);
        assertTrue(page(main) instanceof QuestionPage);
        idleFor(10);
        assertTrue(page(main) instanceof WelcomePage);

        // the logo layer's action is "home"
        page(main).performClick();
        // Only the PictureView that has a click listener is tapped, which is the logo layer.
        for (PictureView picture : AppHost.findViews(page(main), PictureView.class)) {
            if (picture.hasOnClickListeners()) {
                picture.performClick();
            }
        }
        assertTrue(page(main) instanceof WelcomePage);

        // the keyboard shown, then hidden, closes the full-screen editor
        page(main).performClick();
        pickSmiley(main, 3);
        textInput(page(main)).performClick();
        assertTrue(MyApplication.getInstance().isEditTextMessageShowing());
        LinearLayoutThatDetectsSoftKeyboard root = main.findViewById(R.id.rootView);
        int width = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        int height = main.getWindowManager().getDefaultDisplay().getHeight();
        // Measuring the root 400 px shorter than the display is taken as the soft keyboard
        // opening. Measuring it again at full height is taken as the keyboard closing, which
        // closes the editor and clears the flag in MyApplication.
        root.measure(width, View.MeasureSpec.makeMeasureSpec(height - 400, View.MeasureSpec.EXACTLY));
        assertEquals(1, AppHost.findViews(page(main), EditTextFullScreenView.class).size());
        root.measure(width, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        assertTrue(AppHost.findViews(page(main), EditTextFullScreenView.class).isEmpty());
        assertFalse(MyApplication.getInstance().isEditTextMessageShowing());
    }

    @Test
    public void autoAdjustedLayoutChoosesTheSelectorByItemCountAndOrientation() throws Exception {
        MainActivity main = AppHost.open(AppHost.connect("CONNECT-RIVERSIDE"));
        MyApplication app = MyApplication.getInstance();
        List<Item> items = app.getItems();
        // With the auto-adjusted layout, the selector class depends on the item count and the
        // orientation, which each case below sets.
        app.getDevice().setObjectSelectorLayout(Device.OBJECT_SELECTOR_LAYOUT_AUTO_ADJUSTED);
        Object[][] cases = {
                {4, Satisfaction.ORIENTATION_LANDSCAPE, ItemSelectorFourthChoiceView.class},
                {3, Satisfaction.ORIENTATION_LANDSCAPE, com.obtatia.view.itemselector.land.ItemSelectorThreeChoiceView.class},
                {2, Satisfaction.ORIENTATION_LANDSCAPE, com.obtatia.view.itemselector.land.ItemSelectorTwoChoiceView.class},
                {4, Satisfaction.ORIENTATION_PORTRAIT, ItemSelectorView.class},
                {3, Satisfaction.ORIENTATION_PORTRAIT, com.obtatia.view.itemselector.port.ItemSelectorThreeChoiceView.class},
                {2, Satisfaction.ORIENTATION_PORTRAIT, com.obtatia.view.itemselector.port.ItemSelectorTwoChoiceView.class},
        };
        for (Object[] c : cases) {
            // A subList of the loaded items gives 4, 3 or 2 items for the case.
            app.setItems(items.subList(0, (Integer) c[0]));
            app.getSatisfaction().setOrientation((Integer) c[1]);
            // Going home and tapping again builds the selector anew for the case's count and
            // orientation.
            main.onHomePageClicked();
            page(main).performClick();
            assertEquals(c[2], page(main).getClass());
        }

        // a tap on a row selects its item
        AppHost.findViews(page(main), com.obtatia.view.itemselector.ItemSelectorRow.class).get(1).performClick();
        assertEquals(items.get(1), app.getSelectedItem());
        assertTrue(page(main) instanceof QuestionPage);
    }

    @Test
    public void moduleBuildsOneViewPerKnownLayerTypeAndEqualisesSmileyLabels() throws Exception {
        MainActivity main = AppHost.open(AppHost.connect("CONNECT-RIVERSIDE"));
        // Layer types 1 to 6 each give one view, and type 99 gives none, so eight layers make
        // seven children. Descriptions are URL-decoded, so %20 becomes a space.
        JSONObject config = new JSONObject("{\"font\":\"krub\",\"layers\":["
                + "{\"type\":1,\"text\":\"Hello 100%\"},{\"type\":2},{\"type\":3,\"seq\":1,\"desc\":\"Bad\"},"
                + "{\"type\":3,\"seq\":2,\"desc\":\"A%20much%20longer%20label\"},{\"type\":4},{\"type\":5},"
                + "{\"type\":6,\"seq\":5,\"desc\":\"Good 100%\"},{\"type\":99}]}");
        // The module is built from the config above against the first question of the loaded
        // survey.
        MyModule module = new MyModule(main, MyApplication.getInstance().getSatisfaction().getQuestions().get(0), config, null, null, null);
        ViewGroup root = module.findViewById(R.id.rootView);
        // Seven rather than eight, because the type 99 layer makes no view.
        assertEquals(7, root.getChildCount());
        assertEquals(TextMessageView.class, root.getChildAt(0).getClass());
        // a "%" that starts no escape is shown as it is
        assertEquals("Hello 100%", ((TextMessageView) root.getChildAt(0)).getText().toString());
        assertEquals("Good 100%", ((SimpleTextView) ((ViewGroup) root.getChildAt(6)).getChildAt(1)).getText().toString());
        assertEquals(PictureView.class, root.getChildAt(1).getClass());
        // Smiley layers are tagged with their seq, which pickSmiley relies on.
        assertEquals("smiley-1", root.getChildAt(2).getTag());
        assertEquals(PictureView.class, root.getChildAt(4).getClass());
        assertTrue(((ViewGroup) root.getChildAt(5)).getChildAt(0) instanceof TextMessageView);
        assertTrue(((ViewGroup) root.getChildAt(6)).getChildAt(1) instanceof SimpleTextView);

        // Text sizes are read in pixels, so the 100 cap is multiplied by scaledDensity before it
        // is compared.
        float first = ((TextMessageView) ((ViewGroup) root.getChildAt(2)).getChildAt(1)).getTextSize();
        float second = ((TextMessageView) ((ViewGroup) root.getChildAt(3)).getChildAt(1)).getTextSize();
        // both labels take the smallest size among them, capped at 100
        assertEquals(100 * main.getResources().getDisplayMetrics().scaledDensity, first, 0.01);
        assertEquals(first, second, 0.01);
    }
}
