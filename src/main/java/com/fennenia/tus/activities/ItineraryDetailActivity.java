/*
 * Shows the itinerary results passed in the "Resultado" extra as chips in two groups. A type-0
 * result adds one chip per line name to the direct group, and every other type adds a chip for
 * only its first name to the transfer group. EmojiCompat is set up with a downloadable font before
 * the layout is inflated. The screen closes at once when it has no intent.
 */
package com.fennenia.tus.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.core.provider.FontRequest;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import com.fennenia.tus.R;
import com.fennenia.tus.types.ItineraryResult;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import androidx.emoji2.text.EmojiCompat;

/**
 * Actividad que muestra los resultados de {@link ItineraryActivity} como una serie de chips.
 */
public class ItineraryDetailActivity extends AppCompatActivity {

    /**
     * The direct group holds type-0 results and the transfer group holds all others.
     */
    private ChipGroup directChipGroup, transferChipGroup;

    /**
     * Same setup as the itinerary screen: an emoji font from the Google Play services provider
     * that replaces all supported emoji, with the outcome only logged.
     */
    private void initEmojiCompat() {
        Context context = getApplicationContext();
        if (context != null) {
            // Use a downloadable font for EmojiCompat
            FontRequest fontRequest = new FontRequest(
                    "com.google.android.gms.fonts",
                    "com.google.android.gms",
                    "Noto Color Emoji Compat",
                    R.array.com_google_android_gms_fonts_certs);

            EmojiCompat.Config emojiConfig;
            // EmojiCompat configuration from the font request
            emojiConfig = new FontRequestEmojiCompatConfig(context, fontRequest);
            emojiConfig.setReplaceAll(true).registerInitCallback(new EmojiCompat.InitCallback() {
                @Override
                public void onFailed(Throwable e) {
                    Log.e("DEBUG", "EmojiCompat initialization failed", e);
                }

                @Override
                public void onInitialized() {
                    Log.i("DEBUG", "EmojiCompat initialized");
                }
            });
            EmojiCompat.init(emojiConfig);
        }
    }


    /**
     * Creación de la activity, mostrando cada resultado recibido como un chip
     *
     * @param savedInstanceState Conservador de instancia
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        initEmojiCompat();
        setContentView(R.layout.activity_itinerary_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        directChipGroup = findViewById(R.id.chipGroupDirecto);
        transferChipGroup = findViewById(R.id.chipGroupTransbordo);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves both groups empty instead of closing the screen.
            ArrayList<ItineraryResult> resultado = intent.getParcelableArrayListExtra("Resultado");
            if (resultado != null) {

                for (ItineraryResult lista : resultado) {
                    // Example: a type-0 result ["L1"] adds chip L1 to the direct group, while a
                    // type-2 result [L1, L2, L3] adds only L1 to the transfer group.
                    if (lista.getConectionType() == 0) {
                        if (lista.getLineID() != null) {
                            for (String result : lista.getLineID()) {
                                Chip chip = new Chip(this);
                                chip.setText(result);
                                directChipGroup.addView(chip);
                            }
                        }
                    } else {
                        if (lista.getLineID() != null) {
                            //Solo se muestra la primera línea
                            for (String result : lista.getLineID()) {
                                Chip chip = new Chip(this);
                                chip.setText(result);
                                transferChipGroup.addView(chip);
                                // Stops after the first name, so later names in a non-direct
                                // result never get a chip.
                                break;
                            }
                        }
                    }
                }
            }
        } else
            finish();
    }
}
