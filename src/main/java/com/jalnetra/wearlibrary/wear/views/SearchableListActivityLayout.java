package com.jalnetra.wearlibrary.wear.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearmessages.R;

import java.util.List;

/**
 * A list screen with an action drawer. Above the rows is a search field, filled by typing or by
 * voice; below them the empty text (when there are no rows) and a refresh row.
 */
public class SearchableListActivityLayout<T> extends FrameLayout {

    /** Request code of the voice input; the activity forwards its result to onActivityResult. */
    public static final int REQUEST_CODE_SPEECH = 7301;

    public interface OnUserInteractionListener<T> {
        /** The search text changed; searchFilter is getSearchFilter(). */
        void onSearchFilterChanged(String searchFilter);

        /** The search was confirmed with the keyboard's search key or by voice. */
        void onSearchFilterEntered(String searchFilter);

        void onItemClicked(T item);

        void onItemLongClicked(T item);

        /** The refresh row was tapped. */
        void onSwipeRefreshed();
    }

    private final ListView listView;
    private final LinearLayout searchRow;
    private final EditText searchText;
    private final TextView emptyView;
    private final ActionDrawer drawer;
    private CharSequence emptyText = "";
    private WearListViewAdpater<T> adapter;
    private OnUserInteractionListener<T> listener;

    public SearchableListActivityLayout(final Context context) {
        super(context);
        int padding = FormActivityLayout.dp(context, 16);

        searchText = new EditText(context);
        searchText.setHint(R.string.wear_ui_search);
        searchText.setSingleLine();
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.onSearchFilterChanged(getSearchFilter());
            }
        });
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            listener.onSearchFilterEntered(getSearchFilter());
            return false;
        });
        final Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        ImageView voiceButton = new ImageView(context);
        voiceButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        voiceButton.setOnClickListener(v -> ((Activity) context).startActivityForResult(speech, REQUEST_CODE_SPEECH));
        // Shown only where a speech recognizer can be started.
        voiceButton.setVisibility(speech.resolveActivity(context.getPackageManager()) != null ? VISIBLE : GONE);
        searchRow = new LinearLayout(context);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setPadding(padding, padding, padding, 0);
        searchRow.addView(searchText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        searchRow.addView(voiceButton);
        // The row sits in a wrapper, so that hiding it leaves no empty list row.
        FrameLayout header = new FrameLayout(context);
        header.addView(searchRow);

        emptyView = new TextView(context);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(padding, padding, padding, padding);
        emptyView.setVisibility(GONE);
        TextView refreshView = new TextView(context);
        refreshView.setText(R.string.wear_ui_refresh);
        refreshView.setGravity(Gravity.CENTER);
        refreshView.setPadding(padding, padding, padding, padding);
        refreshView.setOnClickListener(v -> listener.onSwipeRefreshed());
        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.addView(emptyView);
        footer.addView(refreshView);

        listView = new ListView(context);
        listView.addHeaderView(header, null, false);
        listView.addFooterView(footer, null, false);
        listView.setOnItemClickListener((parent, view, position, id) ->
                listener.onItemClicked(adapter.getItem(position - listView.getHeaderViewsCount())));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            listener.onItemLongClicked(adapter.getItem(position - listView.getHeaderViewsCount()));
            return true;
        });
        // Room below the last row, so that the drawer handle does not cover it.
        listView.setPadding(0, 0, 0, FormActivityLayout.dp(context, 48));
        listView.setClipToPadding(false);
        addView(listView);
        drawer = new ActionDrawer(context);
        addView(drawer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public ActionDrawer getDrawer() {
        return drawer;
    }

    /**
     * Shows the rows of the adapter, which gets this layout's context.
     */
    public void setListAdapter(WearListViewAdpater<T> adapter) {
        this.adapter = adapter;
        adapter.context = getContext();
        listView.setAdapter(adapter);
    }

    public void setOnUserInteractionListener(OnUserInteractionListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Sets the text shown when the list has no rows and no search is active.
     */
    public void setEmptyText(int resId) {
        emptyText = getContext().getText(resId);
    }

    public void setSearchEnabled(boolean enabled) {
        searchRow.setVisibility(enabled ? VISIBLE : GONE);
    }

    /**
     * Returns the trimmed search text, or null when it is empty.
     */
    public String getSearchFilter() {
        String filter = searchText.getText().toString().trim();
        return filter.length() == 0 ? null : filter;
    }

    /**
     * Shows the items as rows. With no items it shows the empty text, or, for a search, that
     * nothing matches searchFilter.
     */
    public void setListItems(String searchFilter, List<T> items) {
        adapter.setItems(items);
        emptyView.setText(searchFilter == null ? emptyText : getContext().getString(R.string.wear_ui_no_match, searchFilter));
        emptyView.setVisibility(items.isEmpty() ? VISIBLE : GONE);
    }

    /**
     * Takes the result of the voice input: the first recognized text becomes the search and is
     * entered.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SPEECH && resultCode == Activity.RESULT_OK) {
            searchText.setText(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0));
            listener.onSearchFilterEntered(getSearchFilter());
        }
    }
}
