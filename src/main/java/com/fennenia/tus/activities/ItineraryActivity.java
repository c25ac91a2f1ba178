/*
 * Lets the user pick an origin and a destination on PointActivity, snaps each point to its nearest
 * stop through the info.db importer, marks it on the map and refits the camera around the markers.
 * onClick stores the id of the tapped field in pendiente and opens the picker with request code
 * 105. onActivityResult uses that id to decide whether the returned point fills the origin or the
 * destination. onMapReady must already have stored googleMap before a result arrives, because
 * markers are added through it. The search button checks that both stops are set, builds the
 * ItineraryResult list from line and connection queries and passes it to ItineraryDetailActivity
 * under the key "Resultado".
 */
package com.fennenia.tus.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.provider.FontRequest;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import com.fennenia.tus.R;
import com.fennenia.tus.types.ItineraryResult;
import com.fennenia.tus.types.KeyValue;
import com.fennenia.tus.types.Type_Lines;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.app.AppCompatActivity;

import database.InfoDataImporter;
import database.InfoDatabaseHelper;

import utils.ScreenUtils;

import java.util.ArrayList;

/**
 * Actividad Itinerario
 *
 * En esta actividad se mostrará un mapa en pantalla y se le proporcionará al usuario dos campos de texto,
 * uno para el punto inicial y otro para el punto final, ambos obtenidos desde {@link PointActivity}
 */
public class ItineraryActivity extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Nearest stops to the chosen points, null until a point is picked; searchItinerary will not
     * search while either is null, and their key is passed to the database as the stop id.
     */
    private KeyValue originStop, destinationStop;
    /**
     * Filled only by this screen's map-ready callback. Code that adds markers or moves the camera
     * needs that callback to have run first.
     */
    private GoogleMap googleMap;
    /**
     * Show the nearest stop's name for each side and become visible only once a point has been
     * picked for that side.
     */
    private AppCompatTextView originNearestStopText, destinationNearestStopText;

    //Id del campo de texto que espera el punto elegido en el mapa
    private int pendiente = -1;

    /**
     * Markers the camera is fitted to: the origin, when set, at index 0 and the destination after
     * it. onActivityResult replaces an existing marker of the same role instead of adding one, so
     * at most two are held.
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();

    //Campos de texto
    private TextInputEditText a_texto = null;
    private TextInputEditText b_texto = null;

    /**
     * Mover el Mapa para acomodarse a los marcadores existentes
     */
    private void moveMap() {
        // Does nothing with zero or one marker, leaving the camera where onMapReady or the last
        // fit put it; with two markers the bounds cover both, with 125 pixels of margin.
        if (markers.size() > 1) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker : markers) {
                builder.include(marker.getPosition());
            }
            LatLngBounds bounds = builder.build();
            int padding = 125; // offset from edges of the map in pixels
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            googleMap.animateCamera(cu);
        }
    }

    /**
     * Obtiene el nombre de una sublinea
     */
    private String getSublineName(Type_Lines parada, int lineID) {
        // Opens its own readable connection to info.db for this one lookup, then closes the
        // importer before the database; every lookup helper below follows this open, query, close
        // pattern, so no connection outlives a call.
        InfoDatabaseHelper db_helper = new InfoDatabaseHelper(getApplicationContext(), "info.db");
        SQLiteDatabase db = db_helper.getReadableDatabase();
        InfoDataImporter db_importer = new InfoDataImporter(getApplicationContext(), db, "info.db", null);
        String result = db_importer.getSubline(parada, lineID);
        db_importer.close();
        db.close();
        return result;
    }

    /**
     * Formula los resultados de un itinerario
     */
    private ArrayList<ItineraryResult> itinerarioResultados() {
        // Collects results tagged with a connection type: 0 for a direct line, 2 for origin,
        // transfer and destination lines, 3 for a hop between two lines; ItineraryDetailActivity
        // shows type 0 apart from the others.
        ArrayList<ItineraryResult> resultadosItinerario = new ArrayList<>();

        // Scratch list filled with one result's line names, then cleared before the next result.
        ArrayList<String> lista = new ArrayList<String>();

        // Both stop lookups run up front, and every search stage below loops over these two lists.
        ArrayList<Type_Lines> lineas_paradaOrigen = getLinesAtStop(this.originStop);
        ArrayList<Type_Lines> lineas_paradaDestino = getLinesAtStop(this.destinationStop);

        //Conexión Directa
        ArrayList<String> resultado_final_conexion_directa = new ArrayList<String>();
        // Each origin line is checked against the destination stop's key, and every non-null
        // subline name becomes its own type-0 result, so two origin lines with names give two
        // direct results.
        for (Type_Lines paradaOrigen : lineas_paradaOrigen) {
            String linea_sublinea = getSublineName(paradaOrigen, destinationStop.key);
            if (linea_sublinea != null) {
                resultado_final_conexion_directa.add(linea_sublinea);
            }
        }

        if (resultado_final_conexion_directa.size() > 0) {
            for (String linea : resultado_final_conexion_directa) {
                lista.add(linea);
                resultadosItinerario.add(new ItineraryResult(0, lista));
                lista.clear();
            }
        }

        // Connection lists found by both the no-transfer and the one-transfer stages; the jump
        // stage at the end reads all of them.
        ArrayList<ArrayList<KeyValue>> resultadosConexiones = new ArrayList<ArrayList<KeyValue>>();

        //Conexión entre líneas sin transbordo
        for (Type_Lines paradaOrigen : lineas_paradaOrigen)
            for (Type_Lines paradaDestino : lineas_paradaDestino)
                if (!paradaOrigen.getLinea().equals(paradaDestino.getLinea())) {
                    // Pairs where the origin and destination lines are equal are skipped; a
                    // non-empty list found here is kept for the jump stage but adds no result of
                    // its own.
                    ArrayList<KeyValue> conexiones = findConnections(paradaOrigen, paradaDestino);
                    if (conexiones != null) {
                        if (conexiones.size() > 0) {
                            resultadosConexiones.add(conexiones);
                        }
                    }
                }
        lista.clear();
        //Conexión entre líneas con 1 transbordo
        for (Type_Lines paradaOrigen : lineas_paradaOrigen)
            for (Type_Lines transferLine : getTransferLines(paradaOrigen))
                for (Type_Lines paradaDestino : lineas_paradaDestino)
                    if (!transferLine.getLinea().equals(paradaDestino.getLinea())) {
                        // Query count is the product of the three list sizes: 2 origin lines with
                        // 3 transfer lines each and 2 destination lines make up to 12 calls, each
                        // opening and closing the database.
                        ArrayList<KeyValue> conexionesA_B = findConnections(transferLine, paradaDestino);
                        if (conexionesA_B != null) {
                            if (conexionesA_B.size() > 0) {

                                // A hit both feeds the jump stage and records a type-2 result
                                // naming the origin, transfer and destination lines in that order.
                                resultadosConexiones.add(conexionesA_B);
                                lista.add(paradaOrigen.getLinea());
                                lista.add(transferLine.getLinea());
                                lista.add(paradaDestino.getLinea());
                                resultadosItinerario.add(new ItineraryResult(2, lista));
                                lista.clear();
                            }
                        }
                    }
        //Conexion con salto
        lista.clear();
        // Lines already used as the first leg of a type-3 result, so each line starts at most one
        // jump result.
        ArrayList<String> resultado_final_saltos = new ArrayList<String>();
        if (resultadosConexiones.size() > 0) {

            for (ArrayList<KeyValue> resultadoConexion : resultadosConexiones) {
                //Solo se tiene en cuenta la primera conexión de cada lista
                for (KeyValue resultado : resultadoConexion) {
                    // Example: lists [[c1, c2], [c3]] where c1 and c3 both have resultA on line L1
                    // give one type-3 result, [L1, c1.resultValue, line of c1.resultB]; c2 is
                    // never read and c3 is dropped as a repeat.
                    if (!resultado_final_saltos.contains(resultado.resultA.getLinea())) {
                        resultado_final_saltos.add(resultado.resultA.getLinea());
                        lista.add(resultado.resultA.getLinea());
                        lista.add(resultado.resultValue);
                        lista.add(resultado.resultB.getLinea());
                        resultadosItinerario.add(new ItineraryResult(3, lista));
                        lista.clear();
                    }
                    // Runs whether or not a result was added, so only the first entry of each
                    // connection list is ever examined.
                    break;
                }
            }
        }
        return resultadosItinerario;
    }

    /**
     * Supplies the middle lines for the one-transfer stage, between an origin line and a
     * destination line.
     */
    private ArrayList<Type_Lines> getTransferLines(Type_Lines linea) {
        InfoDatabaseHelper db_helper = new InfoDatabaseHelper(getApplicationContext(), "info.db");
        SQLiteDatabase db = db_helper.getReadableDatabase();
        InfoDataImporter db_importer = new InfoDataImporter(getApplicationContext(), db, "info.db", null);
        ArrayList<Type_Lines> lista = db_importer.getTransferLines(linea);
        db_importer.close();
        db.close();
        return lista;
    }

    /**
     * Lines serving a stop, looked up by its key; called once for each end of the trip.
     */
    private ArrayList<Type_Lines> getLinesAtStop(KeyValue stop) {
        InfoDatabaseHelper db_helper = new InfoDatabaseHelper(getApplicationContext(), "info.db");
        SQLiteDatabase db = db_helper.getReadableDatabase();
        InfoDataImporter db_importer = new InfoDataImporter(getApplicationContext(), db, "info.db", null);
        ArrayList<Type_Lines> array = db_importer.getLinesAtStop(stop.key);
        db_importer.close();
        db.close();
        return array;
    }

    /**
     * Name of the stop with the given id, shown in the nearest-stop labels.
     */
    private String getStopName(int id) {
        InfoDatabaseHelper db_helper = new InfoDatabaseHelper(getApplicationContext(), "info.db");
        SQLiteDatabase db = db_helper.getReadableDatabase();
        InfoDataImporter db_importer = new InfoDataImporter(getApplicationContext(), db, "info.db", null);
        String name = db_importer.getStopName(id);
        db_importer.close();
        db.close();
        return name;
    }

    /**
     * Maps a picked coordinate to a stop through the importer; callers then use the result's key
     * as the stop id.
     */
    private KeyValue findNearestStop(LatLng point) {
        InfoDatabaseHelper db_helper = new InfoDatabaseHelper(getApplicationContext(), "info.db");
        SQLiteDatabase db = db_helper.getReadableDatabase();
        InfoDataImporter db_importer = new InfoDataImporter(getApplicationContext(), db, "info.db", null);
        KeyValue nearestStop = db_importer.getNearestStop(point);
        db_importer.close();
        db.close();
        return nearestStop;
    }

    /**
     * Connection entries between two lines; callers treat both null and an empty list as no
     * connection.
     */
    private ArrayList<KeyValue> findConnections(Type_Lines origen, Type_Lines destino) {
        InfoDatabaseHelper db_helper = new InfoDatabaseHelper(getApplicationContext(), "info.db");
        SQLiteDatabase db = db_helper.getReadableDatabase();
        InfoDataImporter db_importer = new InfoDataImporter(getApplicationContext(), db, "info.db", null);
        ArrayList<KeyValue> list = db_importer.getConnections(origen, destino);
        db_importer.close();
        db.close();
        return list;
    }

    /**
     * Inicializa EmojiCompat con una fuente descargable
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

            // The font comes from the Google Play services font provider, checked against the
            // certificate array resource; setReplaceAll(true) makes EmojiCompat draw every emoji
            // it supports with it, not only those the system lacks.
            EmojiCompat.Config emojiConfig;
            // EmojiCompat configuration from the font request
            emojiConfig = new FontRequestEmojiCompatConfig(context, fontRequest);
            emojiConfig.setReplaceAll(true).

                    registerInitCallback(new EmojiCompat.InitCallback() {
                        @Override
                        public void onFailed(Throwable e) {
                            Log.e("DEBUG", "EmojiCompat initialization failed", e);
                        }

                        @Override
                        public void onInitialized() {
                            Log.i("DEBUG", "EmojiCompat initialized");
                        }
                    });
            // Loading continues in the background, and its outcome is only logged through the
            // callback.
            EmojiCompat.init(emojiConfig);
        }
    }

    /**
     * The origin is checked first, so with both stops missing only the origin field shows the
     * error. The whole result list is built on the calling thread before the detail screen starts.
     */
    private void searchItinerary(TextInputLayout campoTextoA, TextInputLayout campoTextoB, View v) {
        if (originStop == null)
            campoTextoA.setError("Esa dirección no es válida");
        else if (destinationStop == null)
            campoTextoB.setError("Esa dirección no es válida");
        else {
            ArrayList<ItineraryResult> lista = itinerarioResultados();
            Intent intent = new Intent(this.getApplicationContext(), ItineraryDetailActivity.class);
            // The key must match the one ItineraryDetailActivity reads.
            intent.putParcelableArrayListExtra("Resultado", lista);
            startActivity(intent);
        }
    }

    @Override
    public void onMapReady(GoogleMap mapa) {
        // Stored first so later picker results can add markers; the map starts centred on
        // ScreenUtils.MADRID at zoom 16.
        this.googleMap = mapa;
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(ScreenUtils.MADRID, 16));

        if (getApplicationContext() != null) {
            // The custom style is applied only when ScreenUtils.shouldApplyMapStyle allows it; a
            // style that fails to parse or a missing raw resource is logged, and the default style
            // remains.
            if (ScreenUtils.shouldApplyMapStyle(getApplicationContext())) {
                boolean success = true;
                try {
                    success = mapa.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.style_json));

                    if (!success) {
                        Log.e("DEBUG", "Style parsing failed.");
                    }
                } catch (Resources.NotFoundException e) {
                    Log.e("DEBUG", "Can't find style. Error: ", e);
                }
            }
        }

        // Hides the toolbar, the my-location button and the compass whether or not a style was
        // applied.
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
    }

    /**
     * Recibe el punto elegido en {@link PointActivity} para el campo de texto pulsado.
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 105 is the request code onClick uses; other codes, cancelled picks and missing data
        // leave fields, stops and markers unchanged.
        if (requestCode == 105) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The id stored in pendiente picks the side: a match with the origin field
                    // fills the origin, and anything else fills the destination as long as that
                    // field exists.
                    if (a_texto != null && pendiente == a_texto.getId()) {
                        // A missing lat or lng extra falls back to -1, which is still passed to
                        // the nearest-stop search.
                        LatLng origenUbica = new LatLng(
                                data.getDoubleExtra("lat", -1),
                                data.getDoubleExtra("lng", -1)
                        );
                        a_texto.setText(data.getStringExtra("direction"));
                        // Read before originStop is overwritten; it tells whether slot 0 already
                        // holds an origin marker to replace.
                        boolean hadOrigin = this.originStop != null;
                        this.originStop = findNearestStop(origenUbica);
                        String nombreParada = getStopName(originStop.key);
                        // Label text is the nearestStop string, a colon, a space and the stop's
                        // name.
                        nombreParada = getApplicationContext().getString(R.string.nearestStop) + ": " + nombreParada;
                        originNearestStopText.setText(nombreParada);
                        originNearestStopText.setVisibility(View.VISIBLE);
                        Marker marked = googleMap.addMarker(new MarkerOptions()
                                .position(origenUbica)
                                .title(getApplicationContext().getString(R.string.initialPoint)));
                        // The origin goes in slot 0, ahead of a destination picked first. A new
                        // origin replaces the old one in the list that fits the camera and on
                        // the map.
                        if (!hadOrigin) {
                            markers.add(0, marked);
                        } else {
                            // set returns the old marker, which is then taken off the map.
                            markers.set(0, marked).remove();
                        }
                    } else if (b_texto != null) {
                        LatLng origenUbica = new LatLng(
                                data.getDoubleExtra("lat", -1),
                                data.getDoubleExtra("lng", -1)
                        );
                        b_texto.setText(data.getStringExtra("direction"));
                        this.destinationStop = findNearestStop(origenUbica);
                        String nombreParada = getStopName(destinationStop.key);
                        nombreParada = getApplicationContext().getString(R.string.nearestStop) + ": " + nombreParada;
                        destinationNearestStopText.setText(nombreParada);
                        destinationNearestStopText.setVisibility(View.VISIBLE);
                        Marker marked = googleMap
                                .addMarker(new MarkerOptions()
                                        .position(origenUbica)
                                        .title(getApplicationContext().getString(R.string.destinationPoint)));
                        // The destination goes after the origin, or in slot 0 while there is none,
                        // and replaces an earlier destination in the list and on the map.
                        int slot = originStop != null ? 1 : 0;
                        // Example: with an origin, markers [O] give slot 1 and size 1, so the
                        // destination is appended as [O, D]; a second destination finds size 2 and
                        // replaces index 1. With no origin, an empty list is appended to, and a
                        // later origin is inserted at 0.
                        if (markers.size() <= slot) {
                            markers.add(marked);
                        } else {
                            markers.set(slot, marked).remove();
                        }
                    }
                    // Refits after either side changes; it moves the camera only once both markers
                    // exist.
                    moveMap();
                }
            }
        }
    }

    @Override
    public void onStart() {
        // getMapAsync is requested on every start, so onMapReady can run again and reset the
        // camera, the style and the UI settings.
        super.onStart();
        //Acceso al mapa mediante el SupportMapFragment. El ItineraryActivity recibe el mapa
        //cuando se ha cargado asíncronamente.
        SupportMapFragment mapFragmentAsync = (SupportMapFragment) getSupportFragmentManager().
                findFragmentById(R.id.GoogleMap);
        if (mapFragmentAsync != null) {
            mapFragmentAsync.getMapAsync(this);
        }
    }

    /**
     * Abre {@link PointActivity} para elegir el punto del campo de texto pulsado
     *
     * @param view campo de texto pulsado
     */
    @Override
    public void onClick(View view) {
        // pendiente is set before launching so onActivityResult knows which field the point is
        // for; both fields share request code 105.
        Intent intent = new Intent(getApplicationContext(), PointActivity.class);
        this.pendiente = view.getId();
        startActivityForResult(intent, 105);
    }

    /**
     * onCreate de la actividad {@link ItineraryActivity}, donde se inicializan los campos de texto
     * y el botón de búsqueda del itinerario.
     *
     * @param savedInstanceState Conservador de instancia
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // EmojiCompat is set up before the layout is inflated.
        initEmojiCompat();
        setContentView(R.layout.activity_itinerary);

        //Campos de las paradas cercanas
        this.originNearestStopText = findViewById(R.id.paradaCercanaOrigen);
        this.destinationNearestStopText = findViewById(R.id.paradaCercanaFinal);

        //Contenedores de los campos de texto
        TextInputLayout campoTextoA = findViewById(R.id.name_text_inputA);
        TextInputLayout campoTextoB = findViewById(R.id.name_text_inputB);

        this.a_texto = findViewById(R.id.pointA);
        this.b_texto = findViewById(R.id.pointB);
        // Tapping either field opens the point picker through onClick.
        a_texto.setOnClickListener(this);
        b_texto.setOnClickListener(this);

        Button listaPeticion = findViewById(R.id.guideMe);
        // The lambda keeps both input layouts so searchItinerary can set the error on the field
        // whose stop is missing.
        listaPeticion.setOnClickListener((v) -> searchItinerary(campoTextoA, campoTextoB, v));
    }
}
