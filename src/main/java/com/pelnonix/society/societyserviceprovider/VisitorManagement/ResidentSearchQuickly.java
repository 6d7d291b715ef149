/*
 * Lets a user pick residents by typing into an autocomplete box and collect them in a list shown
 * below it. onCreate opens the resident store, builds a grid of tower buttons from the
 * "tower_names" preferences and then wires up the search box, the list and the continue card.
 * Tapping a tower stores its name in the text watcher so that later lookups are narrowed to that
 * tower, and "ALL" clears the filter. Picking a suggestion looks the resident up by its
 * name/address string and appends name, address and email to feedsList unless that resident is
 * already there. Tapping the continue card turns the list into a JSON array.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnonix.society.societyserviceprovider.CustomAutoCompleteTextChangedListenerV2;
import com.pelnonix.society.societyserviceprovider.CustomAutoCompleteView;
import com.pelnonix.society.societyserviceprovider.R;
import com.pelnonix.society.societyserviceprovider.ResidentSQLStore;
import com.pelnonix.society.societyserviceprovider.ResidentSociety;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResidentSearchQuickly extends AppCompatActivity {
    RecyclerView residentList;
    /**
     * Residents picked so far, in pick order; created empty by initRecyclerAndSearch and read by
     * both click handlers.
     */
    private List<V4ResidentData> feedsList;
    V4ResidentAdapter adapter ;
    /**
     * Continue card; hidden while feedsList is empty and shown once it holds an entry.
     */
    CardView addNowCard;

    public CustomAutoCompleteView myAutoComplete;

    public ArrayAdapter<String> myAdapter;
    ResidentSQLStore sqlStore;
    /**
     * Tower name chosen from the button grid, or "  ALL   "; empty until a button is tapped, so
     * the text watcher starts unfiltered.
     */
    String selectedTower = "";
    /**
     * Suggestion strings for the autocomplete; starts with a single placeholder and is replaced
     * wholesale by each getItems call.
     */
    public String[] item = {"Please search..."};
    /**
     * Created in initRecyclerAndSearch; the tower buttons write its m_tower_name, so it must exist
     * before any button is tapped.
     */
    CustomAutoCompleteTextChangedListenerV2 textWatcher = null;
    String selectedName = null;

    /**
     * Closes the soft keyboard for any activity; called after a suggestion is picked so the
     * keyboard does not cover the list below.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Must run after residentList and sqlStore are set, since it configures the list and its item
     * listener reads the store.
     */
    void initRecyclerAndSearch(){
        residentList.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        residentList.setLayoutManager(layoutManager);

        feedsList = new ArrayList<>();

        addNowCard   = (CardView) findViewById(R.id.add_now_card) ;
        // The adapter is attached to the RecyclerView only when the first resident is added, so
        // the list stays empty until then.
        V4ResidentAdapter residentAdapter = new V4ResidentAdapter(feedsList,addNowCard)  ;
        adapter = residentAdapter;

        // Initiate CustomAutocompleteView.
        myAutoComplete = (CustomAutoCompleteView)findViewById(R.id.myautocomplete);
        // Focus plus showSoftInput opens the keyboard on the search box as soon as the screen
        // appears.
        myAutoComplete.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(myAutoComplete, InputMethodManager.SHOW_IMPLICIT);

        // Listen for text changes, filtered by the selected tower.
        textWatcher = new CustomAutoCompleteTextChangedListenerV2(this,selectedTower);

        myAutoComplete.addTextChangedListener(textWatcher);

        myAdapter = new ArrayAdapter<>
                (this,android.R.layout.simple_dropdown_item_1line, item);
        myAutoComplete.setAdapter(myAdapter);

        myAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> arg0, View arg1, int arg2, final long arg3) {
                hideKeyboard(ResidentSearchQuickly.this);
                // The chosen row text is the resident's name/address string, which is the key that
                // getDetailByNameAddress looks up.
                selectedName = (String) arg0.getItemAtPosition(arg2);

                ResidentSociety residentSociety = sqlStore.getDetailByNameAddress(selectedName);

                String mobilePref;
                // Picks the landline number when the resident prefers landline, otherwise the
                // mobile number.
                if (residentSociety.getCommPref().equals("Landline"))   {
                    mobilePref  = residentSociety.getLandline();
                } else {
                    mobilePref  = residentSociety.getMobile();
                }

                String mobile  = residentSociety.getMobile();
                String name  = residentSociety.getName();
                String address  = residentSociety.getAddress();
                String email  = residentSociety.getEmail();

                // Only name, address and email go into the list row; the bin drawable is passed as
                // the row's icon.
                V4ResidentData residentData = new V4ResidentData(name, address, email, R.drawable.bin) ;

                int size = feedsList.size() ;
                boolean alreadyAdded = false ;
                // A resident counts as a duplicate when both address and email equal those of an
                // existing entry; the name is not compared.
                for (int i = 0; i < size; i++) {
                    if (feedsList.get(i).address.equals(address) && feedsList.get(i).email.equals(email)){
                        alreadyAdded = true ;
                        break;
                    }
                }

                if (alreadyAdded){
                    Toast.makeText(ResidentSearchQuickly.this, "This contact is already added",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Adds are refused once the list already holds 20 entries: at size 20 the test
                    // 20 > 19 is true, while at size 19 the add goes ahead.
                    if ((feedsList.size() > 19)) {
                        Toast.makeText(ResidentSearchQuickly.this, "Can add maximum of 10 residents",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        feedsList.add(residentData);

                        // Setting the adapter again makes the RecyclerView bind its rows anew,
                        // which shows the newly added entry.
                        residentList.setAdapter(adapter);
                    }
                }

                // Runs after every pick, so the card's visibility tracks the list even when the
                // add was refused.
                if (feedsList.size() == 0){
                    addNowCard.setVisibility(View.INVISIBLE);
                } else {
                    addNowCard.setVisibility(View.VISIBLE);
                }

                // Clears the box and refocuses it so the next name can be typed straight away.
                myAutoComplete.setText(null);
                myAutoComplete.requestFocus() ;
            }
        });

        addNowCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (feedsList.size() == 0){
                    Toast.makeText(ResidentSearchQuickly.this, "Please add any user before continuing",
                            Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject resident_data ;
                    JSONArray jsonArray = new JSONArray() ;
                    // Each resident becomes an object with resident_name, resident_address and
                    // resident_email; a JSONException skips only that entry.
                    for(int i=0; i<feedsList.size(); i++){
                        resident_data = new JSONObject() ;
                        try {
                            resident_data.put("resident_name", feedsList.get(i).name);
                            resident_data.put("resident_address", feedsList.get(i).address);
                            resident_data.put("resident_email", feedsList.get(i).email);
                            jsonArray.put(resident_data) ;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // getString(0) renders the first resident's object as JSON text, which is
                        // what the toast shows; the list is non-empty on this branch, so index 0
                        // exists.
                        String emails = jsonArray.getString(0) ;
                        Toast.makeText(ResidentSearchQuickly.this, emails,
                                Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }); ;
    }

    /**
     * Reads tower names from preference keys "array_0" to "array_{n-1}", with the count n under
     * "array_size", and appends an "  ALL   " entry. Buttons are laid out four to a row. Example:
     * 5 towers give 6 names and rows = 6/4 + 1 = 2; buttons 0 to 3 fill row 0, which is added to
     * the table when k = 3, and buttons 4 and 5 fill row 1, which is added after the loop.
     */
    void buildTowerButtons() {
        TableLayout tLayout = (TableLayout) findViewById(R.id.tableLayoutTowerButtons);

        // Get the list of towers from shared preferences file
        SharedPreferences pref_tower = getSharedPreferences("tower_names", 0);
        int tower_list_size = pref_tower.getInt("array_size", 0);
        // One extra slot holds the "ALL" entry, so with no towers stored the grid holds just that
        // button.
        String tower_names[] = new String[tower_list_size + 1];
        for (int i = 0; i < tower_list_size; i++) {
            Integer j = i;
            tower_names[i] = pref_tower.getString("array_" + j.toString(), null);
        }
        tower_names[tower_list_size] = "  ALL   ";

        int rows_of_towers = ((tower_list_size + 1) / 4) + 1;
        Button towerButtons[] = new Button[tower_list_size + 1];
        LinearLayout llays_of_towerButtons[] = new LinearLayout[rows_of_towers];

        llays_of_towerButtons[0] = new LinearLayout(tLayout.getContext());

        int j = 0;
        for (int k = 0; k < tower_list_size + 1; k++) {
            towerButtons[k] = new Button(tLayout.getContext(), null, android.R.attr.buttonStyleSmall);
            // The "ALL" button starts highlighted, matching the empty starting filter.
            if  (k == tower_list_size) {
                towerButtons[k].setTextColor(getResources().getColor(R.color.red_900));
            }
            towerButtons[k].setText(tower_names[k]);
            towerButtons[k].setVisibility(View.VISIBLE);

            // Each button's id is its index, so the click handler finds its name and its button
            // through v.getId().
            towerButtons[k].setId(k);
            towerButtons[k].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Resets every button to black before marking the tapped one red, so exactly
                    // one stays highlighted.
                    for (int i = 0; i < tower_names.length; i++) {
                        towerButtons[i].setTextColor(getResources().getColor(R.color.black));
                    }
                    towerButtons[v.getId()].setTextColor(getResources().getColor(R.color.red_900));
                    selectedTower = tower_names[v.getId()];

                    // "ALL" is passed to the watcher as an empty tower name, meaning no tower
                    // filter; the padded text must match the string set above.
                    if (tower_names[v.getId()].equals("  ALL   ")) {
                        textWatcher.m_tower_name = "" ;
                    }
                    else  {
                        textWatcher.m_tower_name = selectedTower;
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llays_of_towerButtons[j].addView(towerButtons[k], lp);

            // After every fourth button the current row is added to the table and a new row is
            // started, if the row array has room for it.
            if (((k + 1) % 4 == 0) && (!(k == 0))) {
                tLayout.addView(llays_of_towerButtons[j]);
                j = j + 1;
                if (j < rows_of_towers) {
                    llays_of_towerButtons[j] = new LinearLayout(tLayout.getContext());
                }
            }
        }
        // Adds the last, partly filled row that the loop did not add.
        if (j < rows_of_towers) {
            tLayout.addView(llays_of_towerButtons[j]);
        }
    }
    /**
     * Returns the resident name/address entries matching the given text.
     */
    public String[] getItemsFromDb(String text){
        // add items on the array dynamically
        List<ResidentSociety> products = sqlStore.readBy(text);
        int rowCount = products.size();

        // Replaces the shared item field as well as returning it; an empty result gives a
        // zero-length array.
        item = new String[rowCount];
        int x = 0;

        for (ResidentSociety record : products) {
            item[x] = record._name_address;
            x++;
        }

        return item;
    }

    /**
     * Works like getItemsFromDb, but the store also narrows the matches to tower_name.
     */
    public String[] getItemsFromDbWithTowerFilter(String text, String tower_name){
        // add items on the array dynamically
        List<ResidentSociety> products = sqlStore.readByTowerFilter(text, tower_name);
        int rowCount = products.size();

        item = new String[rowCount];
        int x = 0;

        for (ResidentSociety record : products) {
            item[x] = record._name_address;
            x++;
        }

        return item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resident_search_quickly);

        residentList = (RecyclerView)findViewById(R.id.rv_resident)  ;

        // Created before initRecyclerAndSearch, whose item listener reads it.
        sqlStore = new ResidentSQLStore(this);

        // Tower buttons are built first; their listeners use textWatcher, which
        // initRecyclerAndSearch assigns next, before any tap can be handled.
        buildTowerButtons() ;

        initRecyclerAndSearch() ;
    }
}
