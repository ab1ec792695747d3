package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A form view for typing a text, with canned replies listed below the editor.
 */
public class FormEditText extends LinearLayout {

    private final EditText editText;
    private final LinearLayout choices;

    public FormEditText(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = FormActivityLayout.dp(context, 16);
        setPadding(padding, 0, padding, 0);
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        // Long texts wrap, and the enter key still gives the action of setAction.
        editText.setHorizontallyScrolling(false);
        editText.setMaxLines(5);
        addView(editText);
        choices = new LinearLayout(context);
        choices.setOrientation(VERTICAL);
        addView(choices);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
        editText.setSelection(editText.length());
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    /**
     * Lists canned replies below the editor; tapping one puts it into the editor.
     */
    public void setChoices(List<String> texts) {
        choices.removeAllViews();
        int padding = FormActivityLayout.dp(getContext(), 8);
        for (final String text : texts) {
            TextView choice = new TextView(getContext());
            choice.setText(text);
            choice.setPadding(0, padding, 0, padding);
            choice.setOnClickListener(v -> setText(text));
            choices.addView(choice);
        }
    }

    /**
     * Plays the reveal animation: fades in and scrolls the form to this view.
     */
    public void show() {
        FormActivityLayout.reveal(this);
    }

    /**
     * Opens the text input, as a tap on the editor does.
     */
    public void click() {
        editText.requestFocus();
        InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        input.showSoftInput(editText, 0);
    }

    /**
     * Runs the action when the keyboard's key for imeActionId (for example
     * EditorInfo.IME_ACTION_SEND) is pressed.
     */
    public void setAction(final int imeActionId, final Runnable action) {
        editText.setImeOptions(imeActionId);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != imeActionId) {
                return false;
            }
            action.run();
            return true;
        });
    }
}
