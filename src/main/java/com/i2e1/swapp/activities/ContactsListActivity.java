/*
 * Lets the user pick phone contacts and returns them to the caller as a serializable list in the
 * "EXTRA_CONTACTS" result extra. onCreate reads earlier picks from the incoming intent and keeps
 * those without a display name as hand-entered numbers. Once READ_CONTACTS is granted it runs a
 * CursorLoader over the phone-number table. ContactsLoaderCallbacks turns the rows into Contact
 * objects, re-marks earlier picks and hands the list to ContactsAdapter, which re-filters on every
 * search keystroke. Both adapters read and change the activity's shared selectedContacts and
 * manualContacts lists, and the done menu item gathers checked and hand-entered contacts into the
 * result, which also starts sharing the phone's internet with them (AppController.requestShare).
 */
package com.i2e1.swapp.activities;

import android.Manifest;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UserPrefs;
import com.i2e1.swapp.widget.SwapAnimationLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen state lives in the fields below and is shared by the inner classes, so every adapter and
 * callback here must run on the main thread that owns these lists and views.
 */
public class ContactsListActivity extends AppCompatActivity {

    private LayoutInflater layoutInflater;
    private ContactsAdapter contactsAdapter;
    private View loadingView;
    private ImageView clearSearchButton;
    private RecyclerView contactsRecycler;
    /**
     * Full list produced by the last contacts load; filter and collectSelectedContacts always read
     * from here, never from the adapter's filtered copy.
     */
    private ArrayList<Contact> contacts;
    private EditText searchEdit;
    private TextView loadStatusText;
    private SwapAnimationLayout loadingAnimationLayout;

    private RecyclerView selectedRecycler;
    /**
     * Backing list of the selected-contacts strip; SelectedContactsAdapter holds this same list
     * object, so changes made through either one show in the other.
     */
    private ArrayList<Contact> selectedContacts;
    private SelectedContactsAdapter selectedAdapter;
    private TextView noContactText;
    private TextView selectedCountText;
    private TextView allContactsText;
    /**
     * Contacts handed in by the caller; after each load they decide which rows start out checked,
     * matched by phone number and display name.
     */
    private ArrayList<Contact> extraContacts;
    /**
     * Contacts with no display name, that is numbers typed into the search box; ContactsAdapter
     * always shows them first and collectSelectedContacts puts them first in the result.
     */
    private ArrayList<Contact> manualContacts;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_list);
        AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(this, "Contact List");

        layoutInflater = getLayoutInflater();
        // initViews must run before the extras are handled, because the code below uses
        // selectedRecycler, noContactText and selectedAdapter, which are created there.
        initViews();

        // getSerializableExtra can still yield null when the key holds null, which is why the size
        // check below also tests for null.
        if (getIntent().hasExtra("EXTRA_CONTACTS")) {
            extraContacts = (ArrayList<Contact>) getIntent().getSerializableExtra("EXTRA_CONTACTS");
        } else
            extraContacts = new ArrayList<>();

        manualContacts = new ArrayList<>();

        // When any earlier picks exist the strip is shown even if none of them is hand-entered;
        // the named ones are only added once the load finds them again.
        if (extraContacts != null && extraContacts.size() > 0) {

            // Contacts without a display name were entered by hand
            for (Contact contact : extraContacts) {

                if (contact.getDisplayName() == null || contact.getDisplayName().trim().isEmpty())
                    manualContacts.add(contact);

            }

            selectedRecycler.setVisibility(View.VISIBLE);
            noContactText.setVisibility(View.GONE);

        } else {
            selectedRecycler.setVisibility(View.GONE);
            noContactText.setVisibility(View.VISIBLE);
        }

        // Only hand-entered contacts are selected here; named contacts are added in
        // populateContacts when a loaded row matches them.
        selectedContacts.addAll(manualContacts);
        selectedAdapter.notifyDataSetChanged();
        selectedCountText.setText("Selected (" + selectedContacts.size() + ")");

        // Request code 100 is the one handled in onRequestPermissionsResult and onActivityResult;
        // while permission is missing no load starts and the list stays empty.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    100);

        } else {
            loadContacts("");
        }
    }

    /**
     * Creates both adapters and the empty contacts list, and wires the search box, clear button
     * and refresh button to filterContacts and loadContacts.
     */
    private void initViews() {
        setupToolbar();
        searchEdit = (EditText) findViewById(R.id.etSearchContact);
        clearSearchButton = (ImageView) findViewById(R.id.btnClearSearch);
        selectedCountText = (TextView) findViewById(R.id.tvSelectedContacts);
        selectedCountText.setText("Selected (0)");
        loadingView = findViewById(R.id.rlLoadingContacts);

        loadingAnimationLayout = (SwapAnimationLayout) findViewById(R.id.salLoading);
        loadStatusText = (TextView) findViewById(R.id.tvLoadStatus);
        contactsRecycler = (RecyclerView) findViewById(R.id.rvContacts);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A null sequence counts as an empty query, and the trimmed text is passed on, so
                // a query of only spaces restores the full list.
                String query = "";
                if (charSequence != null)
                    query = charSequence.toString().trim();

                filterContacts(query);
                // The clear button is dimmed to half opacity while there is nothing to clear.
                clearSearchButton.setAlpha(query.isEmpty() ? 0.5f : 1f);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting null empties the field, which fires onTextChanged with empty text and so
                // restores the unfiltered list.
                searchEdit.setText(null);
            }
        });

        // The adapter copies this list in its constructor, so later changes to contacts reach it
        // only through setItems or filter.
        contacts = new ArrayList<>();
        contactsAdapter = new ContactsAdapter(this, contacts);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        contactsRecycler.setLayoutManager(mLayoutManager);
        contactsRecycler.setAdapter(contactsAdapter);
        contactsRecycler.setNestedScrollingEnabled(true);

        selectedRecycler = (RecyclerView) findViewById(R.id.rvSelectedContacts);
        selectedContacts = new ArrayList<>();
        selectedAdapter = new SelectedContactsAdapter(this, selectedContacts);
        // Horizontal, not reversed, so the newest pick, which is inserted at index 0, appears at
        // the left.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selectedRecycler.setLayoutManager(layoutManager);
        selectedRecycler.setAdapter(selectedAdapter);

        noContactText = (TextView) findViewById(R.id.tvNoContact);
        allContactsText = (TextView) findViewById(R.id.tvAllContacts);

        // Refresh repeats onCreate's permission check: it asks again when the permission is
        // missing, otherwise it reloads the full list.
        findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivityCompat.checkSelfPermission(ContactsListActivity.this, Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(ContactsListActivity.this,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            100);

                } else {
                    loadContacts("");
                }
            }
        });

    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.label_choose_friends));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Switches the loading animation on, then starts the query; populateContacts hides the loading
     * views again when rows arrive.
     */
    private void loadContacts(String query) {
        loadingAnimationLayout.setType(SwapAnimationLayout.AnimationType.LOADING);
        loadStatusText.setText(getString(R.string.label_loading));
        LoaderManager.LoaderCallbacks<Cursor> callbacks = new ContactsLoaderCallbacks(this);

        Bundle bundle = new Bundle();
        bundle.putString("query", query);

        // restartLoader with id 0 drops any load already running under that id and builds a new
        // one through onCreateLoader with this bundle.
        getLoaderManager().restartLoader(0, bundle, callbacks);
    }

    /**
     * Filtering happens in memory on the loaded list; loadContacts is not called again for each
     * keystroke.
     */
    private void filterContacts(String query) {
        if (contactsAdapter != null)
            contactsAdapter.filter(query);

        // Jumps back to the top so the first match is visible after the list shrinks or grows.
        contactsRecycler.scrollToPosition(0);
    }


    /**
     * Serializable so that lists of contacts can be passed through intent extras in both
     * directions, including the selected flag.
     */
    public static class Contact implements Serializable {
        private boolean selected;

        /**
         * Defaults of "" keep the getters from returning null for contacts made with the
         * no-argument constructor; the two-argument one stores whatever it is given.
         */
        private String phoneNumber = "", displayName = "", email = "", organization = "";

        Contact() {

        }

        /**
         * An empty name marks a contact as hand-entered; the adapters and onCreate test for
         * exactly that.
         */
        Contact(String phone, String name) {
            phoneNumber = phone;
            displayName = name;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getEmail() {
            return email;
        }

        public String getOrganization() {
            return organization;
        }

        /**
         * Joins only the non-blank fields with ", ", for example name "Ann" and phone "98" give
         * "DisplayName:Ann, PhoneNumber:98".
         */
        @Override
        public String toString() {
            String value = "";

            if (displayName != null && !displayName.trim().isEmpty())
                value = "DisplayName:" + displayName;
            if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
                if (!value.isEmpty())
                    value += ", ";
                value += "PhoneNumber:" + phoneNumber;
            }
            if (email != null && !email.trim().isEmpty()) {
                if (!value.isEmpty())
                    value += ", ";
                value += "Email:" + email;
            }
            if (organization != null && !organization.trim().isEmpty()) {
                if (!value.isEmpty())
                    value += ", ";
                value += "Organization:" + organization;
            }

            // With every field blank it falls back to the default Object text so the log line is
            // never empty.
            if (value.isEmpty())
                value = super.toString();

            return value;

        }
    }

    /**
     * Loader callbacks that build the loader from the query bundle and turn the finished cursor
     * into the activity's contact lists.
     */
    private class ContactsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        Context context;

        ContactsLoaderCallbacks(Context context) {
            this.context = context;
        }

        /**
         * Receives the bundle built in loadContacts; a missing "query" key gives null and is
         * treated like an empty query.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

            String query = bundle.getString("query");

            Uri queryUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            // A non-empty query switches to the phone filter URI with the query appended as a path
            // segment, so the provider does the matching.
            if (query != null && !query.isEmpty())
                queryUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, query);

            // A null projection returns every column, and ordering by display name keeps one
            // contact's rows next to each other, which the lookup-key comparison below needs.
            return new CursorLoader(context, queryUri, null, null, null, ContactsContract.Contacts.DISPLAY_NAME);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

            populateContacts(loader, cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

        /**
         * Builds one Contact per contact from its first phone row, checks those that match the
         * caller's earlier picks, then replaces the list shown; a null or empty cursor just clears
         * it.
         */
        public void populateContacts(Loader<Cursor> loader, Cursor cursor) {
            if (cursor != null && cursor.getCount() != 0) {

                // Indexed by phone number so each row can be checked against earlier picks in one
                // lookup; when two picks share a number the later one wins.
                HashMap<String, Contact> manualContactsBackup = new HashMap<>();
                if (extraContacts != null && !extraContacts.isEmpty()) {
                    for (Contact contact : extraContacts) {
                        manualContactsBackup.put(contact.getPhoneNumber(), contact);
                    }
                }

                // The strip is rebuilt from the hand-entered picks; matching named picks are
                // added again below.
                selectedContacts.clear();
                selectedContacts.addAll(manualContacts);

                ArrayList<Contact> contactsList = new ArrayList<>();
                HashMap<String, Contact> contactHashMap = new HashMap<>();

                // getColumnIndex returns -1 for a missing column; the loop below runs only when
                // the number column exists.
                int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int phoneIdx1 = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int phoneIdx2 = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int lookupKeyIdx = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                int mineTypeIdx = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
                int idIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

                ContentResolver cr = getContentResolver();

                // Starting from "" means the first row always counts as a new contact, since a
                // real lookup key is compared with it.
                String previousLookupKey = "";
                if (cursor.moveToFirst() && phoneIdx != -1) {
                    do {

                        String id = cursor.getString(idIdx);
                        if (contactHashMap.containsKey(id)) {
                        }

                        String lookupKey = cursor.getString(lookupKeyIdx);
                        String name;
                        // Only the first row of each contact is used; further rows are just logged
                        if (!previousLookupKey.equals(lookupKey)) {
                            name = cursor.getString(nameIdx);
                            previousLookupKey = lookupKey;

                        } else {
                            Logger.logTagged("ContactTest", cursor.getString(nameIdx) + "  :   " + cursor.getString(phoneIdx1));
                            name = null;
                        }


                        // Rows of any other data kind, and any row after a contact's first, are
                        // skipped, so a contact with several numbers appears once, with the number
                        // from its first row.
                        String mineType = cursor.getString(mineTypeIdx);
                        Logger.logTagged("ContactTest", "mimeType : " + mineType);
                        if (mineType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) && name != null) {

                            String phoneNumber = cursor.getString(phoneIdx);

                            if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
                                // Spaces are removed so "98 11" becomes "9811", which is also the
                                // form compared with the earlier picks' numbers.
                                phoneNumber = phoneNumber.replaceAll(" ", "").trim();
                                if (!phoneNumber.isEmpty()) {
                                    Contact contactMain = new Contact(phoneNumber, name);

                                    Logger.logTagged("ContactTest", contactMain.toString());
                                    // A row is re-checked only when both its stripped number and
                                    // its name equal an earlier pick, so a renamed contact comes
                                    // back unchecked.
                                    if (manualContactsBackup.containsKey(phoneNumber) &&
                                            manualContactsBackup.get(phoneNumber).getDisplayName().equals(name)) {

                                        selectedContacts.add(contactMain);
                                        contactMain.setSelected(true);
                                    }

                                    // Every usable row is listed whether or not it was selected;
                                    // selection is carried on the Contact's own flag.
                                    contactsList.add(contactMain);
                                    contactHashMap.put(id, contactMain);
                                }
                            }
                        }

                    } while (cursor.moveToNext());
                }

                // The strip and count are refreshed here because restored picks were just appended
                // to selectedContacts.
                selectedAdapter.notifyDataSetChanged();
                selectedCountText.setText("Selected (" + selectedContacts.size() + ")");

                // The field is refilled in place rather than replaced, so filter and
                // collectSelectedContacts keep reading the same list; setItems then copies it and
                // prepends the hand-entered contacts.
                contacts.clear();
                contacts.addAll(contactsList);
                contactsAdapter.setItems(contacts);

                loadingView.setVisibility(View.GONE);
                loadingAnimationLayout.setVisibility(View.GONE);
            } else {
                // With no rows the backing list is cleared and the adapter's own copy is rebuilt
                // from it, keeping only the hand-entered contacts.
                contacts.clear();
                contactsAdapter.setItems(contacts);

                loadingView.setVisibility(View.GONE);
                loadingAnimationLayout.setVisibility(View.GONE);
            }


        }
    }

    /**
     * Shows a filtered copy of the contacts list with hand-entered numbers always on top, and
     * keeps each Contact's selected flag, manualContacts and selectedContacts in step with its
     * checkboxes.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactItemHolder> {

        /**
         * The adapter's own list, rebuilt by setItems and filter from the contacts field;
         * positions in onBindViewHolder refer to this list.
         */
        private ArrayList<Contact> items = new ArrayList<>();

        ContactsAdapter(Context context, ArrayList<Contact> items) {

            if (items != null)
                this.items.addAll(items);
        }

        /**
         * For example, contacts [A, B] and manual contacts [m1] give the rows [m1, A, B].
         */
        private void setItems(ArrayList<Contact> items) {
            this.items = new ArrayList<>();

            if (items != null)
                this.items.addAll(items);

            // Adding at index 0 keeps the hand-entered contacts in their own order at the top.
            if (manualContacts != null && !manualContacts.isEmpty())
                this.items.addAll(0, manualContacts);

            notifyDataSetChanged();
        }

        /**
         * Rebuilds items from the full contacts list; an empty query shows everything, otherwise
         * every space-separated word must match.
         */
        private void filter(String query) {
            if (query == null || query.isEmpty()) {
                items.clear();

                if (contacts != null)
                    items.addAll(contacts);

            } else {

                if (items != null) {
                    items.clear();
                    for (Contact contact : contacts) {
                        // Loaded contacts always have a non-null name and number, since
                        // populateContacts builds one only when both are present.
                        String name = contact.getDisplayName().toLowerCase();
                        String phone = contact.getPhoneNumber().toLowerCase();
                        String org = contact.getOrganization();
                        String email = contact.getEmail();
                        org = (org == null) ? "" : org.toLowerCase();
                        email = (email == null) ? "" : email.toLowerCase();


                        boolean match = true;

                        // Lowercasing inside the loop gives the same result each time, so matching
                        // ignores case throughout.
                        query = query.toLowerCase().trim();
                        // Each word must appear in at least one of name, phone, organization or
                        // email; for example "ann 98" keeps Ann at 9812 but not Ann at 7712. Two
                        // spaces in a row give an empty word, which every field contains.
                        String[] words = query.split(" ");
                        for (int i = 0; i < words.length; i++) {

                            if (!name.contains(words[i]) && !phone.contains(words[i]) && !org.contains(words[i]) && !email.contains(words[i])) {
                                match = false;
                                break;
                            }
                        }
                        if (match)
                            items.add(contact);
                    }

                    // Nothing matched a plain number: offer it as a new hand-entered contact
                    if (items.isEmpty() && !query.contains(" ")) {

                        // Only plain digits qualify, so "+9198" or "98-11" is never offered as a
                        // new contact.
                        if(TextUtils.isDigitsOnly(query)) {
                            boolean allowNew = true;
                            if (manualContacts != null) {
                                for (Contact contact : manualContacts) {
                                    // A substring test: typing "981" offers nothing new once
                                    // "98123" is already a hand-entered contact.
                                    if (contact.getPhoneNumber().contains(query)) {
                                        allowNew = false;
                                        break;
                                    }
                                }
                            }

                            if (allowNew) {
                                // The empty name makes this a hand-entered contact; it joins
                                // manualContacts only when its checkbox is ticked in
                                // onBindViewHolder.
                                Contact contact = new Contact(query, "");
                                items.add(contact);
                            }
                        }
                    }


                }
            }

            // Runs for both branches, so hand-entered contacts stay at the top whatever the query.
            if (manualContacts != null && !manualContacts.isEmpty())
                items.addAll(0, manualContacts);

            notifyDataSetChanged();
        }

        @Override
        public ContactItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_contact_list_item, parent, false);
            return new ContactItemHolder(view);
        }

        /**
         * The listener is replaced before setChecked at the end, so a recycled row's old listener
         * cannot fire for this row's contact.
         */
        @Override
        public void onBindViewHolder(final ContactItemHolder holder, final int position) {
            final Contact contact = items.get(position);
            holder.nameText.setText(contact.getDisplayName());
            holder.phoneText.setText(contact.getPhoneNumber());

            // Compares the old flag with the new state so that changing the checkbox from code
            // without a real change leaves selectedContacts alone.
            holder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    boolean prevState = contact.selected;
                    contact.setSelected(checked);

                    // An unnamed row is a typed number: ticking it adds it to manualContacts
                    // unless one there has exactly the same number, and unticking removes it.
                    if (contact.getDisplayName() == null || contact.getDisplayName().isEmpty()) {
                        if (checked) {
                            boolean dontAdd = false;
                            if (manualContacts != null) {
                                for (Contact mContact : manualContacts) {
                                    if (contact.getPhoneNumber().equals(mContact.getPhoneNumber())) {
                                        dontAdd = true;
                                        break;
                                    }
                                }
                            }
                            if (!dontAdd) {

                                HashMap<String, String> params = new HashMap<>();
                                params.put("Contact Name", contact.getDisplayName());
                                params.put("Contact Number", contact.getPhoneNumber());

                                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Share_Friend_Add_Contact",
                                        "Contact: " + contact.getPhoneNumber(), params);

                                manualContacts.add(contact);
                            }
                        } else
                            manualContacts.remove(contact);
                    }

                    // New picks go to the front of the strip; the strip is swapped for the "no
                    // contact" text when the last pick is removed.
                    if (prevState != checked) {
                        if (checked)
                            selectedContacts.add(0, contact);
                        else
                            selectedContacts.remove(contact);

                        selectedAdapter.notifyDataSetChanged();

                        if (selectedContacts.size() == 0) {
                            selectedRecycler.setVisibility(View.GONE);
                            noContactText.setVisibility(View.VISIBLE);
                        } else {
                            selectedRecycler.setVisibility(View.VISIBLE);
                            noContactText.setVisibility(View.GONE);
                        }
                        selectedCountText.setText("Selected (" + selectedContacts.size() + ")");

                    }
                }
            });

            // For example, a row whose flag is already true fires the listener with checked true
            // and prevState true, so nothing is added twice.
            holder.selectCheckBox.setChecked(contact.selected);

            // The overlay covers the row, and performClick toggles the box, so a tap anywhere on
            // the row changes the selection.
            holder.overlayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.selectCheckBox.performClick();
                }
            });
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        class ContactItemHolder extends RecyclerView.ViewHolder {
            private final TextView nameText;
            private final TextView phoneText;
            private final View rootView;
            private final CheckBox selectCheckBox;
            private final View overlayView;

            ContactItemHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.tvContactName);
                phoneText = (TextView) itemView.findViewById(R.id.tvPhoneNumber);
                rootView = itemView.findViewById(R.id.root);
                selectCheckBox = (CheckBox) itemView.findViewById(R.id.cbContactSelected);
                overlayView = itemView.findViewById(R.id.viewOverlay);
            }
        }
    }

    /**
     * Reads the current permission state instead of grantResults; a denial switches the search box
     * to phone input so numbers can still be typed and added by hand.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                AppUtils.showToast(this, getString(R.string.message_permission_denied));
                // With phone input, the digits-only branch in filter can offer each typed number
                // as a new contact.
                searchEdit.setHint(R.string.label_enter_friends_number);
                searchEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                loadingView.setVisibility(View.GONE);

            } else {
                searchEdit.setHint(R.string.label_search_contact);
                searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);

                loadContacts("");
            }
        }
    }

    /**
     * Same handling for request code 100 as onRequestPermissionsResult, plus an analytics event
     * recording whether contacts access ended up granted or denied.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                AppUtils.showToast(this, getString(R.string.message_permission_denied));
                searchEdit.setHint(R.string.label_enter_friends_number);
                searchEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                loadingView.setVisibility(View.GONE);

                HashMap<String, String> params = new HashMap<>();
                params.put("Status", "Deny");
                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Share_Friend_Contact_Permission",
                        "Contacts Permission Denied", params);

            } else {

                HashMap<String, String> params = new HashMap<>();
                params.put("Status", "Accept");
                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Share_Friend_Contact_Permission",
                        "Contacts Permission Accepted", params);

                searchEdit.setHint(R.string.label_search_contact);
                searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);

                loadContacts("");
            }
        }
    }

    /**
     * Horizontal strip of picks, with a delete button on each item that also unchecks the contact
     * in the main list.
     */
    private class SelectedContactsAdapter extends RecyclerView.Adapter<SelectedContactsAdapter.SelectedContactHolder> {

        /**
         * Same object as the activity's selectedContacts, set in the constructor without copying.
         */
        private ArrayList<Contact> items;

        SelectedContactsAdapter(Context context, ArrayList<Contact> items) {
            this.items = items;
        }

        @Override
        public SelectedContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.layout_selected_contact_with_image_view, parent, false);
            return new SelectedContactHolder(view);
        }

        @Override
        public void onBindViewHolder(final SelectedContactHolder holder, final int position) {
            final Contact contact = items.get(position);
            // Hand-entered contacts have no name, so their number is shown in its place.
            holder.nameText.setText(contact.getDisplayName() == null || contact.getDisplayName().isEmpty() ? contact.getPhoneNumber() : contact.getDisplayName());

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing from items also shrinks selectedContacts, which is why the count
                    // below reads selectedContacts; notifyDataSetChanged rebinds every item so the
                    // stored positions are refreshed.
                    items.remove(position);
                    manualContacts.remove(contact);
                    notifyDataSetChanged();

                    if (selectedContacts.size() == 0) {
                        selectedRecycler.setVisibility(View.GONE);
                        noContactText.setVisibility(View.VISIBLE);
                    } else {
                        selectedRecycler.setVisibility(View.VISIBLE);
                        noContactText.setVisibility(View.GONE);
                    }
                    selectedCountText.setText("Selected (" + selectedContacts.size() + ")");

                    // Clearing the flag and rebinding the main list unchecks the row;
                    // setChecked(false) then finds prevState already false, so selectedContacts is
                    // not touched a second time.
                    contact.setSelected(false);
                    contactsAdapter.notifyDataSetChanged();

                }
            });
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        class SelectedContactHolder extends RecyclerView.ViewHolder {
            private final TextView nameText;
            private final View deleteButton;

            SelectedContactHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.tvContactName);
                deleteButton = itemView.findViewById(R.id.ivDeleteContact);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_list, menu);
        return true;
    }

    /**
     * Home cancels with RESULT_CANCELED; done returns the picks, showing an explanatory dialog on
     * the first two tries, as counted in UserPrefs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.action_done) {
            // This local list shadows the contacts field; collectSelectedContacts never returns
            // null, so the null test only matters if that changes.
            ArrayList<Contact> contacts = collectSelectedContacts();
            if (contacts == null || contacts.isEmpty()) {

                int cnt = UserPrefs.getInstance(AppController.getInstance()).getNoContactDialogShownCount();
                // The count is raised inside showNoPhoneDialog, so from the third empty done press
                // on, the activity finishes at once with an empty list.
                if (cnt < 2)
                    showNoPhoneDialog();
                else {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_CONTACTS", contacts);
                    setResult(RESULT_OK, intent);
                    AppController.getInstance().requestShare(intent);
                    finish();
                }

            } else {
                int cnt = UserPrefs.getInstance(AppController.getInstance()).getInviteContactDialogShownCount();
                if (cnt < 2) {
                    showSelectedDialog(contacts);

                } else {

                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_CONTACTS", contacts);
                    setResult(RESULT_OK, intent);
                    AppController.getInstance().requestShare(intent);
                    finish();
                }
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Reads the full loaded list, not the filtered view, so picks hidden by the current search are
     * still returned; for example manual [m1] and a checked A give [m1, A].
     */
    private ArrayList<Contact> collectSelectedContacts() {
        ArrayList<Contact> res = new ArrayList<>();
        if (contacts != null && !contacts.isEmpty()) {
            for (Contact contact : contacts) {
                if (contact.selected)
                    res.add(contact);
            }
        }

        // Hand-entered contacts come first whether or not they were also loaded, since they never
        // appear in contacts.
        if (manualContacts != null && !manualContacts.isEmpty()) {
            res.addAll(0, manualContacts);
        }
        return res;
    }

    /**
     * Explains what happens to the picked contacts and finishes with them only when the user taps
     * the positive button; cancelling leaves the screen open.
     */
    private void showSelectedDialog(final ArrayList<Contact> selectedContacts) {
        UserPrefs userPrefs = UserPrefs.getInstance(AppController.getInstance());

        // Counted when shown, not when confirmed, so a dialog cancelled twice is still never shown
        // again.
        userPrefs.incrementInviteContactDialogShownCount();


        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle2);
        View dialogView = getLayoutInflater().inflate(R.layout.contact_selected_dialog, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);
        // The list given to this method, not the field of the same name, is what goes into the
        // result.
        dialogBuilder.setPositiveButton(getString(R.string.label_got_it), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                HashMap<String, String> params = new HashMap<>();
                params.put("Status", "Got It");
                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Share_Friend_Contact_Message", "Selected Contact Dialog", params);

                Intent intent = new Intent();
                intent.putExtra("EXTRA_CONTACTS", selectedContacts);
                setResult(RESULT_OK, intent);
                AppController.getInstance().requestShare(intent);
                finish();
            }
        });


        final AlertDialog dialog = dialogBuilder.create();

        TextView contentTextView = (TextView) dialogView.findViewById(R.id.tvSelectedContactSmsMessage);

        // Names are joined with ", ", falling back to the number when there is none, for example
        // Ann and a typed 98 give "Ann, 98".
        String message = "";
        for (int i = 0; i < selectedContacts.size(); i++) {
            message += selectedContacts.get(i).displayName == null || selectedContacts.get(i).displayName.isEmpty() ? selectedContacts.get(i).phoneNumber : selectedContacts.get(i).displayName;
            if (i != selectedContacts.size() - 1)
                message += ", ";
        }
        message += " will receive a SMS with a link to download Linq and connect instantly in a secured manner. "
                + "For further help Click here.";

        SpannableString stringWithClickableText = new SpannableString(message);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                HashMap<String, String> params = new HashMap<>();
                params.put("Status", "Click Here");
                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Share_Friend_Contact_Message", "Selected contact dialog click here link clicked", params);

                startActivity(new Intent(ContactsListActivity.this, FrequentlyAskedQuestionActivity.class));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };


        // The last 11 characters are "Click here."
        stringWithClickableText.setSpan(clickableSpan, message.length() - 11,
                message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The same last 11 characters as the clickable span are given the second accent color.
        stringWithClickableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary_2)),
                message.length() - 11, message.length(), 0);

        // Colors the joined names: everything before the first "will" in the message, which is the
        // start of the fixed sentence.
        stringWithClickableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)),
                0, message.indexOf("will"), 0);

        // Without LinkMovementMethod the ClickableSpan would draw but never receive taps.
        contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        contentTextView.setText(stringWithClickableText);

        // Any exception from show() is swallowed; the window attributes below are set after
        // show(), which is when the full-width size takes effect.
        try {
            dialog.show();
        } catch (Exception e) {
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // Copies the current window attributes and changes only width and height, keeping the
        // dialog's other window settings.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Shown when done is pressed with nothing selected; both buttons finish with RESULT_OK, one
     * with an empty contact list and one with the switch flag instead.
     */
    private void showNoPhoneDialog() {
        UserPrefs userPrefs = UserPrefs.getInstance(AppController.getInstance());

        // Counted when shown, matching the check in onOptionsItemSelected that stops the dialog
        // after two showings.
        userPrefs.incrementNoContactDialogShownCount();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle2);
        View dialogView = getLayoutInflater().inflate(R.layout.contact_selected_dialog, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        dialogBuilder.setTitle("No Phone Selected");
        dialogBuilder.setPositiveButton(getString(R.string.label_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                // An empty list, not a missing extra, so the caller always finds "EXTRA_CONTACTS"
                // on this path.
                intent.putExtra("EXTRA_CONTACTS", new ArrayList<Contact>());
                setResult(RESULT_OK, intent);
                AppController.getInstance().requestShare(intent);
                finish();
            }
        });
        // This path sets only "EXTRA_WAS_SWITCH_TO_OTHER_OPTION" and adds no contacts extra.
        dialogBuilder.setNegativeButton("Switch to \"With Other Devices\"", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent();
                intent.putExtra("EXTRA_WAS_SWITCH_TO_OTHER_OPTION", true);
                setResult(RESULT_OK, intent);
                AppController.getInstance().requestShare(intent);
                finish();
            }
        });


        final AlertDialog dialog = dialogBuilder.create();

        TextView contentTextView = (TextView) dialogView.findViewById(R.id.tvSelectedContactSmsMessage);

        // Reuses the selected-contacts layout and overwrites its message view with plain text, so
        // no clickable span is set here.
        contentTextView.setText("Under this option, you can only share internet with friends who already have Linq. For other devices, choose \"With Other devices\" Option.");

        try {
            dialog.show();
        } catch (Exception e) {
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }
}
