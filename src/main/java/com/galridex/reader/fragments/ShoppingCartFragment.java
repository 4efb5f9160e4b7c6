/*
 * Keeps the cart as a list inside one lazily created fragment, so items added through
 * addItemToCart last as long as that instance does. Callers get the instance, add items, then show
 * it. onCreateDialog reads the list when the dialog is built and turns each entry into a
 * title-and-price line.
 */
package com.galridex.reader.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.galridex.reader.entities.ShoppingCartOrderEntity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The one shared cart dialog: it lists each item's title and price. Checkout is not part of
 * this build.
 */
public class ShoppingCartFragment extends DialogFragment {

    private static ShoppingCartFragment instance;
    /**
     * Kept in insertion order; addItemToCart does not check for duplicates, so a
     * one-entry-per-item rule has to be kept by callers.
     */
    private final List<ShoppingCartOrderEntity> cartItems = new ArrayList<>();

    public static ShoppingCartFragment getInstance() {
        if (instance == null) {
            instance = new ShoppingCartFragment();
        }
        return instance;
    }

    public boolean isCartEmpty() {
        return cartItems.isEmpty();
    }

    public List<ShoppingCartOrderEntity> getCartItems() {
        // Returns the live list rather than a copy, so changes made by callers change the cart
        // itself.
        return cartItems;
    }

    public void addItemToCart(JSONObject itemJsonObject, String discount, String thumbnailUrl, String title,
                              String mrp, String price, String itemId, String productType) {
        cartItems.add(new ShoppingCartOrderEntity(itemJsonObject, discount, thumbnailUrl, title, mrp, price,
                itemId, productType));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The lines are rebuilt on every onCreateDialog call, so items added before the dialog is
        // shown appear in it. For example, title "Title b3" and price "99" give "Title b3  99".
        String[] lines = new String[cartItems.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = cartItems.get(i).getTitle() + "  " + cartItems.get(i).getPrice();
        }
        // Passing a null item listener makes the lines display-only, so tapping a line does
        // nothing.
        return new AlertDialog.Builder(requireContext())
                .setTitle("Shopping Cart")
                .setItems(lines, null)
                .create();
    }
}
