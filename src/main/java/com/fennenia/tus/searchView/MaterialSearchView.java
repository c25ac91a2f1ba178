/*
 * A toolbar search overlay: a text field with back, voice and clear buttons over a tinted backdrop
 * and a RecyclerView of suggestions that are filtered as the user types. A menu item or
 * openSearchView reveals it and focuses the field. Each text change goes to the adapter's Filter,
 * whose onFilterComplete callback shows or hides the list, and to onQueryChanged, which toggles
 * the clear button and notifies the query listener. isSearchOpen tracks the open state, while
 * searchVisible turns true only when the reveal animation ends and gates showing suggestions. The
 * open flag and the query survive recreation through SavedState.
 */
package com.fennenia.tus.searchView;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.Z_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import res.Ids;
import res.Layouts;

public class MaterialSearchView extends FrameLayout implements Filter.FilterListener {

    private final Context appContext;

    private View searchContainer;
    private RelativeLayout searchTopBar;
    private RecyclerView suggestionsList;
    private View suggestionsContainer;
    private EditText searchEditText;
    private ImageButton backButton;
    private ImageButton voiceButton;
    private ImageButton clearButton;
    private boolean isSearchOpen = false;
    private CharSequence oldQuery;
    private CharSequence userQuery;
    private boolean clearingFocus;
    private SuggestionsAdapter suggestionsAdapter;
    private OnQueryTextListener queryListener;
    private OnSuggestionClickListener suggestionClickListener;
    private boolean voiceSearchEnabled;
    private boolean skipNextFilter = false;
    private boolean historyEnabled = false;
    private boolean searchVisible = false;
    private SavedState savedState;
    /**
     * One listener is shared by every clickable child and tells them apart by identity; clicks on
     * the suggestion list itself match no branch and do nothing.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v == backButton) {
                closeSearch(true);
            } else if (v == voiceButton) {
                startVoiceSearch();
            } else if (v == clearButton) {
                setQuery(null);
            } else if (v == searchEditText) {
                showSuggestions();
            } else if (v == suggestionsContainer) {
                // A tap on the tint backdrop outside the bar dismisses the search like the back
                // button does.
                closeSearch(true);
            }
        }
    };

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Kept so the layout inflater and startVoiceSearch can use the context the view was built
        // with, which may be an Activity.
        appContext = context;
        // The views must be found before setClickListeners runs, since it registers the listener
        // on them.
        initView();
        setClickListeners();
    }

    private void setupPlaceholder() {
    }

    private void initView() {
        LayoutInflater.from(appContext).inflate(Layouts.search_view, this, true);

        searchContainer = findViewById(Ids.search_layout);
        searchTopBar = searchContainer.findViewById(Ids.search_top_bar);
        suggestionsList = searchContainer.findViewById(Ids.suggestion_list);
        searchEditText = searchContainer.findViewById(Ids.search_text);
        backButton = searchContainer.findViewById(Ids.action_back);
        voiceButton = searchContainer.findViewById(Ids.action_voice);
        clearButton = searchContainer.findViewById(Ids.action_clear);
        suggestionsContainer = searchContainer.findViewById(Ids.tint_view);

        // With the flag false, the setVoiceVisible call below hides the voice button whatever
        // isVoiceAvailable returns.
        voiceSearchEnabled = false;
        setVoiceVisible(true);
        setTextListeners();
        LinearLayoutManager layoutManager = new LinearLayoutManager((getContext()));
        suggestionsList.setLayoutManager(layoutManager);
        // Suggestions start hidden; showSuggestions only reveals the list when it is GONE, so this
        // starting state matters.
        suggestionsList.setVisibility(View.GONE);
        setupPlaceholder();
    }

    private boolean isVoiceAvailable() {
        // In the layout editor the package manager query can't run, so the preview acts as if
        // speech recognition exists.
        if (isInEditMode())
            return true;

        // Voice counts as available when at least one installed activity answers the speech
        // recognition intent.
        return getContext().getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() != 0;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryListener = listener;
    }

    public void setOnSuggestionClickListener(OnSuggestionClickListener listener) {
        suggestionClickListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
    }

    public void setMenuItem(MenuItem menuItem) {
        // The click opens the search with animation and suggestions, and returning true tells the
        // menu the click was handled.
        menuItem.setOnMenuItemClickListener(item -> handleMenuItemClick(item));
    }

    /**
     * Each call builds a fresh adapter from lines, so enableHistory and
     * setOnSuggestionClickListener must be called first for their values to reach it.
     */
    public void setSuggestions(model.SuggestionList lines) {
        setSuggestionsAndHistory(lines);
    }

    public void setHint(CharSequence hint) {
        searchEditText.setHint(hint);
    }

    @Override
    public void setBackground(Drawable background) {
        // Background changes go to the top bar only, not to the frame that also holds the
        // backdrop.
        searchTopBar.setBackground(background);
    }

    @Override
    public void setBackgroundColor(int color) {
        searchTopBar.setBackgroundColor(color);
    }

    public void enableHistory() {
        historyEnabled = true;
    }

    private void setClickListeners() {
        searchEditText.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        voiceButton.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);
        suggestionsContainer.setOnClickListener(clickListener);
        suggestionsList.setOnClickListener(clickListener);
    }

    private void setTextListeners() {

        // handleEditorAction returns true, so the field reports every IME action as handled.
        searchEditText.setOnEditorActionListener((v, actionId, event) -> handleEditorAction(v, actionId, event));

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // userQuery is updated on every keystroke before filtering, so saved state and
                // onQueryChanged see the newest text.
                userQuery = s;
                // The Filter works asynchronously and reports back through onFilterComplete on
                // this view.
                filterSuggestions(s);
                onQueryChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Gaining focus shows the keyboard, the suggestions and the backdrop; losing focus does
        // nothing here.
        searchEditText.setOnFocusChangeListener((v, hasFocus) -> handleFocusChange(v, hasFocus));
    }

    @Override
    public void clearFocus() {
        // While the flag is set, requestFocus returns false, so focus that super.clearFocus may
        // hand back through the hierarchy can't land on the search field again.
        clearingFocus = true;
        hideKeyboard(this);
        super.clearFocus();
        searchEditText.clearFocus();
        clearingFocus = false;
    }

    /**
     * The window token of view decides which window's soft keyboard is hidden.
     */
    private void hideKeyboard(View view) {
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void hideSuggestions() {
        // Only a visible list is switched to GONE, so calling this when the list is already hidden
        // changes nothing.
        if (suggestionsList.getVisibility() == View.VISIBLE)
            suggestionsList.setVisibility(View.GONE);
    }

    private void setVisibleWithAnimation(final boolean showSuggestions) {

        anim.AnimationUtil.AnimationListener animationListener = new anim.AnimationUtil.AnimationListener() {
            @Override
            public void onAnimationStart() {
            }

            @Override
            public boolean onAnimationEnd() {
                // searchVisible turns true here and nowhere else, so suggestions stay hidden until
                // a reveal animation finishes.
                searchVisible = true;
                if (showSuggestions)
                    showSuggestions();
                return false;
            }

            @Override
            public boolean onAnimationCancel() {
                // A cancelled reveal leaves the search treated as not shown and takes the
                // suggestion list down.
                searchVisible = false;
                hideSuggestions();
                return false;
            }
        };

        // The container must be visible before the reveal so the top bar has something to animate
        // into view.
        searchContainer.setVisibility(View.VISIBLE);
        anim.AnimationUtil.reveal(searchTopBar, animationListener);
    }

    private void setTintVisibility(int visibility) {
        suggestionsContainer.setVisibility(visibility);
    }

    private void setAdapter(SuggestionsAdapter adapter) {
        suggestionsAdapter = adapter;
        suggestionsList.setAdapter(adapter);
    }

    private void setSuggestionsAndHistory(model.SuggestionList lines) {


        // A null list, null items and zero items all count as no suggestions, which hides the
        // backdrop view instead of building an adapter.
        if (lines != null && lines.getItems() != null && lines.getItems().size() > 0) {
            suggestionsContainer.setVisibility(View.VISIBLE);
            setAdapter(new SuggestionsAdapter(appContext, lines, historyEnabled, suggestionClickListener));
            // The new adapter is filtered with the text already typed, so suggestions match the
            // current query right away.
            filterSuggestions(searchEditText.getText());
        } else {
            suggestionsContainer.setVisibility(View.GONE);
        }
    }

    private boolean handleMenuItemClick(MenuItem item) {
        openSearch();
        return true;
    }

    private void openSearch() {
        openSearchAnimated(true);
    }

    private void openSearchAnimated(boolean animated) {
        openSearchView(animated, true);
    }

    public void openSearchView(boolean animated, boolean showSuggestions) {
        // A second open while already open is ignored, which keeps the text field from being
        // wiped.
        if (isSearchOpen())
            return;

        // Clearing the text fires the text watcher, so the filter and the query listener see an
        // empty query before the search shows.
        searchEditText.setText(null);
        // Focusing the field runs handleFocusChange, which brings up the keyboard and the
        // backdrop.
        searchEditText.requestFocus();

        if (animated)
            setVisibleWithAnimation(showSuggestions);
        else
            searchContainer.setVisibility(View.VISIBLE);
        // The open flag is set at once, even while the reveal animation is still running.
        isSearchOpen = true;
    }

    public void closeSearch(boolean animated) {
        if (!isSearchOpen())
            return;

        // The keyboard goes down first, before any animation runs.
        hideKeyboard(this);

        if (animated) {
            // On an animated close all state is reset only in onAnimationEnd; until then
            // isSearchOpen stays true, and onAnimationCancel resets nothing.
            anim.AnimationUtil.AnimationListener animationListener = new anim.AnimationUtil.AnimationListener() {
                @Override
                public void onAnimationStart() {
                }

                @Override
                public boolean onAnimationEnd() {
                    searchEditText.setText(null);
                    hideSuggestions();
                    clearFocus();
                    searchContainer.setVisibility(GONE);
                    isSearchOpen = false;
                    searchVisible = false;
                    return true;
                }

                @Override
                public boolean onAnimationCancel() {
                    return false;
                }
            };

            // Visibility is forced on so the conceal animation has a visible bar to hide.
            searchContainer.setVisibility(View.VISIBLE);
            anim.AnimationUtil.conceal(searchTopBar, animationListener);
        } else {
            searchEditText.setText(null);
            hideSuggestions();
            clearFocus();
            searchContainer.setVisibility(GONE);
            isSearchOpen = false;
            searchVisible = false;
        }
    }

    private void showKeyboard(View view) {
        view.requestFocus();
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
    }

    /**
     * Static and ignores its arguments; returning true tells the edit text the action was handled.
     */
    private static boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
        return true;
    }

    private void handleFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            showKeyboard(searchEditText);
            showSuggestions();
            // The backdrop is turned on if it was hidden, for example after setSuggestions got an
            // empty list, so a focused search always shows it.
            if (suggestionsContainer.getVisibility() != View.VISIBLE)
                setTintVisibility(View.VISIBLE);
        }
    }

    public boolean isSearchOpen() {
        return isSearchOpen;
    }

    private void filterSuggestions(CharSequence query) {
        // Until setSuggestions installs an adapter there is nothing to filter, and typing only
        // updates the buttons and the listener.
        if (suggestionsAdapter != null)
            suggestionsAdapter.getFilter().filter(query, this);
    }

    @Override
    public void onFilterComplete(int count) {
        // The skip flag swallows exactly one filter result and is cleared by it; otherwise any
        // match shows the list and zero matches hide it.
        if (skipNextFilter)
            skipNextFilter = false;
        else if (count > 0)
            showSuggestions();
        else
            hideSuggestions();
    }

    private void showSuggestions() {
        // Four guards: no adapter, an empty adapter, a list that is not GONE, or a reveal that
        // hasn't finished; any one of them leaves the list as it is.
        if (suggestionsAdapter == null || suggestionsAdapter.getItemCount() <= 0 || suggestionsList.getVisibility() != GONE || !searchVisible)
            return;

        Z_2.V(suggestionsList);
        suggestionsList.setVisibility(View.VISIBLE);
    }

    private void startVoiceSearch() {
        // The recognizer is asked for a single result using the web search language model, and the
        // result comes back to the hosting activity's onActivityResult with request code 9999.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        //Make the voice search from the hole activity
        if (appContext instanceof Activity) {
            ((Activity) appContext).startActivityForResult(intent, 9999);
        } else if (appContext instanceof ContextWrapper) {
            ((Activity) ((ContextWrapper) appContext).getBaseContext()).startActivityForResult(intent, 9999);
        }
    }

    private void setVoiceVisible(boolean visible) {
        // The button shows only when the caller asks for it, a recognizer exists and voice search
        // is enabled; if any of these fails, it is hidden.
        if (visible && isVoiceAvailable() && voiceSearchEnabled) {
            voiceButton.setVisibility(VISIBLE);
        } else {
            voiceButton.setVisibility(GONE);
        }
    }

    private void onQueryChanged(CharSequence str) {
        // The text is read back from the field rather than taken from str, so userQuery matches
        // what the field shows.
        userQuery = searchEditText.getText();

        // Example: typing "a" into an empty field shows the clear button and hides the voice
        // button; deleting it reverses both.
        if (!TextUtils.isEmpty(userQuery)) {
            clearButton.setVisibility(VISIBLE);
            setVoiceVisible(false);
        } else {
            clearButton.setVisibility(GONE);
            setVoiceVisible(true);
        }

        // oldQuery holds the previous text as a String, and the listener fires only when the new
        // text differs, so setting the same text twice notifies once.
        if (queryListener != null && !TextUtils.equals(str, oldQuery))
            queryListener.onQueryTextChanged();

        oldQuery = str.toString();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // States not written by this view go straight to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        savedState = (SavedState) state;
        // Opening comes first because openSearchView clears the field, so the query has to be set
        // after it or it would be wiped.
        if (savedState.savedOpenState) {
            openSearchAnimated(false);
            setQuery(savedState.savedQuery);
        }
        // The superclass state is restored from the wrapped parcel, not from the SavedState
        // itself.
        super.onRestoreInstanceState(savedState.getSuperState());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // The superclass state is wrapped so onRestoreInstanceState can unpack it again.
        savedState = new SavedState(superState);
        savedState.savedQuery = userQuery != null ? userQuery.toString() : null;
        savedState.savedOpenState = isSearchOpen;
        return savedState;
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Refusing focus during clearFocus stops the search field from being refocused while it is
        // being cleared.
        if (clearingFocus) return false;
        // Focus requests on the frame are forwarded to the text field, and they are refused if the
        // frame itself is not focusable.
        return isFocusable() && searchEditText.requestFocus(direction, previouslyFocusedRect);
    }

    private void setQuery(CharSequence query) {
        // Setting the text fires the text watcher, which filters and notifies just as for typed
        // input; null empties the field.
        searchEditText.setText(query);
        if (query != null) {
            // The cursor moves to the end of the new text so further typing appends to it.
            searchEditText.setSelection(searchEditText.length());
            userQuery = query;
        }

    }

    /**
     * onQueryTextChanged takes no argument, so listeners read the text themselves.
     */
    public interface OnQueryTextListener {

        //Called when the query text is changed by the user.
        void onQueryTextChanged();
    }

    public interface SearchViewListener {
    }

    /**
     * Passed to each SuggestionsAdapter built by setSuggestions.
     */
    public interface OnSuggestionClickListener {
        void onSuggestionClick(String ID, String number, String name, String fullName, String type, String textDirection);
    }

    /**
     * Holds the query text and the open flag on top of the superclass state.
     */
    static class SavedState extends BaseSavedState {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        String savedQuery;
        boolean savedOpenState;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Fields are read in the order writeToParcel writes them: the query string first, then
            // the open flag as an int.
            savedQuery = in.readString();
            savedOpenState = (in.readInt() == 1) ? true : false;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(savedQuery);
            // The boolean is stored as 1 or 0 because it is written with writeInt.
            out.writeInt(savedOpenState ? 1 : 0);
        }
    }
}
