/*
 * Runs ShoppingCartUtil's product flows under Robolectric. The overflow popup offers a free item
 * for the library and a paid one for purchase, and a paid item enters the shared cart dialog once
 * however often it is added. A free item without login leads to the login or sign-up screen; with
 * login it is added through the test backend and the answer is shown as a toast. The cart fragment
 * is one shared instance, so tests dismiss it after use and check its last entry rather than a
 * fixed index.
 */
package com.galridex.reader.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.asttrolok.courses.R;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;

import java.util.Map;

import backend.BackendServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShoppingCartUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A real FragmentActivity hosts the popup's anchor view and the cart dialog.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Rule
    public final BackendServerRule backend = new BackendServerRule();

    /**
     * Price and mrp are set alike and discount is "0", so only id, type and price vary between
     * cases; a price of "0" marks a free item.
     */
    private static BookEntity book(String id, String productType, String price) {
        return new BookEntity(id, "Title " + id, productType, price, price, "0", "", new JSONObject());
    }

    /**
     * The popup's content is a ListView of MenuItems, taken from the latest popup Robolectric
     * recorded.
     */
    private ListView popupList() {
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void popupOffersBuyOrAddAndAddsTheProduct() {
        View anchor = new View(activity);
        activity.setContentView(anchor);
        // For a free item, the first entry offers the library rather than a price.
        ShoppingCartUtil.overflowMenuItemClicked(book("b1", "eBooks", "0"), activity, false, anchor, "INR");
        assertEquals("Add To Library", ((MenuItem) popupList().getAdapter().getItem(0)).getTitle().toString());

        ShoppingCartUtil.overflowMenuItemClicked(book("b2", "eBooks", "250"), activity, false, anchor, "INR");
        ListView popup = popupList();
        // The paid entry joins "Buy", the currency and the price string: INR and 250 give "Buy INR
        // 250".
        assertEquals("Buy INR 250", ((MenuItem) popup.getAdapter().getItem(0)).getTitle().toString());
        popup.performItemClick(null, 0, 0);
        // Idling the main looper lets the fragment transaction run before isAdded is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ShoppingCartFragment cart = ShoppingCartFragment.getInstance();
        assertTrue(cart.isAdded());
        // The last entry is checked because the shared cart may still hold items from other tests.
        assertEquals("b2", cart.getCartItems().get(cart.getCartItems().size() - 1).getItemId());
        cart.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paidItemJoinsTheCartOnceAndTheCartShows() {
        ShoppingCartFragment cart = ShoppingCartFragment.getInstance();
        // The same item is added twice; each time the cart is shown, yet afterwards it must hold
        // only one b3.
        for (int tap = 0; tap < 2; tap++) {
            ShoppingCartUtil.addProductToCart(book("b3", "eBooks", "99"), activity, false);
            shadowOf(Looper.getMainLooper()).idle();
            ListView lines = ((AlertDialog) cart.getDialog()).getListView();
            // The line is the title, two spaces, then the price, as ShoppingCartFragment builds
            // it.
            assertEquals("Title b3  99", lines.getAdapter().getItem(lines.getCount() - 1));
            cart.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, cart.getCartItems().stream().filter(item -> item.getItemId().equals("b3")).count());
    }

    @Test
    public void freeItemWithoutLoginOffersLoginAndSignUp() {
        // A null product must be ignored without showing any dialog.
        ShoppingCartUtil.addProductToCart(null, activity, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Each button is paired with the screen it must open: neutral opens login, negative opens
        // sign-up.
        Object[][] buttons = {{AlertDialog.BUTTON_NEUTRAL, LoginScreenActivity.class},
                {AlertDialog.BUTTON_NEGATIVE, UserSignUpActivity.class}};
        for (Object[] button : buttons) {
            ShoppingCartUtil.addProductToCart(book("b4", "videos", "0"), activity, true);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A "videos" item gets the add-video title.
            assertEquals(context.getString(R.string.add_video_to_library), shadowOf(dialog).getTitle().toString());
            dialog.getButton((Integer) button[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent screen = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), screen.getComponent().getClassName());
            // IS_CART_READY travels as the string "false", while BOOK_ENTITY_FLAG is a boolean set
            // to true. Opening either screen must also set Utility.mRestartHomeScreen.
            assertEquals("false", screen.getStringExtra("IS_CART_READY"));
            assertTrue(screen.getBooleanExtra("BOOK_ENTITY_FLAG", false) && Utility.mRestartHomeScreen);
        }
    }

    @Test
    public void freeItemWithLoginJoinsTheUsersLibrary() throws InterruptedException {
        // Signs in by writing USER_ID and SESSION_ID straight into the session preferences that
        // ApplicationLevel reads.
        context.getSharedPreferences(SessionUtility.PREFERENCES, 0).edit()
                .putString("USER_ID", "u1").putString("SESSION_ID", "s1").commit();
        ShoppingCartUtil.addProductToCart(book("b5", "courses", "0"), activity, false);
        // The library call runs in the background. The loop polls up to 1000 rounds of 10 ms and
        // idles the main looper so that onPostExecute's toast can appear.
        for (int i = 0; i < 1000 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Added to your library", ShadowToast.getTextOfLatestToast());
        // A "courses" item must be recorded for u1 under the action addCourse.
        assertEquals(Map.of("b5", "addCourse"), backend.server.library("u1"));
    }
}
