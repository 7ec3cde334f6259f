/*
 * Keeps a local SQLite copy of a vehicle model catalog downloaded from a server, and lets the user
 * browse it, search it and keep a history of viewed models. At startup, onCreate builds four tabs,
 * wires the list and WebView listeners, and starts DBRequest. DBRequest fetches the full catalog
 * as a JSON array off the main thread, then updateDB stores it through DB.addModels and refills
 * both brand lists. The first tab drills from brand to group to model to a web page over all rows,
 * and the second tab does the same over rows typed 'moto'. The listeners and onBackPressed share
 * catalogStatus, autoDepth and motoDepth to know which level is on screen.
 */
package ru.wellazo.keydb;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Row value shown in the model, search and journal lists; dbid is the server id that links a
     * list position back to its table row and page.
     */
    class Model {
        Model(String name, String brand, int dbid) {
            this.name = name;
            this.dbid = dbid;
            this.brand = brand;
        }

        public String name;
        public String brand;
        public int dbid;
    }

    /**
     * Owns the single models table; each query method opens the database, reads a cursor into a
     * list, and returns it for an adapter in the activity.
     */
    class DB extends SQLiteOpenHelper {

        // All Static variables
        // Database Version
        private static final int DATABASE_VERSION = 2;

        // Database Name
        private static final String DATABASE_NAME = "keydb";

        // Models table name
        private static final String TABLE_MODELS = "models";

        // Models Table Columns names
        private static final String KEY_ID = "id";
        /**
         * dbid holds the server's model id and is declared unique, which is what makes
         * re-downloading the catalog skip rows it already has.
         */
        private static final String KEY_DBID = "dbid";
        private static final String KEY_BRAND = "brand";
        private static final String KEY_MODGROUP = "modgroup";
        private static final String KEY_MODEL = "model";
        private static final String KEY_YSTART = "ystart";
        private static final String KEY_YEND = "yend";
        private static final String KEY_MTYPE = "mtype";
        /**
         * Seconds since the epoch of the last view, 0 after a journal reset, and NULL for rows
         * never viewed, because addModels does not set it.
         */
        private static final String KEY_LASTVIEWED = "lastviewed";


        public DB(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * id is INTEGER PRIMARY KEY, so SQLite fills it as the rowid; the app itself identifies
         * rows only by dbid.
         */
        public String getCreateQuery() {
            return "CREATE TABLE " + TABLE_MODELS + "("
                    + KEY_ID + " INTEGER PRIMARY KEY," + KEY_DBID + " INTEGER unique,"
                    + KEY_BRAND + " TEXT,"
                    + KEY_MODGROUP + " TEXT,"
                    + KEY_MODEL + " TEXT,"
                    + KEY_YSTART + " INTEGER,"
                    + KEY_YEND + " INTEGER,"
                    + KEY_MTYPE + " TEXT," + KEY_LASTVIEWED + " INTEGER" + ")";
        }

        // Creating Tables
        @Override
        public void onCreate(SQLiteDatabase db) {
            String CREATE_MODELS_TABLE = getCreateQuery();
            db.execSQL(CREATE_MODELS_TABLE);
        }

        /**
         * Upgrades rebuild the table instead of migrating it, so the downloaded rows and the view
         * history are lost and refilled by the next download.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String create = getCreateQuery();
            // Case 1 has no break and falls into case 2, so the table is dropped and created twice
            // and ends up empty. Because onUpgrade runs only when oldVersion is below
            // DATABASE_VERSION, case 2 is reached only through that fall-through.
            switch (oldVersion) {
                case 1:
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_MODELS);
                    db.execSQL(create);
                case 2:
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_MODELS);
                    db.execSQL(create);
                    break;
            }
        }

        /**
         * SQLiteOpenHelper calls this when the stored version is higher than DATABASE_VERSION;
         * without the override the helper would throw instead of opening the database.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String create = getCreateQuery();
            // A downgrade does the same, so any version change rebuilds the table. oldVersion is
            // above 2 here, so the switch goes by the version reached.
            switch (newVersion) {
                case 1:
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_MODELS);
                    db.execSQL(create);
                case 2:
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_MODELS);
                    db.execSQL(create);
                    break;
            }
        }

        /**
         * Used by the update button, so the next download starts from an empty table, and
         * lastviewed history goes with it.
         */
        public void dropModelsTable() {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MODELS);
            String CREATE_MODELS_TABLE = getCreateQuery();
            db.execSQL(CREATE_MODELS_TABLE);
        }

        /**
         * Runs every insert inside one transaction, so a catalog of thousands of rows is committed
         * once instead of once per row.
         */
        public void addModels(JSONArray models) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                db.beginTransaction();
                for (int i = 0; i < models.length(); i++) {
                    ContentValues values = new ContentValues();
                    JSONObject obj = models.getJSONObject(i);
                    // A key missing from any object makes getInt or getString throw JSONException,
                    // which is rethrown below as a RuntimeException.
                    values.put(KEY_DBID, obj.getInt("id"));
                    values.put(KEY_BRAND, obj.getString("brand"));
                    values.put(KEY_MODGROUP, obj.getString("model"));
                    values.put(KEY_MODEL, obj.getString("modgroup"));
                    values.put(KEY_YSTART, obj.getInt("startyear"));
                    values.put(KEY_YEND, obj.getInt("endyear"));
                    values.put(KEY_MTYPE, obj.getString("type"));

                    // With CONFLICT_IGNORE, an object whose id already exists is skipped. For
                    // example, if dbid 42 is stored and viewed, downloading it again leaves the
                    // row and its lastviewed unchanged instead of failing the whole batch.
                    db.insertWithOnConflict(TABLE_MODELS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                // Marking success before endTransaction is what commits the inserts;
                // endTransaction alone would roll them back.
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // Later calls to getWritableDatabase open the helper's database again after this
            // close.
            db.close(); // Closing database connection
        }

        /**
         * Reads mtype for one fixed brand into a local list that is then discarded, so it changes
         * nothing.
         */
        public void debugDB() {
            ArrayList<String> brandList = new ArrayList<String>();

            String selectQuery = "select " + KEY_MTYPE + " from " + TABLE_MODELS + " where " + KEY_BRAND + "='HONDA'";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    brandList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        }

        public ArrayList<String> getBrands() {
            ArrayList<String> brandList = new ArrayList<String>();

            // No mtype filter here, so the first tab lists brands of every type, including those
            // that also appear under the 'moto' tab.
            String selectQuery = "select distinct " + KEY_BRAND + " from " + TABLE_MODELS + " order by " + KEY_BRAND;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                {
                    do {
                        // Adding brand to list
                        brandList.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();
            return brandList;
        }

        public ArrayList<String> getGroups(String brand) {
            ArrayList<String> groupList = new ArrayList<String>();

            // The brand is bound as a ? argument, so quotes in a brand name need no escaping.
            String selectQuery = "select distinct " + KEY_MODGROUP + " from " + TABLE_MODELS + " where " + KEY_BRAND + "=? order by " + KEY_MODGROUP;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[] { brand });

            if (cursor.moveToFirst()) {
                {
                    do {
                        // Adding group to list
                        groupList.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();
            return groupList;
        }

        public ArrayList<Model> getModels(String brand, String group) {
            ArrayList<Model> modelList = new ArrayList<Model>();

            // The query does not select brand, so each Model gets the brand argument that was
            // passed in; its order matches the adapter built in populateModels.
            String selectQuery = "select " + KEY_DBID + ", " + KEY_MODEL + " from " + TABLE_MODELS + " where " + KEY_BRAND + "=? and " + KEY_MODGROUP + "=? order by " + KEY_MODEL;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[] { brand, group });


            if (cursor.moveToFirst()) {
                {
                    do {
                        // Adding model to list
                        Model item = new Model(cursor.getString(1), brand, cursor.getInt(0));
                        modelList.add(item);
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();
            return modelList;
        }

        public ArrayList<String> getBrandsM() {
            ArrayList<String> brandList = new ArrayList<String>();

            // Same as getBrands, limited to rows whose mtype is exactly 'moto'.
            String selectQuery = "select distinct " + KEY_BRAND + " from " + TABLE_MODELS + " where " + KEY_MTYPE + "='moto' order by " + KEY_BRAND;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                {
                    do {
                        // Adding brand to list
                        brandList.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();
            return brandList;
        }

        public ArrayList<String> getGroupsM(String brand) {
            ArrayList<String> groupList = new ArrayList<String>();

            // Both the brand and the 'moto' type must match, so a group shows here only if it
            // holds moto rows for that brand.
            String selectQuery = "select distinct " + KEY_MODGROUP + " from " + TABLE_MODELS + " where " + KEY_BRAND + "=? and " + KEY_MTYPE + "='moto' order by " + KEY_MODGROUP;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[] { brand });

            if (cursor.moveToFirst()) {
                {
                    do {
                        // Adding group to list
                        groupList.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();
            return groupList;
        }

        public ArrayList<Model> getModelsM(String brand, String group) {
            ArrayList<Model> modelList = new ArrayList<Model>();

            // The moto counterpart of getModels. Cursor column 0 is dbid and column 1 is model,
            // read in that order below.
            String selectQuery = "select " + KEY_DBID + ", " + KEY_MODEL + " from " + TABLE_MODELS + " where " + KEY_BRAND + "=? and " + KEY_MODGROUP + "=? and " + KEY_MTYPE + "='moto' order by " + KEY_MODEL;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[] { brand, group });


            if (cursor.moveToFirst()) {
                {
                    do {
                        // Adding model to list
                        Model item = new Model(cursor.getString(1), brand, cursor.getInt(0));
                        modelList.add(item);
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();
            return modelList;
        }

        public ArrayList<Model> findModels(String q) {
            ArrayList<Model> modelList = new ArrayList<Model>();

            // A row matches if the text appears in its brand, group or model column. Results are
            // ordered by brand only, so order within a brand follows SQLite's scan.
            String selectQuery = "select " + KEY_DBID + ", " + KEY_BRAND + ", " + KEY_MODEL + " from " + TABLE_MODELS + " where " + KEY_BRAND + " like ? or " + KEY_MODGROUP + " like ? or " + KEY_MODEL + " like ? order by " + KEY_BRAND;
            // The input is wrapped as %q%, so any characters in q that LIKE treats as wildcards
            // stay wildcards. An empty q gives %%, which matches every non-null value and so lists
            // the whole catalog. SQLite's LIKE ignores case for ASCII letters, so "hon" matches
            // "HONDA".
            String pattern = "%" + q + "%";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[] { pattern, pattern, pattern });


            if (cursor.moveToFirst()) {
                {
                    do {
                        // Adding model to list
                        Model item = new Model(cursor.getString(2), cursor.getString(1), cursor.getInt(0));
                        modelList.add(item);
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();
            return modelList;
        }

        public String getModelType(int dbid) {
            // The id is an int turned into digits, so the query text can only hold a number.
            String selectQuery = "select " + KEY_MTYPE + " from " + TABLE_MODELS + " where " + KEY_DBID + "=" + Integer.toString(dbid);

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            cursor.moveToFirst();
            // Returns the mtype text as stored; both click handlers treat "auto" as the first tab
            // and any other value as the moto tab.
            String result = cursor.getString(0);
            cursor.close();
            return result;
        }

        public int setViewed(int dbid) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Stores whole seconds. Viewing at 1700000000500 ms stores 1700000000, and the newest
            // view sorts first in getViewed.
            values.put(KEY_LASTVIEWED, System.currentTimeMillis() / 1000L);

            // updating row
            return db.update(TABLE_MODELS, values, KEY_DBID + " = " + dbid, null);
        }

        public int resetViewed() {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Writes 0 rather than NULL to every row; both values stay out of the journal query.
            values.put(KEY_LASTVIEWED, 0);

            // updating rows
            return db.update(TABLE_MODELS, values, null, null);
        }

        public ArrayList<Model> getViewed() {
            ArrayList<Model> modelList = new ArrayList<Model>();

            // In SQL, "NULL != 0" is NULL, not true, so never-viewed rows are excluded along with
            // reset ones. Descending order puts a view stored as 2000 above one stored as 1000.
            String selectQuery = "select " + KEY_DBID + ", " + KEY_BRAND + ", " + KEY_MODEL + " from " + TABLE_MODELS + " where " + KEY_LASTVIEWED + " != 0 order by " + KEY_LASTVIEWED + " desc";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {

                do {
                    // Adding model to list
                    Model item = new Model(cursor.getString(2), cursor.getString(1), cursor.getInt(0));
                    modelList.add(item);
                } while (cursor.moveToNext());
            }

            cursor.close();
            return modelList;
        }

        // Getting models count
        public int countModels() {
            // Counts rows by stepping through every row of a full select, so the cost grows with
            // the catalog size.
            String countQuery = "SELECT  * FROM " + TABLE_MODELS;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(countQuery, null);
            int i = 0;

            if (cursor.moveToFirst()) {
                do {
                    i++;
                } while (cursor.moveToNext());
            }
            return i;
        }

    }

    private DB db;
    /**
     * Each of these lists runs parallel to the adapter of one ListView, so a click position
     * indexes straight into it. It must be replaced together with that adapter, or clicks would
     * open the wrong dbid.
     */
    private ArrayList<Model> modelListCatalog;
    private ArrayList<Model> modelListCatalogM;
    private ArrayList<Model> modelListSearch;
    private ArrayList<Model> modelListJournal;
    private String selectedBrand;
    private String selectedBrandM;
    private String selectedGroup;
    private String selectedGroupM;
    /**
     * Holds the clicked model's dbid as decimal text, not its display name.
     */
    private String selectedModel;
    private String selectedModelM;
    private ListView brandList;
    private ListView brandListM;
    private ListView groupList;
    private ListView groupListM;
    private ListView modelList;
    private ListView modelListM;
    private ListView searchResultsList;
    private ListView journalList;
    private EditText searchInput;
    /**
     * Encodes the visible level: 0 to 3 for the first tab, 11 to 13 for the moto tab, and 4 or 5
     * when a page was opened from search or the journal. onBackPressed and both progress handlers
     * branch on it.
     */
    private int catalogStatus;
    /**
     * The depth each catalog tab was last left at, from 0 to 3, so switching tabs can restore
     * catalogStatus for that tab.
     */
    private int autoDepth;
    private int motoDepth;
    private int lastTab;
    private WebView webView;
    private WebView webViewM;
    private TabHost tabHost;
    private ProgressBar progressBar;
    private ProgressBar progressBarM;
    /**
     * Either "ru" or "en", sent as the lang parameter of page requests. A device set to German
     * gets "en".
     */
    private String locale;
    // The catalog server's base address; the system property keydb.server points it elsewhere.
    private final String server = System.getProperty("keydb.server", "https://keydb.example/keydb/");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Подключение к локальной БД
        db = new DB(this);

        // Logs the raw language code before it is reduced to ru or en below.
        Log.v("lang", Locale.getDefault().getLanguage());

        if(!Locale.getDefault().getLanguage().equals("ru"))
            locale = "en";
        else
            locale = "ru";

        // Загрузка разметки компонентов
        setContentView(R.layout.activity_main);
        setTitle("KeyDB");

        // setup must run before addTab on a TabHost found in a layout, or adding tabs fails.
        tabHost = findViewById(R.id.tabHost);
        tabHost.setup();

        // инициализация вкладок
        TabHost.TabSpec tabSpec;

        // Вкладка АВТО
        tabSpec = tabHost.newTabSpec("tag1");
        tabSpec.setContent(R.id.linearLayout);
        tabSpec.setIndicator(getResources().getString(R.string.menu_auto));
        tabHost.addTab(tabSpec);

        // Вкладка МОТО
        tabSpec = tabHost.newTabSpec("tag2");
        tabSpec.setContent(R.id.linearLayout5);
        tabSpec.setIndicator(getResources().getString(R.string.menu_moto));
        tabHost.addTab(tabSpec);

        // Вкладка ПОИСК
        tabSpec = tabHost.newTabSpec("tag3");
        tabSpec.setContent(R.id.linearLayout2);
        tabSpec.setIndicator(getResources().getString(R.string.menu_search));
        tabHost.addTab(tabSpec);

        // Вкладка ИСТОРИЯ
        tabSpec = tabHost.newTabSpec("tag4");
        tabSpec.setContent(R.id.linearLayout3);
        tabSpec.setIndicator(getResources().getString(R.string.menu_history));
        tabHost.addTab(tabSpec);


        // Tab 0 is the first catalog tab, which matches the initial catalogStatus of 0.
        tabHost.setCurrentTab(0);

        // Верхная панель в виде обычной верхней панели
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // Настройка браузера
        webView = this.findViewById(R.id.webview);
        // JavaScript and DOM storage are enabled on both views because the model pages are
        // rendered by the server as web pages.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Настройка браузера (Moto)
        webViewM = this.findViewById(R.id.webviewM);
        webViewM.getSettings().setJavaScriptEnabled(true);
        webViewM.getSettings().setDomStorageEnabled(true);

        // Статус каталога
        // 0 - Бренды
        // 1 - Группы моделей
        // 2 - Модели
        // 3 - Браузер
        catalogStatus = 0;
        autoDepth = 0;
        motoDepth = 0;

        // Компоненты интерфейса
        brandList = findViewById(R.id.brandListView);
        groupList = findViewById(R.id.groupListView);
        modelList = findViewById(R.id.modelListView);

        brandListM = findViewById(R.id.brandListViewM);
        groupListM = findViewById(R.id.groupListViewM);
        modelListM = findViewById(R.id.modelListViewM);

        searchResultsList = findViewById(R.id.searchResults);

        journalList = findViewById(R.id.journal);

        // Runs before the download starts, so history from earlier runs shows even if the server
        // cannot be reached.
        populateJournal();

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                // Only the two catalog tabs update catalogStatus; switching to search or the
                // journal leaves it as it was. For the moto tab, motoDepth 2 gives status 12.
                int curTab = tabHost.getCurrentTab();
                if( curTab == 0 ) {
                    catalogStatus = autoDepth;
                }
                if( curTab == 1 ) {
                    catalogStatus = 10 + motoDepth;
                }
            }
        });

        // Устанавка поиска
        searchInput = findViewById(R.id.searchInput);
        // Вывод результатов поиска по вводу
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Queries the database again on the main thread after every edit, including when
                // the text is cleared.
                populateSearchResults(s.toString());

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Обработчик нажатия на бренд
        brandList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The cast holds because the adapters use simple_list_item_1, whose row view is a
                // single TextView.
                TextView itemText = (TextView) v;
                selectedBrand = itemText.getText().toString();
                // The group list is filled before it is made visible, so the old brand's groups
                // never show.
                populateGroups(selectedBrand);
                brandList.setVisibility(View.GONE);
                groupList.setVisibility(View.VISIBLE);
                // Both fields are set so the depth survives a trip to another tab and back.
                catalogStatus = 1;
                autoDepth = 1;

            }
        });

        // Обработчик нажатия бренд M
        brandListM.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                TextView itemText = (TextView) v;
                selectedBrandM = itemText.getText().toString();
                // The moto chain uses its own selected fields and lists, so the two tabs keep
                // separate drill-down positions.
                populateGroupsM(selectedBrandM);
                brandListM.setVisibility(View.GONE);
                groupListM.setVisibility(View.VISIBLE);
                // 11 is 10 plus motoDepth 1, matching what onTabChanged would compute.
                catalogStatus = 11;
                motoDepth = 1;

            }
        });

        // Обработчик нажатия на группу моделей
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                TextView itemText = (TextView) v;
                selectedGroup = itemText.getText().toString();
                // Depends on selectedBrand set by the brand click; the group list is reachable
                // only through that click.
                populateModels(selectedBrand, selectedGroup);
                groupList.setVisibility(View.GONE);
                modelList.setVisibility(View.VISIBLE);
                catalogStatus = 2;
                autoDepth = 2;
            }
        });

        // Обработчик нажатия на группу моделей M
        groupListM.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                TextView itemText = (TextView) v;
                selectedGroupM = itemText.getText().toString();
                populateModelsM(selectedBrandM, selectedGroupM);
                groupListM.setVisibility(View.GONE);
                modelListM.setVisibility(View.VISIBLE);
                catalogStatus = 12;
                motoDepth = 2;
            }
        });

        // Обработчик нажатия на модель
        modelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Clears the previous page first, so it does not stay visible while the new model
                // page loads.
                loadUrl("about:blank");
                // modelListCatalog is the list populateModels built with this adapter, so the
                // position maps to the right row.
                selectedModel = Integer.toString(modelListCatalog.get(position).dbid);
                // loadModel also records the view and refreshes the journal before requesting the
                // page.
                loadModel(modelListCatalog.get(position).dbid);
                modelList.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                catalogStatus = 3;
                autoDepth = 3;
            }
        });

        // Обработчик нажатия на модель M
        modelListM.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                loadUrlM("about:blank");
                selectedModelM = Integer.toString(modelListCatalogM.get(position).dbid);
                loadModelM(modelListCatalogM.get(position).dbid);
                modelListM.setVisibility(View.GONE);
                webViewM.setVisibility(View.VISIBLE);
                catalogStatus = 13;
                motoDepth = 3;
            }
        });

        // Обработчик нажатия на результат быстрого поиска
        searchResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Reads the type from the database for each click, because Model rows from
                // findModels carry no type.
                if (db.getModelType(modelListSearch.get(position).dbid).equals("auto")) {
                    loadUrl("about:blank");
                    selectedModel = Integer.toString(modelListSearch.get(position).dbid);
                    loadModel(modelListSearch.get(position).dbid);
                    // setCurrentTab fires onTabChanged synchronously, which sets catalogStatus to
                    // autoDepth; assigning 4 afterwards is what makes back return to the brand
                    // list. Done the other way round, the listener would overwrite the 4.
                    tabHost.setCurrentTab(0);
                    // All three list levels are hidden, whatever depth the tab was left at, so
                    // only the page shows.
                    modelList.setVisibility(View.GONE);
                    brandList.setVisibility(View.GONE);
                    groupList.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    // autoDepth is left unchanged, so leaving and re-entering the tab restores the
                    // depth from before the search.
                    catalogStatus = 4;
                } else {
                    loadUrlM("about:blank");
                    selectedModelM = Integer.toString(modelListSearch.get(position).dbid);
                    loadModelM(modelListSearch.get(position).dbid);
                    tabHost.setCurrentTab(1);
                    modelListM.setVisibility(View.GONE);
                    brandListM.setVisibility(View.GONE);
                    groupListM.setVisibility(View.GONE);
                    webViewM.setVisibility(View.VISIBLE);
                    catalogStatus = 5;
                }

            }
        });

        // Обработчик нажатия на запись журнала
        journalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Mirrors the search handler, but indexes into modelListJournal, which
                // populateJournal refreshes on every view.
                if (db.getModelType(modelListJournal.get(position).dbid).equals("auto")) {
                    loadUrl("about:blank");
                    selectedModel = Integer.toString(modelListJournal.get(position).dbid);
                    loadModel(modelListJournal.get(position).dbid);
                    tabHost.setCurrentTab(0);
                    modelList.setVisibility(View.GONE);
                    brandList.setVisibility(View.GONE);
                    groupList.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    catalogStatus = 4;
                } else {
                    loadUrlM("about:blank");
                    selectedModelM = Integer.toString(modelListJournal.get(position).dbid);
                    loadModelM(modelListJournal.get(position).dbid);
                    tabHost.setCurrentTab(1);
                    modelListM.setVisibility(View.GONE);
                    brandListM.setVisibility(View.GONE);
                    groupListM.setVisibility(View.GONE);
                    webViewM.setVisibility(View.VISIBLE);
                    catalogStatus = 5;
                }
            }

        });

        // Загрузка полосы прогресса
        progressBar = findViewById(R.id.pB1);

        // Обработчик браузера полосы-загрузки
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The bar is shown only while a page state is active, so the about:blank loads
                // triggered by going back do not flash it.
                if (progress < 100 && (catalogStatus == 3 || catalogStatus == 13 || catalogStatus == 4 || catalogStatus == 5)) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                progressBar.setProgress(progress);
                // Hiding and resetting the bar at 100 leaves it at 0 for the next load.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    progressBar.setProgress(0);
                }
            }

            // Only webView gets here, because only its settings enable multiple windows. The
            // hit-test extra holds the link under the touch, and it is handed to an outside
            // viewer; with no link under the touch it is null and nothing is opened. Returning
            // false tells WebView that no new window was created.
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
            {
                // Открытие ссылки нового окна во внешнем браузере
                WebView.HitTestResult result = view.getHitTestResult();
                // For a link, the extra is its URL; for other hit types, such as plain text, it
                // can be null, which the check below handles.
                String data = result.getExtra();
                if (data == null) {
                    return false;
                }

                Log.v("status", "success");

                Intent webPageIntent = new Intent(Intent.ACTION_VIEW);
                webPageIntent.setData(Uri.parse(data));
                startActivity(webPageIntent);
                return false;
            }

        });

        WebSettings webSettings = webView.getSettings();
        // WebView calls onCreateWindow above only when this is set, and only this view sets it.
        webSettings.setSupportMultipleWindows(true);

        // Загрузка полосы прогресса (Moto)
        progressBarM = findViewById(R.id.pB1M);

        // Обработчик браузера полосы-загрузки (Moto)
        webViewM.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Uses the same status set as the first tab's handler, so either bar can show
                // while any page state is active.
                if (progress < 100 && (catalogStatus == 3 || catalogStatus == 13 || catalogStatus == 4 || catalogStatus == 5)) {
                    progressBarM.setVisibility(View.VISIBLE);
                }

                progressBarM.setProgress(progress);
                if (progress == 100) {
                    progressBarM.setVisibility(View.GONE);
                    progressBarM.setProgress(0);
                }
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("https://")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return false;
                }
            }

        });

        // Запуск загрузки БД
        new DBRequest().execute();
    }

    // Загрузка адреса в браузере
    public void loadUrl(String url) {
        // Resets the bar before loading, so the first progress callback does not start from the
        // previous page's value.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        webView.loadUrl(url);
    }

    public void loadModel(int dbid) {
        // Records the view before the page request, so the journal updates even if the page never
        // loads.
        db.setViewed(dbid);
        populateJournal();
        Log.v("request", server + "webview.php?type=apprequest&lang=" + locale + "&id=" + dbid);
        // Builds, for example, server + "webview.php?type=apprequest&lang=en&id=42" for dbid 42 on
        // a non-Russian device.
        String url = server + "webview.php?type=apprequest&lang=" + locale + "&id=" + dbid;
        loadUrl(url);
    }

    // Загрузка адреса в браузере M
    public void loadUrlM(String url) {
        progressBarM.setProgress(0);
        progressBarM.setMax(100);
        webViewM.loadUrl(url);
    }

    public void loadModelM(int dbid) {
        db.setViewed(dbid);
        populateJournal();
        // Same request as loadModel; only the target WebView and progress bar differ.
        String url = server + "webview.php?type=apprequest&lang=" + locale + "&id=" + dbid;
        loadUrlM(url);
    }

    // Загрузка данных БД
    public void updateDB(JSONArray json) {
        // Rows already stored are kept by addModels, so an empty download leaves the brand lists
        // filled from the table.
        db.addModels(json);
        populateBrands();
        populateBrandsM();
    }

    // Запрос данных БД
    private class DBRequest extends AsyncTask<String, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(String... params) {
            // Opens a plain stream from the URL and reads the whole body into memory before
            // parsing.
            BufferedReader in;
            StringBuilder sb = new StringBuilder();

            try {
                URL apiUrl = new URL(server + "api.php?request=get_full_db");
                in = new BufferedReader(new InputStreamReader(apiUrl.openStream()));

                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    // readLine drops line breaks, so "\n" is added back; JSON treats it as
                    // whitespace.
                    sb.append(inputLine + "\n");
                }

                String jsonString = sb.toString();
                JSONArray json = null;

                try {
                    // A body that is not a JSON array throws RuntimeException out of the
                    // background task instead of returning a value.
                    json = new JSONArray(jsonString);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                in.close();

                // The array goes to onPostExecute, which runs on the main thread where the lists
                // may be touched.
                return json;
            } catch (IOException e) {
                // The server could not be read: no rows come, and the stored catalog stays.
                return new JSONArray();
            }

        }

        @Override
        protected void onPostExecute(JSONArray json) {
            // Runs after every request, including one that failed with an IOException and produced
            // an empty array.
            updateDB(json);
        }
    }

    // Заполнение каталога
    private void populateBrands() {
        ListView brands = findViewById(R.id.brandListView);
        // The strings are copied into an array for the adapter; clicks read the row text back from
        // the view, so no parallel list is kept.
        ArrayList<String> items = db.getBrands();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items.toArray(new String[items.size()]));

        brands.setAdapter(adapter);
    }

    private void populateGroups(String brand) {
        ListView groups = findViewById(R.id.groupListView);
        ArrayList<String> items = db.getGroups(brand);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items.toArray(new String[items.size()]));

        groups.setAdapter(adapter);
    }

    private void populateModels(String brand, String group) {
        ListView models = findViewById(R.id.modelListView);
        // Replaces modelListCatalog together with the adapter below, keeping positions aligned for
        // the click handler.
        modelListCatalog = db.getModels(brand, group);

        // Only names are shown; the dbid stays in modelListCatalog at the same index.
        String[] names = new String[modelListCatalog.size()];

        for (int i = 0; i < modelListCatalog.size(); i++) {
            names[i] = modelListCatalog.get(i).name;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        models.setAdapter(adapter);
    }

    // Заполнение каталога (Moto)
    private void populateBrandsM() {
        ListView brands = findViewById(R.id.brandListViewM);
        // Moto-only brands; refreshed on every download together with the first tab's list.
        ArrayList<String> items = db.getBrandsM();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items.toArray(new String[items.size()]));

        brands.setAdapter(adapter);
    }

    private void populateGroupsM(String brand) {
        ListView groups = findViewById(R.id.groupListViewM);
        ArrayList<String> items = db.getGroupsM(brand);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items.toArray(new String[items.size()]));

        groups.setAdapter(adapter);
    }

    private void populateModelsM(String brand, String group) {
        ListView models = findViewById(R.id.modelListViewM);
        // Same alignment rule as populateModels, using modelListCatalogM for the moto click
        // handler.
        modelListCatalogM = db.getModelsM(brand, group);

        String[] names = new String[modelListCatalogM.size()];

        for (int i = 0; i < modelListCatalogM.size(); i++) {
            names[i] = modelListCatalogM.get(i).name;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        models.setAdapter(adapter);
    }

    // Заполнение результатов быстрого поиска
    private void populateSearchResults(String q) {
        ListView searchResults = findViewById(R.id.searchResults);
        // Prefixes each name with its brand below, so identical model names from different brands
        // can be told apart.
        modelListSearch = db.findModels(q);

        String[] names = new String[modelListSearch.size()];

        for (int i = 0; i < modelListSearch.size(); i++) {
            names[i] = modelListSearch.get(i).brand + " " + modelListSearch.get(i).name;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        searchResults.setAdapter(adapter);
    }

    // Заполнение результатов журнала
    private void populateJournal() {
        ListView journal = findViewById(R.id.journal);
        // Rebuilt after every view and reset, so the newest view is always at the top.
        modelListJournal = db.getViewed();

        String[] names = new String[modelListJournal.size()];

        for (int i = 0; i < modelListJournal.size(); i++) {
            names[i] = modelListJournal.get(i).brand + " " + modelListJournal.get(i).name;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        journal.setAdapter(adapter);
    }

    // Обработчик кнопки очистки журнала
    public void clearJournalButton(View v) {
        // Only lastviewed is cleared; catalog rows stay.
        db.resetViewed();
        populateJournal();

        alertWindow("", "Журнал очищен");
    }

    // Обработчик кнопки обновления
    public void updateDBButton(View v) {
        // The table is emptied first, then the download starts. execute returns at once, so
        // populateBrands here shows the empty table, and the lists fill again when onPostExecute
        // calls updateDB. The journal went with the table, so it is shown empty too.
        db.dropModelsTable();
        // Runs after the drop, so its inserts land in the fresh table when it completes.
        new DBRequest().execute();
        populateBrands();
        populateJournal();
        alertWindow("", "База данных успешно обновлена");
    }

    // Окно "попап"
    public void alertWindow(String title, String message) {
        // Built without buttons, then given one neutral OK button below that only dismisses it.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        // Скрытие попапа по нажатии ОК
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Вывод попапа
        alertDialog.show();
    }

    /**
     * Steps one level up within the current state. At a tab's top level, or for any status not
     * listed, the task is sent to the background instead of the activity being finished.
     */
    @Override
    public void onBackPressed() {
        if (catalogStatus == 1) {
            groupList.setVisibility(View.GONE);
            brandList.setVisibility(View.VISIBLE);
            catalogStatus = 0;
            autoDepth = 0;
        } else if (catalogStatus == 2) {
            modelList.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);
            catalogStatus = 1;
            autoDepth = 1;
        } else if (catalogStatus == 3) {
            webView.setVisibility(View.GONE);
            // Loading about:blank stops the page and frees its content while the view is hidden.
            loadUrl("about:blank");
            modelList.setVisibility(View.VISIBLE);
            catalogStatus = 2;
            autoDepth = 2;
        } else if (catalogStatus == 11) {
            groupListM.setVisibility(View.GONE);
            brandListM.setVisibility(View.VISIBLE);
            catalogStatus = 0;
            motoDepth = 0;
        } else if (catalogStatus == 12) {
            modelListM.setVisibility(View.GONE);
            groupListM.setVisibility(View.VISIBLE);
            catalogStatus = 11;
            motoDepth = 1;
        } else if (catalogStatus == 13) {
            webViewM.setVisibility(View.GONE);
            loadUrlM("about:blank");
            modelListM.setVisibility(View.VISIBLE);
            catalogStatus = 12;
            motoDepth = 2;
        } else if (catalogStatus == 4) {
            webView.setVisibility(View.GONE);
            brandList.setVisibility(View.VISIBLE);
            catalogStatus = 0;
            autoDepth = 0;
        } else if (catalogStatus == 5) {
            webViewM.setVisibility(View.GONE);
            brandListM.setVisibility(View.VISIBLE);
            catalogStatus = 0;
            motoDepth = 0;
        } else {
            // moveTaskToBack keeps the activity alive, so the tabs and drill-down state are still
            // there when the app is reopened.
            moveTaskToBack(true);
        }
    }

}
