/*
 * Lets the user choose which dossier categories to filter by and saves the choice when the screen
 * is left. onCreate binds the views and starts an asynchronous category fetch. The fetch callback
 * stores the list, attaches the adapter and a tap-to-toggle listener, and refreshes the header.
 * Every selection change flips the isSelected flags on the shared Category objects, then calls
 * updateSelectionStatus to rewrite the labels and the select-all handler. On back, saveFilter
 * writes the list as JSON and a selection count to the app preferences. NeiooController is pointed
 * at this activity on resume and stopped on pause.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.adapter.DossierFilterAdapter;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.UserController;
import com.sollavan.android.cobo.model.Category;
import com.sollavan.android.cobo.neioo.NeiooController;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.blur.BlurBehind;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.google.gson.Gson;

import java.util.ArrayList;

public class DossiersFilterActivity extends Activity {

    private Context context;

    private TextView tv_dossiers_done;
    private TextView tv_dossiers_select_all;
    private TextView tv_dossiers_filter;
    private ListView lv_dossier_filter_list;

    /**
     * Null until the category callback runs. saveFilter, selectAll and deselectAll check for null,
     * but isSelectAll and getFilterSelectedCount do not, so they may only run after loading.
     */
    private ArrayList<Category> dossierFilterItems;
    private DossierFilterAdapter dossierFilterAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dossier_filter);
        context = this;
        GoogleQA.getInstance().recordScreen("Dossiers Filter");
        initViews();
        // Done goes through onBackPressed, so it saves the filter the same way as the system back
        // key.
        tv_dossiers_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getDossierFilterItems();
    }

    private void initViews(){
        tv_dossiers_done = (TextView) findViewById(R.id.tv_dossiers_done);
        tv_dossiers_select_all = (TextView) findViewById(R.id.tv_dossiers_select_all);
        tv_dossiers_filter = (TextView) findViewById(R.id.tv_dossiers_filter);
        lv_dossier_filter_list = (ListView) findViewById(R.id.lv_dossier_filter_list);

        BlurBehind.getInstance().withAlpha(95).withFilterColor(Color.parseColor("#000000")).setBackground(this);
    }

    @Override
    public void onBackPressed() {
        // The filter is saved before super.onBackPressed(), which finishes the activity.
        saveFilter();
        super.onBackPressed();
    }

    private void saveFilter(){
        if(dossierFilterItems != null) {
            updateSelectionStatus();
            Gson gson = new Gson();
            String categoriesJson = gson.toJson(dossierFilterItems);

            SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
            // commit() writes synchronously, so the JSON is stored before the activity goes away.
            mPrefs.edit().putString("dossier_category", categoriesJson).commit();

            // A count of -1 means every category is selected. With 5 categories, 5 selected stores
            // -1, 3 selected stores 3 and none stores 0.
            if(isSelectAll()) {
                CoboApp.getInstance().getCoboPrefs().edit().putInt("dossier_filter_count", -1).commit();
            } else {
                CoboApp.getInstance().getCoboPrefs().edit().putInt("dossier_filter_count", getFilterSelectedCount()).commit();
            }
        }
    }

    private void selectAll(){
        if(dossierFilterItems != null) {
            for (int i = 0; i < dossierFilterItems.size(); i++) {
                dossierFilterItems.get(i).isSelected = true;
            }

            // The adapter is created in the same callback that sets dossierFilterItems, so it is
            // non-null here.
            dossierFilterAdapter.notifyDataSetChanged();
            updateSelectionStatus();
        }
    }

    private void deselectAll(){
        if(dossierFilterItems != null) {
            for (int i = 0; i < dossierFilterItems.size(); i++) {
                dossierFilterItems.get(i).isSelected = false;
            }

            dossierFilterAdapter.notifyDataSetChanged();
            updateSelectionStatus();
        }
    }

    private boolean isSelectAll(){
        // An empty list gives 0 == 0, so it counts as all selected, and saveFilter would store -1.
        return getFilterSelectedCount() == dossierFilterItems.size();
    }

    private void updateSelectionStatus(){
        // The select-all click listener is replaced on every refresh, so the same button deselects
        // when all are selected and selects all otherwise.
        if(isSelectAll()) {

            tv_dossiers_filter.setText(getString(R.string.dossiers_filter) + " (" + getString(R.string.dossiers_all) + ")");
            tv_dossiers_select_all.setText(getString(R.string.dossiers_deselect_all));
            tv_dossiers_select_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deselectAll();
                }
            });
            tv_dossiers_done.setEnabled(true);

        } else {

            tv_dossiers_filter.setText(getString(R.string.dossiers_filter) + " (" + getFilterSelectedCount() + ")");
            tv_dossiers_select_all.setText(getString(R.string.dossiers_select_all));
            tv_dossiers_done.setEnabled(true);

            // With nothing selected, the count suffix is dropped and Done is disabled, so leaving
            // through Done needs at least one category.
            if(getFilterSelectedCount() == 0){
                tv_dossiers_filter.setText(getString(R.string.dossiers_filter));
                tv_dossiers_select_all.setText(getString(R.string.dossiers_select_all));
                tv_dossiers_done.setEnabled(false);
            }
            tv_dossiers_select_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAll();
                }
            });
        }


    }

    public int getFilterSelectedCount(){
        int filterCount = 0;
        for(int i = 0; i < dossierFilterItems.size(); i++) {
            if(dossierFilterItems.get(i).isSelected){
                filterCount++;
            }
        }
        return filterCount;
    }

    public void getDossierFilterItems(){
        // The loading screen stays up until the category callback closes it after the list is
        // bound.
        LoadingScreen.getInstance((Activity)context).show((Activity)context);

        UserController uc = new UserController();
        uc.getCategoryList((Activity)context, null, new UserController.CategoryHandler() {
            @Override
            public void holdCategoryObjects(ArrayList<Category> categories) {

                dossierFilterItems = categories;
                dossierFilterAdapter = new DossierFilterAdapter(dossierFilterItems, context);

                lv_dossier_filter_list.setAdapter(dossierFilterAdapter);
                lv_dossier_filter_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // This flips the flag on the Category object that the adapter also holds,
                        // so notifyDataSetChanged redraws the new state.
                        dossierFilterItems.get(position).isSelected = !dossierFilterItems.get(position).isSelected;
                        dossierFilterAdapter.notifyDataSetChanged();
                        updateSelectionStatus();
                    }
                });

                // The first refresh sets the header and the select-all handler for the freshly
                // loaded selection.
                updateSelectionStatus();
                LoadingScreen.getInstance((Activity)context).close();

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        NeiooController neiooController = NeiooController.getInstance();
        neiooController.setActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // On pause the controller is pointed at this activity again before stopNeioo is called.
        NeiooController neiooController = NeiooController.getInstance();
        neiooController.setActivity(this);
        neiooController.stopNeioo();
    }
}
