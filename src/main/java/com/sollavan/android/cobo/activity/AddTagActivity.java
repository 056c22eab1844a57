/*
 * Runs a tag-entry screen in which typed words become TagLabel views. The labels are placed by x
 * and y in wrapping rows inside a FrameLayout, and an EditText is moved and indented so that
 * typing continues right after the last label. A tag is committed by the IME Next action, a typed
 * comma or newline, a tap on a suggestion, or the continue button; each path bumps masterIndex,
 * calls addTag, recomputes nowX/nowY and resets the field to one indented space. Backspace at the
 * start of the field first highlights the newest tag, and a further backspace removes the
 * highlighted tag by rebuilding every label. Typed text fills the suggestion list through
 * Api.hashtagSuggestions, and the tags list goes back to the caller under the "MYTAG" extra, which
 * is also read at start to prefill tags.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.LeadingMarginSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.adapter.CollectableEditTagAdapter;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.TagLabel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AddTagActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Adapter for the suggestion ListView, refilled from the hashtag suggestion API as the user
     * types.
     */
    public CollectableEditTagAdapter tagAdapter;

    /**
     * Holds every TagLabel at an absolute x/y; its height grows whenever a label has to wrap.
     */
    private FrameLayout
            tagLayout;

    private EditText
            addTagEditText;

    private AlphaStateButton
            closeAddTag;
    private Button
            continueAddTag;

    /**
     * Committed tag texts, with no-break spaces turned back into plain spaces and trimmed; used
     * for duplicate checks and returned to the caller.
     */
    private ArrayList<String>
            tags;

    private ListView
            tagList;

    /**
     * Every label on screen, in placement order; a tag that wraps across rows has several labels
     * sharing one index.
     */
    private ArrayList<TagLabel> tagLabels;

    /**
     * Index of the highlighted tag; -1 highlights nothing because label indices start at 1.
     */
    private int selecting = -1;

    /**
     * Trimmed text of the tag being added; every label piece made for that tag stores it, so
     * removeTagByIndex can rebuild the tag whole.
     */
    private String masterString = "";

    /**
     * Index of the newest tag; it is incremented before each addTag, so the first tag gets 1.
     */
    private int masterIndex = 0;

    /**
     * Pixel offset where the next label and the field's first line start; set only by
     * updateTotalMesuredWidth.
     */
    private int nowX = 0;

    private int nowY = 0;

    int usableWidth;

    public int unchangeCount;

    private String tag;

    /**
     * Set by onItemClick so that inserting a suggestion's text does not start another suggestion
     * request.
     */
    boolean ignoreOnce = false;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_my_tag);

        GoogleQA.getInstance().recordScreen("Tags Picker");

        linkXmlObject();

        // Extras are read here, but the prefilled tags are added only at the end, after the
        // listeners and the initial margin are in place.
        Bundle extra = getIntent().getExtras();

        tags = new ArrayList<String>();
        tagLabels = new ArrayList<TagLabel>();

        unchangeCount = 0;

        addTagEditText.setTypeface(Util.getInstance().AvenirNextDemiBold);

        tagAdapter = new CollectableEditTagAdapter(this);
        tagList.setAdapter(tagAdapter);
        tagList.setOnItemClickListener(this);

        continueAddTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndExit();
            }
        });

        closeAddTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Focusing the field clears any highlight, so the next backspace starts again by selecting
        // the newest tag.
        addTagEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) selectTagByIndex(-1);
            }
        });


        addTagEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!ignoreOnce) {
                    showTagHints(addTagEditText.getText().toString());
                } else {
                    ignoreOnce = false;
                }
            }
        });

        addTagEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);

        addTagEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        addTagEditText.setImeActionLabel("Add Tag", EditorInfo.IME_ACTION_NEXT);
        addTagEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Commits the current text as a tag; returning true consumes the action, so focus
                // stays in the field.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    masterString = addTagEditText.getText().toString().trim();
                    masterIndex++;
                    String theString = addTagEditText.getText().toString();
                    addTag(theString);
                    SpannableString s1 = new SpannableString(" ");
                    updateTotalMesuredWidth();
                    // The span indents only the first line by nowX, so the cursor sits right after
                    // the last label while wrapped text starts at the left edge; setY moves the
                    // field down to the label row.
                    s1.setSpan(new LeadingMarginSpan.Standard(nowX, 0), 0, s1.length(), 0);
                    addTagEditText.setY(nowY);
                    addTagEditText.setText(s1);
                    handled = true;
                }
                return handled;
            }
        });

        addTagEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acts only when the cursor is at position 0, where there is nothing to delete;
                // returning false in every case lets the EditText still handle the key.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (addTagEditText.getSelectionStart() != 0) {
                        return false;
                    }
                    if (selecting != -1) {
                        // The rebuild renumbers tags 1..n and the tags before the removed one keep
                        // their numbers, so selecting - 1 highlights the previous tag. Example:
                        // with tags 1, 2, 3 and 2 selected, tag 3 becomes 2 and tag 1 is
                        // highlighted.
                        if (masterIndex > 0) {
                            masterIndex--;
                            removeTagByIndex(selecting);
                            selectTagByIndex(selecting - 1);
                            updateTotalMesuredWidth();
                            SpannableString s = new SpannableString(" ");
                            s.setSpan(new LeadingMarginSpan.Standard(nowX, 0), 0, s.length(), 0);
                            addTagEditText.setY(nowY);
                            addTagEditText.setText(s);
                            addTagEditText.setSelection(0);
                        }
                    } else {
                        // First backspace only highlights the newest tag, whose index equals
                        // masterIndex.
                        selectTagByIndex(masterIndex);
                    }
                }
                return false;
            }
        });

        // Runs on each insertion before it reaches the text, and clears the highlight first.
        addTagEditText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                selectTagByIndex(-1);
                if (src.equals(" ")) {
                    String lastTag = addTagEditText.getText().toString().replace('\u00A0', ' ').trim();
                    if (addTagEditText.getText().length() == 0 || lastTag.equals(" ") || lastTag.length() == 0 || lastTag.charAt(lastTag.length() - 1) == ' ') {
                        src = "";
                    } else {
                        if (addTagEditText.getText().toString().charAt(addTagEditText.getText().toString().length() - 1) == '\u00A0') {
                            src = "";
                        } else {
                            src = "\u00A0";
                        }
                    }
                } else if (src.equals(",") || src.equals("\n")) {
                    masterString = addTagEditText.getText().toString().trim();
                    masterIndex++;
                    String theString = addTagEditText.getText().toString();
                    addTag(theString);
                    SpannableString s1 = new SpannableString(" ");
                    updateTotalMesuredWidth();
                    s1.setSpan(new LeadingMarginSpan.Standard(nowX, 0), 0, s1.length(), 0);
                    addTagEditText.setY(nowY);
                    addTagEditText.setText(s1);
                    src = "";
                }
                return src;
            }
        }}
        );

        // No labels exist yet, so nowX and nowY come out as 0.
        SpannableString s = new SpannableString("");
        updateTotalMesuredWidth();
        s.setSpan(new LeadingMarginSpan.Standard(nowX, 0), 0, s.length(), 0);
        addTagEditText.setY(nowY);
        addTagEditText.setText(s);

        // Each prefilled string is trimmed and gets the next index from 1; afterwards the field is
        // reset below the labels with the cursor at its end.
        if (extra != null && extra.getStringArrayList("MYTAG") != null && extra.getStringArrayList("MYTAG").size() > 0) {
            masterIndex = 0;
            for (String ss : extra.getStringArrayList("MYTAG")) {
                masterString = ss.trim();
                masterIndex++;
                addTag(masterString);
            }

            SpannableString st = new SpannableString(" ");
            updateTotalMesuredWidth();
            st.setSpan(new LeadingMarginSpan.Standard(nowX, 0), 0, st.length(), 0);
            addTagEditText.setY(nowY);
            addTagEditText.setText(st);
            addTagEditText.setSelection(addTagEditText.length());
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String ss = ((CollectableEditTagAdapter) parent.getAdapter()).getItem(position);
        // The setText below fires afterTextChanged once, and that request is skipped.
        ignoreOnce = true;
        addTagEditText.setText(ss);
        masterString = addTagEditText.getText().toString().trim();
        masterIndex++;
        addTag(addTagEditText.getText().toString());
        SpannableString s = new SpannableString(" ");
        updateTotalMesuredWidth();
        s.setSpan(new LeadingMarginSpan.Standard(nowX, 0), 0, s.length(), 0);
        addTagEditText.setY(nowY);
        addTagEditText.setText(s);
        // Suggestions are emptied once the chosen one has become a tag.
        tagAdapter.clear();
        tagAdapter.notifyDataSetChanged();
    }

    /**
     * Records the selection and gives every label with this index, including wrapped pieces, a
     * half-transparent red background; all other labels become transparent. Passing -1 clears the
     * highlight.
     */
    public void selectTagByIndex(int index) {
        selecting = index;
        for (TagLabel t : tagLabels) {
            if (t.getIndex() == index) {
                t.setBackgroundColor(Color.argb(127, 255, 0, 0));
            } else {
                t.setBackgroundColor(Color.argb(0, 0, 0, 0));
            }
        }
    }

    /**
     * Removes a tag by collecting the master strings of every other label, clearing all label
     * views, tags and masterIndex, and then adding the survivors again so their indices run
     * consecutively from 1.
     */
    private void removeTagByIndex(int index) {
        int n = index;
        ArrayList<String> tmpTag = new ArrayList<String>();
        for (TagLabel t : tagLabels) {
            // Pieces of one wrapped tag share a master string, so the indexOf check keeps one
            // entry per tag.
            if (t.getIndex() != n && tmpTag.indexOf(t.getMasterString()) == -1) {
                tmpTag.add(t.getMasterString());
            }
        }
        while (tagLabels.size() > 0) {
            tagLayout.removeView(tagLabels.get(0));
            tagLabels.remove(0);
        }
        masterIndex = 0;
        tags = new ArrayList<String>();
        for (String ss : tmpTag) {
            masterString = ss.trim();
            masterIndex++;
            addTag(masterString);
        }

        SpannableString st = new SpannableString(" ");
        updateTotalMesuredWidth();
        st.setSpan(new LeadingMarginSpan.Standard(nowX, 0), 0, st.length(), 0);
        addTagEditText.setY(nowY);
        addTagEditText.setText(st);
        addTagEditText.setSelection(addTagEditText.length());
    }

    // Returns true when the word is not yet among the tags.
    private boolean checkRepeat(String word) {
        boolean isNew = true;
        for (int i = 0; i < tags.size(); i++) {
            // Exact, case-sensitive comparison against the normalized tag texts.
            if (word.equals(tags.get(i))) {
                isNew = false;
                break;
            }
        }
        return isNew;
    }

    /**
     * Commits any text still in the field, then returns the tags list as the "MYTAG" extra with
     * RESULT_OK and closes.
     */
    private void saveAndExit() {
        masterString = addTagEditText.getText().toString().trim();
        masterIndex++;
        addTag(addTagEditText.getText().toString());
        addTagEditText.setText("");
        Intent returnIntent = new Intent();
        returnIntent.putExtra("MYTAG", tags);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void showTagHints(String input) {
        String s1 = input.replace('\u00A0', ' ').replace('\uFE55', ' ').replace('\n', ' ').trim();
        if (s1.equals("") == false && s1.equals(" ") == false && s1.length() > 0) {
            Api.getInstance().hashtagSuggestions(this, s1,
                    new Api.ApiCallback()
                    {
                        @Override
                        public void onResultReturnJSONArray(JSONArray result)
                        {
                            // initTagList resets the adapter before the new results are added; an
                            // entry that cannot be read as a string is skipped after its stack
                            // trace is printed.
                            tagAdapter.initTagList();
                            if (result != null)
                            {
                                for (int i = 0; i < result.length(); i++)
                                {
                                    try
                                    {
                                        String tag = result.getString(i);
                                        tagAdapter.add(tag);
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            tagAdapter.notifyDataSetChanged();
                        }
                    }
            );
        } else {
            tagAdapter.clear();
            tagAdapter.notifyDataSetChanged();
        }
    }

    // Computes the position right after the last tag label, wrapping at the usable width.
    private void updateTotalMesuredWidth() {
        float onedp = Util.getOneDp(getBaseContext());
        int w = 0;
        for (TagLabel tl : tagLabels) {
            // Each label counts its measured width plus a 5 px gap.
            w += tl.getMeasuredWidth() + 5;
        }
        usableWidth = Util.getScreenWidth(this) - (int) (32 * onedp);
        // Integer division happens first, giving the row number. Example: with usableWidth 1000
        // and labels totalling 2300, nowY is 2 rows of 20 dp and nowX is 300.
        nowY = (int) (w / usableWidth * 20 * onedp);
        nowX = w % usableWidth;
    }

    private void linkXmlObject() {
        tagLayout = (FrameLayout) findViewById(R.id.TAG_layout);

        addTagEditText = (EditText) findViewById(R.id.add_tag_edit_text);
        closeAddTag = (AlphaStateButton) findViewById(R.id.close_add_tag);
        continueAddTag = (Button) findViewById(R.id.continue_add_tag);
        tagList = (ListView) findViewById(R.id.suggest_tag_list);
    }

    private void addTag(String input) {
        // A call without the flag registers the text as a new tag.
        addTag(input, true);
    }

    /**
     * With isInitializing set, non-blank text is checked for duplicates and added to tags. Wrapped
     * remainder pieces pass false, so they only get a label.
     */
    private void addTag(String input, Boolean isInitializing) {
        String s1 = input.replace('\u00A0', ' ').trim();
        if (isInitializing && s1.length() > 0 && s1.equals(" ") == false) {
            if (checkRepeat(s1) == false) {
                AlertUtil.showAlert(this, "Cobo", "Tag exists");
                return;
            } else {
                tags.add(s1);
            }
        }
        final TagLabel abv = new TagLabel(this, null);
        tagLayout.addView(abv);
        abv.invalidate();
        // The label takes the current masterIndex and masterString, so remainder pieces made by
        // the recursion below share both.
        abv.setIndex(masterIndex, masterString);
        abv.requestLayout();
        // The position is computed before this label joins tagLabels, so it lands right after the
        // previous labels.
        updateTotalMesuredWidth();
        abv.setX(nowX);
        abv.setY(nowY);
        abv.setText(s1);
        abv.setLabel();
        tagLabels.add(abv);
        abv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTagByIndex(abv.getIndex());
            }
        });
        // measure(0, 0) uses unspecified specs, so the label reports its natural width.
        abv.measure(0, 0);
        int w = abv.getMeasuredWidth();
        int k = 0;
        String ss = "";
        // Label overflows the line: keep the part that fits and put the rest on a new label.
        if (nowX + w > usableWidth) {
            // The cast requires tagLayout's parent to be a RelativeLayout; the container grows by
            // 30 px for the extra row.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tagLayout.getLayoutParams();
            lp.height += 30;
            tagLayout.setLayoutParams(lp);
            tagLayout.requestLayout();

            // Grows the text one character at a time until it no longer fits; k ends one past the
            // character that overflowed.
            ss += s1.charAt(k++);
            abv.setText(ss);
            abv.setLabel();
            abv.measure(0, 0);
            w = abv.getMeasuredWidth();
            while (nowX + w < usableWidth) {
                ss += s1.charAt(k++);
                abv.setText(ss);
                abv.measure(0, 0);
                w = abv.getMeasuredWidth();
            }

            // Example: for "summer", "summ" overflows with k = 4, so this label shows "sum" and
            // "mer" moves on. If even the first character does not fit, this label is left empty
            // and the whole text moves on.
            abv.setText(s1.substring(0, k - 1));
            abv.setLabel();
            abv.measure(0, 0);
            // The remainder is placed by the same code, starting from the position computed after
            // this label, and may wrap again.
            addTag(s1.substring(k - 1, s1.length()), false);
        }

    }
}
