/*
 * Handles the buy action for a store item, from a popup overflow menu or a direct call, and routes
 * it by price. Items whose price or MRP is "0" go to the library through AddProductToLibrary when
 * the user is logged in, and otherwise prompt for login or signup. Other items go into the shared
 * ShoppingCartFragment, which is then shown as a dialog. The context is cast to Activity after a
 * menu buy and to FragmentActivity for paid items.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.asttrolok.courses.R;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;

import java.util.List;

public class ShoppingCartUtil {

    public static void overflowMenuItemClicked(final BookEntity book, final Context mContext, final boolean isFromItemDetailPage, View view, String currencyCode) {
        PopupMenu overflowMenu = new PopupMenu(mContext, view, Gravity.CENTER);
        MenuInflater inflater = overflowMenu.getMenuInflater();
        inflater.inflate(R.menu.overflow_menu_store, overflowMenu.getMenu());
        // This test is the negation of the free test in addProductToCart, so the title matches the
        // path taken; price "0" with MRP "499" shows Add To Library and takes the free path.
        if(!book.getPrice().equals("0") && !book.getMrp().equals("0")) {
            overflowMenu.getMenu().getItem(0)
                    .setTitle("Buy " + currencyCode + " "
                            + book.getPrice());
        }
        else
            overflowMenu.getMenu().getItem(0).setTitle("Add To Library");
        overflowMenu.show();

        overflowMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // After a buy, the options menu is invalidated so it is rebuilt, which requires
                // mContext to be an Activity.
                if (item.getItemId() == R.id.menu_store_buy) {
                    addProductToCart(book, mContext, isFromItemDetailPage);
                    ((Activity) mContext).invalidateOptionsMenu();
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });
    }//overflowMenuItemClicked() Overflow Menu Clicked

    public static void addProductToCart(BookEntity book, final Context mContext, boolean isFromItemDetailPage){
        if(book == null) return;

        if(book.getPrice().equals("0") || book.getMrp().equals("0")) { // Free product: add it straight to the library
            if(SessionUtility.getInstance(mContext).isLoggedIn()) {
                // The request reads its item id and label from static fields on
                // AddProductToLibrary, so both are set before execute().
                AddProductToLibrary.itemId = book.getBookId();
                if(book.getProductType().equals("eBooks"))
                    AddProductToLibrary.itemLabel = "addBook";
                else if (book.getProductType().equals("assessments"))
                    AddProductToLibrary.itemLabel = "addAssessment";
                else if (book.getProductType().equals("videos"))
                    AddProductToLibrary.itemLabel = "addVideo";
                else if (book.getProductType().equals("packages"))
                    AddProductToLibrary.itemLabel = "addPackage";
                // This check runs after the chain above, so courses and the singular package both
                // end as addCourse, while packages keeps addPackage.
                if(book.getProductType().equals("courses") || book.getProductType().equals("package"))
                    AddProductToLibrary.itemLabel = "addCourse";

                ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
                // The boolean passed depends only on whether the application holds a non-empty
                // session id.
                if(applicationLevel.getSessionId() == null || applicationLevel.getSessionId().isEmpty())
                    new AddProductToLibrary(mContext, true).execute();
                else
                    new AddProductToLibrary(mContext, false).execute();
            } else {
                // The dialog title depends on the product type and stays empty for a type not
                // listed.
                String bookType = "";
                if(book.getProductType().equals("eBooks"))
                    bookType = mContext.getString(R.string.add_book_to_library);
                else if (book.getProductType().equals("assessments"))
                    bookType = mContext.getString(R.string.add_test_to_library);
                else if (book.getProductType().equals("packages"))
                    bookType = mContext.getString(R.string.add_package_to_library);
                else if (book.getProductType().equals("videos"))
                    bookType = mContext.getString(R.string.add_video_to_library);
                else if (book.getProductType().equals("courses"))
                    bookType = mContext.getString(R.string.add_course_to_library);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(bookType)
                        .setMessage(mContext.getResources().getString(R.string.add_free_item_to_library_message))
                        .setCancelable(true)
                        .setNeutralButton(mContext.getString(R.string.login), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Both buttons set Utility.mRestartHomeScreen and pass the string
                                // "false" as IS_CART_READY and isFromItemDetailPage as
                                // BOOK_ENTITY_FLAG to the screen they start.
                                Utility.mRestartHomeScreen = true;
                                Intent i = new Intent(mContext, LoginScreenActivity.class);
                                i.putExtra("IS_CART_READY","false");
                                i.putExtra("BOOK_ENTITY_FLAG", isFromItemDetailPage);
                                mContext.startActivity(i);
                            }
                        })
                        .setNegativeButton(mContext.getString(R.string.signup), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Utility.mRestartHomeScreen = true;
                                Intent intent = new Intent(mContext, UserSignUpActivity.class);
                                intent.putExtra("IS_CART_READY","false");
                                intent.putExtra("BOOK_ENTITY_FLAG", isFromItemDetailPage);
                                mContext.startActivity(intent);
                            }
                        })
                        .show();
            }
        } else { // If product is paid then add in to the cart

            // The cart is one shared fragment; if it is already added, the call returns without
            // changing or showing it.
            ShoppingCartFragment cartFragment = ShoppingCartFragment.getInstance();
            if(cartFragment.isAdded()) return;
            boolean isCartEmpty = cartFragment.isCartEmpty();

            // An empty cart takes the book without a duplicate check.
            if(!isCartEmpty) {

                List<ShoppingCartOrderEntity> shoppingCartOrderEntityList = cartFragment.getCartItems();
                boolean isNewProduct = true;
                // Items match on cart item id against book id, so a book already in the cart is
                // not added twice, but the cart is still shown.
                for(ShoppingCartOrderEntity shoppingCartOrderEntity : shoppingCartOrderEntityList) {
                    if(shoppingCartOrderEntity.getItemId().equals(book.getBookId())) {
                        isNewProduct = false;
                        break;
                    }
                }

                if(isNewProduct) {
                    cartFragment.addItemToCart(book.getBookJsonObject(), book.getDiscount(), book.getThumbnailUrl(), book.getTitle(), book.getMrp(), book.getPrice(), book.getBookId(), book.getProductType());
                }
            } else {
                cartFragment.addItemToCart(book.getBookJsonObject(), book.getDiscount(), book.getThumbnailUrl(), book.getTitle(), book.getMrp(), book.getPrice(), book.getBookId(), book.getProductType());
            }
            // Shown as a dialog through the activity's support fragment manager, which needs
            // mContext to be a FragmentActivity.
            cartFragment.show(((FragmentActivity) mContext).getSupportFragmentManager(), "Order Dialog Fragment");
        }
    }
}// class ShoppingCartUtil : To add product to the cart
