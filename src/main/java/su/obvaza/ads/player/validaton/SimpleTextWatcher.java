/*
 * Turns Android's three-callback TextWatcher into one Runnable that fires once per edit, whatever
 * changed.
 */
package su.obvaza.ads.player.validaton;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Runs the given action after every text change.
 */
public class SimpleTextWatcher implements TextWatcher {

    private final Runnable onChange;

    public SimpleTextWatcher(Runnable onChange) {
        this.onChange = onChange;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs once the Editable already holds the new text, so the action can read the field's
        // current value.
        onChange.run();
    }
}
