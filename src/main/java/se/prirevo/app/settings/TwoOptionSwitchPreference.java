/*
 * A SwitchPreferenceCompat that draws its switch from its own widget layout and forwards each
 * check change to the preference's change listener through callChangeListener. setInverted lets
 * callers express the state as "second option selected", which is stored as an unchecked switch.
 */
package se.prirevo.app.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import se.prirevo.app.R;

public class TwoOptionSwitchPreference extends SwitchPreferenceCompat implements CompoundButton.OnCheckedChangeListener {

    public TwoOptionSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must contain a SwitchCompat with id drawer_item_switch, which
        // onBindViewHolder casts.
        setWidgetLayoutResource(R.layout.settings_switch_mode);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        SwitchCompat modeSwitch = (SwitchCompat) holder.findViewById(R.id.drawer_item_switch);
        // The listener is attached before setChecked, so if a recycled view's state differs from
        // isChecked(), this sync also fires onCheckedChanged.
        modeSwitch.setOnCheckedChangeListener(this);
        modeSwitch.setChecked(isChecked());
    }

    // The switch is checked when the second option is not selected.
    public void setInverted(boolean inverted) {
        setChecked(!inverted);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Sends the new state boxed as a Boolean, which SettingsFragment.onPreferenceChange casts
        // back.
        callChangeListener(Boolean.valueOf(isChecked));
    }
}
