/*
 * Opens a color picker dialog to add or edit a saved favorite. initialize sets up the dialog for
 * the mode and records each picked color in a static field. When the user confirms a name, it
 * builds a new Type_Fav from the given one with the new name and color and writes it through
 * FavoritesStore. A mode of "edit" updates the favorite; any other mode adds it.
 */
package com.fennenia.tus.types;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.fennenia.tus.colorPicker.ColorPickerDialog;

import res.Strings;
import utils.ColorPalette;
import utils.FavoritesStore;

import java.util.Random;

public class FavDialog {
    /**
     * Static, so it is shared by all FavDialog instances; 0 means no color picked yet, and it is
     * reset on each initialize.
     */
    private static int Color;
    private Context mContext;

    private ColorPickerDialog colorPickerDialog;

    public void initialize(View view, FragmentManager fragmentManager, final String mode, final Type_Fav fav) {
        Color = 0;
        mContext = view.getContext();

        colorPickerDialog = new ColorPickerDialog();

        // mode must be non-null, since equals is called on it.
        if (mode.equals("edit")) {
            colorPickerDialog.setup(Strings.edit_favorite, ColorPalette.colors, fav.getCustomName(), fav.getCustomColor());
            colorPickerDialog.setOnNameSetListener(name -> {
                // If no color was picked, editing keeps the favorite's current color.
                if (Color == 0)
                    Color = fav.getCustomColor();

                Type_Fav newFav;
                // A favorite with a type keeps its type and coordinates; one without goes through
                // the shorter constructor with "bus" passed in.
                if (fav.getType() != null)
                    newFav = new Type_Fav(fav.getID(), fav.getNumber(), fav.getName(), name, Color, fav.getType(), fav.getLat(), fav.getLng());
                else
                    newFav = new Type_Fav(fav.getID(), fav.getNumber(), fav.getName(), "bus", name, Color);

                // Editing stores the change before refreshing, while adding below refreshes before
                // storing.
                FavoritesStore.updateFavorite(mContext, newFav);
                FavoritesStore.refreshFavorite(newFav);
                dismissPicker(true);
            });

        } else {
            // An empty name and -1 start the picker with no preset name or color.
            colorPickerDialog.setup(Strings.add_favorite, ColorPalette.colors, "", -1);
            colorPickerDialog.setOnNameSetListener(name -> {
                //If no color has been selected, choose a default one
                if (Color == 0) {
                    Random random = new Random();
                    Color = ColorPalette.colors[random.nextInt(ColorPalette.colors.length)];
                }
                Type_Fav newFav;
                if (fav.getType() != null)
                    newFav = new Type_Fav(fav.getID(), fav.getNumber(), fav.getName(), name, Color, fav.getType(), fav.getLat(), fav.getLng());
                else
                    newFav = new Type_Fav(fav.getID(), fav.getNumber(), fav.getName(), "bus", name, Color);

                FavoritesStore.refreshFavorite(newFav);
                FavoritesStore.addFavorite(mContext, newFav);
                dismissPicker(true);
            });
        }

        // The last color tapped wins, and it is read when the name is confirmed.
        colorPickerDialog.setOnColorSelectedListener(ID -> {
            Color = ID;
        });

        colorPickerDialog.setOnCloseListener(dismiss -> dismissPicker(dismiss));
        colorPickerDialog.show(fragmentManager, "colorpicker");
    }

    /**
     * The dialog is dismissed whatever flag is passed.
     */
    private void dismissPicker(boolean dismiss) {
        colorPickerDialog.dismiss();
    }
}
