/*
 * Routes a dialog choice to the fragment: index 1 opens the time reminder dialog, and every other
 * index, 0 included, opens the temperature reminder dialog.
 */
package com.brabetia.maverick;

import android.content.DialogInterface;

class ReminderChoiceListener implements DialogInterface.OnClickListener{
    final ProbeSettingFragment fragment;

    ReminderChoiceListener(ProbeSettingFragment f){
        fragment = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which ==1){
            fragment.showCreateTimeReminderDialog();

        }else{
            fragment.showCreateTemperatureReminderDialog();
        }
    }
}
